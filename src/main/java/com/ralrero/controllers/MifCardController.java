/*
 * Wraps the static ScCmdMif commands for MIFARE Classic blocks, reducing each command result to a
 * boolean or a byte array. The channel is used only to read the card UID during authentication. A
 * block must be authenticated before read, write or value commands are sent, and increment,
 * decrement and restore work with transfer to move values between a block and the card buffer.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;

/// MIFARE classic card
public class MifCardController {
    private static final String LOG_TAG = MifCardController.class.getSimpleName();

    /**
     * Six-byte key with every byte 0xFF, available for callers to pass to authenticate.
     */
    public static final byte[] DEFAULT_KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private ContactlessCard channel;

    public MifCardController() {
        this.channel = new ContactlessCard();
    }

    public MifCardController(ContactlessCard channel) {
        this.channel = channel;
    }

    /**
     * Little-endian encoding: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    private static byte[] intToLeBytes(final int n) {
        byte[] out = new byte[4];
        int result = n;
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (result & 0xFF);
            result >>= 8;
        }
        return out;
    }

    /**
     * Accepts block numbers 0 through 255.
     */
    private static boolean isValidBlock(final int b) {
        return ((b >= 0) && (b < 256));
    }

    private static boolean isNonNegative(final int n) {
        if(n < 0) {
            return false;
        }
        return true;
    }

    // Authenticate a MIFARE block
    public boolean authenticate(final int block, byte[] key) {
        // Each of the three steps must return a positive count, and the first failing step returns
        // false.
        if(ScCmdMif.loadKey(key) <= 0){
            return false;
        }
        byte[] uid = this.channel.getUid();
        // Uses key type 0, the low byte of the block and the last four UID bytes; for a 7-byte UID
        // these are bytes 3 to 6.
        if(ScCmdMif.auth1((byte) 0, (byte) (block & 0xFF), Ab.sub(uid, uid.length-4, 4)) <= 0) {
            return false;
        }
        if(ScCmdMif.auth2() <= 0) {
            return false;
        }
        return true;
    }

    // Read block
    public byte[] read(final int block) {
        DIoAb out = new DIoAb();
        isValidBlock(block);
        // Only a result of exactly 1 counts as success; any other result returns null.
        if (ScCmdMif.read((short) block, out) == 1) {
            return out.get();
        }
        return null;
    }

    // Write block
    public boolean write(final int block, byte[] data) {
        isValidBlock(block);
        // A block is written as exactly 16 bytes, so any other length is rejected before the card
        // is touched.
        if(data.length != 16) throw new IllegalArgumentException("must write 16-bytes");
        if (ScCmdMif.write((short) block, data) == 1) {
            return true;
        }
        return false;
    }

    // Increment block
    public boolean increment(final int block, final int value) {
        // A negative value or out-of-range block returns false without sending anything; the value
        // is sent as four little-endian bytes.
        if(isValidBlock(block)&&isNonNegative(value)) {
            if (ScCmdMif.inc((short) (byte) block, intToLeBytes(value)) == 1) {
                return true;
            }
        }
        return false;
    }

    // Decrement block
    public boolean decrement(final int block, final int value) {
        if(isValidBlock(block)&&isNonNegative(value)) {
            if (ScCmdMif.dec((short) (byte) block, intToLeBytes(value)) == 1) {
                return true;
            }
        }
        return false;
    }

    // Transfer block
    public boolean transfer(final int block) {
        if(!isValidBlock(block)) {
            return false;
        }
        // Transfer and restore also reject out-of-range blocks before any command is sent.
        if (ScCmdMif.transfer((short) (byte) block) == 1) {
            return true;
        }
        return false;
    }

    // Restore block to buffer
    public boolean restore(final int block) {
        if(!isValidBlock(block)) {
            return false;
        }
        if (ScCmdMif.restore((short) (byte) block) == 1) {
            return true;
        }
        return false;
    }


}
