/*
 * Drives a card in a SAM slot through power-on, APDU exchange and power-off, and reports each
 * outcome to a MiscController.MiscDelegate on the main thread. powerOn reads the slot from the
 * platform table, opens and powers that slot, and on success starts a 15-minute countdown. Each
 * accepted transmitApdu stops the countdown around the exchange and restarts it, so the 15 minutes
 * count from the last APDU. powerOff cancels the countdown, powers the slot down and closes. When
 * the countdown runs out it calls powerOff itself and then tells the TimeoutListener kept by the
 * last successful powerOn.
 */
package com.ralrero.controllers;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdSam;
import com.ralrero.scfmanager.SCFunction;

import java.util.Hashtable;

public class ContactCardController {
    public interface TimeoutListener {
        public void onTimeout();
    }

    private SCFunction scFunc;

    /**
     * Bound to the main looper, so delegate callbacks and timeout notices run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    MiscController.MiscDelegate delegate;

    /**
     * Starts at 0 and keeps the last value read by powerOn; transmitApdu and powerOff reuse it;
     * only values up to 1 reach the power-on and power-off calls.
     */
    private int slotNumber;
    /**
     * Null when no countdown is running; stopTimeout always leaves it null.
     */
    private CountDownTimer timer;
    private TimeoutListener timeoutListener;

    public ContactCardController(SCFunction scFunc, MiscController.MiscDelegate delegate) {
        this.scFunc = scFunc;
        this.delegate = delegate;
        slotNumber = 0;
    }

    public boolean powerOn(Hashtable<String, Object> platformTable, TimeoutListener timeoutListener) {
        // Cleared first so that a failed power-on leaves no listener from an earlier session to be
        // told of a timeout.
        this.timeoutListener = null;
        // If the key is missing or not a String, the slot from the previous call (0 at first) is
        // used.
        if(platformTable.containsKey("samCardSlotNumber") && platformTable.get("samCardSlotNumber") instanceof String) {
            slotNumber = HStr.toInt((String) platformTable.get("samCardSlotNumber"));
        }
        // A slot above 1 skips the hardware and falls through to the failure report.
        if(slotNumber <= 1) {
            DIoAb dIoAb = new DIoAb();
            ScCmdSam.open(slotNumber);
            int status = ScCmdSam.on(slotNumber, dIoAb);
            // A positive status counts as success; the ATR bytes are converted with Ab.toHStr and
            // reported with their byte count, while hardwareName is always empty.
            if (status > 0) {
                byte[] atr = dIoAb.get();
                onPowerOnIccStatus(true, new String(), Ab.toHStr(atr), atr.length);
                this.timeoutListener = timeoutListener;
                startTimeout();
                return true;
            }
            // The slot is closed on failure before the failure is reported.
            ScCmdSam.close();
        }
        onPowerOnIccStatus(false, new String(), new String(), 0);
        return false;
    }

    public void powerOff() {
        boolean result = false;
        // Stopped first so the countdown cannot fire a second powerOff.
        stopTimeout();
        if(slotNumber <= 1) {
            ScCmdSam.off(slotNumber);
            result = true;
        }
        ScCmdSam.close();
        onPowerOffIccStatus(result);
    }

    /**
     * Both table values are strings. "apduLength" must equal the byte count of the decoded "apdu",
     * otherwise failure is reported with an empty table and the countdown is left running. The
     * reply is the response bytes followed by sw as two bytes, so 10 response bytes give an
     * "apduLength" of 12.
     */
    public void transmitApdu(Hashtable<String, Object> apduTable) {
        byte[] apdu = null;
        int apduLength = 0;
        if(apduTable.containsKey("apdu") && apduTable.get("apdu") instanceof String) {
            apdu = HStr.toAb((String) apduTable.get("apdu"));
        }
        if(apduTable.containsKey("apduLength") && apduTable.get("apduLength") instanceof String) {
            apduLength = HStr.toInt((String) apduTable.get("apduLength"));
        }
        if(apdu == null || apdu.length != apduLength) {
            onApduStatus(false, new Hashtable<String, Object>());
            return;
        }
        DIoAb dIoAb = new DIoAb();
        // Stopped during the exchange so it cannot power the card off mid-call; restarted
        // afterwards.
        stopTimeout();
        // sw is appended to the reply and not inspected, so success is reported whatever it holds.
        int sw = ScCmdSam.apdu(slotNumber, apdu, dIoAb);
        Hashtable<String, Object> hashtable = new Hashtable<>();
        byte[] data = Ab.cat(dIoAb.get(), Int.toAb(sw, 2));
        hashtable.put("apdu", Ab.toHStr(data));
        hashtable.put("apduLength", Int.toHStr(data.length));
        startTimeout();
        onApduStatus(true, hashtable);
    }

    /**
     * The delegate receives atr before hardwareName, the reverse of this method's parameter order;
     * exceptions it throws are caught and logged.
     */
    protected void onPowerOnIccStatus(final boolean success, final String hardwareName, final String atr, final int atrLen) {
        TraceLog.debug("[TransactionFlowController][ContactCard]", "[onPowerOnIccStatusReceived] isSuccess : " + success + ", ksn : " + hardwareName + ", atr : " + atr + ", atrLength : " + atrLen);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onPowerOnIccStatusReceived(success, atr, hardwareName, atrLen);
                } catch (Exception e) {
                    TraceLog.debug("[TransactionFlowController][ContactCard]", "[onPowerOnIccStatusReceived] Exception");
                }
            }
        });
    }

    /**
     * Unlike the other two callbacks, this one has no try/catch, so an exception from the delegate
     * propagates on the main thread.
     */
    protected void onPowerOffIccStatus(final boolean success) {
        TraceLog.debug("[TransactionFlowController][ContactCard]", "[onPowerOffIccStatusReceived] isSuccess : " + success);
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onPowerOffIccStatusReceived(success);
            }
        });
    }

    protected void onApduStatus(final boolean success, final Hashtable<String, Object> data) {
        TraceLog.debug("[TransactionFlowController][ContactCard]", "[onApduStatusReceived] isSuccess : " + success + ", data : " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onApduStatusReceived(success, data);
                } catch (Exception e) {
                    TraceLog.debug("[TransactionFlowController][ContactCard]", "[onApduStatusReceived] Exception");
                }
            }
        });
    }

    private void startTimeout() {
        // 15*60*1000 = 900000 ms for both the total and the tick interval, so onTick does nothing
        // of note and onFinish fires once after 15 minutes.
        timer = new CountDownTimer(15*60*1000, 15*60*1000) {

            public void onTick(long millisUntilFinished) {
            }

            // powerOff runs first, which cancels this timer and clears the field; only then is the
            // listener notified.
            public void onFinish() {
                powerOff();
                if(timeoutListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeoutListener.onTimeout();
                        }
                    });
                }
            }
        };
        timer.start();
    }

    private void stopTimeout() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }
}
