// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * The contactless reader. Statuses: 1 OK, -1 no card, -2 several cards, -7 reader not open, -8
 * an instruction this reader doesn't take.
 */
public class SysCmdClassCl {
    public static final int CLASS_ID = 8;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_POLL = 3;
    static final int F_REMOVE = 4;
    static final int F_CONTROL = 5;
    static final int F_SEND_CMD = 6;
    static final int F_EMV_LVL1 = 7;
    static final int F_GET_INFO = 8;
    static final int F_SET_INFO = 9;
    static final int INS_CARRIER = 0;
    static final int INS_POLLING = 1;

    private static boolean open;
    /** The cards in the field, each answering a C-APDU with an R-APDU. */
    private static final List<Function<byte[], byte[]>> FIELD = new ArrayList<>();
    private static byte[] config = new byte[0];

    /** 1 for one card in the field, -2 for several, -1 for none. */
    private static int cards() {
        return FIELD.isEmpty() ? -1 : FIELD.size() == 1 ? 1 : -2;
    }

    static synchronized void answer(SpCall call) {
        switch (call.funcId) {
            case F_OPEN:
            case F_CLOSE:
                open = call.funcId == F_OPEN;
                call.reply(reply(1));
                break;
            case F_POLL:
                // Answered when a card is in the field; until then it stays open.
                if (!open) call.reply(reply(-7));
                else if (!FIELD.isEmpty()) call.reply(reply(cards()));
                break;
            case F_REMOVE:
                // Answered once the field is empty.
                if (FIELD.isEmpty()) call.reply(reply(1));
                break;
            case F_CONTROL:
                call.reply(reply(1));
                break;
            case F_SEND_CMD:
                if (!open) {
                    call.reply(reply(-7));
                } else if (cards() != 1) {
                    call.reply(reply(cards()));
                } else {
                    int len = s16(call.payload, 0) & 0xffff;
                    call.reply(reply(1, FIELD.get(0).apply(Arrays.copyOfRange(call.payload, 2, 2 + len))));
                }
                break;
            case F_EMV_LVL1:
                int ins = s16(call.payload, 0);
                call.reply(reply(!open ? -7 : ins == INS_CARRIER ? 1 : ins == INS_POLLING ? cards() : -8));
                break;
            case F_GET_INFO:
                call.reply(reply(1, config));
                break;
            case F_SET_INFO:
                config = call.payload.clone();
                call.reply(reply(1));
                break;
            default:
                call.reply(reply(0));
        }
    }

    /** Puts these cards in the field, in place of any there, and answers the open polls. */
    static synchronized void tap(List<Function<byte[], byte[]>> cards) {
        FIELD.clear();
        FIELD.addAll(cards);
        if (!open || FIELD.isEmpty()) return;
        for (SpCall c : SpDevice.open(CLASS_ID, F_POLL)) c.reply(reply(cards()));
    }

    /** The cards in the field now (for the EMV kernel's contactless functions, SpKernel). */
    static synchronized List<Function<byte[], byte[]>> field() {
        return new ArrayList<>(FIELD);
    }

    /** Takes every card out of the field and answers the open remove requests. */
    static synchronized void takeAway() {
        FIELD.clear();
        for (SpCall c : SpDevice.open(CLASS_ID, F_REMOVE)) c.reply(reply(1));
    }

    static synchronized void reset() {
        open = false;
        FIELD.clear();
        config = new byte[0];
    }

    public static class SysFuncClOpenRequest extends SpRequest {
        public SysFuncClOpenRequest() {
            super(CLASS_ID, F_OPEN);
        }
    }

    public static class SysFuncClOpenResponse extends SpResponse {
        public SysFuncClOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncClCloseRequest extends SpRequest {
        public SysFuncClCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    public static class SysFuncClCloseResponse extends SpResponse {
        public SysFuncClCloseResponse(byte[] reply) {
            super(CLASS_ID, F_CLOSE, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the poll parameters as given. */
    public static class SysFuncClPollRequest extends SpRequest {
        public SysFuncClPollRequest(byte[] param) {
            super(CLASS_ID, F_POLL, param);
        }
    }

    public static class SysFuncClPollResponse extends SpResponse {
        public SysFuncClPollResponse(byte[] reply) {
            super(CLASS_ID, F_POLL, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the timeout, LE32. */
    public static class SysFuncClRemoveRequest extends SpRequest {
        public SysFuncClRemoveRequest(int timeout) {
            super(CLASS_ID, F_REMOVE, le32(timeout));
        }
    }

    public static class SysFuncClRemoveResponse extends SpResponse {
        public SysFuncClRemoveResponse(byte[] reply) {
            super(CLASS_ID, F_REMOVE, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the control code, LE16. */
    public static class SysFuncClControlRequest extends SpRequest {
        public SysFuncClControlRequest(short control) {
            super(CLASS_ID, F_CONTROL, le16(control));
        }
    }

    /** Reply: [control response]. */
    public static class SysFuncClControlResponse extends SpResponse {
        public SysFuncClControlResponse(byte[] reply) {
            super(CLASS_ID, F_CONTROL, reply);
        }

        public short getControlResponse() {
            return status;
        }
    }

    /** Payload: length LE16, the C-APDU, then the flag as one byte. */
    public static class SysFuncClSendCmdRequest extends SpRequest {
        public SysFuncClSendCmdRequest(short len, byte[] apdu, boolean flag) {
            super(CLASS_ID, F_SEND_CMD, le16(len), apdu, u8(flag ? 1 : 0));
        }
    }

    /** Reply: [status][R-APDU, SW1 SW2 last]. */
    public static class SysFuncClSendCmdResponse extends SpResponse {
        public SysFuncClSendCmdResponse(byte[] reply) {
            super(CLASS_ID, F_SEND_CMD, reply);
        }

        public short getStatus() {
            return status;
        }

        public byte[] getResponseData() {
            return data;
        }

        public int getSW12() {
            return data.length < 2 ? 0 : ((data[data.length - 2] & 0xff) << 8) | (data[data.length - 1] & 0xff);
        }
    }

    /** Payload: ins LE16, p1 and p2 LE64. */
    public static class SysFuncClEmvLvl1Request extends SpRequest {
        public SysFuncClEmvLvl1Request(short ins, long p1, long p2) {
            super(CLASS_ID, F_EMV_LVL1, le16(ins), le64(p1), le64(p2));
        }
    }

    public static class SysFuncClEmvLvl1Response extends SpResponse {
        public SysFuncClEmvLvl1Response(byte[] reply) {
            super(CLASS_ID, F_EMV_LVL1, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncClGetInfoRequest extends SpRequest {
        public SysFuncClGetInfoRequest() {
            super(CLASS_ID, F_GET_INFO);
        }
    }

    /** Reply: [status][config]. */
    public static class SysFuncClGetInfoResponse extends SpResponse {
        public SysFuncClGetInfoResponse(byte[] reply) {
            super(CLASS_ID, F_GET_INFO, reply);
        }

        public byte[] getConfig() {
            return data;
        }
    }

    /** Payload: the config as given. */
    public static class SysFuncClSetInfoRequest extends SpRequest {
        public SysFuncClSetInfoRequest(byte[] config) {
            super(CLASS_ID, F_SET_INFO, config);
        }
    }

    public static class SysFuncClSetInfoResponse extends SpResponse {
        public SysFuncClSetInfoResponse(byte[] reply) {
            super(CLASS_ID, F_SET_INFO, reply);
        }

        public short getStatus() {
            return status;
        }
    }
}
