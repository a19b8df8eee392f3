/*
 * Builds a status packet: a PacketHeader with type 0 carrying a StatusBlock body. Construction
 * sets the type and length. The byte-array form also loads from offset 0.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;

public class StatusPacket extends PacketHeader {
  private static final String TAG = StatusPacket.class.getSimpleName();  

  public StatusBlock status;

  public StatusPacket() {
    initDefaults();
  }

  private void initDefaults() {
    status = new StatusBlock();

    byte type = (byte)0;
    setType(type);

    // 28 header bytes plus 28 status bytes gives 56, stored little-endian in the header's length
    // field.
    short length = (short)(PacketHeader.TOTAL_LENGTH + StatusBlock.TOTAL_LENGTH);
    setLength(length);
  }

  public StatusPacket(byte[] aSrc) {
    initDefaults();

    if (aSrc == null) {
      TraceLog.debug(TAG, "aSrc == null");
      return;
    }
    load(aSrc, 0);
  }

  @Override
  public byte[] toBytes() {
    return buildBytes(status.toBytes());
  }

  public boolean load(byte[] aSrc, int aSrcOffset) {
    int result = super.loadHeader(aSrc, aSrcOffset);
    if (result < 0) return false;
    // The body follows directly after the bytes that loadHeader consumed, which is aSrcOffset +
    // 28.
    int statusOffset = (aSrcOffset + result);
    return status.load(aSrc, statusOffset);
  }
}
