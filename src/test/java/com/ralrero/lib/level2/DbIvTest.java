/*
 * Checks DbIv, a store of byte arrays keyed by int and opened by name through a Context, with
 * typed int, long and string forms over the same keys. Each change command returns 0 on success.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbIvTest {
    private static DbIv open() {
        return new DbIv(RuntimeEnvironment.getApplication(), "iv", Context.MODE_PRIVATE);
    }

    @Test
    public void storesBytesByIntKey() {
        DbIv iv = open();
        assertFalse(iv.contains(1));
        assertNull(iv.get(1));
        assertEquals(0, iv.put(1, new byte[]{1, 2}));
        assertTrue(iv.contains(1));
        // A fresh DbIv opened on the same name sees the put, so the value is held beyond this
        // instance.
        assertArrayEquals(new byte[]{1, 2}, open().get(1));
        assertEquals(0, iv.put(0xff, new byte[0]));
        assertArrayEquals(new byte[0], iv.get(0xff));
        assertEquals(0, iv.put(-1, new byte[]{(byte) 0xAB}));

        // getAll keys are plain ints: 0xff comes back as 255 and -1 stays negative. The empty
        // array is kept as empty, not dropped.
        Map<Integer, byte[]> all = iv.getAll();
        assertEquals(3, all.size());
        assertArrayEquals(new byte[0], all.get(255));
        assertArrayEquals(new byte[]{(byte) 0xAB}, all.get(-1));

        assertEquals(0, iv.append(1, new byte[]{3}));
        assertArrayEquals(new byte[]{1, 2, 3}, iv.get(1));
        // append on a missing key starts it with the given bytes.
        assertEquals(0, iv.append(2, new byte[]{4}));
        assertArrayEquals(new byte[]{4}, iv.get(2));
        // appendNc leaves the edit pending until a commit.
        assertEquals(0, iv.appendNc(2, new byte[]{5}));
        assertArrayEquals(new byte[]{4}, iv.get(2));
        assertEquals(0, iv.commit());
        assertArrayEquals(new byte[]{4, 5}, iv.get(2));

        // Putting null removes the key, as putStr with null does below.
        assertEquals(0, iv.put(1, null));
        assertFalse(iv.contains(1));
        assertEquals(0, iv.remove(2));
        assertFalse(iv.contains(2));
        assertEquals(0, iv.clear());
        assertTrue(iv.getAll().isEmpty());
    }

    @Test
    public void typedForms() {
        DbIv iv = open();
        assertEquals(7, iv.getInt(5, 7));
        assertEquals(0, iv.putInt(5, 0x12345678));
        assertEquals(0x12345678, iv.getInt(5, 7));
        assertEquals(-2L, iv.getDd(6, -2L));
        assertEquals(0, iv.putDd(6, 0x0102030405060708L));
        assertEquals(0x0102030405060708L, iv.getDd(6, -2L));
        assertEquals("d", iv.getStr(7, "d"));
        assertEquals(0, iv.putStr(7, "abc"));
        assertEquals("abc", iv.getStr(7, "d"));
        assertEquals(0, iv.putStr(7, null));
        assertFalse(iv.contains(7));
    }
}
