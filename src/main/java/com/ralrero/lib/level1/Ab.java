/*
 * Static helpers for raw byte arrays: reading big- or little-endian unsigned numbers, rendering
 * bytes as hex or three-digit decimal text, slicing, joining, comparing, XOR, stripping leading
 * zeros, filling, and random bytes. The methods share no state. Most overloads forward to an
 * offset-and-size variant with default bounds. Instead of throwing, most methods answer bad input
 * (null arrays or ranges past the end) with null, 0, -1 or false. `nnLen` is used throughout so
 * that a null array reads as length 0.
 */
package com.ralrero.lib.level1;

import java.security.SecureRandom;
import java.util.Arrays;

public class Ab {
    static private final String TAG = Ab.class.getSimpleName();

    //----------------------------------------------------------------------
    public static int toInt(final byte[] ab, int off, int sizeB) {
        // Reads up to sizeB bytes from off as an unsigned big-endian number. A range running past
        // the end is cut to the bytes present, and a null array or an off at or past the end gives
        // 0. With more than four bytes, the earlier ones shift out of the int. Example:
        // {0x01,0x02} gives 0x0102 = 258.
        int r = 0;

        if (ab == null) return r;
        if (ab.length <= off) return r;
        int len = sizeB;
        if (ab.length < off + sizeB) len = ab.length - off;

        for (int i = 0; i < len; i++) {
            // Masking with 0xff stops a byte such as 0xFF from sign-extending to -1 and wiping out
            // the bits already gathered.
            r = (r << 8) | (ab[off + i] & 0xff);
        }

        return r;
    }

    public static int toInt(final byte[] ab, int sizeB) {
        return toInt(ab, 0, sizeB);
    }

    public static int toInt(final byte[] ab) {
        // Through nnLen, a null array asks for 0 bytes and returns 0.
        return toInt(ab, 0, Ab.nnLen(ab));
    }


    /**
     * Same algorithm as toInt, but it accumulates in a long, so up to eight bytes fit. Example:
     * {0x01,0,0,0,0} gives 4294967296.
     */
    public static long toDd(final byte[] ab, int off, int sizeB) {
        long r = 0;

        if (ab == null) return r;
        if (ab.length <= off) return r;
        int len = sizeB;
        if (ab.length < off + sizeB) len = ab.length - off;

        for (int i = 0; i < len; i++) {
            r = (r << 8) | (ab[off + i] & 0xff);
        }

        return r;
    }

    public static long toDd(final byte[] ab, int sizeB) {
        return toDd(ab, 0, sizeB);
    }

    public static long toDd(final byte[] ab) {
        return toDd(ab, 0, Ab.nnLen(ab));
    }


    /**
     * Emits two uppercase hex digits per byte, high nibble first, so 0xA5 becomes "A5". Returns
     * null if the array is null or shorter than off+sizeB.
     */
    public static String toHStr(final byte[] ab, int off, int sizeB) {
        char[] ahC = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] achC = null;

        if (ab == null) return null;
        if (ab.length < off + sizeB) return null;

        achC = new char[sizeB * 2];

        for (int i = 0; i < sizeB; i++) {
            int intB = ab[off + i] & 0xff;
            // Because the value was masked to 0..255, >>> 4 yields a table index from 0 to 15.
            achC[i * 2] = ahC[intB >>> 4];
            achC[i * 2 + 1] = ahC[intB & 0xf];
        }

        return new String(achC);
    }

    public static String toHStr(final byte[] ab) {
        if (ab == null) return null;

        return Ab.toHStr(ab, 0, ab.length);
    }

    public static String toHStr(final byte[] ab, String defaultStr) {
        // Only null takes the fallback; an empty array still yields "".
        if (ab == null) return defaultStr;

        return Ab.toHStr(ab, 0, ab.length);
    }


    public static String toStr(final byte[] ab, int off, int sizeB) {
        if (ab == null) return null;
        if (ab.length < off + sizeB) return null;

        // The String constructor decodes with the platform default charset.
        return new String(Ab.sub(ab, off, sizeB));
    }

    public static String toStr(final byte[] ab) {
        if (ab == null) return null;

        return new String(ab);
    }


    /**
     * Compares only the first sizeB bytes. An array that is null or shorter than sizeB makes the
     * result false.
     */
    public static boolean isEqual(byte[] ab1, byte[] ab2, int sizeB) {
        if (ab1 == null || ab1.length < sizeB) return false;
        if (ab2 == null || ab2.length < sizeB) return false;

        for (int i = 0; i < sizeB; i++) {
            if (ab1[i] != ab2[i]) return false;
        }

        return true;
    }


    public static boolean isEqual(byte[] ab1, byte[] ab2) {
        // Arrays of different length are unequal without a scan. A null argument still ends in
        // false through the sized check.
        if (Ab.nnLen(ab1) != Ab.nnLen(ab2)) return false;

        return Ab.isEqual(ab1, ab2, Ab.nnLen(ab1));
    }


    public static byte[] cat(byte[] ab1, byte[]... abx) {
        int indxCopy = 0;
        int numBTotal = 0;
        byte[] abClone = null;

        // The total is counted first so the result is allocated once. A zero total (all parts null
        // or empty) returns null rather than an empty array.
        numBTotal = ab1 == null ? 0 : ab1.length;
        for (byte[] i : abx) {
            numBTotal += i == null ? 0 : i.length;
        }
        if (numBTotal == 0) return null;

        if (ab1 != null) {
            // copyOf copies ab1 and pads with zeros up to the full total, so the later parts can
            // be written after it. Example: {1} plus {2,3} gives {1,2,3}.
            abClone = Arrays.copyOf(ab1, numBTotal);
            indxCopy = ab1.length;
        } else {
            abClone = new byte[numBTotal];
        }

        for (byte[] i : abx) {
            if (i == null) continue;

            System.arraycopy(i, 0, abClone, indxCopy, i.length);
            indxCopy += i.length;
        }

        return abClone;
    }


    /**
     * Returns a new array of sizeB bytes starting at off. It returns null for a negative off, a
     * null array, or a range past the end. A negative sizeB takes the rest, so sub({1,2,3},1,-1)
     * gives {2,3}.
     */
    public static byte[] sub(byte[] ab, int off, int sizeB) {
        if (off < 0) return null;
        if (ab == null) return null;
        if (sizeB < 0) {
            // Get all remaining bytes if a negative sizeB is specified.
            if (ab.length <= off) return null; else sizeB = ab.length - off;
        } else {
            if (ab.length < off + sizeB) return null;
        }

        byte[] abClone = new byte[sizeB];

        System.arraycopy(ab, off, abClone, 0, sizeB);

        return abClone;
    }


    /**
     * Returns 0 after copying. Returns -1 if either array is null or either range would run past
     * its array's end.
     */
    public static int copy(byte[] ab1, int off1, byte[] ab2, int off2, int sizeB) {
        if (ab1 == null || ab2 == null) return -1;
        if (ab1.length < off1 + sizeB) return -1;
        if (ab2.length < off2 + sizeB) return -1;

        System.arraycopy(ab1, off1, ab2, off2, sizeB);

        return 0;
    }


    public static byte[] clone(byte[] ab) {
        if (ab == null) return null;

        byte[] abClone = new byte[ab.length];
        // Both arrays have the same length, so copy's bounds checks pass.
        copy(ab, 0, abClone, 0, ab.length);

        return abClone;
    }


    // Removes leading zeros in 'ab' and return the rest.
    // 'indxMax' specifies the maximum index to be checked for zero.
    public static byte[] rmLeadZero(byte[] ab, int indxMax) {
        if (ab == null) return null;

        // indxMax is capped at the array length, so the scan never leaves the array. Example:
        // {0,0,5} with indxMax 1 gives {0,5}.
        indxMax = ab.length > indxMax ? indxMax : ab.length;
        int indxNZ = 0;
        while (indxNZ < indxMax && (ab[indxNZ] & 0xff) == 0) {
            indxNZ++;
        }

        byte[] o;
        // A new array is returned even when nothing is stripped. An all-zero array reaches sub
        // with size 0 and becomes an empty array.
        if (indxNZ == 0) o = clone(ab); else o = sub(ab, indxNZ, ab.length - indxNZ);

        return o;
    }


    public static byte[] rmLeadZero(byte[] ab) {
        return rmLeadZero(ab, ab.length);
    }


    public static int nnLen(byte[] ab) {
        if (ab == null) return 0; else return ab.length;
    }


    /**
     * Writes b from off up to off+sizeB, stopping at the array end. A negative sizeB fills to the
     * end, so set(new byte[4],1,10,x) fills indices 1 to 3. Returns -1 for a null array or an off
     * outside the array, and 0 otherwise.
     */
    public static int set(byte[] ab, int off, int sizeB, byte b) {
        if (ab == null || off < 0 || off >= ab.length) return -1;

        int indxMax = 0;
        if (sizeB < 0 || off + sizeB > ab.length) indxMax = ab.length; else indxMax = off + sizeB;

        for (int indx = off; indx < indxMax; indx++) {
            ab[indx] = b;
        }

        return 0;
    }


    /**
     * Writes each byte as three zero-padded unsigned decimal digits, so 0x07 gives "007" and 0xFF
     * gives "255".
     */
    public static String toI3Str(final byte[] ab, int off, int sizeB) {
        char[] ahC = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        char[] achC = null;

        if (ab == null) return null;
        if (ab.length < off + sizeB) return null;

        achC = new char[sizeB * 3];

        for (int i = 0; i < sizeB; i++) {
            int intB = ab[off + i] & 0xff;
            achC[i * 3] = ahC[intB / 100];
            achC[i * 3 + 1] = ahC[(intB % 100) / 10];
            achC[i * 3 + 2] = ahC[intB % 10];
        }

        return new String(achC);
    }

    public static String toI3Str(final byte[] ab) {
        return Ab.toI3Str(ab, 0, ab.length);
    }


    /**
     * Searches [off, off+sizeB) and returns the absolute index of the first match. Returns -1 for
     * a null array, an overrunning range, or no match.
     */
    public static int indexOf(byte[] ab, byte b, int off, int sizeB) {
        if (ab == null) return -1;

        if (ab.length < off + sizeB) return -1;

        for (int indx = off; indx < (off + sizeB); indx++) {
            if (ab[indx] == b) return indx;
        }

        return -1;
    }


    public static int indexOf(byte[] ab, byte b, int off) {
        return Ab.indexOf(ab, b, off, ab.length - off);
    }


    public static int indexOf(byte[] ab, byte b) {
        return Ab.indexOf(ab, b, 0, ab.length);
    }


    /**
     * The result has sizeB bytes. The longer input is copied in first, then the shorter one is
     * XORed over its prefix. Bytes past the shorter input keep the longer input's values, and
     * bytes past both inputs stay zero. Example: {1,2,3} XOR {1} with sizeB 3 gives {0,2,3}.
     */
    public static byte[] xor(byte[] ab1, byte[] ab2, int sizeB) {
        byte[] abXored = new byte[sizeB];

        // With both inputs null or empty, the result is sizeB zero bytes.
        if (Ab.nnLen(ab1) == 0 && Ab.nnLen(ab2) == 0) return abXored;

        byte[] ab1l = null; // Longer
        byte[] ab1s = null; // Shorter

        if (Ab.nnLen(ab1) > Ab.nnLen(ab2)) {
            ab1l = ab1;
            ab1s = ab2;
        } else {
            ab1l = ab2;
            ab1s = ab1;
        }

        System.arraycopy(ab1l, 0, abXored, 0,
                Math.min(Ab.nnLen(ab1l), Ab.nnLen(abXored)));

        int numBXor = Math.min(Ab.nnLen(ab1s), Ab.nnLen(abXored));
        for (int i = 0; i < numBXor; i++) {
            abXored[i] = (byte) (abXored[i] ^ ab1s[i]);
        }

        return abXored;
    }


    public static byte[] xor(byte[] ab1, byte[] ab2) {
        // Sizing to the shorter length returns only the overlapping prefix. A null input gives an
        // empty array.
        return Ab.xor(ab1, ab2, Math.min(Ab.nnLen(ab1), Ab.nnLen(ab2)));
    }


    public static byte[] getRandom(int sizeB) {
        byte[] ab = new byte[sizeB];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(ab);

        return ab;
    }


    public static byte[] fillRandom(byte[] abIn) {
        SecureRandom rand = new SecureRandom();
        // Fills the caller's array in place and returns that same array.
        rand.nextBytes(abIn);

        return abIn;
    }

    //----------------------------------------------------------------------
    public static int toIntLn(final byte[] ab, int off, int sizeB) {
        // Little-endian: the first byte is least significant, so {0x01,0x02} gives 0x0201 = 513.
        // After four bytes multi has shifted to 0, so any later bytes add nothing.
        int r = 0;
        int multi = 1;

        if (ab == null) return r;
        if (ab.length <= off) return r;
        int len = sizeB;
        if (ab.length < off + sizeB) len = ab.length - off;

        for (int i = 0; i < len; i++) {
            r += multi * (ab[off + i] & 0xff);
            multi = (multi << 8);
        }

        return r;
    }


    public static byte[] split(byte[] ab, int off, int sizeB) {
        // toHStr returns null for a null array or an overrunning range, and that null is passed
        // straight to Str.toAb.
        return Str.toAb(Ab.toHStr(ab, off, sizeB));
    }


    public static byte[] split(byte[] ab) {
        return Str.toAb(Ab.toHStr(ab));
    }


    public static byte[] compressF(byte[] ab, int offset, int len) {
        // The range is first decoded as default-charset text via toStr, and that text goes to
        // HStr.toAbF.
        return HStr.toAbF(Ab.toStr(ab, offset, len));
    }


    public static byte[] compressF(byte[] ab) {
        return HStr.toAbF(Ab.toStr(ab));
    }


    public static byte[] compress(byte[] ab, int offset, int len) {
        return HStr.toAb(Ab.toStr(ab, offset, len));
    }


    public static byte[] compress(byte[] ab) {
        return HStr.toAb(Ab.toStr(ab));
    }


    /**
     * Scans from off to the end and returns the first index holding b. A null array counts as
     * length 0, so the result is -1.
     */
    public static int seek(byte b, byte[] ab, int off) {
        int i = off;
        for (; i < Ab.nnLen(ab); i++) {
            if (ab[i] == b) return i;
        }

        return -1;
    }

}
