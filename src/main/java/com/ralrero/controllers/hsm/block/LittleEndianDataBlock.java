/*
 * Switches the two-byte helpers to little-endian order. writeShort stores the low byte first, and
 * readShort rebuilds the value from the low byte followed by the high byte. All other range
 * handling is inherited from DataBlock.
 */
package com.ralrero.controllers.hsm.block;

public abstract class LittleEndianDataBlock extends DataBlock {
  private static final String TAG = LittleEndianDataBlock.class.getSimpleName();  

  public LittleEndianDataBlock(int aCapacity) {
    super(aCapacity);
  }

  @Override
  protected int writeShort(Range aRange, short aValue) {
    byte[] src = new byte[2];
    int offset = 0;
    src[offset++] = (byte)((aValue >> 0) & 0xff);
    src[offset++] = (byte)((aValue >> 8) & 0xff);
    return write(aRange, src);
  }

  @Override
  protected short readShort(Range aRange) {
    byte[] src = read(aRange);
    int offset = 0;
    // Reading bytes 0x34 then 0x12 gives 0x0034 | 0x1200 = 0x1234. The 0xff mask on each byte
    // stops sign extension.
    short low = (short)((short)((src[offset++] & 0xff) << 0) & 0xffff);
    short high = (short)((short)((src[offset++] & 0xff) << 8) & 0xffff);
    return (short)(low | high);
  }
}
