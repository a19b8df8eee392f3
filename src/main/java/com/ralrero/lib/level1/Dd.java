package com.ralrero.lib.level1;

/**
 * This class contains functions specifically for long values.
 *
 */
public class Dd {

  private static final String tag = Dd.class.getSimpleName();

  /**
   * Find the smaller number between the given parameters
   *
   * @param a the first number to evaluate
   * @param b the second number to evaluate
   * @return the smaller number
   */
  public static long min(long a, long b) {
    // the smaller number
    if (a > b) {
      return b;
    }
    return a;
  }

  /**
   * Find the bigger number between the given parameters
   *
   * @param a the first number to evaluate
   * @param b the second number to evaluate
   * @return the bigger number
   */
  public static long max(long a, long b) {
    // the bigger number
    if (a > b) {
      return a;
    }
    return b;
  }

  /**
   * Store a long in a big-endian byte array. If digits is zero or negative,
   * leading zero bytes are dropped (zero gives a single 0x00 byte). If digits
   * is up to 8, the lowest digits bytes are returned. Otherwise the 8 bytes
   * are left-padded with zero bytes to digits bytes.
   *
   * @param n      An entire number (positive, negative or zero)
   * @param digits The number of bytes to return.
   * @return the big-endian bytes of the number.
   */
  public static byte[] toAb(long n, int digits) {
    // big-endian bytes of n
    byte[] abValue = new byte[8];
    int shift = 0;
    for (int i = 0; i < 8; i++) {
      // Bytes are filled most significant first: i=0 takes bits 56 to 63 and i=7 takes bits 0 to
      // 7, so abValue is big-endian.
      shift = 8 * (7 - i);
      abValue[i] = (byte) ((n >>> shift) & 0xFF);
    }
    if (digits <= 0) {
      // A negative n has 0xFF in its first byte and keeps all 8 bytes. For 0x1234 the scan stops
      // at i=6 and gives {0x12, 0x34}.
      for (int i = 0; i < 8; i++) {
        if (abValue[i] != 0) {
          return Ab.sub(abValue, i, 8 - i);
        }
      }
      // An all-zero value still yields one byte, never an empty array.
      return new byte[1];
    }
    if (digits <= 8) {
      // Higher bytes are dropped without notice. For 0x123456 with digits=2 the result is {0x34,
      // 0x56}.
      return Ab.sub(abValue, 8 - digits, digits);
    }
    // The pad bytes are zero whatever the sign of n.
    byte[] trgValue = new byte[digits];
    System.arraycopy(abValue, 0, trgValue, trgValue.length - 8, 8);
    return trgValue;
  }

  /**
   * Store a long in a big-endian byte array without leading zero bytes
   * (zero gives a single 0x00 byte).
   *
   * @param n      An entire number (positive, negative or zero)
   * @return an array of 1 through 8 bytes.
   */
  public static byte[] toAb(long n) {
    return Dd.toAb(n, -1);
  }

  /**
   * Convert a long (between - 9,223,372,036,854,775,808 and 9,223,372,036,854,775,807)
   * to a hex string of its bytes.
   *
   * @param n A long number to evaluate
   * @return A hex string representing the long
   */
  public static String toHStr(long n) {
    // return string
    return Ab.toHStr(Dd.toAb(n));
  }

  /**
   * Convert a long (between - 9,223,372,036,854,775,808 and 9,223,372,036,854,775,807)
   * to a String
   *
   * @param n A long number to evaluate
   * @return A string representing the long
   */
  public static String toStr(long n) {
    // return string
    return String.valueOf(n);
  }

  // BCD of the decimal digits, cut or left-padded with zero bytes to bcdLen bytes
  public static byte[] toBcd(long dd, int bcdLen) {
    byte[] bcd = HStr.toAb(Dd.toStr(dd), true);
    if (bcd == null) {
      return new byte[bcdLen];
    }
    // The length is checked first so that an exact fit is returned as is.
    if (bcd.length == bcdLen) {
      return bcd;
    }
    if (bcd.length > bcdLen) {
      // Keeps the rightmost, least significant bytes when the BCD is too long.
      return Ab.sub(bcd, bcd.length - bcdLen, bcdLen);
    }
    // A shorter BCD is right-aligned behind zero bytes, so 2 bytes with bcdLen 3 gain one leading
    // 0x00.
    byte[] a = new byte[bcdLen];
    Ab.copy(bcd, 0, a, bcdLen - bcd.length, bcd.length);
    return a;
  }

  // formats x as a number with decLen decimal digits and thousands separators
  public static String toStrDec(long x, int decLen) {
    // 10^decLen is held in an int. For x=123456789 and decLen=2 it is 100, giving decPart 89 and
    // groups 567, 234 and 1, printed as "1,234,567.89".
    int pow10 = (int) Math.pow(10, decLen);
    int decPart = 0;
    int gs0 = 0;
    int gs1 = 0;
    int gs2 = 0;
    int gs3 = 0;
    // The sign goes in front and the groups are built from the magnitude; with decLen 0 there is
    // no decimal point.
    String sign = x < 0 ? "-" : "";
    String dec = decLen > 0 ? ".%0" + decLen + "d" : "";
    long q = Math.abs(x % pow10);
    decPart = (int) q;
    q = Math.abs(x / pow10);
    if (q > 0) {
      gs0 = (int) (q % 1000);
      q = q / 1000;
      if (q > 0) {
        gs1 = (int) (q % 1000);
        q = q / 1000;
        if (q > 0) {
          gs2 = (int) (q % 1000);
          q = q / 1000;
          // The top group takes the whole remaining quotient, so it is not limited to three
          // digits.
          gs3 = (int) q;
        }
      }
    }
    if (gs3 > 0) {
      return sign + String.format("%d,%03d,%03d,%03d" + dec, gs3, gs2, gs1, gs0, decPart);
    }
    if (gs2 > 0) {
      return sign + String.format("%d,%03d,%03d" + dec, gs2, gs1, gs0, decPart);
    }
    if (gs1 > 0) {
      return sign + String.format("%d,%03d" + dec, gs1, gs0, decPart);
    }
    // The integer part is printed even when it is zero, so x=5 with decLen=2 gives "0.05".
    return sign + String.format("%01d" + dec, gs0, decPart);
  }
}
