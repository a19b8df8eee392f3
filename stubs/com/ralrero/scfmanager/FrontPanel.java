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

    // ---- Kernel configuration (CA keys, AIDs): nothing to act, only a clean start ----

    /** Starts the SP clean: forgets what the app loaded. */
    public static void reset() {
        SpKernel.resetSetup();
    }
}
