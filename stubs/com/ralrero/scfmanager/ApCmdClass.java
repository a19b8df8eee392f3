// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** Application-processor commands: the terminal's home keys and the reset of the secure controller. */
public class ApCmdClass {
    public static final int CLASS_ID = 12;
    static final int F_KEYS_ENABLE = 1;
    static final int F_KEYS_DISABLE = 2;
    static final int F_SC_RESET = 3;

    /**
     * The SP's side. A keys request stays open, without reply, until it is cancelled; the keys
     * follow the newest open one. A reset drops every request the SP holds open and sets its clock and
     * buzzer back, then answers 1.
     */
    static void answer(SpCall call) {
        switch (call.funcId) {
            case F_KEYS_ENABLE:
            case F_KEYS_DISABLE:
                break;
            case F_SC_RESET:
                for (SpCall c : SpDevice.OPEN.values()) {
                    if (c != call && c.held) c.close();
                }
                SysCmdClassRtc.reset();
                SysCmdClassBuz.reset();
                call.reply(ScfResponse.reply(1));
                break;
            default:
                call.reply(ScfResponse.reply(0));
        }
    }

    /** Whether the home keys work: as the newest open keys request says, and yes with none. */
    static boolean homeKeysEnabled() {
        SpCall newest = null;
        for (SpCall c : SpDevice.OPEN.values()) {
            if (c.classId == CLASS_ID && (c.funcId == F_KEYS_ENABLE || c.funcId == F_KEYS_DISABLE)
                    && (newest == null || c.id > newest.id)) newest = c;
        }
        return newest == null || newest.funcId == F_KEYS_ENABLE;
    }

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
