/*
 * Drives one print job over a device link as a chain of asynchronous requests: initPrinter opens
 * the printer port, control words are then sent one at a time, and the delegate is asked for print
 * data, which sendPrinterData pads and queues. Two state fields guarded by mSyncToken enforce the
 * order: initPrinter sets START_PRINT, the end of control setup moves the current state to
 * SEND_PRINT_DATA, and sendPrinterData is accepted only in that state. Once a job is under way,
 * every failure and the final print reply end in finishSendPrintData. That method closes the port,
 * resets the state and reports a PrintStatus and then completion to the delegate through mHandler.
 * One shared instance is handed out by getControllerInstance.
 */
package com.ralrero.controllers;

import android.content.Context;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.ScCmd.SCFuncHelper;
import com.ralrero.lib.level2.ScCmd.ScCmd;
import com.ralrero.lib.level2.ScCmd.ScCmdLpt;
import com.ralrero.scfmanager.SysCmdClassLpt;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a print-job sequence on top of SPDeviceController, using its mScFunc, mHandler, mSyncToken
 * and process-state fields.
 */
public class PrinterController extends SPDeviceController {

    private static final String TAG = "[PrinterController]";

    /**
     * One value is reported per job through onPrinterStatus. sendPrinterData maps the device's
     * two-byte status onto these values, setup failures use PRINTER_ERROR, and a refused port open
     * uses PRINTER_LOWBATTERY.
     */
    public enum PrintStatus {
        SUCCESS,                  // 正常傳送成功
        NO_PAPER_OR_COVER_OPENED, // 缺紙或開蓋
        OVERHEAT,                 // 過熱
        PRINTER_ERROR,            // 印表機異常
        PRINTER_LOWBATTERY        // 印表機電量過低
    }

    public interface PrinterDelegate extends SPDeviceDelegate {

        /**
         * Called when the printer is ready to receive print data.
         */
        void onPrintDataRequested();

        /**
         * Called with the result of a print job.
         * @param status result of the print job
         */
        void onPrinterStatus(PrintStatus status);

        /**
         * Called when a print job has finished.
         */
        void onPrinterCompleted();

    }

    /**
     * Shared instance, created by getControllerInstance and cleared by releaseControllerInstance.
     */
    private static PrinterController instance;

    /**
     * Receives every notification; getControllerInstance replaces it on later calls, so only the
     * most recent caller's delegate hears about a job.
     */
    protected PrinterDelegate delegate;

    /**
     * Port-open bytes and control word for the current job, rebuilt by each initPrinter call that
     * passes the connection and busy checks.
     */
    protected LptConfig config;

    protected PrinterController(Context context, PrinterDelegate delegate) {
        super(context, delegate);
        TraceLog.debug(TAG, "[PrinterController]");
        this.delegate = delegate;
    }

    /**
     * Runs the delegate callback on mHandler instead of the reply thread; exceptions thrown by the
     * delegate are logged and dropped so they do not escape into the device callbacks.
     */
    protected void notifyPrinterCompleted() {
        TraceLog.debug(TAG, "[onPrinterCompleted]");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onPrinterCompleted();
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onPrinterCompleted] Exception");
                }
            }
        });
    }

    /**
     * Only ids above zero count as a queued request; zero or negative ids are treated as failures
     * by every caller here.
     */
    protected boolean isRequestSent(int iSendRequestId) {
        return iSendRequestId > 0;
    }

    /**
     * finishSendPrintData calls this before notifyPrinterCompleted, so the status is queued ahead
     * of the completion notice.
     */
    protected void notifyPrinterStatus(final PrintStatus status) {
        TraceLog.debug(TAG, "[onPrinterStatus] printResult : " + status);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onPrinterStatus(status);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onPrinterStatus] Exception");
                }
            }
        });
    }

    /**
     * Prompts the delegate to call sendPrinterData; it is reached only from preparePrintData after
     * the control chain succeeds.
     */
    protected void notifyPrintDataRequested() {
        TraceLog.debug(TAG, "[onPrintDataRequested]");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onPrintDataRequested();
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onPrintDataRequested] Exception");
                }
            }
        });
    }

    /**
     * Sends the port-close request and waits only until it is sent; a failed send is just logged,
     * and finishSendPrintData carries on with its reset and notifications.
     */
    private void closeLpt() {
        final String method = "lptClose";

        TraceLog.debug(TAG, "[lptClose] called");

        SysCmdClassLpt.SysFuncLptCloseRequest scFuncRequest = new SysCmdClassLpt.SysFuncLptCloseRequest();
        ScCmd scCmd = new ScCmd(mScFunc);
        int iRet = scCmd.call_wait_sent(scFuncRequest);
        if (iRet <= 0) {
            TraceLog.debug(TAG, "%s:Req Err(%d) => Retry", method, iRet);
        }
    }

    /**
     * Control words are applied in list order: first the job's own control value, then alert mode
     * on.
     */
    private void startControlConfig() {
        List<Integer> controlConfigs = new ArrayList<>();
        controlConfigs.add(config.control);
        controlConfigs.add(ScCmdLpt.CTRL_ALERT_MODE_ON);
        sendControlConfig(controlConfigs);
    }

    /**
     * Consumes the list one element per round trip: it removes the head and sends it, and the
     * reply callback recurses with the shorter list, so each control is sent only after the
     * previous one is answered. A null or empty list ends the chain in preparePrintData. For
     * [control, ALERT_MODE_ON] this makes two requests and then asks for print data.
     */
    private void sendControlConfig(final List<Integer> controlConfigs) {
        if (controlConfigs == null || controlConfigs.size() == 0) {
            preparePrintData();
            return;
        }

        final int control = controlConfigs.remove(0);

        TraceLog.debug(TAG, "[lptControlSetConfig] called " + control);

        SysCmdClassLpt.SysFuncLptControlRequest scFuncRequest = new SysCmdClassLpt.SysFuncLptControlRequest(control);
        ReplyCallback c = new ReplyCallback() {
            @Override
            public void onSendComplete(int returnCode) {
                synchronized (lock) {
                    super.onSendComplete(returnCode);
                    // Any send return code other than 6 ends the job as PRINTER_ERROR.
                    if (returnCode != 6) {
                        TraceLog.debug(TAG, "[lptControlSetConfig] error returnCode " + returnCode);
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                    }
                }
            }

            @Override
            public void onReplyComplete(byte[] respData) {
                synchronized (lock) {
                    super.onReplyComplete(respData);
                    // The inherited check decides whether this reply may still be handled; beyond
                    // that, any non-empty reply counts as success and its content is not parsed.
                    if (!isValidForOnReplyComplete()) {
                        TraceLog.debug(TAG, "[lptControlSetConfig] not valid for onReplyComplete");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        return;
                    }

                    if (respData == null) {
                        TraceLog.debug(TAG, "[lptControlSetConfig] error respData == null");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        return;
                    }

                    if (respData.length == 0) {
                        TraceLog.debug(TAG, "[lptControlSetConfig] error respData.length == 0");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        return;
                    }

                    // Sends the next control word from inside this callback while lock is still
                    // held.
                    sendControlConfig(controlConfigs);
                }
            }
        };

        int iSendRequestId = mScFunc.SendSCFuncRequest(scFuncRequest, c);
        // A rejected request ends the job immediately as PRINTER_ERROR.
        if (!isRequestSent(iSendRequestId)) {
            TraceLog.debug(TAG, "[initPrinter] error iSendRequestId " + iSendRequestId);
            finishSendPrintData(PrintStatus.PRINTER_ERROR);
            return;
        }
    }

    /**
     * Single exit for a job: close the port, clear the process state through resetProcState, then
     * queue the status and the completion notice, in that order.
     */
    private void finishSendPrintData(PrintStatus printResult) {
        TraceLog.debug(TAG, "[finishSendPrintData]");
        closeLpt();
        resetProcState();
        notifyPrinterStatus(printResult);
        notifyPrinterCompleted();
    }

    /**
     * Moves the current state from START_PRINT to SEND_PRINT_DATA under mSyncToken, which is the
     * state sendPrinterData requires. If the state is anything else, the job ends as PRINTER_ERROR
     * and no data is requested.
     */
    private void preparePrintData() {
        TraceLog.debug(TAG, "[preSendPrintData] called");
        synchronized (mSyncToken) {
            if (mCurrentProcState != Commands.CommandId.START_PRINT) {
                TraceLog.debug(TAG, "[preSendPrintData] error mCurrentProcState " + mCurrentProcState + " != ProcState.START_PRINT");
                finishSendPrintData(PrintStatus.PRINTER_ERROR);
                return;
            }

            mCurrentProcState = Commands.CommandId.SEND_PRINT_DATA;
        }

        notifyPrintDataRequested();
    }

    /**
     * The delegate must be non-null on every call, but context is needed only when no instance
     * exists yet. An existing instance keeps its first context and just takes the new delegate.
     */
    public static PrinterController getControllerInstance(Context context, PrinterDelegate delegate) {
        TraceLog.debug(TAG, "[getControllerInstance] context : " + context + ", delegate : " + delegate);
        if (delegate == null)
            throw new IllegalArgumentException("PrinterDelegate cannot be null");

        if (instance == null) {
            if (context != null) {
                TraceLog.debug(TAG, "[getControllerInstance] new");
                instance = new PrinterController(context, delegate);
            } else {
                throw new IllegalArgumentException("Context cannot be null");
            }
        } else {
            instance.delegate = delegate;
        }
        return instance;
    }

    /**
     * Disconnects the link only when it is connected, then clears the shared instance so the next
     * getControllerInstance call builds a fresh one and needs a context again.
     */
    @Override
    public void releaseControllerInstance() {
        TraceLog.debug(TAG, "[releaseControllerInstance]");
        if (getIsScConnected())
            SCFuncHelper.Disconnect();
        instance = null;
        super.releaseControllerInstance();
    }

    /**
     * Uses the default LptConfig for both the open data and the control word.
     */
    public void initPrinter() {
        initPrinter(null);
    }

    /**
     * initPrinter
     * @param config :
     *               len | data
     *                4  | 4byte to open port
     *                2  | control config
     */
    public void initPrinter(byte[] config) {

        // The connection check, the busy check and the move to START_PRINT happen in one block
        // under mSyncToken, so two concurrent calls cannot both start a job. A non-null
        // mStartProcState means a job is already running.
        synchronized (mSyncToken) {
            if (!mIsScConnected) {
                onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return;
            }

            if (mStartProcState != null) {
                onError(ControllerError.Error.DEVICE_BUSY, "");
                return;
            }
            mStartProcState = Commands.CommandId.START_PRINT;
            mCurrentProcState = Commands.CommandId.START_PRINT;
        }

        TraceLog.debug(TAG, "[initPrinter] config : " + (config != null ? Ab.toHStr(config) : ""));

        // Only a null or exactly six-byte config is accepted; any other length reports
        // INPUT_INVALID and then ends the job as PRINTER_ERROR.
        if (config != null && config.length != 6) {
            TraceLog.debug(TAG, "[initPrinter] config length != 6");
            onError(ControllerError.Error.INPUT_INVALID, "config data");
            finishSendPrintData(PrintStatus.PRINTER_ERROR);
            return;
        }

        if (config == null) {
            this.config = new LptConfig();
        } else {
            // Bytes 0 to 3 become the open data, and bytes 4 and 5 form a big-endian control word;
            // for example, a config ending in 0x01 0x02 gives control 0x0102, that is 258. Masking
            // with 0xFF stops bytes such as 0x80 from sign-extending.
            int index = 0;
            byte[] openData = new byte[4];
            System.arraycopy(config, index, openData, 0, openData.length);
            index += openData.length;

            int control =
                    (config[index++] & 0xFF) << 8 |
                            (config[index] & 0xFF);

            this.config = new LptConfig(openData, control);
        }


        TraceLog.debug(TAG, "[initPrinter] lptOpen called 0x" + Ab.toHStr(this.config.openData));

        // Opening the port is the first request of the chain, and its reply starts the control
        // configuration.
        SysCmdClassLpt.SysFuncLptOpenRequest scFuncRequest = new SysCmdClassLpt.SysFuncLptOpenRequest(this.config.openData);
        ReplyCallback c = new ReplyCallback() {

            @Override
            public void onSendComplete(int returnCode) {
                TraceLog.debug(TAG, "[lptopen] onSendComplete returnCode " + returnCode);
                synchronized (lock) {
                    super.onSendComplete(returnCode);
                    if (returnCode != 6) {
                        TraceLog.debug(TAG, "[initPrinter] error returnCode " + returnCode);
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                    }
                }
            }

            @Override
            public void onReplyComplete(byte[] respData) {
                TraceLog.debug(TAG, "[lptopen] onReplyComplete 0x" + Ab.toHStr(respData));
                synchronized (lock) {
                    super.onReplyComplete(respData);
                    if (isValidForOnReplyComplete()) {
                        if (respData == null) {
                            TraceLog.debug(TAG, "[initPrinter] error respData == null");
                            finishSendPrintData(PrintStatus.PRINTER_ERROR);
                            return;
                        }

                        SysCmdClassLpt.SysFuncLptOpenResponse fRsp = new SysCmdClassLpt.SysFuncLptOpenResponse(respData);
                        // Only open status 1 continues to the control settings; any other status
                        // is reported as PRINTER_LOWBATTERY rather than a generic error.
                        if (fRsp.getStatus() == 1) {
                            startControlConfig();
                        } else {
                            TraceLog.debug(TAG, "[initPrinter] error respData fail");
                            finishSendPrintData(PrintStatus.PRINTER_LOWBATTERY);
                        }
                    } else {
                        TraceLog.debug(TAG, "[initPrinter] NOT isValidForOnReplyComplete");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                    }
                }
            }

        };
        // Start Task
        int iSendRequestId = mScFunc.SendSCFuncRequest(scFuncRequest, c);
        TraceLog.debug(TAG, "[lptopen] iSendRequestId " + iSendRequestId);
        // A rejected open request ends the job immediately as PRINTER_ERROR.
        if (!isRequestSent(iSendRequestId)) {
            TraceLog.debug(TAG, "[initPrinter] error iSendRequestId " + iSendRequestId);
            finishSendPrintData(PrintStatus.PRINTER_ERROR);
            return;
        }

    }

    /**
     * Accepted only after onPrintDataRequested, that is, with start state START_PRINT and current
     * state SEND_PRINT_DATA. Calls at any other time end the job and report DEVICE_BUSY.
     */
    public void sendPrinterData(byte[] data) {
        TraceLog.debug(TAG, "[sendPrinterData] data : " + (data == null ? -1 : data.length));

        synchronized (mSyncToken) {
            if (!mIsScConnected) {
                finishSendPrintData(PrintStatus.PRINTER_ERROR);
                onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return;
            }

            if (mStartProcState != Commands.CommandId.START_PRINT || mCurrentProcState != Commands.CommandId.SEND_PRINT_DATA) {
                finishSendPrintData(PrintStatus.PRINTER_ERROR);
                onError(ControllerError.Error.DEVICE_BUSY, "");
                return;
            }
        }

        if (data == null) {
            TraceLog.debug(TAG, "[sendPrinterData] error data == null");
            finishSendPrintData(PrintStatus.PRINTER_ERROR);
            return;
        }

        int iBitWidth = ScCmdLpt.MAX_WIDTH_PX;

        // Data is treated as rows of iBitWidth pixels at one bit each, so a row holds iBitWidth /
        // 8 bytes. line rounds the byte count up to whole rows, and the zero-filled array pads the
        // last row. With a 384-pixel width, for instance, a row is 48 bytes, and 100 bytes of data
        // give 3 lines in a 144-byte buffer whose last 44 bytes are zero. Empty data gives zero
        // lines.
        int iDotWidth = (iBitWidth / 8);
        int iDotHeight = 20;
        int line = (int) Math.ceil(((double) data.length / iDotWidth));
        byte[] bitmapData = new byte[iDotWidth * line];
        System.arraycopy(data, 0, bitmapData, 0, data.length);

        ReplyCallback d = new ReplyCallback() {
            @Override
            public void onSendComplete(int returnCode) {
                synchronized (lock) {
                    super.onSendComplete(returnCode);
                    if (returnCode != 6) {
                        TraceLog.debug(TAG, "[sendPrinterData] error returnCode " + returnCode);
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                    }
                }
            }

            @Override
            public void onReplyComplete(byte[] respData) {
                synchronized (lock) {
                    super.onReplyComplete(respData);
                    // Unlike the setup steps, an invalid reply here also reports COMM_ERROR
                    // through onError after ending the job.
                    if (!isValidForOnReplyComplete()) {
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        PrinterController.this.onError(ControllerError.Error.COMM_ERROR, "");
                        return;
                    }

                    if (respData == null) {
                        TraceLog.debug(TAG, "[sendPrinterData] error respData == null");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        return;
                    }

                    // The reply must be exactly two bytes, read as a big-endian status word in
                    // which zero means SUCCESS.
                    if (respData.length != 2) {
                        TraceLog.debug(TAG, "[sendPrinterData] error respData.length != 2");
                        finishSendPrintData(PrintStatus.PRINTER_ERROR);
                        return;
                    }

                    // For example, the reply 0x12 0x34 gives status 0x1234, whose high part is
                    // 0x1200 and whose low byte is 0x34.
                    int iStatus = (respData[0] & 0XFF) << 8 |
                            (respData[1] & 0XFF);
                    PrintStatus printResult = PrintStatus.SUCCESS;
                    if (iStatus != 0) {
                        // When the high byte signals an error, its flag bits are tested in
                        // priority order: low voltage, high temperature, then paper out. A status
                        // with several flags reports the first one, and no matching flag gives
                        // PRINTER_ERROR.
                        if (PrinterStatus.isHighByteError(iStatus)) {
                            int iStatusHighByte = iStatus & 0XFF00;
                            TraceLog.debug(TAG, "[sendPrinterData] error iStatusHighByte 0x%04X == KLpt.K_LptBufHigh", iStatusHighByte);
                            if ((iStatusHighByte & ScCmdLpt.K_LptLowVolt) != 0)
                                printResult = PrintStatus.PRINTER_LOWBATTERY;
                            else if ((iStatusHighByte & ScCmdLpt.K_LptTempHigh) != 0)
                                printResult = PrintStatus.OVERHEAT;
                            else if ((iStatusHighByte & ScCmdLpt.K_LptPaperout) != 0)
                                printResult = PrintStatus.NO_PAPER_OR_COVER_OPENED;
                            else
                                printResult = PrintStatus.PRINTER_ERROR;
                        } else {
                            // Otherwise the low byte is a single reason code matched exactly; any
                            // unlisted code becomes PRINTER_ERROR.
                            int iReason = iStatus & 0XFF;
                            switch (iReason) {
                                case ScCmdLpt.K_LptErrTempHigh:
                                    printResult = PrintStatus.OVERHEAT;
                                    break;
                                case ScCmdLpt.K_LptErrVoltLow:
                                    printResult = PrintStatus.PRINTER_LOWBATTERY;
                                    break;
                                case ScCmdLpt.K_LptErrPaperout:
                                    printResult = PrintStatus.NO_PAPER_OR_COVER_OPENED;
                                    break;
                                default:
                                    printResult = PrintStatus.PRINTER_ERROR;
                                    break;
                            }
                        }
                    }
                    // Every valid reply, successful or not, ends the job through the same exit, so
                    // the port is closed after each print.
                    finishSendPrintData(printResult);

                }
            }
        };

        // Queues the padded bitmap with the row height, line count and width. A negative result
        // means it was not queued, and the job ends as PRINTER_ERROR.
        LptPrintManager lpt = LptPrintManager.renewInstance(true);
        long lRet = lpt.queuePrint(mScFunc, iDotHeight, line, iBitWidth, bitmapData, d);
        if (lRet < 0) {
            TraceLog.debug(TAG, "[sendPrinterData] error lRet " + lRet + " < 0");
            finishSendPrintData(PrintStatus.PRINTER_ERROR);
        }
    }
}
