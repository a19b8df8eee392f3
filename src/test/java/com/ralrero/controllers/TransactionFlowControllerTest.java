/*
 * Runs EMV contact transactions, card-number reads and card-data reads from end to end.
 * TransactionFlowController talks to the simulated SP, whose kernel is loaded with two AIDs
 * through ConfigurationController before each test, while FrontPanel plays cards built from TLV
 * strings by the helpers. Both delegates are dynamic proxies that write each callback as one
 * string into a shared synchronized list. The next helper pumps the main looper and removes the
 * first matching string, so a test consumes events in the order it asks for them and unrelated
 * events stay behind. Each test answers the flow's requests (AID choice, amount, confirmation,
 * PIN, online data) in the order the controller makes them.
 */
package com.ralrero.controllers;

import static com.ralrero.controllers.TransactionFlowController.AMOUNT;
import static com.ralrero.controllers.TransactionFlowController.CURRENCYCODE;
import static com.ralrero.controllers.TransactionFlowController.TRANSACTIONTYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrero.controllers.TransactionFlowController.GenericStatus;
import com.ralrero.controllers.TransactionFlowController.TransactionType;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;

/** J7, J8: EMV transaction and EMV card data through TransactionFlowController, on the SP's contact kernel. */
@RunWith(RobolectricTestRunner.class)
public class TransactionFlowControllerTest {
    /**
     * Every inserted card in these tests uses this ATR.
     */
    private static final byte[] ATR = HStr.toAb("3B6800000073C84013009000");
    private static final String VISA = "A0000000031010";
    private static final String MC = "A0000000041010";
    private static final String PAN_A = "4761739001010010";
    private static final String PAN_B = "5413330089010434";
    /** What the delegates were told, as "method arg arg ...". */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static so that setUp can release the previous test's controller before creating the next
     * one.
     */
    private static TransactionFlowController tfc;

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type) {
        // Each interface call is recorded as its name followed by each argument's toString,
        // separated by spaces, so a null argument prints "null"; the handler always returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            // Object methods such as toString and equals are forwarded to the events list, so the
            // proxy behaves as an ordinary object when printed or compared.
            if (m.getDeclaringClass() == Object.class) return m.invoke(events, a);
            StringBuilder e = new StringBuilder(m.getName());
            // The argument array is null for a method that takes no arguments, so only the name is
            // recorded.
            for (Object o : a == null ? new Object[0] : a) e.append(' ').append(o);
            events.add(e.toString());
            return null;
        });
    }

    /** Waits for the first event that starts with prefix, and takes it. */
    private static String next(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // Scanning and removing under the list's lock stops a callback's add from breaking the
            // iteration, and returning right after the remove ends the loop before the iterator is
            // used again.
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        events.remove(e);
                        return e;
                    }
                }
            }
            assertTrue("no " + prefix + " in " + events, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /**
     * The offline PIN request. It comes from the listener's thread, and requestPinEntry marks the
     * controller as waiting for the PIN only after posting it, outside the lock: give it a moment.
     */
    private static String offlinePinRequest() throws InterruptedException {
        String e = next("onPinEntryRequested PEDDLL_OFFLINE");
        Thread.sleep(50);
        return e;
    }

    private static String tlv(String tag, String hex) {
        // Worked example: tlv("9F17", "03") gives "9F17" + "01" + "03", with the length counted in
        // bytes as half the hex characters.
        return tag + String.format("%02X", hex.length() / 2) + hex;
    }

    /** An application of a card: its AID, label (or none), PAN, an expiry date to come, then more. */
    private static String app(String aid, String label, String pan, String more) {
        // The label is written as the hex of its bytes, so "VISA" becomes the "56495341" seen in
        // the expected card data.
        return tlv("4F", aid) + (label == null ? "" : tlv("50", Ab.toHStr(label.getBytes()))) + tlv("5A", pan)
                + tlv("5F24", "491231") + more;
    }

    private static Hashtable<String, Object> table(Object... kv) {
        Hashtable<String, Object> t = new Hashtable<>();
        // Keys sit at even positions and values after them; an empty call gives an empty table,
        // which is used to start a flow with no transaction type.
        for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
        return t;
    }

    /** An AID record of the contact AID file: header, 23-byte head (TACs zero), TLV: the AID, a 50.00 floor limit. */
    private static byte[] aidRecord(String aid) {
        byte[] r = new byte[228];
        // The first six bytes are copied as given, the TLV data starts at offset 28, and
        // everything else up to 228 bytes stays zero.
        System.arraycopy(new byte[]{2, '&', 8, 2, '#', 1}, 0, r, 0, 6);
        byte[] t = HStr.toAb(tlv("9F06", aid) + tlv("9F1B", "00001388"));
        System.arraycopy(t, 0, r, 28, t.length);
        return r;
    }

    @Before
    public void setUp() throws Exception {
        FrontPanel.reset();
        events.clear();
        // The kernel forgot its AIDs: load two through ConfigurationController.
        if (SPDeviceController.mSPDeviceController != null) SPDeviceController.mSPDeviceController.releaseControllerInstance();
        ConfigurationController cc = ConfigurationController.getControllerInstance(RuntimeEnvironment.getApplication(),
                recorder(ConfigurationController.ConfigurationDelegate.class));
        cc.connectController();
        next("onControllerConnected");
        // The two records are read from one concatenated stream, and the update must report true
        // before the transaction controller is created.
        assertTrue(cc.updateAllAid(false, "12345678".getBytes(), new ByteArrayInputStream(Ab.cat(aidRecord(VISA), aidRecord(MC)))));
        // The previous controller is released so that getControllerInstance returns one bound to
        // this test's recorder.
        if (tfc != null) tfc.releaseControllerInstance();
        tfc = TransactionFlowController.getControllerInstance(RuntimeEnvironment.getApplication(),
                recorder(TransactionFlowController.TransactionFlowDelegate.class));
    }

    private static void connect() throws InterruptedException {
        tfc.connectController();
        next("onControllerConnected");
    }

    @Test
    public void cardNumberOfTwoCardsAndCardData() throws Exception {
        connect();
        FrontPanel.insertCard(0, ATR, FrontPanel.emvCard(null, app(VISA, "VISA", PAN_A, "")));
        // With only one matching application, the number comes back without an AID choice.
        tfc.getEmvCardNumber();
        assertEquals("onEmvCardNumberReceived true " + PAN_A, next("onEmvCardNumberReceived"));

        // Two applications: the app picks one; the one without a label shows as its AID.
        FrontPanel.insertCard(0, ATR, FrontPanel.emvCard(null, app(VISA, "VISA", PAN_A, ""), app(MC, null, PAN_B, "")));
        tfc.getEmvCardNumber();
        assertEquals("onSelectAIDRequested [VISA, " + MC + "]", next("onSelectAIDRequested"));
        // Index 1 picks the second entry in the list, the MC application, whose PAN is then
        // returned.
        tfc.selectAID(1);
        assertEquals("onEmvCardNumberReceived true " + PAN_B, next("onEmvCardNumberReceived"));

        // The card data's tag list is blanked (TransactionFlowController.java:590): no data.
        tfc.getEmvCardData();
        // Reading card data also asks for an AID, because the two-application card is still
        // inserted.
        next("onSelectAIDRequested");
        tfc.selectAID(0);
        assertEquals("onEmvCardDataReceived true null", next("onEmvCardDataReceived"));

        // A card without any loaded AID.
        FrontPanel.insertCard(0, ATR, FrontPanel.emvCard(null, app("A0000000651010", "JCB", PAN_A, "")));
        tfc.getEmvCardNumber();
        // Neither loaded AID matches this card, so the result is false with an empty number; the
        // trailing space is the recorder's separator.
        assertEquals("onEmvCardNumberReceived false ", next("onEmvCardNumberReceived"));
    }

    @Test
    public void transactionOnAnInsertedCard() throws Exception {
        connect();
        // Offline PIN first (on failure the next rule), then online PIN; three PIN tries.
        String cvm = tlv("8E", "0000000000000000" + "4100" + "0200");
        Function<byte[], byte[]> card = FrontPanel.emvCard("1234", app(VISA, "VISA", PAN_A, cvm + tlv("9F17", "03")),
                app(MC, null, PAN_B, ""));
        // Every command the card receives is recorded as hex before the simulated card answers, so
        // the test can later check that a given command went out.
        List<String> apdus = Collections.synchronizedList(new ArrayList<String>());
        FrontPanel.insertCard(0, ATR, c -> {
            apdus.add(Ab.toHStr(c));
            return card.apply(c);
        });
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS, TransactionFlowController.GET_DATA_TAG_LIST, "9F36",
                TransactionFlowController.EMV_ISPEDDLLDISABLE, GenericStatus.TRUE));
        next("onMessageReceived CARD_INSERTED");
        assertEquals("onSelectAIDRequested [VISA, " + MC + "]", next("onSelectAIDRequested"));
        tfc.selectAID(0);
        // The card's data as read: AID, label, AIP, then its record (PIN try counter kept back).
        String cardData = tlv("4F", VISA) + tlv("50", "56495341") + "82020000" + tlv("5A", PAN_A) + tlv("5F24", "491231") + cvm;
        assertEquals("onSetAmountRequest " + cardData, next("onSetAmountRequest"));

        // The amount check stops at its blanked pattern (TransactionFlowController.java:1919-1921):
        // with exponent 2 there is no pattern, with exponent 0 it matches nothing; the flow goes on.
        assertThrows(PatternSyntaxException.class, () -> tfc.setAmount(table(AMOUNT, "20.00", CURRENCYCODE, "840")));
        assertTrue(tfc.setAmount(table(AMOUNT, "2000", CURRENCYCODE, "392")));
        assertEquals("onError INPUT_INVALID amount", next("onError"));
        // GET DATA goes out without its blanked command header (:812); the card refuses, nothing is added.
        assertEquals("onConfirmationRequested " + cardData, next("onConfirmationRequested"));
        assertTrue(apdus.contains("9F3600"));
        // This 12-digit amount reappears in the online PIN request as tlv("9F02", "000000002000").
        tfc.sendConfirmation(true, "000000002000");

        assertEquals("onPinEntryRequested PEDDLL_OFFLINE " + cardData, offlinePinRequest());
        // A wrong PIN yields an INCORRECT_PIN message and a second offline request; bypassing that
        // request then moves the flow to the online PIN.
        tfc.sendPinEntry("1111");
        next("onMessageReceived INCORRECT_PIN");
        offlinePinRequest();
        tfc.bypassPinEntry();
        assertEquals("onPinEntryRequested PEDDLL_ONLINE " + tlv("5A", PAN_A) + "9F0206000000002000", next("onPinEntryRequested"));
        // This PIN block returns at the end of the online request as tlv("99", block).
        tfc.sendPinEntry("041234FFFFFFFFFF");

        String online = next("onOnlineProcessRequested");
        // An ARQC; TVR: no offline data authentication, offline PIN not entered, online PIN entered.
        assertTrue(online, online.startsWith("onOnlineProcessRequested 9F270180") && online.contains("950580000C0000")
                && online.endsWith("9908041234FFFFFFFFFF"));
        // The online response is tlv("8A", "3030"), and the batch data must end with it.
        tfc.sendOnlineProcessingData("8A023030");
        String batch = next("onBatchDataReceived");
        assertTrue(batch, batch.startsWith("onBatchDataReceived 9F270140") && batch.contains("9F3403020000") && batch.endsWith("8A023030"));
        assertEquals("onTransactionStatusReceived APPROVED", next("onTransactionStatusReceived"));
        next("onMessageReceived APPROVED");
    }

    @Test
    public void abortWhereTheFlowWaits() throws Exception {
        connect();
        // Waiting for the card.
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS));
        next("onCardInteractionDetecting INSERT");
        // Aborting while waiting for the card reports CANCELED.
        tfc.abortDetection();
        assertEquals("onTransactionStatusReceived CANCELED", next("onTransactionStatusReceived"));

        // Waiting for the offline PIN: the kernel ends the transaction.
        String cvm = tlv("8E", "0000000000000000" + "0100") + tlv("9F17", "03");
        FrontPanel.insertCard(0, ATR, FrontPanel.emvCard("1234", app(VISA, "VISA", PAN_A, cvm)));
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS));
        next("onSetAmountRequest");
        // Only a currency code is given here, with no amount.
        tfc.setAmount(table(CURRENCYCODE, "392"));
        next("onConfirmationRequested");
        tfc.sendConfirmation(true, "000000000500");
        offlinePinRequest();
        tfc.abortPinEntry();
        // An abort at the offline PIN reports CANCELED_OR_TIMEOUT, unlike the CANCELED reported
        // during detection.
        assertEquals("onTransactionStatusReceived CANCELED_OR_TIMEOUT", next("onTransactionStatusReceived"));
    }

    @Test
    public void startRefusals() throws Exception {
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS));
        // Before connectController the start is refused, and the extra string is empty.
        assertEquals("onError COMM_LINK_UNINITIALIZED ", next("onError"));
        connect();
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS, TransactionFlowController.EMV_OPTION, "START"));
        // The error names the emvOption key, and the status that follows shows the flow did not
        // start.
        assertEquals("onError INPUT_INVALID emvOption", next("onError"));
        assertEquals("onTransactionStatusReceived CONDITION_NOT_SATISFIED", next("onTransactionStatusReceived"));
        // No transaction type: refused, and the controller is free again.
        tfc.startTransactionFlow(table());
        assertEquals("onTransactionStatusReceived CONDITION_NOT_SATISFIED", next("onTransactionStatusReceived"));

        // An amount at the start stops at the blanked pattern.
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS, AMOUNT, "100", CURRENCYCODE, "392"));
        assertEquals("onError INPUT_INVALID amount", next("onError"));
        assertEquals("onTransactionStatusReceived CONDITION_NOT_SATISFIED", next("onTransactionStatusReceived"));
        // A tapped card: no amount under the blanked key (:1557), so the contactless kernel is not reached.
        tfc.startTransactionFlow(table(TRANSACTIONTYPE, TransactionType.GOODS, BaseCardController.CHKCRD_MODE,
                BaseCardController.CheckCardMode.TAP));
        next("onCTLLightReceived READY_TO_READ");
        // Presenting the card and taking it away ends the tap attempt, and the flow reports its
        // status.
        FrontPanel.tap(FrontPanel.emvCard(null, app(VISA, "VISA", PAN_A, "")));
        FrontPanel.takeAway();
        assertEquals("onTransactionStatusReceived CONDITION_NOT_SATISFIED", next("onTransactionStatusReceived"));
    }
}
