/*
 * Holds an RSA public key as a 4-byte exponent, a 4-byte key size and a 256-byte key. load fills
 * the three arrays from a 264-byte block, optionally reversing the byte order of the two 4-byte
 * fields, and getData writes them back into a new block with the same layout. getData always
 * reverses those fields, so a block loaded with flipData set comes back from getData byte for
 * byte. isValidData checks the arrays before serialization.
 */
package com.ralrero.controllers;

import com.ralrero.scfmanager.ScfUtility;

public class RsaPublicKey {
    private static final String TAG = RsaPublicKey.class.getSimpleName();
    private static final int LEN_EXPONENT = 4;
    private static final int LEN_KEY_SIZE = 4;
    private static final int LEN_KEY = 256;
    /**
     * 264 bytes: the minimum that load needs after aOffset, and the exact size that getData
     * returns.
     */
    private static final int EXPECTED_DATA_LENGTH =
            LEN_EXPONENT + LEN_KEY_SIZE + LEN_KEY;

    public byte[] exponent;
    public byte[] keySize;
    public byte[] key;

    public RsaPublicKey(){
        reset();
    }
    private void reset(){
        clearFields();

    }

    private void clearFields(){
        this.exponent = null;

        this.keySize = null;

        this.key = null;
    }

    /**
     * Returns -1 before load has run; otherwise it decodes the four keySize bytes with
     * ScfUtility.loadDWord.
     */
    public int getKeySize() {
        String  FN = "getKeySize";
        if (this.keySize == null)
        {
            TraceLog.debug(TAG, "%s: KeySize == null", FN);
            return -1;
        }
        return ScfUtility.loadDWord(this.keySize, 0);
    }

    public boolean load(byte[] aSrc) {
        return load(false, aSrc, 0);
    }

    /**
     * Rejects null input, or fewer than aOffset plus 264 bytes, without touching the fields. With
     * flipData set, each 4-byte field is read in reverse, so source bytes 01 02 03 04 become 04 03
     * 02 01; the key bytes are always copied in order, and bytes past the block are ignored.
     */
    public boolean load(boolean flipData, byte[] aSrc, int aOffset) {
        String  FN = "load";
        if (aSrc == null)
        {
            TraceLog.debug(TAG, "%s: aSrc == null", FN);
            return false;
        }
        if (aSrc.length < aOffset + EXPECTED_DATA_LENGTH)
        {
            TraceLog.debug(TAG, "%s: aSrc.length %d < aOffset %d + EXPECTED_DATA_LENGTH %d", FN, aSrc.length, aOffset, Integer.valueOf(EXPECTED_DATA_LENGTH));
            return false;
        }
        // srcOffset tracks the position within the block, relative to aOffset.
        int srcOffset = 0;

        this.exponent = new byte[LEN_EXPONENT];
        for (int i = 0; i < this.exponent.length; i++)
        {
            if (flipData) {
                this.exponent[i] = aSrc[(aOffset + srcOffset + (this.exponent.length - 1 - i))];
            } else {
                this.exponent[i] = aSrc[(aOffset + srcOffset + i)];
            }
        }
        srcOffset += this.exponent.length;

        this.keySize = new byte[LEN_KEY_SIZE];
        for (int i = 0; i < this.keySize.length; i++)
        {
            if (flipData) {
                this.keySize[i] = aSrc[(aOffset + srcOffset + (this.keySize.length - 1 - i))];
            } else {
                this.keySize[i] = aSrc[(aOffset + srcOffset + i)];
            }
        }
        srcOffset += this.keySize.length;

        this.key = new byte[LEN_KEY];
        System.arraycopy(aSrc, aOffset + srcOffset, this.key, 0, this.key.length);
        srcOffset += this.key.length;

        return true;
    }

    /**
     * Returns null unless isValidData passes and the key is exactly 256 bytes. The exponent and
     * key size are written with their byte order reversed, and the key as it is.
     */
    public byte[] getData() {
        String  FN = "getData";
        if (!isValidData())
        {
            TraceLog.debug(TAG, "%s: isValidData FALSE", FN);
            return null;
        }
        byte[] output = new byte[EXPECTED_DATA_LENGTH];
        int dataOffset = 0;

        if ((this.exponent == null) || (this.exponent.length != LEN_EXPONENT))
        {
            TraceLog.debug(TAG, "%s: Exponent err", FN);
            return null;
        }
        for (int i = 0; i < this.exponent.length; i++)
        {
            output[(dataOffset + (this.exponent.length - 1 - i))] = this.exponent[i];
        }
        dataOffset += this.exponent.length;

        if ((this.keySize == null) || (this.keySize.length != LEN_KEY_SIZE))
        {
            TraceLog.debug(TAG, "%s: KeySize err", FN);
            return null;
        }
        for (int i = 0; i < this.keySize.length; i++)
        {
            output[(dataOffset + (this.keySize.length - 1 - i))] = this.keySize[i];
        }
        dataOffset += this.keySize.length;

        if ((this.key == null) || (this.key.length != LEN_KEY))
        {
            TraceLog.debug(TAG, "%s: Key err", FN);
            return null;
        }
        System.arraycopy(this.key, 0, output, dataOffset, this.key.length);
        dataOffset += this.key.length;

        return output;
    }

    /**
     * Accepts a key of 1 to 256 bytes, while getData needs exactly 256, so passing this check
     * alone does not make getData return data.
     */
    public boolean isValidData() {
        String  FN = "isValidData";
        if (this.exponent == null)
        {
            TraceLog.debug(TAG, "%s: Exponent == null", FN);
            return false;
        }
        if (this.exponent.length != LEN_EXPONENT)
        {
            TraceLog.debug(TAG, "%s: Exponent.length %d != 4", FN, this.exponent.length);
            return false;
        }
        if (this.keySize == null)
        {
            TraceLog.debug(TAG, "%s: KeySize == null", FN);
            return false;
        }
        if (this.keySize.length != LEN_KEY_SIZE)
        {
            TraceLog.debug(TAG, "%s: KeySize.length %d != 4", FN, this.keySize.length);
            return false;
        }
        if (this.key == null)
        {
            TraceLog.debug(TAG, "%s: Key == null", FN);
            return false;
        }
        if (this.key.length < 1)
        {
            TraceLog.debug(TAG, "%s: Key.length %d < 1", FN, this.key.length);
            return false;
        }
        if (this.key.length > LEN_KEY)
        {
            TraceLog.debug(TAG, "%s: Key.length %d > 256", FN, this.key.length);
            return false;
        }
        return true;
    }
}
