package com.ralrero.lib.level1;

import java.util.Arrays;

/**
 <b>ISO8583</b> builds and parses ISO8583 messages with a 64-bit
 or 128-bit field bitmap.

 Index 0 holds the MTI, index 1 the bitmap and 2 .. 128 the data fields.
 */
public class ISO8583 {

    /** Field content DATA FORMAT */
    public final static int ATTRIB_B    = 0;    // BINARY
    public final static int ATTRIB_N    = 1;    // NUMERIC
    public final static int ATTRIB_XN   = 2;
    public final static int ATTRIB_NS   = 3;

    public final static int ATTRIB_Z    = 4;    // Track data
    public final static int ATTRIB_A    = 5;    // ALPHA
    public final static int ATTRIB_AN   = 6;    // ALPHA_NUMERIC
    public final static int ATTRIB_ANS  = 7;    // ALPHA_NUMERIC_SPECIAL
    public final static int ATTRIB_AON  = 8;
    public final static int ATTRIB_INVALID = -1;

    /** Field length format */
    public final static int FMT_FIX     = 0;    // FIXED LENGTH
    public final static int FMT_LLVAR   = 1;    // 0..99
    public final static int FMT_LLLVAR  = 2;    // 0..999
    public final static int FMT_INVALID = -1;

    /**
     * One entry per field number: index 0 is the MTI, 1 the bitmap and 2 to 128 the data fields,
     * 129 entries in all. mLen is the byte count unpack reads for a fixed field and the most bytes
     * set() keeps for any field.
     */
    static final DIso8583Fmt[] fieldFormats = {
        new DIso8583Fmt( "MSG TYPE ID",         0,  ATTRIB_N,   2),
        new DIso8583Fmt( "BITMAP",              0,  ATTRIB_B,  16),
        new DIso8583Fmt( "PAN",                 FMT_LLVAR,  ATTRIB_N,  19),
        new DIso8583Fmt( "PROCESSING CODE",     0,  ATTRIB_N,   3),

        new DIso8583Fmt( "AMT (TXN)",           0,  ATTRIB_N,   6),
        new DIso8583Fmt( "AMT (SETTLE)",        0,  ATTRIB_N,   6),
        new DIso8583Fmt( "AMT (BILLING)",       0,  ATTRIB_N,   6),
        new DIso8583Fmt( "DATE TIME (XMIT)",    0,  ATTRIB_N,   5),
        new DIso8583Fmt( "AMT (BILLING FEE)",   0,  ATTRIB_N,   4),
        new DIso8583Fmt( "CONV RATE (SETTLE)",  0,  ATTRIB_N,   4),
        new DIso8583Fmt( "CONV RATE (CD BILL)", 0,  ATTRIB_N,   4),
        new DIso8583Fmt( "TRACE #",             0,  ATTRIB_N,   3),
        new DIso8583Fmt( "TIME (LOCAL) ",       0,  ATTRIB_N,   3),
        new DIso8583Fmt( "DATE (LOCAL)",        0,  ATTRIB_N,   2),
        new DIso8583Fmt( "EXP DATE",            0,  ATTRIB_N,   2),
        new DIso8583Fmt( "DATE (SETTLE)",       0,  ATTRIB_N,   2),
        new DIso8583Fmt( "DATE (CONV)",         0,  ATTRIB_N,   2),
        new DIso8583Fmt( "DATE (CAPTURE)",      0,  ATTRIB_N,   2),
        new DIso8583Fmt( "MERCHANT'S TYPE",     0,  ATTRIB_N,   2),
        new DIso8583Fmt( "ACQ COUNTRY CODE",    0,  ATTRIB_N,   2),
        new DIso8583Fmt( "PAN COUNTRY CODE",    0,  ATTRIB_N,   2),
        new DIso8583Fmt( "FWD COUNTRY CODE",    0,  ATTRIB_N,   2),
        new DIso8583Fmt( "POS ENTRY MODE",      0,  ATTRIB_N,   2),
        new DIso8583Fmt( "CARD SEQ #",          0,  ATTRIB_N,   2),
        new DIso8583Fmt( "NII",                 0,  ATTRIB_N,   2),
        new DIso8583Fmt( "POS COND CODE",       0,  ATTRIB_N,   1),
        new DIso8583Fmt( "POS PIN CAP CODE",    0,  ATTRIB_N,   1),
        new DIso8583Fmt( "AUTH ID LEN",         0,  ATTRIB_N,   2),
        new DIso8583Fmt( "AMT (TXN FEE)",       FMT_FIX,  ATTRIB_XN,  4),
        new DIso8583Fmt( "AMT (SETTLE FEE)",    FMT_FIX,  ATTRIB_XN,  4),
        new DIso8583Fmt( "AMT (TXN P FEE)",     FMT_FIX,  ATTRIB_XN,  4),
        new DIso8583Fmt( "AMT (SETTLE P FEE)",  FMT_FIX,  ATTRIB_XN,  4),
        new DIso8583Fmt( "ACQ ID CODE",         FMT_LLVAR,ATTRIB_N, 11),
        new DIso8583Fmt( "FWD ID CODE",         FMT_LLVAR,ATTRIB_N, 11),
        new DIso8583Fmt( "PAN EXT",             FMT_LLVAR,ATTRIB_NS, 28),
        new DIso8583Fmt( "TRACK ",              FMT_LLVAR,ATTRIB_Z, 37),
        new DIso8583Fmt( "TRACK 3",             FMT_LLLVAR,ATTRIB_Z, 104),
        new DIso8583Fmt( "RRN",                 0,  ATTRIB_AN, 12),
        new DIso8583Fmt( "AUTH RESP CODE",      0,  ATTRIB_AN, 6),
        new DIso8583Fmt( "RESPONSE COD",        0,  ATTRIB_AN, 2),
        new DIso8583Fmt( "SRVC REST. CODE",     0,  ATTRIB_AN, 3),
        new DIso8583Fmt( "TERMINAL ID",         0,  ATTRIB_ANS,8),
        new DIso8583Fmt( "MERCHANT ID",         0,  ATTRIB_ANS,15),
        new DIso8583Fmt( "LOCATION",            0,  ATTRIB_ANS,40),
        new DIso8583Fmt( "ADD. RESP DATA    44",FMT_LLVAR,ATTRIB_ANS,25),
        new DIso8583Fmt( "TRACK 1",             FMT_LLVAR,ATTRIB_ANS,76),
        new DIso8583Fmt( "ADD. DATA - ISO",     FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "ADD. DATA - NATION",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "ADD. DATA - PRIVAT48",FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "CURRENCY CODE TXN",   0,  ATTRIB_AON, 3),
        new DIso8583Fmt( "CURRENCY CODE SETTLE",0,  ATTRIB_AON, 3),
        new DIso8583Fmt( "CURRENCY CODE BILL",  0,  ATTRIB_AON, 3),
        new DIso8583Fmt( "PIN",                 0,  ATTRIB_B,  8),
        new DIso8583Fmt( "SECU. CTRL INFO",     0,  ATTRIB_N,  8),
        new DIso8583Fmt( "ADD. AMT          54",FMT_LLLVAR,ATTRIB_AN, 120),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_AN, 999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE60",FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE61",FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE62",FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE63",FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "MAC",                 0,  ATTRIB_B,  8),

        new DIso8583Fmt( "EXTENT BITMAP",       0,  ATTRIB_B,  0),
        new DIso8583Fmt( "SETTLEMENT CODE",     0,  ATTRIB_N,  1),
        new DIso8583Fmt( "EXT PAYMENT CODE",    0,  ATTRIB_N,  1),
        new DIso8583Fmt( "RCVD INIT. COUNTRY",  0,  ATTRIB_N,  1),

        new DIso8583Fmt( "SETL INST.COUNTRY",   0,  ATTRIB_N,  2),
        new DIso8583Fmt( "NII",                 0,  ATTRIB_N,   2),
        new DIso8583Fmt( "MESSAGE NUMBER",      0,  ATTRIB_N,   2),
        new DIso8583Fmt( "LAST MESSAGE NUMBER", 0,  ATTRIB_N,   2),
        new DIso8583Fmt( "DATE, ACTION",        0,  ATTRIB_N,  3),

        new DIso8583Fmt( "CREDITS, NUMBER",     0,  ATTRIB_N,  5),
        new DIso8583Fmt( "CREDITS, REV NUMBER", 0,  ATTRIB_N,  5),
        new DIso8583Fmt( "DEBITS, NUMBER ",     0,  ATTRIB_N,  5),
        new DIso8583Fmt( "DEBITS, REV NUMBER",  0,  ATTRIB_N,  5),
        new DIso8583Fmt( "TRANSFER NUMBER",     0,  ATTRIB_N,  5),
        new DIso8583Fmt( "TRANSFER REV NUMBER", 0,  ATTRIB_N,  5),
        new DIso8583Fmt( "INQUIRIES NUMBER",    0,  ATTRIB_N,  5),
        new DIso8583Fmt( "AUTH NUMBER",         0,  ATTRIB_N,  5),
        new DIso8583Fmt( "CR. PROCESSIING FEE", 0,  ATTRIB_N,  6),
        new DIso8583Fmt( "CR. TRNASACTION FEE", 0,  ATTRIB_N,  6),
        new DIso8583Fmt( "DB. PROCESSING FEE",  0,  ATTRIB_N,  6),
        new DIso8583Fmt( "DB. TRANSACTION FEE", 0,  ATTRIB_N,  6),
        new DIso8583Fmt( "CR. AMOUNT",          0,  ATTRIB_N,  8),
        new DIso8583Fmt( "CR. REV AMOUNT",      0,  ATTRIB_N,  8),
        new DIso8583Fmt( "DB. AMOUNT",          0,  ATTRIB_N,  8),
        new DIso8583Fmt( "DB. REV AMOUN",       0,  ATTRIB_N,  8),
        new DIso8583Fmt( "ORIGINAL DATA",       0,  ATTRIB_N, 21),
        new DIso8583Fmt( "FILE UPDATE CODE",    0,  ATTRIB_AN, 1),
        new DIso8583Fmt( "FILE SECURITY CODE",  0,  ATTRIB_AN, 2),
        new DIso8583Fmt( "RESPONSE INDICATOR",  0,  ATTRIB_AN, 5),
        new DIso8583Fmt( "SERVICE INDICATOR",   0,  ATTRIB_AN, 7),
        new DIso8583Fmt( "REPLACMENT AMOUNT",   0,  ATTRIB_AN,42),
        new DIso8583Fmt( "MSG SECURITY CODE",   0,  ATTRIB_B,  8),
        new DIso8583Fmt( "AMT, NET PAYMENT",    0,  ATTRIB_XN, 8),
        new DIso8583Fmt( "PAYEE",               0,  ATTRIB_ANS,25),
        new DIso8583Fmt( "SETL. INSTITUTION",   FMT_LLVAR, ATTRIB_N, 11),

        new DIso8583Fmt( "RECV INST. ID",       FMT_LLVAR, ATTRIB_N, 11),
        new DIso8583Fmt( "FILE NAME",           FMT_LLVAR, ATTRIB_ANS, 17),
        new DIso8583Fmt( "ACCOUNT ID 1",        FMT_LLVAR, ATTRIB_ANS, 28),
        new DIso8583Fmt( "ACCOUNT ID 2",        FMT_LLVAR, ATTRIB_ANS, 28),
        new DIso8583Fmt( "TRANS DESC",          FMT_LLLVAR,ATTRIB_ANS, 100),

        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - ISO",      FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - NATIONAL", FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "RESERVED - PRIVATE",  FMT_LLLVAR,ATTRIB_ANS,999),
        new DIso8583Fmt( "MAC",                 0,  ATTRIB_B,  8), // 128
    };

    /**
     * Both constructors replace this array, so the table in use is always fieldFormats or the one
     * passed in.
     */
    private DIso8583Fmt[] formats = new DIso8583Fmt[129];
    /**
     * Slot n holds field n as set or unpacked, and null means the field is absent. The size stays
     * 129 whichever format table is used.
     */
    private byte[][] fieldData = new byte[129][];

    public ISO8583() {
        formats = fieldFormats;
    }

    /** Uses the given field formats when they describe 64 or 128 fields, else the default ones. */
    public ISO8583(DIso8583Fmt[] formats) {
        // Only tables of 65 or 129 entries (MTI, bitmap and fields 2 to 64 or 128) are taken. Null
        // or any other length falls back to fieldFormats.
        if (formats == null || (formats.length != 65 && formats.length != 129)) {
            this.formats = fieldFormats;
        }
        else {
            this.formats = formats;
        }
    }

    /** load MTI
     PARAMS:
     [in] mti is a byte array containing the MTI; ignored when null.
     RETURNS: NONE
     */
    public void setMTI(byte[] mti) {
        // Stored through set(0), so it is cut to formats[0].mLen bytes, which is 2 with the
        // default table.
        if (mti != null) {
            this.set(0, mti);
        }
    }

    /** get MTI
     RETURNS: byte array of MTI
     */
    public byte[] getMTI() {
        return this.get(0);
    }

    /** setBitmap
     RETURN    True  if 8 bytes or 16 bytes
     False if neither 8 bytes or 16 bytes
     */
    public boolean setBitmap(byte[] bitmap) {
        // Only 8 or 16 bytes are accepted. set(1) then keeps at most formats[1].mLen of them,
        // which is 16 with the default table.
        if (bitmap != null && (bitmap.length == 8 || bitmap.length == 16)) {
            this.set(1, bitmap);
            return true;
        }
        else {
            return false;
        }
    }

    /** getBitmap
     RETURNS:  a copy of the 8 or 16 byte bitmap, or NULL when no bitmap is set
     */
    public byte[] getBitmap() {
        byte[] bitmap = null;
        if (this.isAvailable(1)) {
            // The length comes from bit 1 (0x80 of the first byte), not from the stored array.
            // copyOf pads with zero bytes when an 8-byte bitmap has that bit set.
            bitmap = Arrays.copyOf(fieldData[1], (fieldData[1][0] & 0x80) == 0 ? 8 : 16);
        }
        return bitmap;
    }

    /** set
     Stores a copy of the field data, cut to the field's maximum length.
     RETURN     True  if the data was stored
     False if data is null or the field number is out of range
     */
    public boolean set(int fieldID, byte[] data) {
        boolean isUpdated = false;
        // Ids at or beyond formats.length are rejected and give false.
        if (data != null && fieldID < formats.length){

            // Longer data is cut without error: 25 bytes for PAN (mLen 19) keep the first 19.
            // Shorter data is not padded here, so a fixed field can hold fewer than mLen bytes;
            // pack pads it.
            int l = formats[fieldID].mLen < data.length ? formats[fieldID].mLen : data.length;

            switch (formats[fieldID].mFormat) {
                case FMT_LLVAR:
                case FMT_LLLVAR:
                    // Variable fields keep exactly l bytes, and pack derives their length prefix
                    // from this length.
                    fieldData[fieldID] = Arrays.copyOfRange(data, 0, l);
                    break;
                default:
                    fieldData[fieldID] = new byte[l];
                    Arrays.fill(fieldData[fieldID], (byte) 0x00);
                    System.arraycopy(data, 0, fieldData[fieldID], 0, l);
                    break;
            };

            isUpdated = true;
        }
        return isUpdated;
    }

    public int getFormat(int fieldID) {
        // Only the upper bound is checked. 129 and above give FMT_INVALID.
        if (fieldID < 129) {
            return formats[fieldID].mFormat;
        }
        return FMT_INVALID;
    }

    public int getAttrib(int fieldID) {
        // Ids of 129 and above give ATTRIB_INVALID.
        if (fieldID < 129) {
            return formats[fieldID].mAttrib;
        }
        return ATTRIB_INVALID;
    }

    /**
     * A set field returns the stored array itself, so a caller that changes it changes the
     * message.
     */
    public byte[] get(int fieldID) {
        if (isAvailable(fieldID)) {
            return fieldData[fieldID];
        }
        else {
            // field not set: fixed length fields get a blank value, spaces for non numeric ones
            int l = (formats[fieldID].mFormat == FMT_FIX ? formats[fieldID].mLen : 0 );
            // Unset TERMINAL ID (ANS, 8) gives eight 0x20 bytes and unset TRACE # (N, 3) gives
            // three 0x00 bytes. An unset LLVAR or LLLVAR field gives an empty array.
            byte[] b = new byte[l];
            if (! (formats[fieldID].mAttrib == ATTRIB_B || formats[fieldID].mAttrib == ATTRIB_N
            || formats[fieldID].mAttrib == ATTRIB_XN || formats[fieldID].mAttrib == ATTRIB_NS)) {
                Arrays.fill(b, (byte) 0x20);
            }
            return b;
        }
    }

    public String getStr(int fieldID) {
        // An unset field gives an empty string.
        if (isAvailable(fieldID)) {
            int l = (formats[fieldID].mFormat == FMT_FIX ? formats[fieldID].mLen : 0 );
            byte[] b = new byte[l];
            if (formats[fieldID].mAttrib == ATTRIB_B || formats[fieldID].mAttrib == ATTRIB_N
            || formats[fieldID].mAttrib == ATTRIB_XN || formats[fieldID].mAttrib == ATTRIB_NS) {
                // binary and numeric fields are shown as hex
                return Ab.toHStr(fieldData[fieldID]);
            }
            else {
                return Ab.toStr(fieldData[fieldID]);
            }
        }
        return new String();
    }

    /** isBitSet
     PARAMS:     Index into Bitmap (1..128)
     Module:     ISO8583
     */
    public boolean isBitSet(int index) {

        // Index n lives in byte (n-1)/8 under mask 0x80 >> ((n-1) % 8). Index 11 is byte 1, mask
        // 0x20. Index 65 is byte 8, mask 0x80, which only a 16-byte bitmap has.
        byte[] b = fieldData[1];

        if (b == null || index < 1 || index > b.length * 8) {
            return false;
        }
        else {
            // advance bits by 8 each byte
            int byte_index = (index - 1) / 8;

            // 0x80 0x40 0x20 0x10
            int bit_index = 0x80 >> ((index - 1) % 8);

            if ((b[byte_index] & bit_index) != 0) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /** clearBit
     Clear a specific bit position within the bitmap.
     Index: 2 .. 128
     */

    public void clearBit (int index){
        // Both tests must yield 1, so only 2 to the bitmap's last bit pass, and bit 1, the secondary
        // bitmap flag, cannot be cleared here. Index 12 becomes 11, which is byte 1 with mask
        // 0x80 >> 3 = 0x10.
        if ((((index > 1) ? (byte)1 : (byte)0) & ((fieldData[1] != null && index <= fieldData[1].length * 8) ? (byte)1 : (byte)0)) != 0) {
            --index;
            /** Array index of the byte containing the bit. */
            int i = index / 8;
            /**Bit index within the byte. */
            int j = index % 8;
            /** Clear the bit. */
            fieldData[1][i] &= ~(0x80 >> j);
        }
    }

    public boolean isAvailable(int fieldID) {
        // True only when the id is inside the format table and a value has been set or unpacked.
        if (fieldID < formats.length && fieldData[fieldID] != null) return true;
        else return false;
    }

    /** pack
     Builds the message: MTI, bitmap, then every field whose bit is set.
     RETURNS:
     BYTE[]      the packed message, or NULL when no bitmap is set.
     */
    public byte[] pack() {
        int kREQA = 0;
        byte[] result = null;

        // only the fields flagged in the bitmap are packed
        byte[] bitmap = fieldData[1];
        // Without a bitmap nothing is packed and null is returned.
        if (bitmap == null) {
            return null;
        }
        else {

            // The output starts with the MTI bytes as stored, 2 with the default table.
            result = fieldData[0].clone();

            // work on a copy so the stored bitmap keeps its secondary bitmap flag
            bitmap = this.get(1).clone();

            result = Ab.cat(result, bitmap);

            // The size is read before bit 1 is masked below. A first byte of 0xF2 has 0x80 set, so
            // 16 bytes and fields 2 to 128 are scanned.
            kREQA = (bitmap[0] & 0x80) == 0 ? 8 : 16;

            // Counts up across all bitmap bytes, so bit j of byte i is field i * 8 + j + 1.
            int fieldNo = 0;

            // bit 1 only flags the secondary bitmap, so it is skipped
            bitmap[0] &= (byte)(0x7f);
            // Fields are appended in ascending number order, the same order as their bits in the
            // bitmap.
            for (int i = 0; i < kREQA; i++) {
                int b = 0x80;
                for (int j = 0; j < 8; j++) {
                    fieldNo += 1;
                    if ((bitmap[i] & b) != 0) {
                        switch (formats[fieldNo].mFormat) {
                            case FMT_LLVAR:
                            {
                                byte[] d = this.get(fieldNo);
                                // For other attributes the LL prefix is the byte count in one BCD
                                // byte, so 25 bytes give 0x25.
                                if (formats[fieldNo].mAttrib != ATTRIB_N && formats[fieldNo].mAttrib != ATTRIB_Z){
                                        byte[] ll = (Int.toBcd(d.length, 1));
                                        result = Ab.cat(result, ll, d);
                                    }
                                else {
                                    // length in digits; a trailing 0xF nibble is padding
                                    int count = d.length * 2;
                                    // A 19-digit PAN in 10 bytes whose last nibble is F gives
                                    // count 19 and prefix 0x19.
                                    if (d.length > 0 && ( (d[d.length-1] & 0x0f) == 0x0f ))  {
                                        --count;
                                    }
                                    byte[] nn = Int.toBcd(count, 1);
                                    result = Ab.cat(result, nn, d);
                                }
                                break;
                            }
                            case FMT_LLLVAR:
                            {
                                byte[] d = this.get(fieldNo);
                                // The LLL prefix is the byte count in two BCD bytes, so 123 bytes
                                // give 0x01 0x23.
                                byte[] lll = Int.toBcd(d.length, 2);
                                result = Ab.cat(result, lll, d);
                                break;
                            }
                            default:
                            {

                                // Fixed fields go out with no prefix, a short one padded with zero
                                // bytes to mLen. An unset one comes from get() as mLen blank bytes.
                                byte[] d = Arrays.copyOf(this.get(fieldNo), formats[fieldNo].mLen);
                                result = Ab.cat(result, d);
                                break;
                            }
                        }
                    }

                    b >>= 1;
                }
            }

            return result;
        }
    }

    /** unpack
     Reads MTI, bitmap and every field whose bit is set.
     RETURN     True  if all fields fit in the message
     False if the message is shorter than the fields need
     */
    public boolean unpack ( byte[] inData){

        int i;
        byte[] bitmap = null;

        // At least the 2-byte MTI and the first bitmap byte are needed to read anything.
        if (inData == null || inData.length < 3) {
            return false;
        }

        // Fields absent from this message keep any value stored before, and clear() beforehand
        // drops them.
        this.setMTI(Arrays.copyOfRange(inData, 0, 2));

        i = 2;
        // Bit 0x80 of the first bitmap byte marks a 16-byte bitmap.
        boolean hasSecondary = (inData[i] & 0x80) == 0x80;
        int bitmapByteLen = 0x8;

        if (hasSecondary) bitmapByteLen = 0x10;
        else bitmapByteLen = 0x8;

        // If inData ends inside the bitmap, copyOfRange pads it with zero bytes, i then passes the
        // end, and the final check returns false.
        bitmap = Arrays.copyOfRange(inData, i, i + bitmapByteLen);
        // Stored with bit 1 still set, so getBitmap and pack derive the same bitmap size from it.
        this.set(1, bitmap);
        i += bitmapByteLen;
        int fldLabel = 0;

        // set() keeps its own copy, so the local bitmap can be changed
        bitmap[0] &= (byte) 0x7F; // toss bit 1, it only flags the secondary bitmap
        for (int j = 0; j < bitmapByteLen; j++) { // works with either bitmap size 8 or 16.
            int b = 0x80;
            for (int k = 0; k < 8; k++) {
                fldLabel += 1;
                if ((bitmap[j] & b) != 0) {
                    // A bit for a field beyond the format table fails at once. With a 65-entry
                    // table, field 65 is already out of range.
                    if (fldLabel >= formats.length) {
                        return false;
                    }
                    // Once i passes the end, later fields are skipped without moving i, and the
                    // check after the loop reports the failure.
                    if (i < inData.length) {
                        switch (formats[fldLabel].mFormat) {
                            case FMT_LLVAR:{
                                // A missing one-byte LL prefix pushes i past the end, so the
                                // result is false.
                                if (i+1 > inData.length) {
                                    i += 1;
                                    break ;
                                }
                                // The prefix counts digits for N and Z fields, as pack writes it,
                                // and bytes for the others.
                                int l = Bcd.toInt(inData, i, 1);
                                if (formats[fldLabel].mAttrib == ATTRIB_N || formats[fldLabel].mAttrib == ATTRIB_Z) l = (l + 1) / 2;
                                i += 1;
                                // A value running past the end is not stored. i still moves past
                                // the end, so the result is false.
                                if (i+l > inData.length) {
                                    i += l;
                                    break ;
                                }
                                fieldData[fldLabel] = Arrays.copyOfRange(inData, i, i + l);
                                i += l;
                                break;
                            }
                            case FMT_LLLVAR:{
                                // Same handling as LLVAR, with a two-byte LLL prefix.
                                if (i+2 > inData.length) {
                                    i += 2;
                                    break ;
                                }
                                int l = Bcd.toInt(inData, i, 2);
                                i += 2;
                                if (i+l > inData.length) {
                                    i += l;
                                    break ;
                                };
                                fieldData[fldLabel] = Arrays.copyOfRange(inData, i, i + l);
                                i += l;
                                break;
                            }
                            default:{
                                // Fixed fields always take mLen bytes. A short tail leaves the
                                // field unset and fails the final check.
                                if (i+formats[fldLabel].mLen > inData.length) {
                                    i += formats[fldLabel].mLen;
                                    break ;
                                }

                                fieldData[fldLabel] =  Arrays.copyOfRange(inData, i, i + formats[fldLabel].mLen);
                                i += formats[fldLabel].mLen;
                                break;
                            }
                        }
                    }
                }

                b >>= 1;
            }
        }

        // Only an overrun fails. Bytes left after the last field are ignored and the result is
        // still true.
        if (i > inData.length) {
            return false;
        }
        else {
            return true;
        }

    }

    /** clear
     Drops the data of all fields.
     */
    public void clear() {
        // This covers all 129 slots, MTI and bitmap included, so pack returns null until a bitmap
        // is set again.
        for (int i = 0; i < 129; i++) {
            fieldData[i] = null;
        }
    }


    /**
     * Format of one field: label, length format (FMT_*), content attribute (ATTRIB_*) and length
     * in bytes.
     */
    static class DIso8583Fmt {

        public String mLable;
        /** USED TO DETERMINE IF IT HAS A FIXED OR VARIABLE LENGTH */
        public int mFormat;
        /** CHARACTER TYPE - ATTRIBUTES */
        public int mAttrib;
        /**
         * Byte count: the exact length of a fixed field in unpack and the upper bound in set().
         */
        public int mLen;

        DIso8583Fmt(String lable, int format, int attrib, int len) {
            mLable = lable;
            mFormat = format;
            mAttrib = attrib;
            mLen = len;
        }
    }

}
