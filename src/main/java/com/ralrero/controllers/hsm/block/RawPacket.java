/*
 * Parses a 28-byte header and keeps any bytes after it as a trailer. toBytes emits only the
 * header.
 */
package com.ralrero.controllers.hsm.block;

public class RawPacket extends PacketHeader {
  private static final String TAG = RawPacket.class.getSimpleName();

  private byte[] trailer;

  @Override
  public byte[] toBytes() {
    return buildBytes((byte[])null);
  }

  public boolean load(byte[] aSrc) {
    int offset = 0;
    int result = super.loadHeader(aSrc, offset);
    if (result < 0) return false;
    // These are the bytes past the header. A 40-byte input gives 40 - 28 - 0 = 12 trailer bytes.
    // With exactly 28 bytes the trailer stays unset.
    int trailerLength = (aSrc.length - result - offset);
    if (trailerLength > 0) {
      trailer = new byte[trailerLength];
      System.arraycopy(aSrc, (offset + result), trailer, 0, trailerLength);
    }

    return true;
  }
}
