/*
 * Drives the contact-card side of MiscController against FrontPanel's slots. Each test inserts a
 * card whose reply is computed from the command bytes, then calls powerOnIcc, sendApdu or
 * powerOffIcc and checks the delegate's callbacks. The delegate turns each callback into a text
 * line in the shared events list. next polls that list until a line with the wanted prefix
 * appears, then removes it, so each assertion sees one event at a time. The controller is built
 * and connected once for the whole class and kept in a static field, while setUp clears the panel
 * and the events before every test.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level2.ScCmd.ScCmdIcc;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** J9: contact card APDUs through MiscController; the memory-card wrapper ScCmdIcc. */
@RunWith(RobolectricTestRunner.class)
public class MiscControllerIccTest {
    /**
     * Shared by the static delegate and all tests; next removes each line it returns, and setUp's
     * clear drops whatever a test left behind.
     */
    private static final List<String> events = new ArrayList<>();
    /**
     * Created on the first setUp and then reused by every later test in this class.
     */
    private static MiscController controller;
    /**
     * A 12-byte answer to reset; the power-on event reports 12 as its length.
     */
    private static final byte[] ATR = HStr.toAb("3B6800000073C84013009000");
    /** GET CHALLENGE gives 8 bytes; anything else "file not found". */
    private static final Function<byte[], byte[]> CARD =
            c -> HStr.toAb(c[1] == (byte) 0x84 ? "01020304050607089000" : "6A82");

    /**
     * Records the four ICC callbacks, errors and connection as space-joined strings; the NFC,
     * card-detection and message callbacks do nothing, so they never appear in events.
     */
    private static final MiscController.MiscDelegate DELEGATE = new MiscController.MiscDelegate() {
        public void onPowerOnIccStatusReceived(boolean ok, String atr, String apdu, int apduLen) {
            // With apdu empty the line gets a double space, as in "on true <atr>  12"; apduLen
            // matches the ATR's byte count in these tests, 12 for ATR and 3 for the slot-1 answer.
            events.add("on " + ok + " " + atr + " " + apdu + " " + apduLen);
        }
        public void onPowerOffIccStatusReceived(boolean ok) { events.add("off " + ok); }
        public void onApduStatusReceived(boolean ok, Hashtable<String, Object> d) {
            // A missing key prints as null, which is how a failed APDU that returned no data shows
            // up.
            events.add("apdu " + ok + " " + d.get(MiscController.ICC_APDU) + " " + d.get(MiscController.ICC_APDU_LEN));
        }
        public void onNfcDetectCardStatusReceived(MiscController.NfcDetectCardStatus s, Hashtable<String, Object> d) { }
        public void onNfcDataExchangeStatusReceived(boolean ok, Hashtable<String, String> d) { }
        public void onVasStatusReceived(MiscController.VASStatus s, Hashtable<String, Object> d) { }
        public void onCardInteractionDetecting(BaseCardController.CheckCardMode mode) { }
        public void onDetectCardInteractionAborted(boolean ok) { }
        public void onCardInteractionDetected(BaseCardController.CheckCardResult r, Hashtable<String, String> d) { }
        public void onCTLAudioToneReceived(BaseCardController.ContactlessStatusTone tone) { }
        public void onCTLLightReceived(BaseCardController.ContactlessStatusLed status) { }
        public void onError(ControllerError.Error error, String info) { events.add("error " + error); }
        public void onControllerConnected() { events.add("connected"); }
        public void onControllerDisconnected() { }
        public void onDeviceInfoReceived(Hashtable<String, String> info) { }
        public void onMessageReceived(ControllerMessage.MessageText text) { }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so a test that inserts no card finds the slots empty.
        FrontPanel.reset();
        events.clear();
        // Only the first test of the class connects; later tests find the static field set and
        // reuse that controller.
        if (controller == null) {
            // A controller left by another test class keeps that class's state: start anew.
            MiscController.getControllerInstance(RuntimeEnvironment.getApplication(), DELEGATE).releaseControllerInstance();
            controller = MiscController.getControllerInstance(RuntimeEnvironment.getApplication(), DELEGATE);
            controller.connectController();
            // Blocks until onControllerConnected has fired, so no test sends commands to an
            // unconnected controller.
            next("connected");
        }
    }

    /** Waits for the next event starting with prefix, and takes it. */
    private static String next(String prefix) throws InterruptedException {
        // A one-element array lets the lambda hand out the match it found.
        String[] found = new String[1];
        BaseCardControllerTest.until(() -> {
            for (String e : events) {
                // There is no break, so the last matching line in the list is the one taken and
                // removed.
                if (e.startsWith(prefix)) found[0] = e;
            }
            // The condition holds only once a match exists and has been taken out of the list.
            return found[0] != null && events.remove(found[0]);
        }, () -> prefix + " in " + events);
        return found[0];
    }

    /**
     * Builds sendApdu's parameters; a null hex leaves ICC_APDU out, while ICC_APDU_LEN is always
     * "05" whatever the command's real length.
     */
    private static Hashtable<String, Object> apdu(String hex) {
        Hashtable<String, Object> t = new Hashtable<>();
        if (hex != null) t.put(MiscController.ICC_APDU, hex);
        t.put(MiscController.ICC_APDU_LEN, "05");
        return t;
    }

    /**
     * Powers on slot 00, the one filled by insertCard(0, ...).
     */
    private static void powerOn() {
        Hashtable<String, Object> t = new Hashtable<>();
        t.put(MiscController.ICC_SLOT, "00");
        controller.powerOnIcc(t);
    }

    @Test
    public void powerOnTwoApdusPowerOff() throws Exception {
        FrontPanel.insertCard(0, ATR, CARD);
        powerOn();
        assertEquals("on true 3B6800000073C84013009000  12", next("on "));
        controller.sendApdu(apdu("0084000008"));
        // The reply 01020304050607089000 is 10 bytes, reported as hex length 0A; 6A82 below is 2
        // bytes, hence 02.
        assertEquals("apdu true 01020304050607089000 0A", next("apdu "));
        controller.sendApdu(apdu("00A4040000"));
        assertEquals("apdu true 6A82 02", next("apdu "));
        // Without ICC_APDU the APDU fails and the result table has neither key.
        controller.sendApdu(apdu(null));
        assertEquals("apdu false null null", next("apdu "));
        controller.powerOffIcc();
        assertEquals("off true", next("off "));
    }

    @Test
    public void samSlotOneIsTheOnePoweredAndSpokenTo() throws Exception {
        FrontPanel.insertCard(0, ATR, CARD);
        // Slot 1 answers 9000 to INS A4, where the slot-0 card would answer 6A82, so the 9000
        // below shows the APDU reached slot 1.
        FrontPanel.insertCard(1, HStr.toAb("3B0201"), c -> HStr.toAb(c[1] == (byte) 0xA4 ? "9000" : "6D00"));
        Hashtable<String, Object> t = new Hashtable<>();
        t.put(MiscController.ICC_SLOT, "01");
        controller.powerOnIcc(t);
        assertEquals("on true 3B0201  3", next("on "));
        controller.sendApdu(apdu("00A4040000"));
        assertEquals("apdu true 9000 02", next("apdu "));
        controller.powerOffIcc();
        assertEquals("off true", next("off "));
    }

    @Test
    public void noCardFailsAndApdusNeedAPoweredCard() throws Exception {
        // Before any power-on an APDU is refused through onError, not through
        // onApduStatusReceived.
        controller.sendApdu(apdu("0084000008"));
        assertEquals("error DEVICE_BUSY", next("error "));
        powerOn();
        // With the slots empty, power-on fails with an empty ATR, empty data and length 0, and the
        // next APDU is refused just as before.
        assertEquals("on false   0", next("on "));
        controller.sendApdu(apdu("0084000008"));
        assertEquals("error DEVICE_BUSY", next("error "));
    }

    @Test
    public void idlePowerOffAfterFifteenMinutesWithoutApdu() throws Exception {
        FrontPanel.insertCard(0, ATR, CARD);
        powerOn();
        next("on true");
        // Ten idle minutes are under the limit, and the APDU that follows restarts the count.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        controller.sendApdu(apdu("0084000008"));
        next("apdu true");
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // Twenty minutes since power-on but only ten since the last APDU and still no power-off,
        // so the timer runs from the last APDU.
        assertTrue(events.isEmpty());
        // Six more minutes makes sixteen since the APDU, past fifteen, and the controller powers
        // the card off itself; APDUs are refused after that.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertEquals("off true", next("off "));
        controller.sendApdu(apdu("0084000008"));
        assertEquals("error DEVICE_BUSY", next("error "));
    }

    @Test
    public void memoryCardOpenAndClose() {
        FrontPanel.insertCard(0, ATR, CARD);
        // open and close return 1 while a card sits in slot 0.
        assertEquals(1, ScCmdIcc.open(ScCmdIcc.K_TypeSLE4442));
        assertEquals(1, ScCmdIcc.close());
        FrontPanel.removeCard(0);
        // The status -1 (no card) comes back masked to 16 bits.
        assertEquals(0xFFFF, ScCmdIcc.open(ScCmdIcc.K_TypeSLE4442));
    }
}
