// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

public interface ConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
