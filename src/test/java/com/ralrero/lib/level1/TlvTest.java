/*
 * Tests BER-TLV handling in Tlv and DTlv. pack appends one element to a buffer, extract fills a
 * tag-to-value map and descends into constructed tags, seekTag returns the offset of a tag, and
 * update replaces or appends an element. Tlv reads tags of up to two bytes and DTlv up to four.
 * Length and value readers clamp truncated input to the bytes actually present. Malformed input
 * leaves an error entry under TAG_EXTRACT_ERR.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** BER-TLV build and parse (Tlv, DTlv, TlvBase). */
public class TlvTest {
    static byte[] hex(String s) { return ConvTest.hex(s); }
    static String h(byte[] b) { return Ab.toHStr(b); }

    @Test public void buildsAndParsesATemplate() {
        // Passing null starts a new buffer, and passing the earlier result appends to it, so inner
        // holds 9F02 first and then 5A.
        byte[] inner = Tlv.pack(null, 0x9F02, hex("000000000100"));
        inner = Tlv.pack(inner, 0x5A, hex("4111111111111111"));
        // The template length 0x13 = 19 is the 9-byte 9F02 element plus the 10-byte 5A element.
        byte[] tlv = Tlv.pack(null, 0x70, inner);
        assertEquals("7013" + "9F0206000000000100" + "5A084111111111111111", h(tlv));

        Map<Integer, byte[]> m = Tlv.extract(tlv, 0, 0);
        assertFalse(Tlv.isExtractErr(m));
        assertEquals("000000000100", h(m.get(0x9F02)));
        assertEquals("4111111111111111", h(m.get(0x5A)));
        // Offset 11 is the 2-byte header of 70 plus the 9-byte 9F02 element, which lands on the 5A
        // tag byte.
        assertEquals(11, Tlv.seekTag(0x5A, tlv, 0, 0));
        assertEquals("4111111111111111", h(Tlv.var(tlv, Tlv.seekTag(0x5A, tlv, 0, 0))));
    }

    @Test public void lengthForms() {
        byte[] t200 = Tlv.pack(null, 0x5A, new byte[200]);
        byte[] t300 = Tlv.pack(null, 0x5A, new byte[300]);
        // Lengths above 127 use the long form: 200 becomes 81 C8, and 300 needs two bytes, 82 01
        // 2C.
        assertEquals("5A81C8", h(Ab.sub(t200, 0, 3)));
        assertEquals("5A82012C", h(Ab.sub(t300, 0, 4)));
        assertEquals(2, Tlv.lenSize(t200));
        assertEquals(200, Tlv.len(t200));
        assertEquals(4 + 300, Tlv.sizeOf(t300));
        // The value of t300 starts after 1 tag byte and 3 length bytes.
        assertEquals(4, Tlv.varOSet(t300));
        assertEquals("9F0281C8", h(Tlv.packTl(null, 0x9F02, 200)));
        assertEquals(300, Tlv.lenTl(hex("5A82012C")));
        // explicit length: short value zero-filled, long value cut, offset into the value
        assertEquals("5A03020300", h(Tlv.pack(null, 0x5A, 3, hex("010203"), 1)));
        assertEquals("5A0101", h(Tlv.pack(null, 0x5A, 1, hex("0102"), 0)));
        assertEquals("5A00", h(Tlv.pack(null, 0x5A, null)));
    }

    @Test public void truncatedAndMalformedInput() {
        byte[] cut = hex("5A08112233");
        // The header declares 8 bytes, but only 3 follow.
        assertEquals(3, Tlv.len(cut));                 // clamped to the bytes present
        assertEquals(8, Tlv.len(cut, false));          // header only: declared length
        assertEquals("112233", h(Tlv.var(cut)));
        assertEquals(0, Tlv.sizeOf(null));
        assertEquals(-1, Tlv.tag(new byte[0]));
        assertEquals(1, Tlv.tagSize(hex("9F")));        // continuation byte missing
        // The next element would start at byte 10, but the offset is clamped to the end of the
        // 5-byte buffer.
        assertEquals(5, Tlv.nextOSet(cut));

        // A span of 6 ends one byte inside the second 5A element. The first value is kept, and the
        // error entry holds the cut element's bytes.
        Map<Integer, byte[]> m = Tlv.extract(hex("5A0111" + "5A021122"), 0, 6);
        assertTrue(Tlv.isExtractErr(m));
        assertEquals("11", h(m.get(0x5A)));
        assertEquals("5A0211", h(m.get(TlvBase.TAG_EXTRACT_ERR)));
        assertTrue(Tlv.isExtractErr(null));
        assertEquals(-1, Tlv.seekTag(0x9F, hex("5A021122"), 0, 3));
        // 5A01 declares one value byte that is absent, so the tag is not reported.
        assertEquals(-1, Tlv.seekTag(0x5A, hex("5A01"), 0, 9));
    }

    @Test public void emptyTemplateAndLaterErrors() {
        // an empty template has no children: the status word after the span is not one
        assertTrue(Tlv.extract(hex("7000" + "9000"), 0, 2).isEmpty());
        // a later template does not clear the error found in an earlier one
        Map<Integer, byte[]> m = Tlv.extract(hex("7003" + "5A0511" + "7103" + "5A0122"), 0, 0);
        assertTrue(Tlv.isExtractErr(m));
        assertEquals("5A0511", h(m.get(TlvBase.TAG_EXTRACT_ERR)));
    }

    @Test public void levelsAndStopTag() {
        byte[] tlv = hex("7003" + "5A0111" + "9F3601AA");
        // seekTagLv1 looks only at top-level elements: 5A inside 70 is not found, while 9F36 at
        // offset 5 is.
        assertEquals(-1, Tlv.seekTagLv1(0x5A, tlv, 0, 0));
        assertEquals(2, Tlv.seekTag(0x5A, tlv, 0, 0));
        assertEquals(5, Tlv.seekTagLv1(0x9F36, tlv, 0, 0));
        // extractLv1 stores the raw value of constructed 70 and does not descend into it.
        Map<Integer, byte[]> lv1 = Tlv.extractLv1(tlv, 0, 0);
        assertEquals("5A0111", h(lv1.get(0x70)));
        assertNull(lv1.get(0x5A));
        assertNull(Tlv.extract(tlv, 0, 0).get(0x70));  // constructed: only its children

        // a caller's map is reused; an old error entry is cleared
        Map<Integer, byte[]> m = new HashMap<>();
        m.put(TlvBase.TAG_EXTRACT_ERR, new byte[1]);
        m.put(0x50, new byte[1]);
        // The reused map loses only its error entry, keeps 0x50, and gains 5A and 9F36, so it
        // holds 3 entries.
        Tlv.extract(tlv, 0, 0, m);
        assertFalse(Tlv.isExtractErr(m));
        assertEquals(3, m.size());

        // with BIT_UFT a zero tag ends the search and trailing padding is not an error
        byte[] padded = hex("5A0111" + "0000" + "9F3601AA");
        // Without BIT_UFT, 00 00 is read as a zero-length element and skipped. With the flag, the
        // zero tag ends the search.
        assertEquals(5, Tlv.seekTag(0x9F36, padded, 0, 0));
        assertEquals(-1, Tlv.seekTag(0x9F36, padded, 0, TlvBase.BIT_UFT));
        // The span of 4 includes the trailing 00; with BIT_UFT parsing stops there without error,
        // leaving only 5A.
        Map<Integer, byte[]> p = Tlv.extract(hex("5A011100"), 0, 4 | TlvBase.BIT_UFT);
        assertFalse(Tlv.isExtractErr(p));
        assertEquals(1, p.size());
    }

    @Test public void updateReplacesOrAppends() {
        byte[] base = hex("5A0111" + "9F3601AA");
        // base is changed in place here, so the later update calls start from 5A0122.
        byte[] same = Tlv.update(base, hex("5A0122"), 0);
        assertSame(base, same);                                 // same length: in place
        assertEquals("5A0122" + "9F3601AA", h(same));
        // The last argument is an offset into the new element, which skips FF; the longer value
        // returns a new array.
        assertEquals("5A023344" + "9F3601AA", h(Tlv.update(base, hex("FF5A023344"), 1)));
        // A tag that is absent is appended at the end.
        assertEquals("5A0122" + "9F3601AA" + "500141", h(Tlv.update(base, hex("500141"), 0)));
        assertEquals("5A00" + "9F3601AA", h(Tlv.update(base, hex("5A00"), 0)));
    }

    @Test public void constructedFlag() {
        // These cases agree with the BER rule that bit 0x20 of the first tag byte marks a
        // constructed tag: set in 70, BF and FF, clear in 9F and 5A.
        assertTrue(Tlv.isCTag(0x70));
        assertTrue(Tlv.isCTag(0xBF0C));
        assertFalse(Tlv.isCTag(0x9F02));
        assertTrue(DTlv.isCTag(0xFF8101));
        assertFalse(DTlv.isCTag(0x5A));
    }

    @Test public void dtlvReadsTagsOfUpToFourBytes() {
        // The 0x80 bit of 81 continues the tag to a third byte. DTlv follows it, while Tlv stops
        // after two bytes.
        byte[] t3 = DTlv.pack(null, 0xDF8101, hex("0102"));
        assertEquals("DF8101020102", h(t3));
        assertEquals(3, DTlv.tagSize(t3));
        assertEquals(2, Tlv.tagSize(t3));
        assertEquals(0xDF8101, DTlv.tag(t3));
        assertEquals("0102", h(DTlv.var(t3)));
        assertEquals(4, DTlv.tagSize(hex("DF818101")));
        // 01 lacks the 0x80 bit, so the tag ends after two bytes.
        assertEquals(2, DTlv.tagSize(hex("DF0101")));
        byte[] list = DTlv.pack(t3, 0xDF8102, hex("03"));
        // The second element starts right after the 6-byte first one.
        assertEquals(6, DTlv.seekTag(0xDF8102, list, 0, 0));
        assertEquals("03", h(DTlv.extract(list, 0, 0).get(0xDF8102)));
        assertEquals("DF8101030A0B0C" + "DF81020103",
                h(DTlv.update(list, DTlv.pack(null, 0xDF8101, hex("0A0B0C")), 0)));
        // Reading starts at offset 1, which skips the leading 00.
        assertEquals(2, DTlv.lenTl(hex("00DF810102"), 1));     // second argument is an offset
    }
}
