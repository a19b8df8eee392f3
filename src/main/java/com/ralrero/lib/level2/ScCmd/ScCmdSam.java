package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassSam;

/**
 * SAM and ICC slot commands. Card insertion is tracked by an alert request that stays pending
 * between open and close. Its last status is kept in insertedFlag for inserted().
 */
public class ScCmdSam extends ScCmdBase {
    private static final String logTag = ScCmdSam.class.getSimpleName();
    private static final ScCmdSam instance = new ScCmdSam();

    public static ScCmdSam getInstance() {
        return instance;
    }

    private ScCmdSam() {
        // The callback is cleared when the single instance is built during class initialisation.
        ScCmdSam.alertCallback = null;
    }

    public static interface IccAlertCallback {
        public int onInsertAlertReceived(final int inserted);
    }

    public static final int SAM_ID_ICC = 0;
    public static final int SAM_ID_1   = 1;

    public static final int OPEN_5V  = 0;
    public static final int OPEN_3V3 = 1;

    private static IccAlertCallback alertCallback = null;

    private static boolean insertedFlag = false;
    private static int alertRequestId = 0;

    /**
     * This method is not synchronized itself. It is only reached from the synchronized open(),
     * which keeps the request id consistent.
     */
    private static void startInsertAlert() {
        final String func = "insertAlertStart";
        ScCmdSam.cancelInsertAlert();
        alertRequestId = ScCmdSam.call(new SysCmdClassSam.SysFuncSamAlertRequest(), new ScfRequestCallback() {
            @Override
            public void onReplyComplete(final byte[] result) {
                super.onReplyComplete(result);
                Log.d(logTag, "%s:%s", func + ":onReplyComplete", Ab.toHStr(result, "null"));
                // An empty reply is ignored. The flag and the callback stay untouched.
                if (Ab.nnLen(result)!=0) {
                    SysCmdClassSam.SysFuncSamAlertResponse ar = new SysCmdClassSam.SysFuncSamAlertResponse(result);
                    // Only status 1 counts as inserted. Every other status is read as removed.
                    if (ar.getStatus() == 1) {
                        ScCmdSam.insertedFlag = true;
                    } else {
                        ScCmdSam.insertedFlag = false;
                    }
                    if (ScCmdSam.alertCallback != null) {
                        ScCmdSam.alertCallback.onInsertAlertReceived(ScCmdSam.insertedFlag?1:0);
                    }
                }
            }
        });
        Log.d(logTag, func + ":Req=%d", alertRequestId);
    }

    private static synchronized void cancelInsertAlert() {
        if (alertRequestId > 0) {
            ScCmdSam.call_cancel(alertRequestId);
            alertRequestId = 0;
        }
        // The flag is cleared even when no alert was pending, so inserted() reports 0 after close.
        ScCmdSam.insertedFlag = false;
    }

    /**
     * Set Sam alert callback function.
     *
     * @param samAlertCallback callback function
     * @return always 0;
     */
    public static synchronized int setIccAlertCb(final IccAlertCallback samAlertCallback) {
        ScCmdSam.alertCallback = samAlertCallback;
        return 0;
    }

    /**
     * open SAM/SLOT with a specific SAM number
     *
     * @param sam_id 0x0000 for ICC,0x0001 for SAM1; other values are undefined
     *
     * @return always 1
     */
    public static synchronized int open(final int sam_id) {
        ScCmdBase.call_null(new SysCmdClassSam.SysFuncSamOpenRequest((short)sam_id));
        // The open request gives no reply to check. The insert alert is started regardless, and
        // the result is always 1.
        ScCmdSam.startInsertAlert();
        return 1;
    }

    /**
     * Close SAM/SLOT
     *
     * @return always 1
     */
    public static synchronized int close() {
        ScCmdBase.call_null(new SysCmdClassSam.SysFuncSamCloseRequest());
        ScCmdSam.cancelInsertAlert();
        return 1;
    }

    /**
     * Card power on
     *
     * @param vcc  0x0000 for 5V;  0x0001 for 3V with other parameter undefined
     * @param atr  pointer to a DIoAb receiving the history bytes, if any
     *
     * @return status of the power on; -559087616 when there is no response
     */
    public static synchronized int on(final int vcc, final DIoAb atr) {
        if (atr != null) {
            // atr is cleared first, so it stays null on no reply or when there are no history
            // bytes.
            atr.set(null);
        }
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassSam.SysFuncSamOnRequest((short)vcc));
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassSam.SysFuncSamOnResponse dResult = new SysCmdClassSam.SysFuncSamOnResponse(result);
            if (atr != null && dResult.getSamOnHistoryByteLength() > 0) {
                atr.set(dResult.getSamOnHistoryBytes());
            }
            ret = dResult.getSamOnStatus();
        }
        return ret;
    }

    /**
     * Card power off
     *
     * @return always 1
     */
    public static synchronized int off(final int monitor_card) {
        ScCmdBase.call_null(new SysCmdClassSam.SysFuncSamOffRequest((short)monitor_card));
        return 1;
    }

    /**
     * Interchange APDU
     *
     * @param apdu_len first request parameter
     * @param capdu    C-APDU
     * @param rpdu     pointer to a DIoAb receiving the R-APDU data without the status word
     *
     * @return status word of the R-APDU on success;
     *         a non-positive status on failure;
     *         -559087616 when there is no response or the response is too short.
     */
    public static synchronized int apdu(final int apdu_len, final byte[] capdu, final DIoAb rpdu) {
        final String func = "apdu";
        if (rpdu != null) {
            // rpdu is cleared first, so it is null on every failure path.
            rpdu.set(null);
        }
        // capdu must not be null, because its length is sent as a short with the request.
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassSam.SysFuncSamT1Request((short)apdu_len, (short)capdu.length, capdu, (short)0));
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassSam.SysFuncSamT1Response dResult = new SysCmdClassSam.SysFuncSamT1Response(result);
            ret = dResult.getStatus();
            if (ret == 1) {
                byte[] receive_data = dResult.getReceiveData();
                // A success reply must carry at least the two status word bytes.
                if (Ab.nnLen(receive_data) < 2) {
                    Log.e(logTag, "%s:RspErr(%d)=%s", func, Ab.nnLen(receive_data), Ab.toHStr(receive_data, "null"));
                    ret = ERR_SC_CMD;
                } else {
                    // The last two bytes become the return value. The rest goes to rpdu. Example:
                    // with 5 bytes received, the first 3 fill rpdu and bytes 3 and 4 form the
                    // status word.
                    ret = Ab.toInt(receive_data, receive_data.length-2, 2);
                    if (rpdu != null) {
                        rpdu.set(Ab.sub(receive_data, 0, receive_data.length-2));
                    }
                }
            } else if (ret > 0) {
                ret = ERR_SC_CMD;
            }
        }
        return ret;
    }

    public static synchronized int inserted() {
        return ScCmdSam.insertedFlag?1:0;
    }
}
