// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** The SP's real-time clock. */
public class SysCmdClassRtc {
    public static final int CLASS_ID = 2;
    static final int F_READ = 1;
    static final int F_SET = 2;

    public static class SysFuncRtcReadRequest extends SpRequest {
        public SysFuncRtcReadRequest() {
            super(CLASS_ID, F_READ);
        }
    }

    /** Reply: [status][the clock]. */
    public static class SysFuncRtcReadResponse extends SpResponse {
        public SysFuncRtcReadResponse(byte[] reply) {
            super(CLASS_ID, F_READ, reply);
        }

        public byte[] getRtc() {
            return data;
        }
    }

    /** Payload: the clock as given. */
    public static class SysFuncRtcSetRequest extends SpRequest {
        public SysFuncRtcSetRequest(byte[] rtc) {
            super(CLASS_ID, F_SET, rtc);
        }
    }

    public static class SysFuncRtcSetResponse extends SpResponse {
        public SysFuncRtcSetResponse(byte[] reply) {
            super(CLASS_ID, F_SET, reply);
        }

        public short getStatus() {
            return status;
        }
    }
}
