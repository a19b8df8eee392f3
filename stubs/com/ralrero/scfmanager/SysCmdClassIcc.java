// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;

/** The memory-card reader. */
public class SysCmdClassIcc {
    public static final int CLASS_ID = 5;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_BOARD_TEST = 3;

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
