/*
 * Decodes packed BCD (two decimal digits per byte, high nibble first) into long or int, and checks
 * that every nibble is a decimal digit. A size of zero or less means the rest of the array from
 * off.
 */
package com.ralrero.lib.level1;

public class Bcd {
    static private final String TAG = Bcd.class.getSimpleName();

    public static int toInt(final byte[] ab, int off, int sizeB) {
        // The cast keeps only the low 32 bits of the decoded long.
        return (int) (Bcd.toDd(ab, off, sizeB) & ~0L);
    }


    public static int toInt(final byte[] ab) {
        return Bcd.toInt(ab, 0, -1);
    }


    public static long toDd(final byte[] ab, int off, int sizeB) {
        long r = 0;

        if (ab == null) return r;
        if (ab.length <= off) return r;
        int len;
        if (sizeB > 0) {
            len = sizeB;
            if (ab.length < off + sizeB) len = ab.length - off;
        } else {
            len = ab.length - off;
        }

        for (int i = 0; i < len; i++) {
            // Each byte adds two decimal digits, so {0x12,0x34} gives 1234. Nibbles above 9 are
            // not rejected here; isValidFmt checks for them.
            r = r * 100 + (((ab[off + i] & 0xf0) >>> 4) * 10 + (ab[off + i] & 0xf));
        }

        return r;
    }


    public static long toDd(final byte[] ab) {
        return Bcd.toDd(ab, 0, -1);
    }


    public static String toStrDec(final byte[] ab, int numDig) {
        return Dd.toStrDec(Bcd.toDd(ab, 0, -1), numDig);
    }


    /**
     * Uses the same range rules as toDd. Returns false for a null array or an off past the end,
     * and true only if every nibble is 0 to 9.
     */
    public static boolean isValidFmt(final byte[] ab, int off, int sizeB) {
        if (ab == null) return false;
        if (ab.length <= off) return false;
        int len;
        if (sizeB > 0) {
            len = sizeB;
            if (ab.length < off + sizeB) len = ab.length - off;
        } else {
            len = ab.length - off;
        }

        for (int i = 0; i < len; i++) {
            if (((ab[off + i] & 0xf0) >>> 4) > 9 || (ab[off + i] & 0xf) > 9) return false;
        }

        return true;
    }

}
