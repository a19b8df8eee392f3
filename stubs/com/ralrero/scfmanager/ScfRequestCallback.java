// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** Receives a request's send result (6 = sent, 21 = refused) and its replies. */
public class ScfRequestCallback {
    public ScfRequestCallback() {
    }

    public void onSendComplete(int result) {
    }

    public void onReplyComplete(byte[] reply) {
    }
}
