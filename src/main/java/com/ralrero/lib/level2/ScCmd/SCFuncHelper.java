/*
 * Holds one process-wide SCFunction behind a singleton: getInstance creates it from the first
 * Context it receives and later calls reuse it.
 */
package com.ralrero.lib.level2.ScCmd;

import android.content.Context;

import com.ralrero.scfmanager.ConnectionCallback;
import com.ralrero.scfmanager.SCFunction;

public class SCFuncHelper {

    private static final SCFuncHelper instance = new SCFuncHelper();
    private static SCFunction scFunction;

    public static SCFuncHelper getInstance(Context context) {
        if (scFunction == null) {
            scFunction = new SCFunction(context);
        }
        return instance;
    }

    private SCFuncHelper() {
        scFunction = null;
    }

    public SCFunction getSCFunc() {
        return SCFuncHelper.scFunction;
    }

    /**
     * When the service is already connected, onServiceConnected runs on a new thread and true
     * returns at once; otherwise SCFunction.Connect is called. getInstance must have run first so
     * scFunction is set.
     */
    public static boolean Connect(final ConnectionCallback connectionCallback) {

        if(scFunction.isServiceConnected()) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    connectionCallback.onServiceConnected();
                }
            }).start();
            return true;
        }
        return scFunction.Connect(connectionCallback);
    }

    public static int Disconnect() {
        return 0;
    }
}
