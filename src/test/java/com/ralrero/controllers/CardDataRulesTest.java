/*
 * Exercises the static TLV encoder and decoder and the TrackData parser that card reads rely on,
 * using fixed inputs whose expected strings are worked out by hand. The TLV test encodes a table,
 * checks tag order and length bytes, then decodes the same hex to show that only the well-formed
 * entries survive the round trip. The track test builds TrackData from raw reader bytes plus a
 * flag short, and checks which segments and fields it exposes for each flag value.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TLV and track rules that card detection rests on. */
@RunWith(RobolectricTestRunner.class)
public class CardDataRulesTest {

    @Test
    public void encodeTlvSortsTagsEncodesLengthsAndSkipsBadEntries() {
        // Two hundred repetitions of "ab" give 400 hex characters, a 200-byte value, so its length
        // needs the long form 81 C8 (0xC8 = 200) instead of a single length byte.
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 200; i++) longValue.append("ab");
        Hashtable<String, String> tlv = new Hashtable<>();
        tlv.put("9F02", "000000001000");
        tlv.put("5A", longValue.toString());
        tlv.put("ABC", "00");       // odd tag
        tlv.put("ZZ", "00");        // tag not hex
        tlv.put("9A", "123");       // odd value
        tlv.put("9C", "");          // empty value is kept

        String hex = BaseCardController.encodeTlv(tlv);
        // Tags come out in ascending hex order (5A, 9C, 9F02) and values are upper-cased. 9C gets
        // length 00 and no value, and the 12 hex characters of 9F02 give length 06. The odd tag,
        // the non-hex tag and the odd-length value do not appear.
        assertEquals("5A81C8" + longValue.toString().toUpperCase() + "9C00" + "9F0206000000001000", hex);

        Hashtable<String, String> back = BaseCardController.decodeTlv(hex);
        assertEquals(longValue.toString().toUpperCase(), back.get("5A"));
        assertEquals("000000001000", back.get("9F02"));
        // Three entries come back: 5A, 9C and 9F02. The rejected entries never reached the hex
        // string.
        assertEquals(3, back.size());
    }

    @Test
    public void decodeTlvOfNothingIsEmpty() {
        assertTrue(BaseCardController.decodeTlv(null).isEmpty());
        assertTrue(BaseCardController.decodeTlv("").isEmpty());
    }

    @Test
    public void trackDataSplitsFlaggedSegmentsAndReadsFields() {
        // The track 2 segment comes first, starting with ';', then the track 1 segment, starting
        // with '%'. Each ends at '?'.
        String raw = ";4111111111111111=25121010000000000000?%B4111111111111111^DOE/JOHN^2512101?";
        // Flag value 3 sets both low bits. The checks further down show that 2 alone selects only
        // the '%' segment.
        TrackData track = new TrackData(raw.getBytes(), (short) 3);
        assertEquals(";4111111111111111=25121010000000000000?", track.getSemicolonSegment());
        assertEquals("%B4111111111111111^DOE/JOHN^2512101?", track.getPercentSegment());
        assertEquals("", track.getAltSegment());
        // The data holds no third segment, so the segment is empty, yet its length reads 255.
        assertEquals(255, track.getAltSegmentLength());
        assertEquals("4111111111111111", track.getFirstField());
        // The four characters after the separator give 2512, and the next one gives the
        // single-character value 1.
        assertEquals("2512", track.getFourCharField());
        assertEquals("1", track.getSingleCharValue());
        assertEquals("DOE/JOHN", track.getPercentField());

        // Only track 1 flagged: the fields come from the percent segment.
        TrackData track1 = new TrackData(raw.getBytes(), (short) 2);
        assertEquals("4111111111111111", track1.getFirstField());
        assertEquals("2512", track1.getFourCharField());
        assertFalse(track1.hasSemicolonSegment());

        // Only track 1 read: the data starts with its '%'.
        TrackData only1 = new TrackData("%B4111111111111111^DOE/JOHN^2512101?".getBytes(), (short) 2);
        assertEquals("%B4111111111111111^DOE/JOHN^2512101?", only1.getPercentSegment());
        assertEquals("4111111111111111", only1.getFirstField());

        // With track 2 flagged, text that doesn't start with ';' gives no segment at all.
        TrackData bad = new TrackData("%B41^X^2512?".getBytes(), (short) 3);
        // A segment that is not found comes back as an empty string, and so does every field read
        // from it.
        assertEquals("", bad.getPercentSegment());
        assertEquals("", bad.getFirstField());
    }
}
