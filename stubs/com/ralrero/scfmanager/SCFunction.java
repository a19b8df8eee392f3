// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import android.content.Context;

/**
 * The client of the SP service. Requests are answered on background threads, never inside the
 * call that sends them: first onSendComplete(6), then, where the request has a response, each
 * reply of the SP. Requests that stay open (alerts, polls, listeners) answer until cancelled.
 */
public class SCFunction {
    private volatile boolean connected;

    public SCFunction(Context context) {
    }

    public boolean isServiceConnected() {
        return connected;
    }

    /** Binds to the service; onServiceConnected() follows on another thread. */
    public boolean Connect(final ConnectionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (callback != null) callback.onServiceConnected();
            }
        }).start();
        return true;
    }

    /** Returns the request id (> 0), or 0 when the request is refused. */
    public int SendSCFuncRequest(ScfRequest request, ScfRequestCallback callback) {
        if (!connected || request == null) return 0;
        return SpDevice.submit(request, callback);
    }

    /** Returns 0 when the request was open and is now cancelled, -1 for an unknown or done id. */
    public int SendSCFuncCancel(int requestId, final ScfCancelCallback callback) {
        final int result = SpDevice.cancel(requestId);
        if (callback != null) {
            SpDevice.POOL.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onCancelComplete(result);
                }
            });
        }
        return result;
    }

    public int SendSCFuncCancel(int requestId, ScfRequestCallback callback) {
        return SpDevice.cancel(requestId);
    }
}
