/*
 * Drives the buzzer with fire-and-forget requests: beep and off send SysCmdClassBuz requests
 * through call_null and return 1 without waiting for a reply. The other beep overloads turn a
 * preset or a packed int into on, off and repeat values.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.scfmanager.SysCmdClassBuz;

public class ScCmdBuz extends ScCmdBase {
    private static final String logTag = ScCmdBuz.class.getSimpleName();

    private ScCmdBuz() {

    }

    private static final ScCmdBuz instance = new ScCmdBuz();/** Singleton*/

    public static ScCmdBuz getInstance() {
        return instance;
    }

    /**
     * Synchronized on the class, so beep and off calls from different threads are sent one at a
     * time; values are narrowed to short.
     */
    public static synchronized int beep(int beepOn, int beepOff, int beepRepeat) {
        SysCmdClassBuz.SysFuncBuzBeepRequest sysFuncBuzBeepRequest = new SysCmdClassBuz.SysFuncBuzBeepRequest((short) beepOn, (short) beepOff, (short) beepRepeat);
        call_null(sysFuncBuzBeepRequest);
        return 1;
    }

    public static synchronized int off() {
        SysCmdClassBuz.SysFuncBuzOffRequest sysFuncBuzOffRequest = new SysCmdClassBuz.SysFuncBuzOffRequest();
        call_null(sysFuncBuzOffRequest);
        return 1;
    }


    public enum EBeepType {
        EBEEP_ACCEPT, EBEEP_LONG, EBEEP_SHORT, EBEEP_SHORT2,
    }

    public static int beep(EBeepType nBeepType) {
        switch (nBeepType) {
            case EBEEP_ACCEPT:
                return beep(10, 10, 3);
            case EBEEP_LONG:
                return beep(40, 1, 1);
            case EBEEP_SHORT:
                return beep(2, 1, 1);
            case EBEEP_SHORT2:
                return beep(2, 2, 2);
            default:
                return -1;
        }
    }

    /**
     * Unpacks bits 16-23, 8-15 and 0-7; example: 0x000A0A03 gives on 10, off 10, repeat 3, the
     * same as EBEEP_ACCEPT, and bits 24-31 are ignored.
     */
    public static int beep(int nBeepType) {
        int nBeepOn = ((nBeepType & 0x00FF0000) >>> 16);
        int nBeepOff = ((nBeepType & 0x0000FF00) >>> 8);
        int nBeepRepeat = (nBeepType & 0x000000FF);
        return beep(nBeepOn, nBeepOff, nBeepRepeat);
    }
}
