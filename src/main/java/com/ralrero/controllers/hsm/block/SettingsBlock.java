/*
 * Holds a 44-byte settings record: a 32-byte header range followed by three 4-byte sections built
 * in a static block. load checks that 44 bytes are available from the source offset, then copies
 * the header and each section in order into the buffer. toBytes passes the whole buffer to Ab.cat.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;

public class SettingsBlock extends DataBlock {
  private static final String TAG = SettingsBlock.class.getSimpleName();

  /**
   * The header takes 32 bytes and the three sections take 3 * 4 = 12, giving 44.
   */
  static final int TOTAL_LENGTH = 44;

  private static final Range header;

  static {
    header = new Range(0, 32);
  }

  private static final Range[] sections;

  static {
    sections = new Range[3];
    int offset = (header.offset + header.length);

    for (int i = 0; i < sections.length; i++) {
      // The sections start at 32, 36 and 40, so the last one ends at 44, which is TOTAL_LENGTH.
      Range r = new Range(offset, 4);
      sections[i] = r;
      offset += r.length;
    }
  }

  public SettingsBlock() {
    super(TOTAL_LENGTH);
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

    writeAt(header, aSrc, aSrcOffset);
    // The source offset advances in step with the ranges, so header and sections must appear
    // consecutively in the source.
    int offset = aSrcOffset + header.length;

    for (int i = 0; i < sections.length; i++) {
      Range range = sections[i];
      writeAt(range, aSrc, offset);
      offset += range.length;
    }

    return true;
  }
}
