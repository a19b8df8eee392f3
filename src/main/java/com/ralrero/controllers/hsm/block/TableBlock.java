/*
 * Holds a 780-byte table: 21 channel records of 36 bytes fill bytes 0..755, and five sections
 * follow from 756 to 779. The ChannelBlock views are created once and share this block's buffer.
 * load copies each 36-byte record from the source into a scratch array and lets its channel write
 * the record at its own index. It then copies the sections in order.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;

public class TableBlock extends DataBlock {
  private static final String TAG = TableBlock.class.getSimpleName();  

  /**
   * The 21 * 36 = 756 channel bytes plus 4 + 4 + 4 + 10 + 2 = 24 section bytes give 780.
   */
  static final int TOTAL_LENGTH = 780;

  private static final int CHANNEL_COUNT = 21;

  private static final Range sectionA;

  static {
    // This starts right after the last channel, since 21 * 36 = 756.
    sectionA = new Range(756, 4);
  }

  private static final Range sectionB;

  static {
    sectionB = new Range((sectionA.offset + sectionA.length), 4);
  }

  private static final Range sectionC;

  static {
    sectionC = new Range((sectionB.offset + sectionB.length), 4);
  }

  private static final Range sectionD;

  static {
    // This starts at 768 and covers 10 bytes, leaving sectionE at 778..779.
    sectionD = new Range((sectionC.offset + sectionC.length), 10);
  }

  private static final Range sectionE;

  static {
    sectionE = new Range((sectionD.offset + sectionD.length), 2);
  }

  /**
   * Each entry writes into this block's buffer at i * 36, not into storage of its own.
   */
  public ChannelBlock[] channels;

  public TableBlock() {
    super(TOTAL_LENGTH);
    initChannels();
  }

  @Override
  public byte[] toBytes() {
    return Ab.cat(null, new byte[][]{buffer});
  }

  public boolean load(byte[] aSrc, int aSrcOffset) {
    if (aSrc == null) {
      TraceLog.debug(TAG, "load, aSrc == null");
      return false;
    }

    if (aSrc.length < (aSrcOffset + TOTAL_LENGTH)) {
      TraceLog.debug(TAG, "load, aSrc.length " + aSrc.length + " < (aSrcOffset " + aSrcOffset + " +TOTAL_LENGTH " + TOTAL_LENGTH + ")");
      return false;
    }

    byte[] chSrc = new byte[ChannelBlock.TOTAL_LENGTH];
    for (int i = 0; i < CHANNEL_COUNT; i++) {
      // chSrc is reused on every pass. Channel i writes it at index i * 36 in the shared buffer,
      // so channel 2 lands at 72.
      System.arraycopy(aSrc, aSrcOffset, chSrc, 0, ChannelBlock.TOTAL_LENGTH);
      channels[i].load(chSrc);
      aSrcOffset += ChannelBlock.TOTAL_LENGTH;
    }

    // aSrcOffset now points past the 21 channels, so the sections are read from the original
    // offset + 756.
    writeAt(sectionA, aSrc, aSrcOffset);
    aSrcOffset += sectionA.length;

    writeAt(sectionB, aSrc, aSrcOffset);
    aSrcOffset += sectionB.length;

    writeAt(sectionC, aSrc, aSrcOffset);
    aSrcOffset += sectionC.length;

    writeAt(sectionD, aSrc, aSrcOffset);
    aSrcOffset += sectionD.length;

    writeAt(sectionE, aSrc, aSrcOffset);
    aSrcOffset += sectionE.length;

    return true;
  }

  private void initChannels() {
    channels = new ChannelBlock[CHANNEL_COUNT];
    int start = 0;
    for (int i = 0; i < channels.length; i++) {
      // This must run after the buffer is allocated, because each channel captures the buffer
      // reference when it is constructed.
      channels[i] = new ChannelBlock(this, start);
      start += ChannelBlock.TOTAL_LENGTH;
    }
  }
}
