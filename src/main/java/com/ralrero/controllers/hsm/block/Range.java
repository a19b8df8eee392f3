/*
 * A mutable offset and length pair that marks a field's position in a block buffer. The field
 * spans offset up to offset + length, exclusive.
 */
package com.ralrero.controllers.hsm.block;

public class Range {
  private static final String TAG = Range.class.getSimpleName();  

  public int offset;
  public int length;

  public Range(int aOffset, int aLength) {
    offset = aOffset;
    length = aLength;
  }
}
