/*
 * Sends kernel setup and message requests straight through a given SCFunction and returns the
 * output part of the kernel response, blocking on a private lock until the reply callback fills a
 * fixed buffer.
 */
package com.ralrero.lib.level2.ScCmd;

import android.util.Log;

import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;

import java.util.Arrays;

public class ScAppBCmd extends AppCmdBase {
    private static final String logTag = ScAppBCmd.class.getSimpleName();

    private SCFunction scFunction;

    public ScAppBCmd(SCFunction scFunction) {
        this.scFunction = scFunction;
    }

    /**
     * Blocks with no timeout until the reply callback fires. Returns null when the send returns 0 or
     * less, when the wait is interrupted, or when no usable reply length was recorded. A null reply
     * is recorded as empty.
     */
    private byte[] sendRequest(ScfRequest scfRequest) {
        final Object lock = new Object();
        // Replies of 1528 bytes or more are rejected below, so the largest usable reply is 1527
        // bytes.
        final byte[] buffer = new byte[1528];
        final int[] replyLen = {-1};

        int ret = scFunction.SendSCFuncRequest(scfRequest, new ScfRequestCallback(){
            @Override
            public void onReplyComplete(byte[] reply) {
                super.onReplyComplete(reply);

                replyLen[0] = Ab.nnLen(reply);
                Ab.copy(reply, 0, buffer, 0, replyLen[0]);

                synchronized (lock) {
                    lock.notify();
                }
            }
        });
        if (ret <= 0)
            return null;

        synchronized (lock) {
            try {
                // Waiting only while replyLen is still -1 keeps the thread from sleeping when the
                // callback has already run.
                if (replyLen[0] == -1) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (replyLen[0] >= buffer.length || replyLen[0] == -1) {
            Log.d("TAG", "buffer overflow");
            return null;
        }

        return Arrays.copyOfRange(buffer, 0, replyLen[0]);
    }

    /**
     * Returns the response's output part without reading the kernel return parameter, so success
     * and failure replies are not told apart here.
     */
    public byte[] knlSetup(boolean clMode, int setupCmd, byte[] pIn) {
        Knl_Request knl_Request = new Knl_Request(clMode, true, setupCmd, pIn);
        byte[] respBuf = sendRequest(knl_Request);

        Knl_Response knl_Response = new Knl_Response(clMode, true, respBuf);
        byte[] respOut = knl_Response.getOutResp();
        return respOut;
    }

    /**
     * Same as knlSetup but with the message flag set to false.
     */
    public byte[] knlMsg(boolean clMode, int msgCmd, byte[] pIn) {
        Knl_Request knl_Request = new Knl_Request(clMode, false, msgCmd, pIn);
        byte[] respBuf = sendRequest(knl_Request);

        Knl_Response knl_Response = new Knl_Response(clMode, false, respBuf);
        byte[] respOut = knl_Response.getOutResp();
        return respOut;
    }

}
