/*
 * Exercises MiscController's NFC path against tags that FrontPanel presents on its reader. Each
 * test builds a tag's memory as a byte array, taps it, runs startNfcDetection and then
 * nfcDataExchange. It then checks both the delegate's reports and the array itself, which the tag
 * reads and writes in place. A dynamic proxy serves as delegate and records every call as its
 * method name followed by its arguments; next polls that list while idling the main looper and
 * takes out the first matching call. Each test gets a new delegate and a released, reconnected
 * controller; the last tests call ScCmdMif directly and check NfcCardHandler's text-record
 * helpers.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ralrero.controllers.MiscController.NfcDetectCardStatus;
import com.ralrero.controllers.MiscController.ReadNdefRecord;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/** J10: NFC tags through MiscController, against the SP stand-in's reader and a tapped tag. */
@RunWith(RobolectricTestRunner.class)
public class MiscControllerNfcTest {
    /**
     * Seven-byte UID for the type 2 and DESFire tags; UID4 below is the Classic tag's four-byte
     * UID.
     */
    private static final byte[] UID7 = HStr.toAb("04A1B2C3D4E5F6");
    private static final byte[] UID4 = HStr.toAb("5A6B7C8D");
    /**
     * Passed to tapType2Tag as the tag's version reply; the Ultralight test passes null instead.
     */
    private static final byte[] NTAG213_VERSION = HStr.toAb("0004040201000F03");
    /**
     * Sector 1's key A in classic1k; every other sector keeps the all-FF key.
     */
    private static final String KEY_A = "A0A1A2A3A4A5";

    /**
     * One entry per delegate call, the method name first and its arguments after; next removes
     * entries as it matches them.
     */
    private final List<Object[]> events = new ArrayList<>();
    private MiscController misc;

    @Before
    public void setUp() {
        FrontPanel.reset();
        // The proxy answers Object's own methods itself, so the delegate can be compared, hashed
        // and printed, and records every interface call.
        MiscController.MiscDelegate delegate = (MiscController.MiscDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MiscController.MiscDelegate.class},
                (proxy, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        // equals is identity, hashCode a constant 0 and toString a fixed name.
                        return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "delegate";
                    }
                    // args is null for methods without parameters such as onControllerConnected,
                    // so such an entry holds only the name.
                    Object[] e = new Object[1 + (args == null ? 0 : args.length)];
                    e[0] = m.getName();
                    if (args != null) System.arraycopy(args, 0, e, 1, args.length);
                    events.add(e);
                    return null;
                });
        // A fresh controller, whatever an earlier test left open.
        MiscController.getControllerInstance(RuntimeEnvironment.getApplication(), delegate).releaseControllerInstance();
        misc = MiscController.getControllerInstance(RuntimeEnvironment.getApplication(), delegate);
        misc.connectController();
        // Waits for the connection so every test starts on a connected controller.
        next("onControllerConnected", null);
    }

    /** Waits for the delegate call of that name (and first argument, where given) and takes it. */
    private Object[] next(String name, Object first) {
        // Ten-second deadline; each pass runs pending main-looper tasks, scans the calls in order,
        // then sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Object[] e : events) {
                // first is compared with the call's first argument, such as a detection status or
                // an error code; null matches any call of that name.
                if (e[0].equals(name) && (first == null || first.equals(e[1]))) {
                    // Returning right after the removal keeps the for-each from continuing over
                    // the changed list.
                    events.remove(e);
                    return e;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        // The failure message lists what did arrive, as names with their first arguments.
        throw new AssertionError("no " + name + " " + first + "; had " + names());
    }

    private List<String> names() {
        List<String> l = new ArrayList<>();
        for (Object[] e : events) l.add(e[0] + (e.length > 1 ? " " + e[1] : ""));
        return l;
    }

    private static Hashtable<String, Object> params(Object... kv) {
        Hashtable<String, Object> p = new Hashtable<>();
        // Reads key and value pairs; an odd count throws at kv[i + 1], a non-String key throws
        // ClassCastException, and a null value is refused by Hashtable.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        return p;
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, Object> detect(int mode) {
        // Detection with the given mode and a timeout of 30; the returned table is the second
        // argument of the CARD_DETECTED report and holds NFC_CARDUID and NFC_TAG_INFO.
        misc.startNfcDetection(params(MiscController.NFC_OP_MODE, mode, MiscController.NFC_CARD_DETECTION_TIMEOUT, 30));
        return (Hashtable<String, Object>) next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.CARD_DETECTED)[2];
    }

    /** nfcDataExchange, then its result: {success, data}. */
    private Object[] exchange(Object... kv) {
        misc.nfcDataExchange(params(kv));
        Object[] e = next("onNfcDataExchangeStatusReceived", null);
        // Drops the method name: index 0 is the success flag and index 1 the result table.
        return new Object[]{e[1], e[2]};
    }

    @SuppressWarnings("unchecked")
    private static String get(Object[] result, String key) {
        return ((Hashtable<String, String>) result[1]).get(key);
    }

    /** The text of an NDEF text record given as hex. */
    private static String text(String ndefHex) throws Exception {
        byte[] p = new NdefMessage(HStr.toAb(ndefHex)).getRecords()[0].getPayload();
        // The low six bits of a text record's status byte give the language-code length; for "en"
        // that is 2, so the text starts at payload index 3.
        int lang = p[0] & 0x3F;
        return new String(p, 1 + lang, p.length - 1 - lang, "UTF-8");
    }

    /** NTAG213 memory: 45 pages, capability container on page 3, the NDEF TLV from page 4. */
    private static byte[] ntag(NdefMessage msg) {
        // 45 pages of 4 bytes make 180 bytes; the capability container fills bytes 12 to 15, and
        // byte 15 is the one the read-only test changes.
        byte[] mem = new byte[45 * 4];
        System.arraycopy(HStr.toAb("E1101200"), 0, mem, 12, 4);
        byte[] m = msg.toByteArray();
        // NDEF message TLV: type 0x03, then a single length byte, so the message must stay under
        // 255 bytes and also fit the 161 bytes left after the header and terminator.
        mem[16] = 0x03;
        mem[17] = (byte) m.length;
        System.arraycopy(m, 0, mem, 18, m.length);
        // A 0xFE terminator TLV right after the message ends the TLV area.
        mem[18 + m.length] = (byte) 0xFE;
        return mem;
    }

    /** MIFARE Classic 1K memory with key A of sector 1 set and block 5 a value block. */
    private static byte[] classic1k(int value5) {
        byte[] mem = new byte[64 * 16];
        // The last 16 bytes of each 64-byte sector form its trailer block; filling them with 0xFF
        // makes every sector's key A all FF.
        for (int s = 0; s < 16; s++) Arrays.fill(mem, s * 64 + 48, s * 64 + 64, (byte) 0xFF);
        // Block 7, sector 1's trailer, gets KEY_A, access bytes and an all-FF key B, so blocks 4
        // to 7 need KEY_A while block 8 in sector 2 still opens with the all-FF key.
        System.arraycopy(HStr.toAb(KEY_A + "FF078069FFFFFFFFFFFF"), 0, mem, 7 * 16, 16);
        // Block 4 holds a known pattern that the Classic read test expects back.
        System.arraycopy(HStr.toAb("00112233445566778899AABBCCDDEEFF"), 0, mem, 4 * 16, 16);
        // Block 5 as a value block: the value, its complement and the value again, little-endian
        // from byte 80; for 100 that is 64000000, 9BFFFFFF, 64000000.
        ByteBuffer.wrap(mem, 80, 12).order(ByteOrder.LITTLE_ENDIAN).putInt(value5).putInt(~value5).putInt(value5);
        // Then the address byte 5, its complement, 5 and its complement, in bytes 92 to 95.
        System.arraycopy(new byte[]{5, ~5, 5, ~5}, 0, mem, 92, 4);
        return mem;
    }

    private static int value5(byte[] mem) {
        // Reads only the first copy of the value, the one a transfer is expected to update.
        return ByteBuffer.wrap(mem, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void detectsATappedTagAndReportsItsUid() {
        misc.startNfcDetection(params(MiscController.NFC_OP_MODE, MiscController.NFC_OP_DEFAULT,
                MiscController.NFC_CARD_DETECTION_TIMEOUT, 30));
        // The default mode reports WAITING_FOR_CARD before any tag is tapped, so the tap comes
        // during an active search.
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.WAITING_FOR_CARD);
        FrontPanel.tapType2Tag(UID7, NTAG213_VERSION, ntag(new NdefMessage(NdefRecord.createTextRecord("en", "hi"))));
        Object[] e = next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.CARD_DETECTED);
        @SuppressWarnings("unchecked") Hashtable<String, Object> data = (Hashtable<String, Object>) e[2];
        assertEquals("04A1B2C3D4E5F6", data.get(MiscController.NFC_CARDUID));
        String info = (String) data.get(MiscController.NFC_TAG_INFO);
        // NTAG (02), data area size from the capability container (12), type A (41), NDEF
        // present and writable (02), type 2 tag (04)
        assertEquals("0212", info.substring(0, 4));
        assertEquals("4100", info.substring(4, 8));
        assertEquals("02", info.substring(8, 10));
        assertTrue(info.endsWith("04"));
    }

    @Test
    public void ntagReadOnlyFlagFollowsTheCapabilityContainer() throws Exception {
        byte[] mem = ntag(new NdefMessage(NdefRecord.createTextRecord("en", "hi")));
        // The tag works on this same array, so changing the capability container's last byte here
        // is seen at the next detection.
        mem[15] = 0x0F;
        FrontPanel.tapType2Tag(UID7, NTAG213_VERSION, mem);
        // Byte 3: read-only (01); byte 4: NDEF present and read-only (03).
        String info = (String) detect(MiscController.NFC_OP_MIFARE_RW).get(MiscController.NFC_TAG_INFO);
        assertEquals("0103", info.substring(6, 10));

        // Stopping and waiting for CARD_REMOVED ends the session so that detect can start a new
        // one.
        misc.stopNfcDetection(params());
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.CARD_REMOVED);
        Thread.sleep(50); // the session is released right after CARD_REMOVED is posted
        // Set back without a new tap: the next detection reads the array afresh and reports
        // writable (00) and NDEF present and writable (02).
        mem[15] = 0x00;
        info = (String) detect(MiscController.NFC_OP_MIFARE_RW).get(MiscController.NFC_TAG_INFO);
        assertEquals("0002", info.substring(6, 10));
    }

    @Test
    public void ndefRecordsAreReadInTurnAndAWriteIsNotMade() throws Exception {
        byte[] mem = ntag(new NdefMessage(NdefRecord.createTextRecord("en", "first"), NdefRecord.createTextRecord("en", "second")));
        byte[] before = mem.clone();
        FrontPanel.tapType2Tag(UID7, NTAG213_VERSION, mem);
        detect(MiscController.NFC_OP_DEFAULT);
        // The default mode only reads: a record to write is not written, and nothing is read.
        Object[] r = exchange(MiscController.NFC_WRITE_NDEF, NfcCardHandler.encodeTextRecord("new"));
        assertEquals(false, r[0]);
        assertEquals("NDEF Not Found", get(r, MiscController.NFC_NDEF_REC));
        assertArrayEquals(before, mem);
        // READ_1ST starts at the first record and each READ_NEXT moves one further; past the last
        // record the result is false with "NDEF Not Found".
        r = exchange(MiscController.NFC_READ_NDEF, ReadNdefRecord.READ_1ST);
        assertEquals(true, r[0]);
        assertEquals("first", text(get(r, MiscController.NFC_NDEF_REC)));
        r = exchange(MiscController.NFC_READ_NDEF, ReadNdefRecord.READ_NEXT);
        assertEquals("second", text(get(r, MiscController.NFC_NDEF_REC)));
        r = exchange(MiscController.NFC_READ_NDEF, ReadNdefRecord.READ_NEXT);
        assertEquals(false, r[0]);
        assertEquals("NDEF Not Found", get(r, MiscController.NFC_NDEF_REC));
    }

    @Test
    public void ultralightPagesAreWrittenAndReadBack() throws Exception {
        // Sixteen zeroed pages with no version reply; in NFC_OP_MIFARE_RW mode the tag is still
        // detected and reports its UID.
        byte[] mem = new byte[16 * 4];
        FrontPanel.tapType2Tag(UID7, null, mem);
        Hashtable<String, Object> data = detect(MiscController.NFC_OP_MIFARE_RW);
        assertEquals("04A1B2C3D4E5F6", data.get(MiscController.NFC_CARDUID));
        // Command A2 with data 04DEADBEEF: the first byte is the page and the rest its four bytes,
        // which land at offset 4 × 4 = 16 of the array.
        Object[] r = exchange(MiscController.NFC_MIF_CARDCMD, "A2", MiscController.NFC_MIF_CARDCMD_DATA, "04DEADBEEF");
        assertEquals(true, r[0]);
        assertEquals("DEADBEEF", Ab.toHStr(Arrays.copyOfRange(mem, 16, 20)));
        // Command 30 on page 4 returns four pages, 16 bytes, wrapped in a text record in
        // NFC_NDEF_REC, which text() unwraps to 32 hex digits.
        r = exchange(MiscController.NFC_MIF_CARDCMD, "30", MiscController.NFC_MIF_CARDCMD_DATA, "04");
        assertEquals(true, r[0]);
        assertEquals("DEADBEEF000000000000000000000000", text(get(r, MiscController.NFC_NDEF_REC)));
    }

    @Test
    public void mifareClassicBlockIsReadWithTheRightKeyOnly() throws Exception {
        byte[] mem = classic1k(0);
        byte[] before = mem.clone();
        FrontPanel.tapMifareClassic(UID4, mem);
        // Tag info ending in 01 marks the Classic tag, against 04 for a type 2 tag and 03 for
        // DESFire.
        assertTrue(((String) detect(MiscController.NFC_OP_MIFARE_RW).get(MiscController.NFC_TAG_INFO)).endsWith("01"));
        // The all-FF key fails for block 4 because sector 1 was given KEY_A.
        Object[] r = exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "04", MiscController.NFC_MIF_CARDKEY, "FFFFFFFFFFFF");
        assertEquals(false, r[0]);
        assertEquals("Auth Error", get(r, MiscController.NFC_ERRORMSG));

        // The session is ended and detection started again before the retry with the right key.
        misc.stopNfcDetection(params());
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.CARD_REMOVED);
        Thread.sleep(50); // the session is released right after CARD_REMOVED is posted
        detect(MiscController.NFC_OP_MIFARE_RW);
        r = exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "04", MiscController.NFC_MIF_CARDKEY, KEY_A);
        assertEquals(true, r[0]);
        assertEquals("00112233445566778899AABBCCDDEEFF", text(get(r, MiscController.NFC_NDEF_REC)));
        // A block write takes its data from decodeTextRecord, which the blanked language-code
        // check (NfcCardHandler:51) leaves empty: the write is refused before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> misc.nfcDataExchange(params(
                MiscController.NFC_MIF_CARDBLK_NUMBER, "04",
                MiscController.NFC_WRITE_NDEF, NfcCardHandler.encodeTextRecord("FFEEDDCCBBAA99887766554433221100"))));
        assertArrayEquals(before, mem);
        // A block of another sector, with that sector's key.
        r = exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "08", MiscController.NFC_MIF_CARDKEY, "FFFFFFFFFFFF");
        assertEquals(true, r[0]);
        assertEquals("00000000000000000000000000000000", text(get(r, MiscController.NFC_NDEF_REC)));
    }

    @Test
    public void valueBlockIsIncrementedDecrementedAndTransferred() {
        byte[] mem = classic1k(100);
        FrontPanel.tapMifareClassic(UID4, mem);
        detect(MiscController.NFC_OP_MIFARE_RW);
        // Increment (C1) by 0x0A, authenticated with KEY_A; the array still holds 100 until a
        // transfer (B0) stores the result.
        Object[] r = exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "05", MiscController.NFC_MIF_CARDKEY, KEY_A,
                MiscController.NFC_MIF_CARDCMD, "C1", MiscController.NFC_MIF_CARDCMD_DATA, "0000000A");
        assertEquals(true, r[0]);
        assertEquals(100, value5(mem));
        // These later commands pass no key, since the authentication from the first exchange still
        // holds; after the transfer 100 + 10 = 110.
        assertEquals(true, exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "05", MiscController.NFC_MIF_CARDCMD, "B0")[0]);
        assertEquals(110, value5(mem));
        // Decrement (C0) by 0x1E = 30, then a transfer: 110 − 30 = 80.
        assertEquals(true, exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "05", MiscController.NFC_MIF_CARDCMD, "C0",
                MiscController.NFC_MIF_CARDCMD_DATA, "0000001E")[0]);
        assertEquals(true, exchange(MiscController.NFC_MIF_CARDBLK_NUMBER, "05", MiscController.NFC_MIF_CARDCMD, "B0")[0]);
        assertEquals(80, value5(mem));
    }

    @Test
    public void desfireFileReadStopsAtTheBlankedFrameSizeTable() {
        FrontPanel.tapDesfire(UID7);
        assertTrue(((String) detect(MiscController.NFC_OP_MIFARE_RW).get(MiscController.NFC_TAG_INFO)).endsWith("03"));
        // Every ISO-DEP frame indexes ContactlessCard's frame-size table, which is blanked.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> misc.nfcDataExchange(params(
                MiscController.NFC_MIF_DF_CARD_AID, "010203", MiscController.NFC_MIF_CARDKEY, "0000000000000000",
                MiscController.NFC_MIF_DF_CARD_FID, "01", MiscController.NFC_MIF_CARD_DATA_LEN, "10")));
    }

    @Test
    public void stopDetectionEndsTheSession() throws Exception {
        // With no parameters detection still starts and waits for a card.
        misc.startNfcDetection(params());
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.WAITING_FOR_CARD);
        misc.stopNfcDetection(params());
        // Stopping reports WAITING_CARD_REMOVAL first, then CARD_REMOVED.
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.WAITING_CARD_REMOVAL);
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.CARD_REMOVED);
        Thread.sleep(50); // the session is released right after CARD_REMOVED is posted
        // Once the session has ended, an exchange is refused just like one made before detection.
        misc.nfcDataExchange(params());
        next("onError", ControllerError.Error.DEVICE_BUSY);
    }

    @Test
    public void dataExchangeBeforeDetection() {
        misc.nfcDataExchange(params());
        next("onError", ControllerError.Error.DEVICE_BUSY);
        misc.startNfcDetection(params());
        next("onNfcDetectCardStatusReceived", NfcDetectCardStatus.WAITING_FOR_CARD);
        // With detection running but no tag present, the exchange is answered through
        // onNfcDataExchangeStatusReceived as a failure with an error message.
        Object[] r = exchange();
        assertEquals(false, r[0]);
        assertEquals("Card Not Activated.", get(r, MiscController.NFC_ERRORMSG));
    }

    @Test
    public void scCmdMifMembersThatNothingElseCalls() {
        byte[] mem = classic1k(100);
        FrontPanel.tapMifareClassic(UID4, mem);
        // These calls go to the Classic tag without MiscController; each returns 1 on success.
        assertEquals(1, ScCmdMif.open(new byte[]{3, (byte) 0xFF, 5, 0}));
        assertEquals(1, ScCmdMif.type());
        assertEquals(1, ScCmdMif.loadKey(HStr.toAb(KEY_A)));
        // auth1 names block 5, in sector 1, so the KEY_A loaded above is the one that works.
        assertEquals(1, ScCmdMif.auth1((byte) 0, (byte) 5, UID4));
        assertEquals(1, ScCmdMif.auth2());
        // The amount is little-endian, so {20, 0, 0, 0} is 20, and 100 − 20 = 80 is in the array
        // at once, with no separate transfer call.
        assertEquals(1, ScCmdMif.decTransfer((short) 5, new byte[]{20, 0, 0, 0}));
        assertEquals(80, value5(mem));
        DIoAb cfg = new DIoAb();
        // getInfo returns 0 while nothing is set, then 1 with the 32 bytes given to setInfo.
        assertEquals(0, ScCmdMif.getInfo(cfg));
        byte[] rf = HStr.toAb("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        assertEquals(1, ScCmdMif.setInfo(rf));
        assertEquals(1, ScCmdMif.getInfo(cfg));
        assertArrayEquals(rf, cfg.get());
        assertEquals(1, ScCmdMif.cancel());
        assertEquals(1, ScCmdMif.close());
        // After close, type reports 0.
        assertEquals(0, ScCmdMif.type());
    }

    @Test
    public void scCmdMifWriteChangesABlockOfTheAuthenticatedSectorOnly() {
        byte[] mem = classic1k(0);
        FrontPanel.tapMifareClassic(UID4, mem);
        assertEquals(1, ScCmdMif.open(new byte[]{3, (byte) 0xFF, 5, 0}));
        assertEquals(1, ScCmdMif.loadKey(HStr.toAb(KEY_A)));
        // Authenticating on block 4 opens sector 1, blocks 4 to 7.
        assertEquals(1, ScCmdMif.auth1((byte) 0, (byte) 4, UID4));
        assertEquals(1, ScCmdMif.auth2());
        byte[] data = HStr.toAb("FFEEDDCCBBAA99887766554433221100");
        // Block 6 is in that sector, so the write lands at bytes 96 to 111 and reads back
        // unchanged.
        assertEquals(1, ScCmdMif.write((short) 6, data));
        DIoAb out = new DIoAb();
        assertEquals(1, ScCmdMif.read((short) 6, out));
        assertArrayEquals(data, out.get());
        assertArrayEquals(data, Arrays.copyOfRange(mem, 6 * 16, 7 * 16));
        byte[] before = mem.clone();
        // Block 8 starts sector 2, which was not authenticated, so the write returns 0 and the
        // array is untouched.
        assertEquals(0, ScCmdMif.write((short) 8, data));
        assertArrayEquals(before, mem);
    }

    @Test
    public void textRecordEncodeAndDecode() throws Exception {
        String hex = NfcCardHandler.encodeTextRecord("hello");
        NdefRecord r = new NdefMessage(HStr.toAb(hex)).getRecords()[0];
        // The hex parses as a whole NDEF message whose first record has the Text type.
        assertArrayEquals(NdefRecord.RTD_TEXT, r.getType());
        // The blanked language code ("") makes Android take the default locale's language.
        byte[] lang = Locale.getDefault().getLanguage().getBytes("US-ASCII");
        // The status byte equals the language length because its UTF-16 and reserved bits are
        // clear.
        assertEquals(lang.length, r.getPayload()[0]);
        assertEquals("hello", text(hex));
        // decodeTextRecord compares 3 payload bytes with a blanked (empty) array: never equal, so
        // every record decodes to "".
        assertEquals("", NfcCardHandler.decodeTextRecord(hex));
    }

    @Test
    public void aNewDelegateGetsTheResults() throws Exception {
        // The second delegate logs method names only, without arguments.
        List<String> calls = new ArrayList<>();
        MiscController.MiscDelegate other = (MiscController.MiscDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MiscController.MiscDelegate.class},
                (proxy, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        // hashCode 1 and a distinct name keep it apart from the setUp delegate.
                        return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 1 : "other";
                    }
                    calls.add(m.getName());
                    return null;
                });
        // The same controller for another caller: the error and the NFC status go to its delegate.
        assertSame(misc, MiscController.getControllerInstance(RuntimeEnvironment.getApplication(), other));
        misc.nfcDataExchange(params());
        misc.startNfcDetection(params());
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for both calls, idling the main looper after each 5 ms sleep.
        while (calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("onError", "onNfcDetectCardStatusReceived"), calls);
        // The setUp delegate, whose calls would fill events, received nothing.
        assertEquals(Arrays.asList(), names());
    }
}
