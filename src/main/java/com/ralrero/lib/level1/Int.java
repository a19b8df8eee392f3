/*
 * Static helpers turn an int into big-endian or little-endian bytes, BCD, hex or decimal text,
 * plus min, max and block-size rounding. toAb(int) and toHStr both build on toAb(value, size), and
 * toBcd goes through the decimal string of the value.
 */
package com.ralrero.lib.level1;

public class Int {

    private static final String className = Int.class.getSimpleName();

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static byte[] toAb(int value, int size) {

        byte[] b = new byte[4];
        b[0] = (byte) ((value >>> 8 * 3) & 0x00ff);
        b[1] = (byte) ((value >>> 8 * 2) & 0x00ff);
        b[2] = (byte) ((value >>> 8 * 1) & 0x00ff);
        b[3] = (byte) ((value >>> 8 * 0) & 0x00ff);
        // Size zero or less means minimal length: 0x0102 gives {0x01, 0x02}, and zero gives one
        // zero byte.
        if (size <= 0) {
            for (int i = 0; i < 4; i++) {
                if (b[i] != 0) {
                    // strip leading zero bytes
                    return Ab.sub(b, i, 4 - i);
                }
            }
            return new byte[1];
        } else if (size <= 4) {
            int i = 4 - size;
            return Ab.sub(b, i, size);
        }
        byte[] tmpb = new byte[size];
        System.arraycopy(b, 0, tmpb, (tmpb.length - 4), 4);
        return tmpb;
    }

    /**
     * Little-endian: up to four bytes are the low bytes first, and larger sizes get zero bytes
     * appended.
     */
    public static byte[] toAbLn(int value, int size) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >>> 8 * 0) & 0x00ff);
        b[1] = (byte) ((value >>> 8 * 1) & 0x00ff);
        b[2] = (byte) ((value >>> 8 * 2) & 0x00ff);
        b[3] = (byte) ((value >>> 8 * 3) & 0x00ff);
        if (size <= 4) {
            return Ab.sub(b, 0, size);
        }
        int sND = size - 4;
        byte[] tmpb = new byte[sND];
        Ab.set(tmpb, 0, sND, (byte) 0x00);
        return Ab.cat(b, tmpb);
    }

    /**
     * Big-endian bytes of the value without leading zero bytes.
     */
    public static byte[] toAb(int in) {
        return toAb(in, -1);
    }

    public static String toHStr(int value) {
        return Ab.toHStr(toAb(value));
    }

    public static String toStr(int value) {
        return String.valueOf(value);
    }

    /**
     * BCD of the decimal value, right-aligned in size bytes.
     */
    public static byte[] toBcd(int value, int size) {
        // The decimal digits of the value are packed as BCD and then fitted to size bytes.
        byte[] buf = HStr.toAb(Int.toStr(value), true);
        if (buf == null) {
            // On a null conversion the result is size zero bytes.
            return new byte[size];
        }
        if (buf.length == size) {
            return buf;

        } else if (buf.length > size) {
            // keep the least significant digits
            return Ab.sub(buf, (buf.length - size), size);

        } else {
            byte[] tmpb = new byte[size];
            Ab.copy(buf, 0, tmpb, (tmpb.length - buf.length), buf.length);

            return tmpb;
        }
    }

    /**
     * For 12345 with size 2, ee is 100, giving "123.45"; -12345 gives "-123.45", and size 0 prints
     * the whole value.
     */
    public static String toStrDec(int value, int size) {
        int ee = (int) Math.pow(10, size);
        String format = (value < 0 ? "-" : "") + "%01d" + (size > 0 ? ".%0" + size + "d" : "");
        int a = Math.abs(value / ee);
        int b = Math.abs(value % ee);
        return String.format(format, a, b);
    }
    ;

    /** Rounds blen up to a multiple of base. */
    public static int getTotBSize(int base, int blen) {
        // Base 8 and blen 13 give 20 / 8 * 8 = 16.
        return (blen + base - 1) / base * base;
    }

}
