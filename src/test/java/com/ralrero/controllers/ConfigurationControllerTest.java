/*
 * Drives ConfigurationController end to end on a Robolectric main looper: CA public key loading,
 * listing, reading and removal, and AID configuration loads, reads and updates. The controller
 * answers through its delegate, which records each callback under a key in a synchronized map.
 * await polls that map while idling the main looper, and removes the entry it returns so that
 * later waits see only new callbacks. A default uncaught-exception handler records worker deaths
 * so a test can assert where a path ended, and fresh rebuilds the shared controller instance
 * between such cases.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrero.controllers.ConfigurationController.ConfigurationStatus;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.scfmanager.FrontPanel;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J12 (CA public keys) and J13 (AIDs) through ConfigurationController, against the SP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationControllerTest {
    /**
     * Two RIDs and three AIDs. AID_1 and AID_2 begin with RID_A and AID_3 begins with RID_B.
     */
    private static final String RID_A = "A000000003";
    private static final String RID_B = "A000000004";
    private static final String AID_1 = "A0000000031010";
    private static final String AID_2 = "A0000000032010";
    private static final String AID_3 = "A0000000041010";

    /** What the delegate was told, by callback; values may be null. */
    private final Map<String, Object> got = Collections.synchronizedMap(new HashMap<String, Object>());
    private ConfigurationController cc;
    private Thread.UncaughtExceptionHandler previous;

    /**
     * Each callback stores its argument under its own key. The disconnect, device-info and message
     * callbacks are ignored.
     */
    private final ConfigurationController.ConfigurationDelegate delegate = new ConfigurationController.ConfigurationDelegate() {
        public void onAllCapkReceived(List<CAPK> capkList) { got.put("allCapk", capkList); }
        public void onCapkInfoReceived(CAPK capk) { got.put("capkInfo", capk); }
        public void onCapkUpdated(boolean ok) { got.put("capkUpdated", ok); }
        public void onCapkRemoved(boolean ok) { got.put("capkRemoved", ok); }
        public void onAllAidReceived(Hashtable<String, String> data) { got.put("allAid", data); }
        public void onAidInfoReceived(Hashtable<String, Object> data) { got.put("aidInfo", data); }
        public void onAidUpdated(Hashtable<String, ConfigurationStatus> data) { got.put("aidUpdated", data); }
        public void onError(ControllerError.Error error, String addInfo) { got.put("error", error); }
        public void onControllerConnected() { got.put("connected", true); }
        public void onControllerDisconnected() { }
        public void onDeviceInfoReceived(Hashtable<String, String> deviceInfoTable) { }
        public void onMessageReceived(ControllerMessage.MessageText messageText) { }
    };

    @Before
    public void setUp() {
        FrontPanel.reset();
        // Saved so that tearDown can restore the JVM-wide handler after each test.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // A worker that dies reports here, so a test can show where a path stops.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got.put("crash", e));
        fresh();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    /** A new controller: the instance is shared with KeyDllController, and a crashed worker leaves it busy. */
    private void fresh() {
        // Releases the shared instance before getControllerInstance is called with this test's
        // delegate.
        if (SPDeviceController.mSPDeviceController != null) {
            SPDeviceController.mSPDeviceController.releaseControllerInstance();
        }
        cc = ConfigurationController.getControllerInstance(RuntimeEnvironment.getApplication(), delegate);
    }

    private void connect() throws InterruptedException {
        cc.connectController();
        await("connected");
    }

    @SuppressWarnings("unchecked")
    private <T> T await(String key) throws InterruptedException {
        // Waits up to 20 s, idling the main looper on each pass so that callbacks posted to it
        // run. On timeout, the failure message lists what did arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!got.containsKey(key)) {
            assertTrue("no " + key + ", got " + got, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        // Removing the entry lets the same key be awaited again for the next call.
        return (T) got.remove(key);
    }

    /** The worker's crash, then the controller still busy with it. */
    private void assertStoppedAt(String file, int line) throws InterruptedException {
        // Requires the recorded throwable to be a NullPointerException whose top frame matches the
        // given file and line. It then shows that a new request is answered with DEVICE_BUSY.
        Throwable e = await("crash");
        assertTrue(e.toString(), e instanceof NullPointerException);
        StackTraceElement at = e.getStackTrace()[0];
        assertEquals(file + ":" + line, at.getFileName() + ":" + at.getLineNumber());
        cc.getAllCapk();
        assertEquals(ControllerError.Error.DEVICE_BUSY, await("error"));
    }

    /**
     * A seeded Random makes each modulus repeatable, so a key read back can be compared with the
     * one sent.
     */
    private static String modulus(int size, int seed) {
        byte[] m = new byte[size];
        new Random(seed).nextBytes(m);
        return Ab.toHStr(m);
    }

    private static CAPK capk(String rid, String index, String exponent, int size, String expiry) {
        CAPK c = new CAPK();
        c.rid = rid;
        c.index = index;
        c.exponent = exponent;
        // The size is the byte count in uppercase hex: 0xB0 gives "B0" and 0x80 gives "80".
        c.size = String.format("%X", size);
        // Seeds with the index string's hash, so keys with different indexes get different moduli.
        c.modulus = modulus(size, index.hashCode());
        c.expirydate = expiry;
        c.effectdate = "0120";
        return c;
    }

    /**
     * Pairs the arguments as key, value. An odd count throws on the missing value.
     */
    private static Hashtable<String, String> table(String... kv) {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
        return t;
    }

    @Test
    public void caKeysLoadListReadRemove() throws Exception {
        connect();
        CAPK a = capk(RID_A, "92", "03", 0xB0, "1225");
        CAPK b = capk(RID_B, "F1", "010001", 0x80, "0630");
        cc.updateCapk(a);
        assertEquals(true, await("capkUpdated"));
        cc.updateCapk(b);
        assertEquals(true, await("capkUpdated"));

        cc.getAllCapk();
        List<CAPK> list = await("allCapk");
        assertEquals(2, list.size());
        // Location is the slot, 00 then 01, in load order.
        assertEquals("00 " + RID_A + " 92 1225 0120", list.get(0).location + " " + list.get(0).rid + " " + list.get(0).index + " " + list.get(0).expirydate + " " + list.get(0).effectdate);
        assertEquals("01 " + RID_B + " F1 0630", list.get(1).location + " " + list.get(1).rid + " " + list.get(1).index + " " + list.get(1).expirydate);

        cc.getCapkInfo("01");
        CAPK back = await("capkInfo");
        assertEquals(RID_B + " F1", back.rid + " " + back.index);
        assertEquals(b.modulus, back.modulus);
        // The exponent comes back padded to 4 bytes, the size as 4 bytes; the checksum is neither
        // sent (updateCapk sends 00 00) nor read back.
        assertEquals("00010001 00000080", back.exponent + " " + back.size);
        assertEquals(b.checksum, back.checksum);

        cc.removeCapk(table("rid", RID_A, "index", "92"));
        assertEquals(true, await("capkRemoved"));
        cc.getAllCapk();
        list = await("allCapk");
        assertEquals(1, list.size());
        assertEquals(RID_B, list.get(0).rid);
        // Not there any more: the kernel refuses.
        cc.removeCapk(table("rid", RID_A, "index", "92"));
        assertEquals(false, await("capkRemoved"));
    }

    /** A record of the CAPK file: header, index, RID, exponent, size, modulus, two 3-byte dates. */
    private static byte[] capkRecord(String rid, int index, String exponent, int size, String modulus, String header) {
        // Offsets: header 0-4, index 5, RID 6-10, exponent 11-14, size 15-16 high byte first,
        // modulus from 17, expiry 274-275 and effect 277-278 low byte first.
        byte[] r = new byte[280];
        System.arraycopy(HStr.toAb(header), 0, r, 0, 5);
        r[5] = (byte) index;
        System.arraycopy(HStr.toAb(rid), 0, r, 6, 5);
        System.arraycopy(HStr.toAb(exponent), 0, r, 11, 4);
        r[15] = (byte) (size >> 8);
        r[16] = (byte) size;
        // Only size bytes are copied, so the rest of the modulus area stays zero.
        System.arraycopy(HStr.toAb(modulus), 0, r, 17, size);
        r[274] = 0x25; // expiry 12/25, low byte first
        r[275] = 0x12;
        r[277] = 0x18; // effect 01/18
        r[278] = 0x01;
        return r;
    }

    @Test
    public void caKeyFileLoadsBothKernels() throws Exception {
        connect();
        cc.updateCapk(capk(RID_B, "05", "03", 0x80, "1225"));
        assertEquals(true, await("capkUpdated"));
        // Each record begins with these five header bytes. A record with different ones fails the
        // load, as the last part of this test shows.
        String header = Ab.toHStr(new byte[]{2, 'x', 9, 2, 'u'});
        String m1 = modulus(0xF8, 1);
        // Two records with different modulus sizes, 0xF8 and 0x90, concatenated into one stream.
        byte[] file = Ab.cat(capkRecord(RID_A, 0x92, "00000003", 0xF8, m1, header),
                capkRecord(RID_B, 0x08, "00010001", 0x90, modulus(0x90, 2), header));
        assertTrue(cc.updateAllCapk(new ByteArrayInputStream(file)));

        // The file replaces what both kernels held.
        for (boolean cl : new boolean[]{true, false}) {
            cc.getAllCapk(cl);
            List<CAPK> list = await("allCapk");
            assertEquals(2, list.size());
            assertEquals(RID_A + " 92 " + RID_B + " 08", list.get(0).rid + " " + list.get(0).index + " " + list.get(1).rid + " " + list.get(1).index);
        }
        cc.getCapkInfo(true, "00");
        CAPK back = await("capkInfo");
        assertEquals(m1, back.modulus);
        // The exponent stays 4 bytes, and the date bytes 25 12 and 18 01 read back as 1225 and
        // 0118.
        assertEquals("00000003 1225 0118", back.exponent + " " + back.expirydate + " " + back.effectdate);

        // A last record with a wrong header makes the load false, after the first was loaded.
        byte[] bad = Ab.cat(capkRecord(RID_A, 0x92, "00000003", 0xF8, m1, header),
                capkRecord(RID_B, 0x08, "00000003", 0x80, modulus(0x80, 3), "0278090276"));
        assertFalse(cc.updateAllCapk(new ByteArrayInputStream(bad)));
        cc.getAllCapk(false);
        // Only the first record of the failed file remains.
        assertEquals(1, ((List<?>) await("allCapk")).size());
    }

    @Test
    public void caKeyRejections() throws Exception {
        // Not connected yet.
        cc.updateCapk(capk(RID_A, "92", "03", 0x80, "1225"));
        assertEquals(ControllerError.Error.COMM_LINK_UNINITIALIZED, await("error"));
        // The rejection arrives only as an error, and no update callback fires.
        assertFalse(got.containsKey("capkUpdated"));

        connect();
        // Each key breaks one rule: month 13, a modulus one byte shorter than its size, a 4-byte
        // RID, and a 5-byte exponent.
        CAPK badMonth = capk(RID_A, "92", "03", 0x80, "1325");
        CAPK shortModulus = capk(RID_A, "92", "03", 0x80, "1225");
        shortModulus.modulus = shortModulus.modulus.substring(2);
        CAPK shortRid = capk("A0000000", "92", "03", 0x80, "1225");
        CAPK longExponent = capk(RID_A, "92", "0100000001", 0x80, "1225");
        for (CAPK c : new CAPK[]{badMonth, shortModulus, shortRid, longExponent}) {
            cc.updateCapk(c);
            assertEquals(false, await("capkUpdated"));
        }
        cc.getAllCapk();
        // None of the four was stored.
        assertEquals(0, ((List<?>) await("allCapk")).size());
    }

    /** An AID configuration as the kernel takes it: 23-byte head, then TLV data, zero-padded. */
    private static byte[] aidConfig(String aid) {
        // 223 bytes: a 23-byte head with only the type set, then the TLV from offset 23, and zeros
        // after it.
        byte[] body = new byte[223];
        body[0] = 1; // eType
        // Tag 9F06 with the AID's byte length (7 for these AIDs), then 9F09 02 0096.
        byte[] tlv = HStr.toAb("9F06" + String.format("%02X", aid.length() / 2) + aid + "9F09020096");
        System.arraycopy(tlv, 0, body, 23, tlv.length);
        return body;
    }

    @Test
    public void aidsLoadListReadRemove() throws Exception {
        connect();
        // Each contact record is prefixed by five header bytes. The contact load also takes an
        // 8-byte argument, which the contactless load below passes as null.
        byte[] ct = Ab.cat(new byte[]{2, '&', 8, 2, '#'}, aidConfig(AID_1));
        ct = Ab.cat(ct, Ab.cat(new byte[]{2, '&', 8, 2, '#'}, aidConfig(AID_2)));
        assertTrue(cc.updateAllAid(false, "12345678".getBytes(), new ByteArrayInputStream(ct)));
        // A contactless record is an 11-byte header, the 223-byte config, then 32 zero bytes.
        byte[] cl = Ab.cat(new byte[]{2, 'd', 0x15, 2, 'a', 0, 0, 0, 0, 0, 0}, Ab.cat(aidConfig(AID_3), new byte[32]));
        assertTrue(cc.updateAllAid(true, null, new ByteArrayInputStream(cl)));

        // Reading a loaded AID stops at the blanked "aid" item name (TagConfig.java:197): its tag
        // lookup in AidIdxSetupResponse gets null.
        cc.getAllAid();
        assertStoppedAt("AidIdxSetupResponse.java", 159);
        // The dead worker left the controller busy, so it is rebuilt and reconnected before the
        // next call.
        fresh();
        connect();
        cc.getAidInfo(true, "00");
        assertStoppedAt("AidIdxSetupResponse.java", 159);
        fresh();
        connect();

        String[][] removals = {{"CT", AID_1}, {"CT", AID_2}, {"CL", AID_3}};
        for (String[] r : removals) {
            // Removal with lower-case "remove" succeeds for each AID on the kernel it was loaded
            // into.
            cc.updateAid("CL".equals(r[0]), table("action", "remove", "aid", r[1]));
            assertEquals(Collections.singletonMap("aid", ConfigurationStatus.SUCCESS), await("aidUpdated"));
        }
        // Removing AID_1 again, spelled REMOVE, is reported as not written.
        cc.updateAid(table("action", "REMOVE", "aid", AID_1));
        assertEquals(Collections.singletonMap("aid", ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY), await("aidUpdated"));
        // Nothing left to read: the list is empty and an index is not found.
        cc.getAllAid();
        assertEquals(0, ((Hashtable<?, ?>) await("allAid")).size());
        cc.getAidInfo(true, "00");
        // The not-found status is keyed by the index that was asked for.
        assertEquals(Collections.singletonMap("00", ConfigurationStatus.TAG_NOT_FOUND), await("aidInfo"));

        // removeAllAid clears the kernel's AIDs.
        assertTrue(cc.updateAllAid(true, null, new ByteArrayInputStream(cl)));
        cc.removeAllAid(true);
        assertEquals(Collections.singletonMap("action", ConfigurationStatus.SUCCESS), await("aidUpdated"));
        cc.getAllAid(true);
        assertEquals(0, ((Hashtable<?, ?>) await("allAid")).size());
    }

    @Test
    public void aidUpdateChecksThenStops() throws Exception {
        connect();
        // Each case fails one check, in order: no action, an unknown action, a 4-byte AID, a
        // 3-byte version, and a floor limit with hex letters.
        String[][] cases = {
                {"aid", AID_1},
                {"action", "ADD", "aid", AID_1},
                {"action", "UPDATE", "aid", "A0000000"},
                {"action", "UPDATE", "aid", AID_1, "appVersion", "008C00"},
                {"action", "UPDATE", "aid", AID_1, "terminalFloorLimit", "0000000012AB"},
        };
        String[] expected = {"action=TAG_NOT_FOUND", "action=INVALID_VALUE", "aid=INVALID_LENGTH",
                "appVersion=INVALID_LENGTH", "terminalFloorLimit=TAG_NOT_WRITTEN_CORRECTLY"};
        for (int i = 0; i < cases.length; i++) {
            cc.updateAid(table(cases[i]));
            // Compared through toString, since each result is a one-entry Hashtable.
            assertEquals("{" + expected[i] + "}", await("aidUpdated").toString());
        }
        // A valid update stops at the blanked "aid" item name (TagConfig.java:197): AidController
        // looks up the AID's tag by that name and gets null.
        cc.updateAid(table("action", "UPDATE", "aid", AID_1, "appVersion", "008C"));
        assertStoppedAt("AidController.java", 870);
    }

    @Test
    public void caKeyRejectionsWithTheDebugLogOn() throws Exception {
        connect();
        // Repeats rejections with the debug log on, so the logging branches run as well. The
        // finally block turns the static switch off so it does not carry into other tests.
        SPDeviceController.enableDebugLog(true);
        try {
            CAPK noSize = capk(RID_A, "92", "03", 0x80, "1225");
            // Size 0 and, next, a 5-byte exponent are each refused.
            noSize.size = "0";
            for (CAPK c : new CAPK[]{noSize, capk(RID_A, "92", "0100000001", 0x80, "1225")}) {
                cc.updateCapk(c);
                assertEquals(false, await("capkUpdated"));
            }
            // A 6-byte RID is refused for removal.
            cc.removeCapk(table("rid", RID_A + "00", "index", "92"));
            assertEquals(false, await("capkRemoved"));
        } finally {
            SPDeviceController.enableDebugLog(false);
        }
    }

    @Test
    public void filesThatComeInShortReadsLoadWhole() throws Exception {
        connect();
        String header = Ab.toHStr(new byte[]{2, 'x', 9, 2, 'u'});
        byte[] capks = Ab.cat(capkRecord(RID_A, 0x92, "00000003", 0x80, modulus(0x80, 1), header),
                capkRecord(RID_B, 0x08, "00010001", 0x90, modulus(0x90, 2), header));
        // The loader must assemble the 280-byte records across several reads of at most 100 bytes.
        assertTrue(cc.updateAllCapk(new ShortReads(capks)));
        cc.getAllCapk();
        assertEquals(2, ((List<?>) await("allCapk")).size());

        byte[] ct = Ab.cat(new byte[]{2, '&', 8, 2, '#'}, aidConfig(AID_1));
        assertTrue(cc.updateAllAid(false, "12345678".getBytes(), new ShortReads(ct)));
        cc.updateAid(false, table("action", "remove", "aid", AID_1));
        assertEquals(Collections.singletonMap("aid", ConfigurationStatus.SUCCESS), await("aidUpdated"));
    }

    /** A stream that gives at most 100 bytes a read, as a file or socket may. */
    private static class ShortReads extends ByteArrayInputStream {
        ShortReads(byte[] data) { super(data); }
        /**
         * Caps every bulk read at 100 bytes. The single-byte read is left unchanged.
         */
        @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 100)); }
    }
}
