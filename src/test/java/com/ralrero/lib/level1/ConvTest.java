/*
 * Exercises the level1 byte, hex, BCD, bit and amount helpers through their public entry points,
 * pinning exact results at the edges. These edges include null and empty input, ranges past the
 * end of an array, values too wide for the requested size, negative numbers and malformed text.
 * The hex helper uses the JDK's HexFormat as an independent reference, and h renders results
 * through Ab.toHStr, so most assertions compare uppercase hex strings.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import java.util.HexFormat;
import org.junit.Test;

/** Hex, BCD, bit and amount conversion (Ab, HStr, Bcd, Int, Dd, Str, Bit, I3Str). */
public class ConvTest {
    /**
     * HexFormat accepts both cases, so expected bytes never depend on the code under test.
     */
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static String h(byte[] b) { return Ab.toHStr(b); }

    @Test public void hexTextAndBytesConvertBothWays() {
        assertEquals("12AB", h(new byte[]{0x12, (byte) 0xAB}));
        assertArrayEquals(hex("12ab"), Ab.compress("12ab".getBytes()));
        // Split turns each nibble into its ASCII hex character, so 0x12 becomes the bytes '1' and
        // '2', shown as "3132".
        assertEquals("3132", h(Ab.split(new byte[]{0x12})));
        assertEquals(0x0102, Ab.toInt(hex("0102")));
        assertEquals("1234", Int.toHStr(0x1234));
    }

    @Test public void bcdPacksAndReadsDecimalDigits() {
        // Worked example: 1234 in 3 bytes becomes 00 12 34, two decimal digits per byte, padded on
        // the left.
        assertEquals("001234", h(Int.toBcd(1234, 3)));
        assertEquals(1234, Bcd.toInt(hex("001234")));
        assertEquals("012345678901", h(Dd.toBcd(12345678901L, 6)));
        assertEquals(12345678901L, Bcd.toDd(hex("012345678901")));
    }

    @Test public void bitsAreTestedAndSet() {
        assertTrue(Bit.isBitOn((byte) 0x80, 7));
        // Byte 0 bit 0 is off, even though byte 1 has its bit 0 set.
        assertFalse(Bit.isBitOn(hex("0001"), 0, 0));
        assertEquals((byte) 0x8F, Bit.setBit((byte) 0x0F, 7, true));
        // Clearing the top bit of -1 gives Integer.MAX_VALUE.
        assertEquals(0x7FFFFFFF, Bit.setBit(-1, 31, false));
    }

    @Test public void amountsPrintWithImpliedDecimals() {
        // The integer part is grouped with commas every three digits.
        assertEquals("1,234,567.89", Dd.toStrDec(123456789L, 2));
        assertEquals("123.45", Int.toStrDec(12345, 2));
        assertEquals("123.45", Bcd.toStrDec(hex("000000012345"), 2));
    }

    @Test public void abRangesAndNulls() {
        assertEquals(0, Ab.toInt(null));
        assertEquals(0x0102, Ab.toInt(hex("0102"), 0, 4));        // range cut to the bytes present
        assertEquals(0x02030405, Ab.toInt(hex("0102030405")));     // low 32 bits kept
        assertEquals(0x0102030405L, Ab.toDd(hex("0102030405")));
        // toIntLn reads little-endian, so 01 02 gives 0x0201.
        assertEquals(0x0201, Ab.toIntLn(hex("0102"), 0, 2));
        // A range past the end yields null from toHStr and sub; for sub, a length of -1 means up
        // to the end, and a zero length at the end gives an empty array.
        assertNull(Ab.toHStr(hex("0102"), 1, 2));
        assertEquals("0203", h(Ab.sub(hex("010203"), 1, -1)));
        assertNull(Ab.sub(hex("0102"), 1, 2));
        assertEquals(0, Ab.sub(hex("0102"), 2, 0).length);
        // cat skips null parts and returns null when nothing is left.
        assertNull(Ab.cat(null, null, new byte[0]));
        assertEquals("0102", h(Ab.cat(null, hex("01"), null, hex("02"))));
        // copy returns -1 when the source range runs past the two-byte source.
        assertEquals(-1, Ab.copy(hex("0102"), 1, new byte[4], 0, 2));
        // With a length of 1, only the first bytes are compared.
        assertTrue(Ab.isEqual(hex("0102"), hex("0103"), 1));
        assertFalse(Ab.isEqual(hex("01"), hex("0102")));
        // Worked example: F0^FF = 0F, and the missing bytes act as zero, so length 3 gives 0F 0F
        // 00; without a length, the result is as long as the shorter array.
        assertEquals("0F0F00", h(Ab.xor(hex("F00F"), hex("FF"), 3)));
        assertEquals("0F", h(Ab.xor(hex("F00F"), hex("FF"))));
        assertEquals("0100", h(Ab.rmLeadZero(hex("000100"))));
        assertEquals("0001", h(Ab.rmLeadZero(hex("000001"), 1)));
        byte[] a = new byte[4];
        // A length of -1 fills to the end and returns 0, while a start at the array's length
        // returns -1.
        assertEquals(0, Ab.set(a, 2, -1, (byte) 7));
        assertEquals("00000707", h(a));
        assertEquals(-1, Ab.set(a, 4, 1, (byte) 7));
        assertEquals(2, Ab.indexOf(hex("010203"), (byte) 3));
        // A two-byte range from 0 does not reach index 2.
        assertEquals(-1, Ab.indexOf(hex("010203"), (byte) 3, 0, 2));
        assertEquals(-1, Ab.seek((byte) 1, null, 0));
        // Each byte becomes three decimal digits, so 07 gives "007" and FF gives "255".
        assertEquals("007255", Ab.toI3Str(hex("07FF")));
    }

    @Test public void hexTextRulesThroughItsCallers() {
        // HStr.toAb: both cases, "" gives empty, odd length or non-hex gives null
        assertEquals(0, Ab.compress(new byte[0]).length);
        assertNull(Ab.compress("123".getBytes()));
        assertNull(Ab.compress("1G".getBytes()));
        assertNull(Ab.compress(null));
        // HStr.toAbF: odd length padded with F on the right (track 2 to tag 57)
        assertEquals("12345F", h(Ab.compressF("12345".getBytes())));
        assertEquals("1234", h(Ab.compressF("1234".getBytes(), 0, 4)));
        // HStr.toInt: any length up to an int, negative on bad input, never throws on ""
        assertEquals(128, HStr.toInt("80"));
        assertEquals(256, HStr.toInt("100"));
        assertTrue(HStr.toInt("") < 0 && HStr.toInt("1x") < 0 && HStr.toInt(null) < 0);
        // DCurveSm2 builds its constants with HStr.toAb
        assertEquals(32, new DCurveSm2().mGy.length);
    }

    @Test public void intAndLongByteLayouts() {
        // Big-endian, padded on the left to 6 bytes; asking for 1 byte keeps only the low byte
        // 0x34.
        assertEquals("000000012345", h(Int.toAb(0x12345, 6)));
        assertEquals("34", h(Int.toAb(0x1234, 1)));
        // Without a size, 0 still takes one byte, and -1 takes all four.
        assertEquals("00", h(Int.toAb(0)));
        assertEquals("FFFFFFFF", h(Int.toAb(-1)));
        // toAbLn writes little-endian and pads on the right.
        assertEquals("341200000000", h(Int.toAbLn(0x1234, 6)));
        assertEquals("3456", h(Dd.toAb(0x123456L, 2)));
        assertEquals("FFFFFFFFFFFFFFFF", h(Dd.toAb(-1L)));
        assertEquals("00000000000000000102", h(Dd.toAb(0x102L, 10)));
        assertEquals("0102", Dd.toHStr(0x102L));
        // 13 rounds up to the next multiple of 8, which is 16, while 0 stays 0.
        assertEquals(16, Int.getTotBSize(8, 13));
        assertEquals(0, Int.getTotBSize(8, 0));
    }

    @Test public void bcdRules() {
        assertEquals("0025", h(Int.toBcd(25, 2)));
        assertEquals("34", h(Int.toBcd(1234, 1)));          // keeps the low digits
        assertEquals("0123", h(Int.toBcd(123, 2)));         // odd digit count padded left
        assertEquals("0000", h(Int.toBcd(-5, 2)));          // no BCD for a sign: zero bytes
        assertEquals("000000", h(Dd.toBcd(-12L, 3)));
        // Only byte 1, 0x34, is read, giving 34.
        assertEquals(34, Bcd.toInt(hex("123456"), 1, 1));
        assertEquals(3456, Bcd.toDd(hex("123456"), 1, 9));  // range cut to the bytes present
        assertEquals(0, Bcd.toDd(null));
        assertTrue(Bcd.isValidFmt(hex("0099"), 0, 0));
        // The nibble A is not a decimal digit, and a start past a one-byte array is not valid.
        assertFalse(Bcd.isValidFmt(hex("001A"), 0, 0));
        assertFalse(Bcd.isValidFmt(hex("00"), 1, 1));
    }

    @Test public void bitIndexRules() {
        assertTrue(Bit.isBitOn((byte) 0x01, 0));
        // A bit index outside the byte, or a null array, returns the given default.
        assertTrue(Bit.isBitOn((byte) 0, 8, true));           // out of range gives the default
        assertTrue(Bit.isBitOn((byte[]) null, 0, 0, true));
        assertEquals((byte) 0x0E, Bit.setBit((byte) 0x0F, 0, false));
        // A negative index leaves the byte unchanged, and index 32 of an int reads false and
        // changes nothing.
        assertEquals((byte) 0x0F, Bit.setBit((byte) 0x0F, -1, false));
        assertTrue(Bit.isBitOn(0x80000000, 31));
        assertFalse(Bit.isBitOn(-1, 32));
        assertEquals(5, Bit.setBit(5, 32, true));
    }

    @Test public void amountAndTextRules() {
        assertEquals("1,000,000.00", Dd.toStrDec(100000000L, 2));
        assertEquals("12,345,678,901.23", Dd.toStrDec(1234567890123L, 2));
        assertEquals("0.05", Dd.toStrDec(5, 2));
        // With one decimal, 10005 prints as 1,000.5.
        assertEquals("1,000.5", Dd.toStrDec(10005, 1));
        assertEquals("0.005", Int.toStrDec(5, 3));
        // a negative amount keeps its sign in front; no decimals prints no point
        assertEquals("-1,234.56", Dd.toStrDec(-123456L, 2));
        assertEquals("1,234", Dd.toStrDec(1234, 0));
        assertEquals("-123.45", Int.toStrDec(-12345, 2));
        assertEquals("-0.05", Int.toStrDec(-5, 2));
        assertEquals("12", Int.toStrDec(12, 0));
        assertEquals(-12, Str.toInt("-12"));
        // 2147483648 overflows an int and gives 0, while toDd parses it; a decimal point makes
        // toDd give 0.
        assertEquals(0, Str.toInt("2147483648"));
        assertEquals(0, Str.toInt(null) + Str.toInt(""));
        assertEquals(2147483648L, Str.toDd("2147483648"));
        assertEquals(0L, Str.toDd("1.5"));
        // Every trailing 'F' is removed, so "FF" becomes empty.
        assertEquals("12", Str.trimEnd("12FF", 'F'));
        assertEquals("", Str.trimEnd("FF", 'F'));
        assertArrayEquals(hex("0501"), I3Str.toAb("005001"));
        // Groups of three decimal digits become one byte each: 256 becomes 00 and 300 becomes 2C;
        // a length that is not a multiple of three gives null.
        assertArrayEquals(hex("FF002C"), I3Str.toAb("255256300"));   // each group modulo 256
        assertNull(I3Str.toAb("12"));
        assertNull(I3Str.toAb(null));
    }
}
