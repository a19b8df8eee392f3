/*
 * Builds a table packet: a PacketHeader with type 3 whose body is a TableBlock. Construction sets
 * the type and length, and the byte-array form loads from offset 0.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;

public class TablePacket extends PacketHeader {
  private static final String TAG = TablePacket.class.getSimpleName();

  public TableBlock table;

  public TablePacket() {
    initDefaults();
  }

  private void initDefaults() {
    table = new TableBlock();

    byte type = (byte)3;
    setType(type);

    short length = (short)(PacketHeader.TOTAL_LENGTH + TableBlock.TOTAL_LENGTH);
    // 28 + 780 = 808, which fits in a short and is stored little-endian.
    setLength(length);
  }

  public TablePacket(byte[] aSrc) {
    initDefaults();

    if (aSrc == null) {
      TraceLog.debug(TAG, "aSrc == null");
      return;
    }
    load(aSrc, 0);
  }

  @Override
  public byte[] toBytes() {
    return buildBytes(table.toBytes());
  }

  public boolean load(byte[] aSrc, int aSrcOffset) {
    int result = super.loadHeader(aSrc, aSrcOffset);
    if (result < 0) return false;
    // The table body starts right after the 28 header bytes. A false result comes from either the
    // header check or the table's own length check.
    int tableOffset = (aSrcOffset + result);
    return table.load(aSrc, tableOffset);
  }
}
