/*
 * Checks the three key-block packet classes and ScfRequestHelper on random byte blocks with no
 * device. Each packet keeps the whole block it was built from and reads little-endian 16-bit
 * fields at fixed offsets of a 28-byte header. A table packet splits its 780-byte body into
 * 36-byte channels.
 */
package com.ralrero.controllers.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrero.controllers.hsm.block.PacketHeader;
import com.ralrero.controllers.hsm.block.SettingsPacket;
import com.ralrero.controllers.hsm.block.StatusPacket;
import com.ralrero.controllers.hsm.block.TablePacket;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The hsm/block key-block packets, with no device. */
public class KeyBlockPacketsTest {

    @Test
    public void packetsReadTheLittleEndianHeaderAndGiveBackTheBlockAsRead() {
        // The body size for each packet kind; the type byte at offset 14 is 0, 1, or 3 for the
        // table packet.
        int[] bodies = {28, 44, 780};
        for (byte type = 0; type < 3; type++) {
            byte[] src = new byte[28 + bodies[type]];
            // Seeding with the type gives the same bytes on every run; bytes 0x34, 0x12 at offsets
            // 10 and 11 read back as 0x1234.
            new Random(type).nextBytes(src);
            src[14] = type == 2 ? 3 : type;
            src[10] = 0x34; src[11] = 0x12;                 // sequence, read as the key id
            src[12] = (byte) 0xCD; src[13] = (byte) 0xAB;   // flags, read as the version
            src[18] = 0x78; src[19] = 0x56;                 // count, read as the owner
            PacketHeader p = type == 0 ? new StatusPacket(src) : type == 1 ? new SettingsPacket(src) : new TablePacket(src);

            assertArrayEquals(src, p.toBytes());
            assertEquals(0x1234, p.getSequence());
            // 0xABCD does not fit a positive short, hence the cast on the expected value.
            assertEquals((short) 0xABCD, p.getFlags());
            assertEquals(src[14], ScfRequestHelper.getKeyBlockType(src));
            assertEquals(0x5678, ScfRequestHelper.getKeyBlockSlotId(src));
        }
    }

    @Test
    public void aTableChannelGivesItsOwnBytes() {
        byte[] src = new byte[28 + 780];
        new Random(3).nextBytes(src);
        src[14] = 3;
        TablePacket p = new TablePacket(src);
        // Channel 2 covers bytes 28 + 72 up to 28 + 108 of the block.
        assertArrayEquals(Arrays.copyOfRange(src, 28 + 2 * 36, 28 + 3 * 36), p.table.channels[2].toBytes());
    }
}
