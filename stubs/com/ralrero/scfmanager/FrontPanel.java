// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/**
 * What a person does at the terminal: present cards, take the printout. A test, the example or
 * a user's try calls it; the SP answers from what is given here and holds nothing of its own.
 */
public final class FrontPanel {
    private FrontPanel() {
    }

    /** Someone tampers with the terminal: the SP's tamper detection reports this status from now on. */
    public static void setTamperStatus(int status) {
        SysCmdClassTamper.tamperStatus = status;
    }

    /** Whether the home keys work when pressed now. */
    public static boolean homeKeysEnabled() {
        return ApCmdClass.homeKeysEnabled();
    }

    /** Whether the buzzer can be heard now. */
    public static boolean buzzerSounding() {
        return SysCmdClassBuz.sounding();
    }
}
