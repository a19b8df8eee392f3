// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;

/** The SP's tamper detection. */
public class SysCmdClassTamper {
    public static final int CLASS_ID = 4;
    static final int F_READ = 1;
    /** What the tamper detection reports; the front panel sets it. */
    static volatile int tamperStatus;

    /** The SP's side: read answers 1 and the tamper status. */
    static void answer(SpCall call) {
        call.reply(call.funcId == F_READ ? reply(1, le16(tamperStatus)) : reply(0));
    }

    public static class SysFuncTamperReadRequest extends SpRequest {
        public SysFuncTamperReadRequest() {
            super(CLASS_ID, F_READ);
        }
    }

    /** Reply: [status][tamper status LE16]. */
    public static class SysFuncTamperReadResponse extends SpResponse {
        public SysFuncTamperReadResponse(byte[] reply) {
            super(CLASS_ID, F_READ, reply);
        }

        public short getTamperStatus() {
            return s16(data, 0);
        }
    }
}
