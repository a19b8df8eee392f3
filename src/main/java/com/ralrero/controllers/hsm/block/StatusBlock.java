/*
 * Holds a 28-byte status record made of a 24-byte first range and a 4-byte second range at offset
 * 24. load checks that 28 source bytes exist past the offset, then copies the two ranges in order.
 * toBytes returns a copy of the buffer.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;

public class StatusBlock extends DataBlock {
  private static final String TAG = StatusBlock.class.getSimpleName();  

  static final int TOTAL_LENGTH = 28;

  private static final Range first;

  static {
    first = new Range(0, 24);
  }

  private static final Range second;

  static {
    // This starts at 0 + 24 = 24 and ends at 28, so it covers the rest of the record.
    second = new Range((first.offset + first.length), 4);
  }

  public StatusBlock() {
    super(TOTAL_LENGTH);
  }

  @Override
  public byte[] toBytes() {
    // A fresh array is returned, so callers who change the result do not change this block's
    // buffer.
    byte[] ret = new byte[TOTAL_LENGTH];
    Ab.copy(buffer, 0, ret, 0, ret.length);
    return ret;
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

    // The running offset ensures that the second range reads from aSrcOffset + 24 of the source.
    int offset = aSrcOffset;
    writeAt(first, aSrc, offset);
    offset += first.length;

    writeAt(second, aSrc, offset);
    offset += second.length;

    return true;
  }
}
