/*
 * Drives a line printer through SysCmdClassLpt requests, with printer state tracked in the shared
 * volatile status field. open sends the open request; on success it starts a long-lived alert
 * request whose replies overwrite status and are forwarded to the optional LptAlertCallback, and
 * it then seeds status with one direct status query. print checks that status, cuts the image into
 * 24-row slices and calls waitReady before each slice; waitReady polls status every 50 ms and
 * issues restart or reset controls on error. close cancels the alert and drops the callback, so
 * open must run first for status to change during printing.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.USys;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassLpt;

public class ScCmdLpt extends ScCmdBase
{
    private static final String TAG = ScCmdLpt.class.getSimpleName();

    private static final ScCmdLpt INSTANCE = new ScCmdLpt();
    public static ScCmdLpt getInstance() {
        return INSTANCE;
    }
    private ScCmdLpt() {
        alertCallback = null;
    }

    /**
     * Called from the alert reply handler with the new status value; its return value is ignored.
     */
    public interface LptAlertCallback
    {
        int onAlertReceived(int iStatus);
    }

    /**
     * 48 bytes of eight pixels each make the 384-pixel width; print enforces only the byte limit.
     */
    public static final int MAX_WIDTH_PX            = 384;
    public static final int MAX_WIDTH_IN_BYTE       = 48;

    /**
     * The low byte of status (status & K_LptMaskErr) holds one of the K_LptErr codes, while the
     * bits from 0x100 upward are independent flags tested by print and waitReady.
     */
    public static final int K_LptMaskErr                                        = 0xFF;
    public static final int K_LptOk                                             = 0;
    public static final int K_LptErrTempHigh                                    = 1;
    public static final int K_LptErrVoltLow                                     = 2;
    public static final int K_LptErrPaperout                                    = 3;
    public static final int K_LptErrPrint                                       = 4;

    public static final int K_LptTempHigh                                       = 0x100;
    public static final int K_LptPaperout                                       = 0x200;
    public static final int K_LptLowVolt                                        = 0x400;
    public static final int K_LptPrinting                                       = 0x800;
    public static final int K_LptFinish                                         = 0x1000;
    public static final int K_LptBufHigh                                         = 0x2000;

    /**
     * GET_STATUS and GET_TEMPERATURE wait for a reply and return a 16-bit value; every other code
     * is only sent and yields 1 or -1.
     */
    public static final int CTRL_GET_STATUS                                     = 0;
    public static final int CTRL_RESTART_IF_ERR                                 = 1;
    public static final int CTRL_RESET_ON_ERR                                   = 2;
    public static final int CTRL_RESET                                          = 3;
    public static final int CTRL_GET_TEMPERATURE                                = 4;
    public static final int CTRL_HALF_DOT_MODE                                  = 5;
    public static final int CTRL_FULL_DOT_MODE                                  = 6;
    public static final int CTRL_ALERT_MODE_ON                                  = 7;
    public static final int CTRL_ALERT_MODE_OFF                                 = 8;


    /**
     * Written by open, startAlert and the alert reply handler, and read in the waitReady loop
     * without the class lock, hence volatile. It starts as K_LptFinish, with no error bits set.
     */
    private static volatile int status   = K_LptFinish;
    /**
     * Request id returned by call for the running alert; 0 means none is registered.
     */
    private static int alert    = 0;
    private static LptAlertCallback alertCallback   = null;

    public static int getStatus()
    {
        return status;
    }

    /**
     * The callback is stored before the request, even if open then fails. Up to four bytes of
     * buffer are copied into a zero-filled four-byte array, so a two-byte buffer is sent as those
     * bytes plus two zeros, and anything past the fourth byte is dropped.
     */
    public static synchronized int open(byte[] buffer, LptAlertCallback callback)
    {
        final String t = "open";

        alertCallback = callback;

        byte[] buf  = new byte[4];

        if (Ab.nnLen(buffer) > 0)
            Ab.copy(
                    buffer, 0,
                    buf, 0,
                    Int.min(
                            Ab.nnLen(buffer),
                            4
                    )
            );

        byte[] resp_data = call_blk(
                new SysCmdClassLpt.SysFuncLptOpenRequest(buf)
        );
        if (Ab.nnLen(resp_data) <= 0)
            return ERR_SC_CMD;

        SysCmdClassLpt.SysFuncLptOpenResponse resp = new SysCmdClassLpt.SysFuncLptOpenResponse(resp_data);
        short ret = resp.getStatus();
        // Only a status of 1 starts the alert; otherwise status changes only through the query
        // below.
        if (ret == 1)
        {
            startAlert();
        }

        int Status = sendControl(CTRL_GET_STATUS);
        // A negative result from the query leaves status at its previous value.
        if (Status >= 0) {
            status = Status;
            Log.d(TAG, "%s:Status[%X]", t, status);
        }
        return ret;
    }

    public static synchronized int open(byte[] buffer)
    {
        return open(buffer, null);
    }

    /**
     * Cancelling the alert and clearing the callback stop further status updates and
     * notifications; the result is 1 regardless of the close request.
     */
    public static synchronized int close()
    {
        call_null(
                new SysCmdClassLpt.SysFuncLptCloseRequest()
        );
        cancelAlert();
        alertCallback = null;
        return 1;
    }

    /**
     * Not synchronized itself; it runs under the lock of whichever public method called it,
     * including print through waitReady.
     */
    private static int sendControl(int control)
    {
        SysCmdClassLpt.SysFuncLptControlRequest req =  new SysCmdClassLpt.SysFuncLptControlRequest(control);
        switch (control)
        {
            default:    return call_wait_sent(req) > 0 ? 1 : -1;
            case CTRL_GET_TEMPERATURE:
            case CTRL_GET_STATUS:
                byte[] resp_data = call_blk(req);
                if (resp_data == null)
                    return ERR_SC_CMD;
                SysCmdClassLpt.SysFuncLptControlResponse resp = new SysCmdClassLpt.SysFuncLptControlResponse(resp_data);
                // The value is reply bytes 2 and 3 read little-endian, so bytes 0x34 then 0x12
                // give 0x1234; replies shorter than four bytes give ERR_SC_CMD.
                if (resp_data.length < 4)
                    return ERR_SC_CMD;
                // Masking after the shift removes sign extension: a byte 0x80 shifts to
                // 0xFFFF8000, and the mask leaves 0x8000.
                int data = (resp_data[3] << 8) & 0xFF00;
                data |= resp_data[2] & 0x00FF;
                return data;
        }
    }

    public static synchronized int control(int control)
    {
        return sendControl(control);
    }
    /**
     * Returns 1 whether or not the feed request was sent.
     */
    public static synchronized int feed(int number)
    {
        final String t = "feed";

        call_wait_sent(
                new SysCmdClassLpt.SysFuncLptFeedRequest(number)
        );
        return 1;
    }

    /**
     * esc_phys_width is in bytes per row and must not exceed 48, and the buffer length must equal
     * width times height. The state checked is the last value stored in status, not a fresh query;
     * any temperature, paper or voltage flag aborts with ERR_SC_CMD combined with the low 16 bits
     * of that status.
     */
    public static synchronized int print(int esc_phys_height, int esc_phys_width, byte[] esc_buffer)
    {
        final String t = "print";
        if (esc_phys_width > MAX_WIDTH_IN_BYTE)
        {
            Log.e(TAG, "%s:Width Err(%d)", t, esc_phys_width);
            return -1;
        }
        if (esc_phys_width * esc_phys_height != Ab.nnLen(esc_buffer))
        {
            Log.e(TAG, "%s(%d,%d):Image Size Err(%d)", t, esc_phys_height, esc_phys_width, Ab.nnLen(esc_buffer));
            return -1;
        }

        int iret = getStatus();
        if ((iret & K_LptTempHigh) != 0
                || (iret & K_LptPaperout) != 0
                || (iret & K_LptLowVolt) != 0
                )
        {
            Log.e(TAG, "%s:Status[%X]", t, iret);
            return ERR_SC_CMD | (iret & 0xFFFF);
        }

        int result = 0;
        // send the image in slices of at most 24 rows
        for (int iLoop = 0; iLoop < esc_phys_height; iLoop += 24)
        {
            // Height 50 gives slices of 24, 24 and 2 rows, starting at byte offsets 0, 24 times
            // width and 48 times width.
            int iImageHeight = Int.min(24, esc_phys_height - iLoop);

            byte[] iSendPrintDataAb = Ab.sub(
                    esc_buffer,
                    iLoop * esc_phys_width,
                    iImageHeight * esc_phys_width
            );
            SysCmdClassLpt.SysFuncLptPrintRequest portReq = new SysCmdClassLpt.SysFuncLptPrintRequest(iImageHeight, esc_phys_width, iSendPrintDataAb);

            // Each slice gets up to ten attempts, each preceded by waitReady, with 100 ms between
            // failed attempts. A waitReady failure or ten failed sends end the print with -1, and
            // slices already sent stay sent.
            iret = 0;
            for (int i = 0; i < 10; i++) {
                if (waitReady() < 0) {
                    Log.e(TAG, "%s:waitReady Err", t);
                    return -1;
                }

                iret = call_wait_sent(portReq);
                if (iret > 0)
                    break;
                Log.e(TAG, "%s:Req Err(%d,%d) => Retry", t, i, iret);
                USys.sleep(100);
            }
            if (iret <= 0)
            {
                Log.e(TAG, "%s:MaxRetry-Req Err(%d)", t, iret);
                return -1;
            }
        }
        if (result != 0)
            return -1;

        return 1;
    }


    /**
     * Cancels any earlier alert first so only one is registered, and resets status to K_LptFinish
     * until the first reply arrives.
     */
    private static void startAlert()
    {
        cancelAlert();
        status = K_LptFinish;
        alert = call(
                new SysCmdClassLpt.SysFuncLptAlertRequest(),
                new ScfRequestCallback(){
                    @Override
                    public void onReplyComplete(byte[] resp_data) {
                        super.onReplyComplete(resp_data);

                        final String t = "lptAlertStart:onReplyComplete";
                        Log.d(TAG, "%s:%s", t, Ab.toHStr(resp_data));
                        // Replies shorter than two bytes are ignored and leave status unchanged.
                        if (Ab.nnLen(resp_data) >= 2)
                        {
                            SysCmdClassLpt.SysFuncLptAlertResponse resp = new SysCmdClassLpt.SysFuncLptAlertResponse(resp_data);
                            ScCmdLpt.status = resp.getStatus();

                            Log.d(TAG, "%s:Status[%X]", t, ScCmdLpt.status);
                            if (alertCallback != null)
                                alertCallback.onAlertReceived(ScCmdLpt.status);
                        }
                    }
                });
        Log.d(TAG, "lptAlertStart:Req=%d", alert);
    }

    /**
     * Cancels and forgets the alert request when one is registered, and does nothing otherwise.
     */
    private static void cancelAlert()
    {
        if (alert > 0)
        {
            call_cancel(alert);
            alert = 0;
        }
    }

    /**
     * Polls status every 50 ms until the printer is ready. Returns 0 when the error byte is
     * K_LptOk and K_LptBufHigh is clear, 1 when that state is reached after a restart or reset,
     * and -1 on paper out or when recovery takes longer than 5000 ms; print treats only negative
     * results as failure.
     */
    private static int waitReady()
    {
        final String t = "waitStatusReady";

        int errorState = 0;
        long timeout = USys.getTick();
        int prevSta = status;
        while (true)
        {
            int curSta = ScCmdLpt.status;
            // Temperature and voltage errors wait an extra 500 ms before the restart, any unlisted
            // error code restarts at once, and paper out resets and fails immediately.
            switch (curSta & K_LptMaskErr)
            {
                case K_LptErrTempHigh:
                case K_LptErrVoltLow:
                    USys.sleep(500);
                    // falls through to the error restart
                default:
                    Log.d(TAG, "%s:Error[%X]", t, curSta);
                    USys.sleep(50);
                    sendControl(CTRL_RESTART_IF_ERR);
                    errorState = 1;
                    break;
                case K_LptErrPaperout:
                    Log.e(TAG, "%s:Paperout[%X]", t, curSta);
                    USys.sleep(50);
                    sendControl(CTRL_RESET_ON_ERR);
                    USys.sleep(250);
                    return -1;
                case K_LptOk:
                    if ((ScCmdLpt.status & K_LptBufHigh) == 0)
                    {
                        // Adds a 100 ms pause when the buffer-high flag has cleared since the
                        // previous read.
                        if ((prevSta & K_LptBufHigh) != 0)
                            USys.sleep(100);
                        return 0;
                    }
                    break;
            }
            prevSta = curSta;
            // The 5000 ms limit counts from entry and applies only while no error is being
            // handled; an OK status that keeps K_LptBufHigh set that long triggers a reset.
            if (errorState == 0 && USys.runTick(timeout) > 5000)
            {
                Log.d(TAG, "%s:Timeout[%X]", t, ScCmdLpt.status);
                USys.sleep(50);
                sendControl(CTRL_RESET_ON_ERR);
                errorState = 1;
            }
            if (errorState != 0)
            {
                if (errorState == 0)
                {
                    Log.e(TAG, "%s:UnknownErr", t);
                    return -1;
                }
                // Recovery gets its own 5000 ms window, restarted here.
                timeout = USys.getTick();
                while (true)
                {
                    USys.sleep(50);
                    if (((ScCmdLpt.status & K_LptMaskErr) == K_LptOk) && (ScCmdLpt.status & K_LptBufHigh) == 0)
                    {
                        Log.d(TAG, "%s:ErrReset done", t);
                        return 1;
                    }
                    if (USys.runTick(timeout) > 5000)
                    {
                        Log.e(TAG, "%s:ErrReset timeout", t);
                        return -1;
                    }
                }
            }
            USys.sleep(50);
        }
    }
}
