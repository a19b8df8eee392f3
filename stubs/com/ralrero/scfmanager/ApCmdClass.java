// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** Application-processor commands: the terminal's home keys and the reset of the secure controller. */
public class ApCmdClass {
    public static final int CLASS_ID = 12;
    static final int F_KEYS_ENABLE = 1;
    static final int F_KEYS_DISABLE = 2;
    static final int F_SC_RESET = 3;

    /** Holds the home keys enabled while it is open. */
    public static class ApFuncKeysEnableRequest extends SpRequest {
        public ApFuncKeysEnableRequest() {
            super(CLASS_ID, F_KEYS_ENABLE);
        }
    }

    /** Holds the home keys disabled while it is open. */
    public static class ApFuncKeysDisableRequest extends SpRequest {
        public ApFuncKeysDisableRequest() {
            super(CLASS_ID, F_KEYS_DISABLE);
        }
    }

    public static class ApFuncSCResetRequest extends SpRequest {
        public ApFuncSCResetRequest() {
            super(CLASS_ID, F_SC_RESET);
        }
    }
}
