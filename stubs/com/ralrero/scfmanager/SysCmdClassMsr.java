// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** The magnetic stripe reader. */
public class SysCmdClassMsr {
    public static final int CLASS_ID = 7;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_READ_ALERT = 3;

    /** Payload: mode, cfg. */
    public static class SysFuncMsrOpenRequest extends SpRequest {
        public SysFuncMsrOpenRequest(byte mode, byte cfg) {
            super(CLASS_ID, F_OPEN, u8(mode), u8(cfg));
        }
    }

    public static class SysFuncMsrOpenResponse extends SpResponse {
        public SysFuncMsrOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMsrCloseRequest extends SpRequest {
        public SysFuncMsrCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    /** Stays open while the reader is open; each reply is one swipe. */
    public static class SysFuncMsrReadAlertRequest extends SpRequest {
        public SysFuncMsrReadAlertRequest() {
            super(CLASS_ID, F_READ_ALERT);
        }
    }

    /** Reply: [track status][track errors][tracks 2, 1, 3, each ending in '?'] (no 16-bit status). */
    public static class SysFuncMsrReadAlertResponse extends SpResponse {
        public SysFuncMsrReadAlertResponse(byte[] reply) {
            super(CLASS_ID, F_READ_ALERT, reply);
        }

        public short getMsrStatus() {
            return (short) (status & 0xff);
        }

        public byte[] getMsrData() {
            return data.length == 0 ? null : data;
        }
    }
}
