// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;

/** The memory-card reader, on the chip-card slot (slot 0 of SysCmdClassSam). */
public class SysCmdClassIcc {
    public static final int CLASS_ID = 5;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_BOARD_TEST = 3;

    static void answer(SpCall call) {
        if (call.funcId == F_OPEN) {
            // Card types 1..4 (SLE4442, SLE4428, SLE4406, AT88SC153): 1 opened, -1 no card in
            // the slot; any other type 0.
            int type = s16(call.payload, 0);
            call.reply(reply(type < 1 || type > 4 ? 0 : SysCmdClassSam.card(0) == null ? -1 : 1));
        } else if (call.funcId == F_CLOSE || call.funcId == F_BOARD_TEST) {
            call.close();
        } else {
            call.reply(reply(0));
        }
    }

    /** Payload: the card type, LE16. */
    public static class SysFuncIccOpenRequest extends SpRequest {
        public SysFuncIccOpenRequest(short cardType) {
            super(CLASS_ID, F_OPEN, le16(cardType));
        }
    }

    public static class SysFuncIccOpenResponse extends SpResponse {
        public SysFuncIccOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncIccCloseRequest extends SpRequest {
        public SysFuncIccCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    /** Payload: the test parameter, LE16. */
    public static class SysFuncIccBoardTestRequest extends SpRequest {
        public SysFuncIccBoardTestRequest(short testParam) {
            super(CLASS_ID, F_BOARD_TEST, le16(testParam));
        }
    }
}
