// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;

/** The contactless reader. */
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
