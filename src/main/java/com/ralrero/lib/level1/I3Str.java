package com.ralrero.lib.level1;

/**
 * This class converts a string of three-digit decimal groups to a byte array.
 * Each group of three decimal digits becomes one byte (value modulo 256).
 * Example:
 * "005001"
 * '005' --> 5
 * '001' --> 1
 * Result: { 0x05, 0x01 }.
 *
 */
public class I3Str {

  private static final String tag = I3Str.class.getSimpleName();

  /**
   * This method transforms an I3Str into an array of bytes. See class header
   * for more information.
   *
   * @param i3Str The I3Str variable to decompose
   * @return the bytes, or null if i3Str is null or its length is not a multiple of 3.
   */
  public static byte[] toAb(String i3Str)  {
    // 01. verify the values of the parameter
    if (i3Str == null) {
      return null;
    }
    // 02. variable declaration
    int nLen = 0;
    // 03. verify the number of digits. Must be multiple of 3
    if (i3Str.length() % 3 != 0) {
      // The whole string is rejected unless every group has exactly three characters.
      return null;
    }
    // 04. calculate the length of the returning array based on the number of digits.
    nLen = i3Str.length() / 3;
    // 05. create return layer
    byte[] wrapper = new byte[nLen];
    // 06. Each three decimal digits become one byte.
    for (int i = 0; i < nLen; i++) {
      // The & binds after the additions, so the whole sum is reduced modulo 256. "255256" gives
      // {0xFF, 0x00}, and "300" gives 44.
      wrapper[i] = (byte) (Character.digit(i3Str.charAt(i * 3), 10) * 100
          + Character.digit(i3Str.charAt(i * 3 + 1), 10) * 10
          + Character.digit(i3Str.charAt(i * 3 + 2), 10) & 0xFF);
    }
    // 07. Return the result
    return wrapper;
  }
}
