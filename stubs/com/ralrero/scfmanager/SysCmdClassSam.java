// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The chip-card (ICC) and SAM slots. Open names the slot that on, T1, off and close then act on;
 * the insertion alert tells whether that slot holds a card. Statuses: 1 OK, 0 no slot open, -1 no
 * card or no answer from it.
 */
public class SysCmdClassSam {
    public static final int CLASS_ID = 6;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_ALERT = 3;
    static final int F_ON = 4;
    static final int F_OFF = 5;
    static final int F_T1 = 6;

    /** A contact card: its answer to reset (null: it gives none) and its answer to each C-APDU. */
    static final class Card {
        final byte[] atr;
        final Function<byte[], byte[]> apdu;
        boolean powered;

        Card(byte[] atr, Function<byte[], byte[]> apdu) {
            this.atr = atr == null ? null : atr.clone();
            this.apdu = apdu;
        }
    }

    private static final Map<Integer, Card> SLOTS = new HashMap<>();
    private static int openSlot = -1;
    /** The alert calls that were last told "inserted". */
    private static final Set<Integer> TOLD = new HashSet<>();

    static synchronized Card card(int slot) {
        return SLOTS.get(slot);
    }

    static synchronized void answer(SpCall call) {
        Card card = openSlot < 0 ? null : SLOTS.get(openSlot);
        switch (call.funcId) {
            case F_OPEN:
                openSlot = s16(call.payload, 0);
                call.close();
                tell();
                break;
            case F_CLOSE:
                if (card != null) card.powered = false;
                openSlot = -1;
                call.close();
                break;
            case F_ALERT:
                // Stays open: tells each insertion (1) and removal (0) in the open slot.
                tell();
                break;
            case F_ON:
                if (openSlot < 0) {
                    call.reply(reply(0));
                } else if (card == null || card.atr == null) {
                    call.reply(reply(-1));
                } else {
                    card.powered = true;
                    call.reply(reply(1, card.atr));
                }
                break;
            case F_OFF:
                if (card != null) card.powered = false;
                call.close();
                break;
            case F_T1:
                if (openSlot < 0) {
                    call.reply(reply(0));
                } else if (card == null || !card.powered) {
                    call.reply(reply(-1));
                } else {
                    int len = s16(call.payload, 2) & 0xffff;
                    call.reply(reply(1, card.apdu.apply(Arrays.copyOfRange(call.payload, 4, 4 + len))));
                }
                break;
            default:
                call.reply(reply(0));
        }
    }

    static synchronized void insert(int slot, byte[] atr, Function<byte[], byte[]> apdu) {
        SLOTS.put(slot, new Card(atr, apdu));
        tell();
    }

    static synchronized void remove(int slot) {
        SLOTS.remove(slot);
        tell();
    }

    /** Tells each open alert call whether the open slot holds a card, where that changed. */
    private static void tell() {
        boolean inserted = openSlot >= 0 && SLOTS.containsKey(openSlot);
        Set<Integer> open = new HashSet<>();
        for (SpCall c : SpDevice.open(CLASS_ID, F_ALERT)) {
            open.add(c.id);
            if (TOLD.contains(c.id) != inserted) c.event(reply(inserted ? 1 : 0));
            if (inserted) TOLD.add(c.id);
            else TOLD.remove(c.id);
        }
        TOLD.retainAll(open);
    }

    static synchronized void reset() {
        SLOTS.clear();
        openSlot = -1;
        TOLD.clear();
    }

    /** Payload: the slot, LE16. */
    public static class SysFuncSamOpenRequest extends SpRequest {
        public SysFuncSamOpenRequest(short samId) {
            super(CLASS_ID, F_OPEN, le16(samId));
        }
    }

    public static class SysFuncSamCloseRequest extends SpRequest {
        public SysFuncSamCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    /** Stays open between open and close; each reply tells insertion (1) or removal. */
    public static class SysFuncSamAlertRequest extends SpRequest {
        public SysFuncSamAlertRequest() {
            super(CLASS_ID, F_ALERT);
        }
    }

    public static class SysFuncSamAlertResponse extends SpResponse {
        public SysFuncSamAlertResponse(byte[] reply) {
            super(CLASS_ID, F_ALERT, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: vcc, LE16. */
    public static class SysFuncSamOnRequest extends SpRequest {
        public SysFuncSamOnRequest(short vcc) {
            super(CLASS_ID, F_ON, le16(vcc));
        }
    }

    /** Reply: [status][ATR]. */
    public static class SysFuncSamOnResponse extends SpResponse {
        public SysFuncSamOnResponse(byte[] reply) {
            super(CLASS_ID, F_ON, reply);
        }

        public short getSamOnStatus() {
            return status;
        }

        public int getSamOnHistoryByteLength() {
            return data.length;
        }

        public byte[] getSamOnHistoryBytes() {
            return data;
        }
    }

    /** Payload: monitorCard, LE16. */
    public static class SysFuncSamOffRequest extends SpRequest {
        public SysFuncSamOffRequest(short monitorCard) {
            super(CLASS_ID, F_OFF, le16(monitorCard));
        }
    }

    /** Payload: p1 LE16, length LE16, the C-APDU, p4 LE16. */
    public static class SysFuncSamT1Request extends SpRequest {
        public SysFuncSamT1Request(short p1, short capduLen, byte[] capdu, short p4) {
            super(CLASS_ID, F_T1, le16(p1), le16(capduLen), capdu, le16(p4));
        }
    }

    /** Reply: [status][R-APDU, SW1 SW2 last]. */
    public static class SysFuncSamT1Response extends SpResponse {
        public SysFuncSamT1Response(byte[] reply) {
            super(CLASS_ID, F_T1, reply);
        }

        public short getStatus() {
            return status;
        }

        public byte[] getReceiveData() {
            return data;
        }
    }
}
