// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;

/** The buzzer. */
public class SysCmdClassBuz {
    public static final int CLASS_ID = 3;
    static final int F_BEEP = 1;
    static final int F_OFF = 2;
    /** Until when (host clock, ms) the buzzer sounds. */
    private static volatile long soundsUntil;

    /**
     * The SP's side. A beep sounds repeat times for on, then is silent for off, both in tens of
     * ms, and so sounds until repeat * (on + off) * 10 ms from now; off stops it. Both answer 1.
     */
    static void answer(SpCall call) {
        switch (call.funcId) {
            case F_BEEP:
                int on = s16(call.payload, 0), off = s16(call.payload, 2), repeat = s16(call.payload, 4);
                soundsUntil = System.currentTimeMillis() + 10L * repeat * (on + off);
                call.reply(reply(1));
                break;
            case F_OFF:
                reset();
                call.reply(reply(1));
                break;
            default:
                call.reply(reply(0));
        }
    }

    static boolean sounding() {
        return System.currentTimeMillis() < soundsUntil;
    }

    static void reset() {
        soundsUntil = 0;
    }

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
