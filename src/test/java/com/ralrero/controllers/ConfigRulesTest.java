/*
 * Checks the byte layout and validation of configuration records without a device: the AID
 * configuration record built by DataEBitField, the static AidDataValidator checks, and the CA
 * public key record of DataCAPublicKey. Each record test fills an object through its setters,
 * serialises it, and compares the bytes against a hand-built hex layout. It then loads those bytes
 * into a fresh object and compares again. The last steps show setters refusing wrong lengths, and
 * serialisation returning null when a required part is missing.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The configuration records' rules that need no device: AID config, AID checks, CA key record. */
public class ConfigRulesTest {

    /**
     * Fills every part the record needs and asserts that each setter accepts its input, so toBytes
     * has nothing missing.
     */
    private static DataEBitField aidConfig(boolean extended, byte[] tlv) {
        DataEBitField f = new DataEBitField(extended);
        assertTrue(f.setEType(new byte[]{1}));
        assertTrue(f.copyBytes(new byte[]{(byte) 0x80}));
        // The threshold 0x1F4 (500) is given high byte first, and the record stores it low byte
        // first as F4 01 00 00.
        assertTrue(f.setRsbThresh(HStr.toAb("000001F4")));
        assertTrue(f.setRsTarget(new byte[]{20}));
        assertTrue(f.setRsbMax(new byte[]{50}));
        assertTrue(f.setTacDenial(HStr.toAb("0010000000")));
        assertTrue(f.setTacOnline(HStr.toAb("DC4004F800")));
        assertTrue(f.setTacDefault(HStr.toAb("DC4000A800")));
        assertTrue(f.setTlvData(tlv));
        return f;
    }

    @Test
    public void aidConfigRecord() {
        // A 15-byte TLV: tag 9F06 with a 7-byte AID, then tag 9F09 with 2 bytes.
        byte[] tlv = HStr.toAb("9F0607A00000000310109F09020096");
        byte[] rec = aidConfig(false, tlv).toBytes();
        // type, bit field, threshold low byte first, target, max, three TACs, then the TLV
        // zero-padded to 200 bytes (512 in the extended, contactless form).
        assertEquals("0180F401000014320010000000DC4004F800DC4000A800" + Ab.toHStr(tlv),
                Ab.toHStr(Arrays.copyOf(rec, 23 + tlv.length)));
        // 23 head bytes plus the 200-byte TLV area give 223. The extended form is 23 + 512 = 535.
        assertEquals(223, rec.length);
        assertArrayEquals(new byte[200 - tlv.length], Arrays.copyOfRange(rec, 23 + tlv.length, 223));
        assertEquals(535, aidConfig(true, tlv).toBytes().length);

        DataEBitField back = new DataEBitField(false);
        // Loads only the head and the used TLV bytes, 23 + 15 = 38, and leaves out the padding.
        assertTrue(back.load(rec, 0, 23 + tlv.length));
        assertEquals("000001F4 80", Ab.toHStr(back.getRSBThresh()) + " " + Ab.toHStr(back.getDataBitField()));
        assertArrayEquals(tlv, back.getTlv());
        // 22 bytes is one short of the fixed 23-byte head, so the load fails.
        assertFalse(back.load(Arrays.copyOf(rec, 22), 0, 22));

        // ACFG: 1 to 200 bytes, up to 512 extended; setters keep the old value on a wrong length.
        DataEBitField f = aidConfig(false, tlv);
        assertFalse(f.setTlvData(new byte[201]));
        assertTrue(aidConfig(true, tlv).setTlvData(new byte[512]));
        assertFalse(f.copyBytes(new byte[2]));
        assertFalse(f.setRsbThresh(new byte[3]));
        // The refused setters left the record untouched, so it serialises to exactly the earlier
        // bytes.
        assertArrayEquals(rec, f.toBytes());
        // A record missing a part is not written.
        DataEBitField noTlv = new DataEBitField(false);
        noTlv.setEType(new byte[]{1});
        assertTrue(noTlv.isTlvEmpty() && noTlv.checkBitField() && noTlv.isRsbMaxUnset());
        // With the TLV and the other parts unset, toBytes returns null instead of a short record.
        assertNull(noTlv.toBytes());
    }

    @Test
    public void aidChecks() {
        // Valid AID indexes run from 0 to 17 inclusive.
        assertFalse(AidDataValidator.isValidAIDIndex(-1));
        assertTrue(AidDataValidator.isValidAIDIndex(0) && AidDataValidator.isValidAIDIndex(17));
        assertFalse(AidDataValidator.isValidAIDIndex(18));

        assertFalse(AidDataValidator.isValidAIDData(null));
        // An AID must be 5 to 16 bytes long. Null, 4 and 17 bytes are refused.
        assertFalse(AidDataValidator.isValidAIDData(new byte[4]));
        assertTrue(AidDataValidator.isValidAIDData(new byte[5]) && AidDataValidator.isValidAIDData(new byte[16]));
        assertFalse(AidDataValidator.isValidAIDData(new byte[17]));

        Hashtable<String, String> t = new Hashtable<>();
        t.put("limit", "000000001000");
        t.put("hex", "0000000012AB");
        // The 12 hex characters are 6 bytes, so checking against 5 fails. With the last flag true,
        // the A and B in "hex" make it fail below even at the right length.
        assertTrue(AidDataValidator.isValidUpdateAIDData("limit", t, 6, true));
        assertFalse(AidDataValidator.isValidUpdateAIDData("limit", t, 5, true));
        assertFalse(AidDataValidator.isValidUpdateAIDData("hex", t, 6, true));
        // The length-only check ignores the digits. A length of 0 passes for a key that is
        // present, and a key that is absent always fails.
        assertTrue(AidDataValidator.isValidUpdateAIDLength("hex", t, 6));
        assertTrue(AidDataValidator.isValidUpdateAIDLength("hex", t, 0));
        assertFalse(AidDataValidator.isValidUpdateAIDLength("none", t, 0));

        // Two BCD bytes, MMYY: the month must be 01 to 12 with decimal nibbles, and the array must
        // be exactly two bytes.
        assertTrue(AidDataValidator.isValidDateMMYY(new byte[]{0x12, 0x25}));
        assertTrue(AidDataValidator.isValidDateMMYY(new byte[]{0x01, (byte) 0x99}));
        assertFalse(AidDataValidator.isValidDateMMYY(new byte[]{0x13, 0x25}));
        assertFalse(AidDataValidator.isValidDateMMYY(new byte[]{0x00, 0x25}));
        assertFalse(AidDataValidator.isValidDateMMYY(new byte[]{0x1A, 0x25}));
        assertFalse(AidDataValidator.isValidDateMMYY(new byte[]{0x12, 0x25, 0x01}));
    }

    @Test
    public void caKeyRecord() {
        // A 0x80 = 128-byte modulus filled with 0xA5, half of the 256-byte slot.
        byte[] modulus = new byte[0x80];
        Arrays.fill(modulus, (byte) 0xA5);
        DataCAPublicKey k = new DataCAPublicKey();
        k.setKeyIdx((byte) 0x92);
        assertTrue(k.setRID(HStr.toAb("A000000003")));
        assertTrue(k.setRsaKeyData(HStr.toAb("00000003"), HStr.toAb("00000080"), modulus));
        assertTrue(k.setExpiryDate(HStr.toAb("1225")) && k.setEffectDate(HStr.toAb("0120")));
        assertTrue(k.setChksum(HStr.toAb("1234")));

        byte[] rec = k.getData();
        // index, RID, 2 reserved, exponent and size low byte first, modulus padded to 256, dates
        // with their bytes swapped, checksum as is: 278 bytes.
        assertEquals(278, rec.length);
        // Index 92, the 5-byte RID and two reserved zeros make 8 bytes. Exponent 00000003 is
        // stored as 03000000 and size 0x80 as 80000000, giving 16 bytes.
        assertEquals("92A0000000030000" + "03000000" + "80000000", Ab.toHStr(Arrays.copyOf(rec, 16)));
        assertArrayEquals(modulus, Arrays.copyOfRange(rec, 16, 144));
        // The modulus slot runs 256 bytes from offset 16, and the 128 unused bytes stay zero.
        assertArrayEquals(new byte[128], Arrays.copyOfRange(rec, 144, 272));
        // The stored values 1225 and 0120 appear with their two bytes swapped, as 2512 and 2001,
        // and checksum 1234 appears unchanged.
        assertEquals("251220011234", Ab.toHStr(Arrays.copyOfRange(rec, 272, 278)));

        DataCAPublicKey back = new DataCAPublicKey();
        // loadReversed undoes the byte swaps and the low-first order, so the round trip gives back
        // the same 278 bytes. 277 bytes are refused.
        assertTrue(back.loadReversed(rec));
        assertEquals("92 A000000003 1225 0120 1234", Ab.toHStr(back.keyIdx) + " " + back.getRIDHexString() + " "
                + Ab.toHStr(back.expiryDate) + " " + Ab.toHStr(back.effectDate) + " " + Ab.toHStr(back.checksum));
        // The key size, 128, is read back from the stored 80000000.
        assertEquals("00000003 128", Ab.toHStr(back.caKey.exponent) + " " + back.caKey.getKeySize());
        assertArrayEquals(rec, back.getData());
        assertFalse(back.loadReversed(Arrays.copyOf(rec, 277)));

        // Wrong lengths are refused and clear the field; an incomplete key is not written.
        assertFalse(k.setRID(new byte[4]));
        assertNull(k.getData());
        assertFalse(new DataCAPublicKey().setRsaKeyData(new byte[3], new byte[4], modulus));
        assertFalse(new DataCAPublicKey().setRsaKeyData(new byte[4], new byte[4], new byte[257]));
        assertFalse(k.setExpiryDate(new byte[3]));
        assertNull(k.expiryDate);
    }
}
