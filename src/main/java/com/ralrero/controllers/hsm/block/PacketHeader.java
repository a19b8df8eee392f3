/*
 * Holds a 28-byte little-endian packet header and joins it to a body when bytes are produced. The
 * static ranges lay out eleven consecutive fields that end exactly at byte 28. loadHeader copies
 * the fields from a source in that same order. buildBytes places the header buffer in front of
 * whatever body bytes a subclass passes in. The constructor fills the payload field with a fixed
 * four-byte pattern, and subclasses then set the type and length in their own initialisation.
 */
package com.ralrero.controllers.hsm.block;

import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;

public abstract class PacketHeader extends LittleEndianDataBlock {
  private static final String TAG = PacketHeader.class.getSimpleName();  

  /**
   * This must equal the end of the last range: tail starts at 26 and is 2 bytes long, so 26 + 2 =
   * 28.
   */
  static final int TOTAL_LENGTH = 28;

  private static final Range sync;

  static {
    sync = new Range(0x00, 8);
  }

  private static final Range length;

  static {
    length = new Range((sync.offset + sync.length), 2);
  }

  private static final Range sequence;

  static {
    sequence = new Range((length.offset + length.length), 2);
  }

  private static final Range flags;

  static {
    flags = new Range((sequence.offset + sequence.length), 2);
  }

  private static final Range type;

  static {
    // The type byte sits at offset 14, after sync (0..7), length (8..9), sequence (10..11) and
    // flags (12..13).
    type = new Range((flags.offset + flags.length), 1);
  }

  private static final Range status;

  static {
    status = new Range((type.offset + type.length), 1);
  }

  private static final Range reserved;

  static {
    reserved = new Range((status.offset + status.length), 2);
  }

  private static final Range count;

  static {
    count = new Range((reserved.offset + reserved.length), 2);
  }

  private static final Range payload;

  static {
    // The payload occupies bytes 20..23, right after count at 18..19.
    payload = new Range((count.offset + count.length), 4);
  }

  private static final Range checksum;

  static {
    checksum = new Range((payload.offset + payload.length), 2);
  }

  private static final Range tail;

  static {
    tail = new Range((checksum.offset + checksum.length), 2);
  }

  public PacketHeader() {
    // The buffer is allocated before initDefaults writes into it, and subclass constructors rely
    // on that when they call setType and setLength.
    super(TOTAL_LENGTH);
    initDefaults();
  }

  protected byte[] buildBytes(byte[] aBodySrc) {
    // A null body gives a 28-byte result that holds only the header.
    int payloadLength = (aBodySrc != null) ? aBodySrc.length : 0;
    byte[] ret = new byte[TOTAL_LENGTH + payloadLength];

    int offset = 0;
    Ab.copy(buffer, 0, ret, offset, TOTAL_LENGTH);
    offset += TOTAL_LENGTH;

    if (payloadLength > 0) {
      Ab.copy(aBodySrc, 0, ret, offset, payloadLength);
      offset += payloadLength;
    }

    return ret;
  }

  /**
   * Returns the number of bytes consumed, which is 28, or -1 when the source is null or too short.
   * Callers add the result to the offset to find where the body begins.
   */
  protected int loadHeader(byte[] aSrc, int aSrcOffset) {
    if (aSrc == null) {
      TraceLog.debug(TAG, "load, aSrc == null");
      return -1;
    }

    if (aSrc.length < (aSrcOffset + TOTAL_LENGTH)) {
      TraceLog.debug(TAG, "load, aSrc.length " + aSrc.length + " < (aSrcOffset " + aSrcOffset + " +TOTAL_LENGTH " + TOTAL_LENGTH + ")");
      return -1;
    }

    int offset = aSrcOffset;

    // Each field is read from the running offset into its fixed range, so the source must follow
    // the same field order as the static ranges.
    writeAt(sync, aSrc, offset);
    offset += sync.length;

    writeAt(length, aSrc, offset);
    offset += length.length;

    writeAt(sequence, aSrc, offset);
    offset += sequence.length;

    writeAt(flags, aSrc, offset);
    offset += flags.length;

    writeAt(type, aSrc, offset);
    offset += type.length;

    writeAt(status, aSrc, offset);
    offset += status.length;

    writeAt(reserved, aSrc, offset);
    offset += reserved.length;

    writeAt(count, aSrc, offset);
    offset += count.length;

    writeAt(payload, aSrc, offset);
    offset += payload.length;

    writeAt(checksum, aSrc, offset);
    offset += checksum.length;

    writeAt(tail, aSrc, offset);
    offset += tail.length;

    // This is always 28 on success, because the field lengths 8+2+2+2+1+1+2+2+4+2+2 sum to
    // TOTAL_LENGTH.
    return (offset - aSrcOffset);
  }

  public int setLength(short aValue) {
    // The value is stored low byte first. For example, 56 (0x0038) becomes 0x38 0x00 at bytes 8
    // and 9.
    return writeShort(length, aValue);
  }

  public short getSequence() {
    return readShort(sequence);
  }

  public short getFlags() {
    return readShort(flags);
  }

  public int setType(byte aValue) {
    return writeByte(type, aValue);
  }

  public byte getType() {
    return readByte(type);
  }

  public short getCount() {
    return readShort(count);
  }

  public int setPayload(byte[] aSrc) {
    // replace zeros all four payload bytes before copying, so a shorter source leaves zeros at the
    // end.
    return replace(payload, aSrc);
  }

  private void initDefaults() {
    byte[] src = new byte[4];
    int offset = 0;
    src[offset++] = (byte)0xA5;
    src[offset++] = (byte)0xA5;
    src[offset++] = (byte)0x5A;
    src[offset++] = (byte)0x5A;
    setPayload(src);
  }

}
