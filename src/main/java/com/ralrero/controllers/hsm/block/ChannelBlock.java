/*
 * Gives a view of one 36-byte channel record inside a parent block's byte buffer. The constructor
 * takes the parent's array reference and a start index. load then copies a 4-byte prefix and a
 * 32-byte body from a source into that shared array, shifted by the index. Writes made through a
 * channel therefore land directly in the parent's buffer.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;

public class ChannelBlock extends DataBlock {
  private static final String TAG = ChannelBlock.class.getSimpleName();  

  static final int TOTAL_LENGTH = 36;

  private static final Range prefix;

  static {
    prefix = new Range(0, 4);
  }

  private static final Range body;

  static {
    // The body starts at 0 + 4 = 4, so prefix and body together span 36 bytes, matching
    // TOTAL_LENGTH.
    body = new Range((prefix.offset + prefix.length), 32);
  }

  private int index;

  // Shares the parent's buffer; index is this channel's start within it
  public ChannelBlock(DataBlock aMother, int aIndex) {
    // Only the array reference is taken, so this block has no storage of its own and depends on
    // the parent having allocated its buffer first.
    buffer = aMother.buffer;
    index = aIndex;
  }

  @Override
  public byte[] toBytes() {
    return Ab.sub(buffer, index, TOTAL_LENGTH);
  }

  public boolean load(byte[] aSrc) {
    return load(aSrc, 0);
  }

  public boolean load(byte[] aSrc, int aSrcOffset) {
    if (aSrc == null) {
      TraceLog.debug(TAG, "load, aSrc == null");
      return false;
    }

    // This needs 36 bytes available from aSrcOffset. A 36-byte source passes only with offset 0.
    if (aSrc.length < (aSrcOffset + TOTAL_LENGTH)) {
      TraceLog.debug(TAG, "load, aSrc.length " + aSrc.length + " < (aSrcOffset " + aSrcOffset + " +TOTAL_LENGTH " + TOTAL_LENGTH + ")");
      return false;
    }

    // Field offsets are relative to the channel, so the index is added. With index 72, the prefix
    // fills 72..75 and the body fills 76..107.
    Range prefixRange = new Range((prefix.offset + index), prefix.length);
    writeAt(prefixRange, aSrc, aSrcOffset);
    int offset = aSrcOffset + prefixRange.length;

    Range bodyRange = new Range((body.offset + index), body.length);
    writeAt(bodyRange, aSrc, offset);
    offset += bodyRange.length;

    return true;
  }
}
