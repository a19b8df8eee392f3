/*
 * Tests ISO8583 packing and unpacking. The bitmap decides which fields are written, in
 * field-number order, after the MTI. Each field's table entry sets its format (fixed, LLVAR or
 * LLLVAR), its attribute and its maximum length. Packing needs the MTI and bitmap to be set first,
 * and unpack rebuilds the bitmap before it reads the fields. DTransBitmap supplies an MTI and
 * bitmap pair.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import org.junit.Test;

/** ISO 8583 pack and unpack (ISO8583, DTransBitmap). */
public class ISO8583Test {
    static byte[] hex(String s) { return ConvTest.hex(s); }
    static String h(byte[] b) { return Ab.toHStr(b); }

    /**
     * In bitmap 7020000000800000, 0x70 sets bits 2 to 4, 0x20 in the second byte sets bit 11 and
     * 0x80 in the sixth byte sets bit 41. Field 2's length 16 is one BCD byte, the numeric fields
     * are BCD and field 41 is eight ASCII bytes.
     */
    static final String SALE = "0200" + "7020000000800000" + "16" + "4761739001010119"
            + "000000" + "000000001000" + "000001" + Ab.toHStr("TERM0001".getBytes());

    @Test public void packsAndUnpacksASale() {
        DTransBitmap tb = new DTransBitmap(hex("0200"), hex("7020000000800000"), (byte) 0,
                (byte) DTransBitmap.SF_SALE_TYPE);
        ISO8583 m = new ISO8583();
        m.setMTI(tb.getMTI());
        // An 8-byte bitmap is accepted, so setBitmap returns true.
        assertTrue(m.setBitmap(tb.getmBitmap()));
        m.set(2, hex("4761739001010119"));
        m.set(3, hex("000000"));
        m.set(4, hex("000000001000"));
        m.set(11, hex("000001"));
        m.set(41, "TERM0001".getBytes());
        assertEquals(SALE, h(m.pack()));

        ISO8583 u = new ISO8583();
        // unpack reads the bitmap to learn which fields follow, then splits the bytes by each
        // field's format.
        assertTrue(u.unpack(hex(SALE)));
        assertEquals("0200", h(u.getMTI()));
        assertEquals("4761739001010119", u.getStr(2));
        assertEquals("000000001000", u.getStr(4));
        assertEquals("TERM0001", u.getStr(41));
        assertTrue(u.isBitSet(41));
        // Bit 12 is clear, so field 12 is not available even though the table defines it.
        assertFalse(u.isAvailable(12));
    }

    @Test public void numericLlvarCountsDigitsBothWays() {
        ISO8583 m = new ISO8583();
        m.setMTI(hex("0200"));
        m.setBitmap(hex("4000000000000000"));
        // For numeric LLVAR the prefix counts digits, not bytes: 15 digits fill 8 bytes, and the
        // trailing F nibble is padding that unpack keeps in the value.
        m.set(2, hex("476173900101011F"));              // 15 digits, F-padded
        byte[] p = m.pack();
        assertEquals("0200" + "4000000000000000" + "15" + "476173900101011F", h(p));
        ISO8583 u = new ISO8583();
        assertTrue(u.unpack(p));
        assertEquals("476173900101011F", u.getStr(2));
    }

    @Test public void secondaryBitmapAndVariableFields() {
        ISO8583 m = new ISO8583();
        m.setMTI(hex("0100"));
        byte[] bm = new byte[16];
        bm[0] = (byte) 0x80;           // secondary bitmap
        // The sixth byte covers fields 41 to 48, and 0x02 there is field 47. The thirteenth byte
        // covers fields 97 to 104, and 0x04 there is field 102.
        bm[5] = 0x02;                  // field 47 (LLLVAR)
        bm[12] = 0x04;                 // field 102 (LLVAR, byte count)
        m.setBitmap(bm);
        m.set(47, "ABC".getBytes());
        m.set(102, new byte[25]);
        byte[] p = m.pack();
        // 2 bytes of MTI, 16 of bitmap, a 2-byte LLL prefix, 3 data bytes, a 1-byte LL prefix and
        // 25 data bytes.
        assertEquals(2 + 16 + 2 + 3 + 1 + 25, p.length);
        // Field 47's length 3 is written as two BCD bytes, 0003, and field 102's byte count 25 as
        // one BCD byte.
        assertEquals("0003414243" + "25", h(Ab.sub(p, 18, 6)));
        ISO8583 u = new ISO8583();
        assertTrue(u.unpack(p));
        assertEquals("ABC", u.getStr(47));
        assertEquals(25, u.get(102).length);
        assertEquals(16, u.getBitmap().length);
        assertTrue(u.isBitSet(102));
        // Dropping the last byte leaves 24 bytes for field 102's declared 25, so unpack fails.
        assertFalse(u.unpack(Ab.sub(p, 0, p.length - 1)));   // field 102 runs past the end
    }

    @Test public void shortFixedFieldIsPaddedToItsLength() {
        ISO8583 m = new ISO8583();
        m.setMTI(hex("0800"));
        // 0xC0 in the sixth byte sets bits 41 and 42.
        m.setBitmap(hex("0000000000C00000"));                // fields 41 and 42
        m.set(41, "T1".getBytes());
        m.set(42, "MERCHANT0000001".getBytes());
        ISO8583 u = new ISO8583();
        assertTrue(u.unpack(m.pack()));
        // "T1" is padded out to field 41's fixed length of 8; field 42's 15 bytes already fill its
        // length.
        assertEquals(8, u.get(41).length);
        assertEquals("MERCHANT0000001", u.getStr(42));
    }

    @Test public void bitsBeyondTheBitmapAreClear() {
        ISO8583 m = new ISO8583();
        assertFalse(m.isBitSet(2));                          // no bitmap
        m.clearBit(2);
        m.setBitmap(hex("0000000000800000"));
        assertFalse(m.isBitSet(65));                         // primary bitmap only
        m.clearBit(65);
        assertTrue(m.isBitSet(41));
    }

    @Test public void customTableWithMtiAndBitmapEntries() {
        // The shared fieldFormats array is cloned before entry 41 is replaced, so the default
        // table used by other instances stays unchanged.
        ISO8583.DIso8583Fmt[] t = ISO8583.fieldFormats.clone();
        // A fixed length of 4 cuts the 8 given bytes down to 4 when the field is set.
        t[41] = new ISO8583.DIso8583Fmt("TERMINAL ID", ISO8583.FMT_FIX, ISO8583.ATTRIB_ANS, 4);
        ISO8583 m = new ISO8583(t);
        m.set(41, "TERM0001".getBytes());
        assertEquals("TERM", m.getStr(41));
        ISO8583 m64 = new ISO8583(java.util.Arrays.copyOf(t, 65));   // MTI, bitmap, fields 2 to 64
        m64.set(41, "TERM0001".getBytes());
        assertEquals("TERM", m64.getStr(41));
    }

    @Test public void fieldRulesAndErrors() {
        ISO8583 m = new ISO8583();
        assertNull(m.pack());                                // no bitmap
        // A 7-byte bitmap is neither 8 nor 16 bytes, so setBitmap rejects it.
        assertFalse(m.setBitmap(new byte[7]));
        assertFalse(m.unpack(hex("0200")));
        assertFalse(m.unpack(null));
        assertFalse(m.set(2, null));
        m.set(2, new byte[25]);
        // Field 2 holds at most 19 bytes, so 25 bytes are cut to 19.
        assertEquals(19, m.get(2).length);                   // cut to the field maximum
        assertEquals("2020202020202020", h(m.get(41)));      // unset ANS: spaces
        assertEquals("000000", h(m.get(11)));                // unset N: zeros
        assertEquals(0, m.get(48).length);                   // unset LLLVAR: empty
        assertEquals("", m.getStr(41));
        assertEquals(ISO8583.FMT_LLVAR, m.getFormat(2));
        assertEquals(ISO8583.ATTRIB_ANS, m.getAttrib(41));
        assertEquals(ISO8583.FMT_INVALID, m.getFormat(129));

        m.setMTI(hex("0800"));
        // The top bit of the first byte flags a secondary bitmap, so the stored bitmap grows to 16
        // bytes.
        m.setBitmap(hex("8020000000800000"));                // flags a secondary bitmap
        assertEquals(16, m.getBitmap().length);
        m.clearBit(41);
        m.clearBit(1);                                       // not clearable
        assertFalse(m.isBitSet(41));
        // Bit 1 stays set because the secondary bitmap still exists, and bit 11 (0x20 in the
        // second byte) was never touched.
        assertTrue(m.isBitSet(1) && m.isBitSet(11));
        m.clear();
        assertNull(m.pack());

        // a set bit whose field was never given packs the blank value
        m.setMTI(hex("0800"));
        m.setBitmap(hex("0000000000800000"));
        // Field 41 is set in the bitmap but was never given, so it packs as eight spaces.
        assertEquals("0800" + "0000000000800000" + "2020202020202020", h(m.pack()));

        // An MTI and bitmap of the wrong lengths fall back to an 8-byte bitmap and the MTI string
        // 0000.
        DTransBitmap bad = new DTransBitmap(new byte[3], new byte[5], (byte) 0, (byte) 0);
        assertEquals(8, bad.getmBitmap().length);
        assertEquals("0000", bad.getStrMTI());
    }
}
