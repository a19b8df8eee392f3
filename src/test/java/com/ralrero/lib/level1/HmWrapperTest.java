/*
 * Exercises HmWrapper, which keeps int-keyed byte arrays in a map the caller supplies. Its typed
 * put and get calls encode ints, longs, booleans and BCD numbers, and getters return the given
 * default when a key is absent or empty. With a null map every call quietly returns null, false or
 * the default.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import java.util.HashMap;
import org.junit.Test;

/** Int-keyed byte map with typed access (HmWrapper). */
public class HmWrapperTest {

    @Test public void storesAndReadsTypedValues() {
        HmWrapper w = new HmWrapper(new HashMap<>());
        w.putInt(1, -2);
        w.putDd(2, 0x123456789AL);
        w.putTf(3, true);
        w.putIntToBcd(4, 1234);
        w.putDdToBcd(5, 12345678901L);
        w.putStr(6, "ok");
        assertEquals(-2, w.getInt(1, 0));
        assertEquals(0x123456789AL, w.getDd(2, 0));
        assertTrue(w.getTf(3, false));
        assertEquals(1234, w.getIntFromBcd(4, 0));
        assertEquals(12345678901L, w.getDdFromBcd(5, 0));
        assertEquals("ok", new String(w.get(6)));
        // Each of the six puts used a distinct key, so the backing map holds exactly six entries.
        assertEquals(6, w.getHMap().size());
    }

    @Test public void layoutsDefaultsAndNullMap() {
        HmWrapper w = new HmWrapper(new HashMap<>());
        // The width argument 2 stores two bytes, and reading them back gives 0xFFFE, not -2,
        // because they are not sign-extended.
        w.putInt(1, 0xFFFE, 2);
        assertEquals(0xFFFE, w.getInt(1, 0));                   // short values read unsigned
        // putInt without a width writes four bytes and returns the previous two-byte array.
        assertEquals(2, w.putInt(1, 5).length);                 // returns the old value
        assertEquals(4, w.get(1).length);
        w.putDd(2, 1);
        assertEquals(8, w.get(2).length);                       // fixed 8 bytes
        w.putIntToBcd(3, 1);
        w.putDdToBcd(4, 1);
        // An int in BCD takes 6 bytes (12 digits), right-aligned with leading zeros; a long in BCD
        // takes 12 bytes.
        assertEquals("000000000001", Ab.toHStr(w.get(3)));
        assertEquals(12, w.get(4).length);
        // Offset 1 and length 2 copy only the last two bytes of the source.
        w.putAb(5, ConvTest.hex("010203"), 1, 2);
        assertEquals("0203", Ab.toHStr(w.get(5)));
        w.put(6, new byte[0]);
        assertEquals(7, w.getInt(6, 7));                        // empty or absent: default
        assertEquals(-1L, w.getDdFromBcd(9, -1L));
        w.put(7, new byte[]{2});
        assertTrue(w.getTf(7, false));                          // any non-zero byte is true
        assertTrue(w.contains(7));
        assertArrayEquals(new byte[]{2}, w.remove(7));
        assertFalse(w.contains(7));

        HmWrapper none = new HmWrapper(null);
        assertNull(none.putInt(1, 1));
        assertNull(none.get(1));
        assertNull(none.entrySet());
        assertFalse(none.contains(1));
        assertEquals(3, none.getInt(1, 3));
    }
}
