// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

public class ScfUtility {
    /**
     * The 32-bit value at offset, most significant byte first: the order in which its one caller,
     * RsaPublicKey, holds the key size (as set from a CAPK, and as read back from the kernel's
     * little-endian record with its bytes flipped). 0 where the data is too short.
     */
    public static int loadDWord(byte[] data, int offset) {
        if (data == null || data.length < offset + 4) return 0;
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
