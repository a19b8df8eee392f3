/*
 * Forms the base for fixed-layout byte records. A subclass owns or shares a byte buffer and
 * addresses its fields through Range offset and length pairs. Reads copy a range out into a new
 * array. Writes copy source bytes into a range, cut to the range length. The two-byte helpers
 * encode big-endian, high byte first, and subclasses may override them.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.lib.level1.Ab;

import java.util.Arrays;

public abstract class DataBlock {
  private static final String TAG = DataBlock.class.getSimpleName();  

  /**
   * This stays null after the no-argument constructor until a subclass assigns it. Every range
   * method needs it to be non-null.
   */
  protected byte[] buffer;

  public DataBlock() {
    buffer = null;
  }
  
  public DataBlock(int aCapacity) {
    buffer = new byte[aCapacity];
  }

  public abstract byte[] toBytes();

  /**
   * The range is zeroed first, so a source shorter than the range leaves zeros in its tail rather
   * than older bytes.
   */
  protected int replace(Range aRange, byte[] aSrc) {
    clear(aRange);
    return write(aRange, aSrc);
  }

  public void clear(Range aRange) {
    fill(aRange, (byte)0);
  }

  public void fill(Range aRange, byte aValue) {
    int fromIndex = aRange.offset;
    int toIndex = (fromIndex + aRange.length);
    Arrays.fill(buffer, fromIndex, toIndex, aValue);
  }

  public int write(Range aRange, byte[] aSrc) {
    return writeAt(aRange, aSrc, 0);
  }

  public int writeAt(Range aRange, byte[] aSrc, int aSrcOffset) {
    if (aSrc == null) return -1;

    int offset = aRange.offset;
    // The copy length is the smaller of the source length and the range length. A 4-byte range and
    // a 10-byte source copy 4 bytes. A null source returns -1 before any copy.
    int maxLength = (aSrc.length > aRange.length) ? aRange.length : aSrc.length;

    return Ab.copy(aSrc, aSrcOffset, buffer, offset, maxLength);
  }

  public byte[] read(Range aRange) {
    byte[] ret = new byte[aRange.length];
    Ab.copy(buffer, aRange.offset, ret, 0, aRange.length);
    return ret;
  }

  protected int writeShort(Range aRange, short aValue) {
    byte[] src = new byte[2];
    int offset = 0;
    // The high byte goes first, so 0x1234 is stored as 0x12 then 0x34.
    src[offset++] = (byte)((aValue >> 8) & 0xff);
    src[offset++] = (byte)((aValue >> 0) & 0xff);
    return write(aRange, src);
  }

  protected short readShort(Range aRange) {
    byte[] src = read(aRange);
    int offset = 0;
    // Each byte is masked with 0xff so a set top bit does not sign-extend. Bytes 0x12 and 0x34
    // give 0x1234.
    short high = (short)((src[offset++] & 0xff) << 8);
    short low = (short)((src[offset++] & 0xff) << 0);
    return (short)(high | low);
  }

  protected int writeByte(Range aRange, byte aValue) {
    byte[] src = new byte[1];
    int offset = 0;
    src[offset++] = aValue;
    return write(aRange, src);
  }

  protected byte readByte(Range aRange) {
    byte[] src = read(aRange);
    int offset = 0;
    return src[offset++];
  }
}
