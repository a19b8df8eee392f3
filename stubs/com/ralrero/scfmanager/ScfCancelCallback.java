// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** Receives the result of a cancel (0 = cancelled). */
public class ScfCancelCallback {
    public ScfCancelCallback() {
    }

    public void onCancelComplete(int result) {
    }
}
