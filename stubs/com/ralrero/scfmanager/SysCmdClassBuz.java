// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;

/** The buzzer. */
public class SysCmdClassBuz {
    public static final int CLASS_ID = 3;
    static final int F_BEEP = 1;
    static final int F_OFF = 2;

    /** Payload: on, off, repeat, each LE16. */
    public static class SysFuncBuzBeepRequest extends SpRequest {
        public SysFuncBuzBeepRequest(short on, short off, short repeat) {
            super(CLASS_ID, F_BEEP, le16(on), le16(off), le16(repeat));
        }
    }

    public static class SysFuncBuzOffRequest extends SpRequest {
        public SysFuncBuzOffRequest() {
            super(CLASS_ID, F_OFF);
        }
    }
}
