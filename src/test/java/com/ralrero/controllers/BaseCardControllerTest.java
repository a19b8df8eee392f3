/*
 * Checks swipe, insert, tap, timeout, busy and invalid-input outcomes of detectCardInteraction,
 * plus the lower-level command wrappers, against the simulated FrontPanel. The delegate turns each
 * callback into a text event. Tests wait for events with until, which idles the main looper so
 * posted callbacks run. One connected controller is shared by every test in the class, and setUp
 * only resets the panel and the event list.
 */
package com.ralrero.controllers;

import static com.ralrero.controllers.BaseCardController.CheckCardMode.INSERT;
import static com.ralrero.controllers.BaseCardController.CheckCardMode.SWIPE;
import static com.ralrero.controllers.BaseCardController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
import static com.ralrero.controllers.BaseCardController.CheckCardMode.TAP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrero.controllers.BaseCardController.CheckCardMode;
import com.ralrero.controllers.BaseCardController.CheckCardResult;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdCl;
import com.ralrero.lib.level2.ScCmd.ScCmdMsr;
import com.ralrero.lib.level2.ScCmd.ScCmdSam;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/** J6: card detection (swipe, insert, tap) through BaseCardController. */
@RunWith(RobolectricTestRunner.class)
public class BaseCardControllerTest {
    /**
     * Static and shared across tests; setUp clears it and tests clear it again between steps.
     */
    private static final List<String> events = new ArrayList<>();
    /**
     * Fields from the latest detection, replaced by each onCardInteractionDetected.
     */
    private static Hashtable<String, String> data;
    private static BaseCardController controller;
    /**
     * A card that answers every command with status 9000.
     */
    private static final Function<byte[], byte[]> OK_CARD = c -> HStr.toAb("9000");

    /**
     * Events read like "detected MSR" or "error DEVICE_BUSY", which are the strings the tests
     * await.
     */
    private static final BaseCardController.BaseCardDelegate DELEGATE = new BaseCardController.BaseCardDelegate() {
        public void onCardInteractionDetecting(CheckCardMode mode) { events.add("detecting " + mode); }
        public void onDetectCardInteractionAborted(boolean ok) { events.add("aborted " + ok); }
        public void onCardInteractionDetected(CheckCardResult result, Hashtable<String, String> d) {
            events.add("detected " + result);
            data = d;
        }
        public void onCTLAudioToneReceived(BaseCardController.ContactlessStatusTone tone) { }
        public void onCTLLightReceived(BaseCardController.ContactlessStatusLed status) { events.add("light " + status); }
        public void onError(ControllerError.Error error, String info) { events.add("error " + error); }
        public void onControllerConnected() { events.add("connected"); }
        public void onControllerDisconnected() { }
        public void onDeviceInfoReceived(Hashtable<String, String> info) { }
        public void onMessageReceived(ControllerMessage.MessageText text) { events.add("message " + text); }
    };

    @Before
    public void setUp() throws Exception {
        FrontPanel.reset();
        events.clear();
        // The controller is created and connected once per run of this class, and later tests
        // reuse it.
        if (controller == null) {
            // A controller left by another test class keeps that class's state: start anew.
            BaseCardController.getControllerInstance(RuntimeEnvironment.getApplication(), DELEGATE).releaseControllerInstance();
            controller = BaseCardController.getControllerInstance(RuntimeEnvironment.getApplication(), DELEGATE);
            controller.connectController();
            await("connected");
            events.clear();
        }
    }

    static void until(BooleanSupplier done, Supplier<String> what) throws InterruptedException {
        // Polls every 5 ms for up to 30 s; on timeout the assertion message comes from what.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what.get(), System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void await(String event) throws InterruptedException {
        // Only checks that the event is present, so the list must be cleared before waiting again
        // for the same event.
        until(() -> events.contains(event), () -> event + " in " + events);
    }

    private static void detect(CheckCardMode mode, String timeoutSeconds) {
        Hashtable<String, Object> t = new Hashtable<>();
        // A null mode leaves the key out entirely, which is what the invalid-input test relies on.
        if (mode != null) t.put(BaseCardController.CHKCRD_MODE, mode);
        t.put(BaseCardController.CHKCRD_TIMEOUT, timeoutSeconds);
        controller.detectCardInteraction(t);
    }

    @Test
    public void swipeGivesTheParsedFieldsAndABadSwipeItsRawTrack() throws Exception {
        String track1 = "%B4111111111111111^DOE/JOHN^2512101000?";
        String track2 = ";4111111111111111=2512101000?";
        detect(SWIPE, "20");
        await("detecting SWIPE");
        assertTrue(FrontPanel.swipe(track1, track2, null));
        await("detected MSR");
        assertEquals("4111111111111111", data.get(BaseCardController.CRDRES_PAN));
        // The 16-digit PAN keeps its first six and last four digits, with six X in between.
        assertEquals("411111XXXXXX1111", data.get(BaseCardController.CRDRES_MASKEDPAN));
        assertEquals("2512", data.get(BaseCardController.CRDRES_EXPIRYDATE));
        assertEquals("1", data.get(BaseCardController.CRDRES_SERVICECODE));
        assertEquals("DOE/JOHN", data.get(BaseCardController.CRDRES_CARDHOLDERNAME));
        // The ENCTRK fields carry the swiped tracks exactly as given, sentinels included.
        assertEquals(track1, data.get(BaseCardController.CRDRES_ENCTRK1));
        assertEquals(track2, data.get(BaseCardController.CRDRES_ENCTRK2));
        assertEquals("false", data.get(BaseCardController.CRDRES_TRK3STATUS));

        events.clear();
        detect(SWIPE, "20");
        await("detecting SWIPE");
        // Track 2 arrives without its sentinels. The detection becomes BAD_SWIPE, and the partial
        // track returns as hex text of the data with '?' appended.
        FrontPanel.swipe(null, "5413330089010434=2212", null);
        await("detected BAD_SWIPE");
        assertEquals(Ab.toHStr("5413330089010434=2212?".getBytes()), data.get(BaseCardController.CRDRES_PARTIALTRK));
    }

    @Test
    public void insertReportsTheCardOrNotIcc() throws Exception {
        detect(INSERT, "20");
        await("detecting INSERT");
        // A card with an answer-to-reset gives INSERTED_CARD, while null gives NOT_ICC.
        FrontPanel.insertCard(0, HStr.toAb("3B02145011"), OK_CARD);
        await("detected INSERTED_CARD");
        assertTrue(events.contains("message CARD_INSERTED"));

        // The first card is removed so the second insert happens in a free slot.
        FrontPanel.removeCard(0);
        events.clear();
        detect(INSERT, "20");
        await("detecting INSERT");
        FrontPanel.insertCard(0, null, OK_CARD);
        await("detected NOT_ICC");
        assertTrue(events.contains("message NOT_ICC_CARD"));
    }

    @Test
    public void tapOneCardThenTwo() throws Exception {
        detect(TAP, "20");
        // The ready light is awaited before detecting, but await checks only presence, not order.
        await("light READY_TO_READ");
        await("detecting TAP");
        FrontPanel.tap(OK_CARD);
        FrontPanel.takeAway();
        await("detected TAP_CARD_DETECTED");

        events.clear();
        detect(TAP, "20");
        await("detecting TAP");
        // Two cards in the field give MULTI_CARD_TAP_DETECTED, even though each card answers
        // differently.
        FrontPanel.tap(OK_CARD, c -> HStr.toAb("6A82"));
        FrontPanel.takeAway();
        await("detected MULTI_CARD_TAP_DETECTED");
        assertTrue(events.contains("message MULTIPLE_CARDS_DETECTED"));
    }

    @Test
    public void timeoutWithEveryReaderOpen() throws Exception {
        // A one-second timeout with all readers open ends as NO_CARD with a TIMEOUT message.
        detect(SWIPE_OR_INSERT_OR_TAP, "1");
        await("detecting SWIPE_OR_INSERT_OR_TAP");
        await("detected NO_CARD");
        assertTrue(events.contains("message TIMEOUT"));
    }

    @Test
    public void secondDetectionIsBusyAndAbortEndsTheFirst() throws Exception {
        detect(SWIPE, "20");
        await("detecting SWIPE");
        // A second request while one is pending is refused with DEVICE_BUSY. The first keeps
        // running until the abort, and no detected event appears.
        detect(TAP, "20");
        await("error DEVICE_BUSY");
        controller.abortDetection();
        await("aborted true");
        assertFalse(events.toString().contains("detected"));
    }

    @Test
    public void missingModeIsInputInvalidAndLeavesTheReaderFree() throws Exception {
        // The rejected request must not hold the reader, so the next detection starts without
        // DEVICE_BUSY.
        detect(null, "20");
        await("error INPUT_INVALID");
        detect(SWIPE, "20");
        await("detecting SWIPE");
        assertFalse(events.contains("error DEVICE_BUSY"));
        controller.abortDetection();
        await("aborted true");
    }

    @Test
    public void commandWrappers() throws Exception {
        AtomicInteger alerts = new AtomicInteger();
        // One counter collects both alert kinds, so the insert alert is awaited at a total of 2.
        ScCmdMsr.setMsrAlertCb(status -> alerts.addAndGet(status));
        assertEquals(1, ScCmdMsr.open(ScCmdMsr.MODE_TRK123, ScCmdMsr.CFG_DEFAULT));
        assertTrue(FrontPanel.swipe(null, ";5413330089010434=2212201?", null));
        until(() -> alerts.get() == 1, () -> "swipe alert");
        DIoAb t1 = new DIoAb(), t2 = new DIoAb(), t3 = new DIoAb();
        assertEquals(0, ScCmdMsr.extractTracks(ScCmdMsr.read(), t1, t2, t3));
        // No track 1 was swiped, so its output stays null.
        assertEquals(null, t1.get());
        // Sentinels are dropped and '=' becomes D: ";5413330089010434=2212201?" gives 24 hex
        // digits, so no F padding is added.
        assertArrayEquals(HStr.toAb("5413330089010434D2212201"), ScCmdMsr.convT2ToT57(t2.get()));
        ScCmdMsr.close();
        ScCmdMsr.setMsrAlertCb(null);

        ScCmdSam.setIccAlertCb(inserted -> alerts.addAndGet(inserted));
        ScCmdSam.open(ScCmdSam.SAM_ID_ICC);
        FrontPanel.insertCard(0, HStr.toAb("3B02145011"), OK_CARD);
        until(() -> alerts.get() == 2, () -> "insert alert");
        assertEquals(1, ScCmdSam.inserted());
        ScCmdSam.close();
        ScCmdSam.setIccAlertCb(null);

        assertEquals(1, ScCmdCl.open());
        // This card echoes the command followed by 9000, so apdu returns status 0x9000 and the
        // response is the command plus 90 00.
        FrontPanel.tap(c -> Ab.cat(c, HStr.toAb("9000")));
        DIoAb r = new DIoAb();
        assertEquals(0x9000, ScCmdCl.apdu(HStr.toAb("00B2010C00"), r));
        assertArrayEquals(HStr.toAb("00B2010C009000"), r.get());
        assertEquals(1, ScCmdCl.emvLv1Cmd(ScCmdCl.K_CL_INS_POLLING, 0, 0, null));
        assertEquals(1, ScCmdCl.setInfo(HStr.toAb("0102")));
        // setInfo and getInfo round-trip the same bytes.
        assertArrayEquals(HStr.toAb("0102"), ScCmdCl.getInfo());
        ScCmdCl.close();
    }
}
