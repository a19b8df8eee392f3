// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

public class ScfUtility {
    /** The 32-bit little-endian value at offset. */
    public static int loadDWord(byte[] data, int offset) {
        return ScfResponse.s32(data, offset);
    }
}
