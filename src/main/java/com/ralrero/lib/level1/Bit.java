/*
 * Tests or changes a single bit of a byte (index 0 to 7) or an int (index 0 to 31), where index 0
 * is the least significant bit. An index out of range returns the caller's default on a test and
 * the value unchanged on a set.
 */
package com.ralrero.lib.level1;

public class Bit {
    static private final String TAG = Bit.class.getSimpleName();


    public static boolean isBitOn(byte b, int indx, boolean isDef) {
        if (indx < 0 || indx > 7) return isDef;

        b = (byte)(b & 0xff);

        // Sign extension when b becomes an int leaves bits 0 to 7 intact, so isBitOn((byte)0x80,
        // 7) is true.
        return (b & (1 << indx)) != 0;
    }


    public static boolean isBitOn(byte b, int indx) {
        return isBitOn(b, indx, false);
    }


    public static boolean isBitOn(byte[] ab, int indxByte, int indxBit, boolean isDef) {
        // A missing byte gives isDef instead of an exception.
        if (ab == null || ab.length <= indxByte) return isDef;

        return isBitOn(ab[indxByte], indxBit, isDef);
    }


    public static boolean isBitOn(byte[] ab, int indxByte, int indxBit) {
        return isBitOn(ab, indxByte, indxBit, false);
    }


    public static byte setBit(byte b, int indx, boolean isOn) {
        if (indx < 0 || indx > 7) return b;

        b = (byte)(b & 0xff);

        int mask = 1 << indx;

        // The bit is cleared first and then set only when isOn is true. Example:
        // setBit((byte)0x0F, 0, false) gives 0x0E.
        int bInt = b & ~mask;
        if (isOn) bInt |= mask;

        return (byte)(bInt & 0xff);
    }


    public static boolean isBitOn(int b, int indx, boolean isDef) {
        if (indx < 0 || indx > 31) return isDef;

        return (b & (1 << indx)) != 0;
    }


    public static boolean isBitOn(int b, int indx) {
        return Bit.isBitOn(b, indx, false);
    }


    public static int setBit(int b, int indx, boolean isOn) {
        if (indx < 0 || indx > 31) return b;

        int mask = 1 << indx;

        int o = b & ~mask;
        if (isOn) o |= mask;

        return o;
    }

}
