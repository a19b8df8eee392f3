/*
 * Converts hex or digit text into packed bytes and unsigned values. The padding variants fix odd
 * lengths and then hand off to the strict two-character toAb, which rejects any non-hex character
 * by returning null.
 */
package com.ralrero.lib.level1;

/**
 * Hex text to bytes and int; the reverse of Ab.toHStr.
 */
public class HStr {

    private static int nibble(char c) {
        // Character.digit gives -1 for a character that is not hex, and callers test for that.
        return Character.digit(c, 16);
    }

    /**
     * Two hex characters per byte, either case. null gives null, "" gives an empty array, odd
     * length or a non-hex character gives null.
     */
    public static byte[] toAb(String hex) {
        if (hex == null) return null;
        if ((hex.length() % 2) != 0) return null;

        byte[] ab = new byte[hex.length() / 2];
        for (int i = 0; i < ab.length; i++) {
            int hi = nibble(hex.charAt(i * 2));
            int lo = nibble(hex.charAt(i * 2 + 1));
            if (hi < 0 || lo < 0) return null;
            // The high nibble is shifted into the top four bits, so "a5" gives hi 10 and lo 5,
            // which is the byte A5.
            ab[i] = (byte) ((hi << 4) | lo);
        }
        return ab;
    }

    /**
     * Packs digits two a byte; an odd length is padded with '0' on the left when padLeft is set,
     * else on the right. "123" with padLeft gives 01 23.
     */
    public static byte[] toAb(String digits, boolean padLeft) {
        if (digits == null) return null;
        if ((digits.length() % 2) != 0) {
            // Any text goes through, not only digits, because the strict hex check in toAb does
            // the validation.
            digits = padLeft ? "0" + digits : digits + "0";
        }
        return toAb(digits);
    }

    /**
     * Packs hex text two characters a byte; an odd length is padded with 'F' on the right, as
     * track 2 is in EMV tag 57: "12345" gives 12 34 5F.
     */
    public static byte[] toAbF(String hex) {
        if (hex == null) return null;
        if ((hex.length() % 2) != 0) {
            hex = hex + "F";
        }
        return toAb(hex);
    }

    /**
     * Hex text to int ("80" gives 128); null, empty, too long or non-hex text gives -1.
     */
    public static int toInt(String hex) {
        // Eight characters fill all 32 bits, so text from "80000000" upward comes back negative.
        if (hex == null || hex.length() == 0 || hex.length() > 8) return -1;
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            int n = nibble(hex.charAt(i));
            if (n < 0) return -1;
            // Each character shifts four bits in: "1F" gives 1, then 16 | 15 = 31.
            value = (value << 4) | n;
        }
        return value;
    }
}
