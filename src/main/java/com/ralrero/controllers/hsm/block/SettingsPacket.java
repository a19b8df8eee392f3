/*
 * Builds a settings packet: a PacketHeader with type 1 and a SettingsBlock body. Both constructors
 * set the type and a length of 28 + 44 = 72. The byte-array constructor then loads the header and
 * body from offset 0 and does not report load's result.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;

public class SettingsPacket extends PacketHeader {
  private static final String TAG = SettingsPacket.class.getSimpleName();  

  public SettingsBlock settings;

  public SettingsPacket() {
    initDefaults();
  }

  private void initDefaults() {
    settings = new SettingsBlock();

    byte type = (byte)1;
    setType(type);

    short length = (short)(PacketHeader.TOTAL_LENGTH + SettingsBlock.TOTAL_LENGTH);
    setLength(length);
  }

  public SettingsPacket(byte[] aSrc) {
    initDefaults();

    if (aSrc == null) {
      TraceLog.debug(TAG, "aSrc == null");
      return;
    }
    load(aSrc, 0);
  }

  @Override
  public byte[] toBytes() {
    // The header comes first, followed by the 44 settings bytes, for 72 bytes in total.
    return buildBytes(settings.toBytes());
  }

  public boolean load(byte[] aSrc, int aSrcOffset) {
    int result = super.loadHeader(aSrc, aSrcOffset);
    if (result < 0) return false;
    // loadHeader returns 28, so the settings body starts at aSrcOffset + 28. A header failure
    // returns false before the body is touched.
    int settingsOffset = (aSrcOffset + result);
    return settings.load(aSrc, settingsOffset);
  }
}
