// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;

/** The chip-card (ICC) and SAM slots. */
public class SysCmdClassSam {
    public static final int CLASS_ID = 6;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_ALERT = 3;
    static final int F_ON = 4;
    static final int F_OFF = 5;
    static final int F_T1 = 6;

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
