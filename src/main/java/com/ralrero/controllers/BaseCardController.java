/*
 * Runs one card-detection session over the smart-card link by opening the magnetic-stripe,
 * contact-chip and contactless readers that the requested mode asks for. Each reader gets an
 * asynchronous alert or poll call whose reply callback records a result index and notifies a
 * worker thread waiting on detectLock. The worker turns the first qualifying reply, the timeout or
 * an abort into a CheckCardResult and a string table, decoding track data for a swipe, and passes
 * both to a callback. That callback closes every reader, resets the processing state and reports
 * to the delegate through mHandler. The bit mask mCardDeviceStatus and the three handles record
 * which readers are open, and static helpers convert between hex TLV strings and tag tables.
 */
package com.ralrero.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrero.controllers.Commands.CommandId;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;
import com.ralrero.lib.level1.Tlv;
import com.ralrero.lib.level2.DType.DIoInt;
import com.ralrero.lib.level2.ScCmd.SCFuncHelper;
import com.ralrero.lib.level2.ScCmd.ScCmdBase;
import com.ralrero.lib.level2.ScCmd.ScCmdCl;
import com.ralrero.lib.level2.ScCmd.ScCmdMsr;
import com.ralrero.lib.level2.ScCmd.ScCmdSam;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassCl;
import com.ralrero.scfmanager.SysCmdClassMsr;
import com.ralrero.scfmanager.SysCmdClassSam;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class BaseCardController extends SPDeviceController {
    private static final String TAG = "[BaseCardController]";
    /**
     * Shared instance built by getControllerInstance and cleared by releaseControllerInstance, so
     * the next request after a release builds a fresh controller.
     */
    private static BaseCardController instance;
    protected BaseCardDelegate mBaseCardDelegate;
    /**
     * Held for the whole of disableAllCardsExcept, so the bit checks and the closes of the three
     * readers run as one step when the worker callback and disconnectController overlap.
     */
    private Object cardStatusLock = new Object();
    /**
     * Monitor the worker waits on; the reader reply callbacks and abortDetection take it before
     * changing the result index or the process state and notifying.
     */
    private Object detectLock = new Object();
    /**
     * Cached enum values, indexed by the ordinal the reply callbacks store, so the worker maps the
     * index back to a result with one array read.
     */
    private CheckCardResult[] checkCardResults = CheckCardResult.values();
    private CheckCardResult detectedResult;
    /**
     * Raw reply of the stripe read alert, copied in its reply callback and parsed by the worker
     * only when the result is MSR.
     */
    private byte[] msrData;
    /**
     * A handle of 0 or below means that reader has no pending call; the disable methods act only
     * on positive handles and set them back to 0.
     */
    private int msrHandle = 0;
    private int iccHandle = 0;
    private int clHandle = 0;
    /**
     * Written from the chip alert reply callback, which can run on another thread, hence volatile.
     */
    private volatile boolean iccInserted = false;
    protected static final int DEFAULT_TIMEOUT_VALUE = 60;
    /**
     * Bits of mCardDeviceStatus, one per opened reader; with MSR and contactless open the mask is
     * 1 | 4 = 5, which cardModes maps to SWIPE_OR_TAP.
     */
    protected static final int MSR_READY = 1;
    protected static final int ICC_READY = 1 << 1;
    protected static final int CLICC_READY = 1 << 2;
    /**
     * Cleared to 0 when a detection starts, a bit set after each reader opens and removed again by
     * its disable method.
     */
    protected int mCardDeviceStatus;
    /**
     * Set to true by abortDetection and reset by each new detection; threads waiting on
     * mLockCardRemove read it after being notified.
     */
    protected boolean mCancelCardRemoveDetection;
    protected final Object mLockCardRemove = new Object();

    /**
     * Keys of the input table: the mode entry must hold a CheckCardMode, the timeout entry a
     * string of seconds.
     */
    public static final String CHKCRD_MODE = "checkCardMode";
    public static final String CHKCRD_TIMEOUT = "checkCardTimeout";
    /**
     * Keys of the result table passed to onCardInteractionDetected; the track, PAN, name and
     * expiry keys are filled only after a good swipe.
     */
    public static final String CRDRES_BID = "bID";
    public static final String CRDRES_CARDHOLDERNAME = "cardholderName";
    public static final String CRDRES_ENCTRK1 = "encTrack1";
    public static final String CRDRES_ENCTRK2 = "encTrack2";
    public static final String CRDRES_ENCTRK3 = "encTrack3";
    public static final String CRDRES_ENCTRACKS = "encTracks";
    public static final String CRDRES_TRK1STATUS = "track1Status";
    public static final String CRDRES_TRK2STATUS = "track2Status";
    public static final String CRDRES_TRK3STATUS = "track3Status";
    public static final String CRDRES_ENCPAN = "encPAN";
    public static final String CRDRES_PAN = "PAN";
    public static final String CRDRES_EXPIRYDATE = "expiryDate";
    public static final String CRDRES_MASKEDPAN = "maskedPAN";
    public static final String CRDRES_SERIALNUMBER = "serialNumber";
    public static final String CRDRES_SERVICECODE = "serviceCode";
    public static final String CRDRES_TRK1LEN = "track1Length";
    public static final String CRDRES_TRK2LEN = "track2Length";
    public static final String CRDRES_TRK3LEN = "track3Length";
    public static final String CRDRES_PARTIALTRK = "partialTrack";

    protected BaseCardController(Context context, BaseCardDelegate delegate) {
        super(context, delegate);

        TraceLog.debug(TAG, "[BaseCardController]");
        mBaseCardDelegate = delegate;
    }

    /**
     * The delegate is checked on every call, the context only when the instance is first built;
     * later calls ignore the context.
     */
    public static BaseCardController getControllerInstance(Context context, BaseCardDelegate delegate) {
        TraceLog.debug(TAG, "[getControllerInstance] context : " + context + ", delegate : " + delegate);
        if (delegate == null)
            throw new IllegalArgumentException("ConfigurationDelegate cannot be null");

        if (instance == null) {
            if (context == null)
                throw new IllegalArgumentException("Context cannot be null");

            TraceLog.debug(TAG, "[getControllerInstance] new");
            instance = new BaseCardController(context, delegate);
        } else {
            // Both delegate references are replaced, so callbacks from this class and from the
            // superclass go to the newest caller.
            instance.mBaseCardDelegate = delegate;
            instance.mSPDeviceDelegate = delegate;
        }
        return instance;
    }

    public enum CheckCardMode {
        NONE,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP
    }

    protected interface CardDetectionCallback {
        void onResult(CheckCardResult result, Hashtable<String, String> data);
    }


    public enum CheckCardResult {
        NONE,
        CANCELLED,
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        USE_ICC_CARD,
        TAP_CARD_DETECTED,
        MULTI_CARD_TAP_DETECTED,
        BAD_TAP
    }

    public enum ContactlessStatusTone{
        SUCCESS,
        ALERT
    }

    public enum ContactlessStatusLed{
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_SUCCESS,
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED
    }

    @Override
    public void releaseControllerInstance() {
        TraceLog.debug(TAG, "[releaseControllerInstance]");
        // The link is disconnected before the instance reference is dropped and the superclass
        // releases its own state.
        if(getIsScConnected())
            SCFuncHelper.Disconnect();

        instance = null;
        super.releaseControllerInstance();
    }


    /**
     * Builds the BER length field as lowercase hex: 0x50 gives "50"; 200 gives "c8" with prefix
     * 0x81, so "81c8"; 300 pads "12c" to "012c" with prefix 0x82, so "82012c".
     */
    private static String encodeTlvLength(int iLen)
    {
        String sLen;
        sLen = Integer.toString(iLen, 16);
        // Pads to whole bytes, so a length of 5 becomes "05" and 0 becomes "00".
        while ((sLen.length() % 2) != 0)
            sLen = "0" + sLen;

        if (iLen < 0x80)
            return sLen;

        // Long form: high bit set plus the number of length bytes that follow.
        iLen = sLen.length() / 2 | 0x80;
        return Integer.toString(iLen, 16) + sLen;
    }

    /**
     * Written under mSyncToken so it shares a lock with the public entry point, which resets the
     * result to NONE.
     */
    private CheckCardResult setDetectedResult(CheckCardResult result) {
        synchronized (mSyncToken) {
            detectedResult = result;
        }
        return result;
    }

    /**
     * Closes the stripe reader and cancels its pending read alert; clearing the handle and the bit
     * makes a second call a no-op.
     */
    private void disableMsr() {
        TraceLog.debug(TAG, "[disableCard] : MSR[" + msrHandle + "]");
        if (msrHandle > 0) {
            ScCmdMsr.close();
            ScCmdBase.call_cancel(msrHandle);
            msrHandle = 0;
            mCardDeviceStatus &= ~MSR_READY;
        }
    }

    private void disableIcc() {
        TraceLog.debug(TAG, "[disableCard] : ICC[" + iccHandle + "]");
        if (iccHandle > 0) {
            // The chip close request is waited on until sent before the pending alert call is
            // cancelled.
            mScCmd.call_wait_sent(new SysCmdClassSam.SysFuncSamCloseRequest());
            ScCmdBase.call_cancel(iccHandle);
            iccHandle = 0;
            mCardDeviceStatus &= ~ICC_READY;
        }
    }

    private void disableContactless() {
        TraceLog.debug(TAG, "[disableCard] : CL[" + clHandle + "]");
        if (clHandle > 0) {
            // Control codes 0xff and 1 are sent in this order before the remove step.
            ScCmdCl.ctrl((short) 0xff);
            ScCmdCl.ctrl((short) 1);
            // An ERR_SC_CMD from the remove step is recorded in mResetSConRelease; the close,
            // cancel and bit clearing still follow.
            if (ScCmdCl.remove(0) == ScCmdBase.ERR_SC_CMD)
                mResetSConRelease = true;

            ScCmdCl.close();
            ScCmdBase.call_cancel(clHandle);
            clHandle = 0;
            mCardDeviceStatus &= ~CLICC_READY;
        }
    }

    /**
     * Closes every open reader except the one matching result; passing NONE closes all three, in
     * the order stripe, contactless, chip.
     */
    protected void disableAllCardsExcept(CheckCardResult result) {
        synchronized (cardStatusLock) {
            TraceLog.debug(TAG, "[disableAllCardsExcept] : " + mCardDeviceStatus + " " + result);
            if (result != CheckCardResult.MSR && ((mCardDeviceStatus & MSR_READY) != 0))
                disableMsr();

            if (result != CheckCardResult.TAP_CARD_DETECTED && ((mCardDeviceStatus & CLICC_READY) != 0))
                disableContactless();

            if (result != CheckCardResult.INSERTED_CARD && ((mCardDeviceStatus & ICC_READY) != 0)) {
                disableIcc();
            }
        }
    }


    // Callback method =======================================


    protected void onCardInteractionDetecting(final CheckCardMode checkCardMode) {
        TraceLog.debug(TAG, "[onCardInteractionDetecting] checkCardMode : " + checkCardMode);
        // Each delegate callback here is posted to mHandler, so it runs on that handler's thread;
        // an exception from the delegate is caught and only logged, without its details.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseCardDelegate.onCardInteractionDetecting(checkCardMode);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onCardInteractionDetecting] Exception");
                }
            }
        });
    }

    protected void onDetectCardInteractionAborted(final boolean isSuccess){
        TraceLog.debug(TAG, "[onDetectCardInteractionAborted] isSuccess : " + isSuccess);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseCardDelegate.onDetectCardInteractionAborted(isSuccess);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onDetectCardInteractionAborted] Exception");
                }
            }
        });
    }

    protected void onCardInteractionDetected(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
        // only the keys are logged, card data stays out of the log
        TraceLog.debug(TAG, "[onCardInteractionDetected] cardStatus : " + cardStatus + ", decodeData : " + (decodeData == null ? null : decodeData.keySet()));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseCardDelegate.onCardInteractionDetected(cardStatus, decodeData);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onCardInteractionDetected] Exception");
                }
            }
        });
    }

    protected void onCTLAudioToneReceived(final ContactlessStatusTone tone){
        TraceLog.debug(TAG, "[onCTLAudioToneReceived] tone : " + tone);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseCardDelegate.onCTLAudioToneReceived(tone);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onCTLAudioToneReceived] Exception");
                }
            }
        });
    }

    protected void onCTLightReceived(final ContactlessStatusLed status){
        TraceLog.debug(TAG, "[onCTLLightReceived] status : " + status);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseCardDelegate.onCTLLightReceived(status);
                } catch (Exception e) {
                    TraceLog.debug(TAG, "[onCTLLightReceived] Exception");
                }
            }
        });
    }

    @Override
    public void disconnectController() {
        TraceLog.debug(TAG, "[disconnectController]");
        // All readers are closed first so no alert or poll call stays pending when the superclass
        // disconnects.
        disableAllCardsExcept(CheckCardResult.NONE);
        super.disconnectController();
    }

    /**
     * Returns an empty table, never null, when the input is null, empty or not hex or when
     * Tlv.extractLv1 returns null. Keys are the tags and values the contents, both as hex.
     */
    public static Hashtable<String, String> decodeTlv(String hTlv) {
        TraceLog.debug(TAG, "[decodeTlv] tlv : " + hTlv);
        Map<Integer, byte[]> map;
        Hashtable<String, String> ret;
        byte[] tlv;

        ret = new Hashtable<>();
        if ((hTlv != null)
                && ((tlv = HStr.toAb(hTlv)) != null) && (tlv.length != 0)
                && ((map = Tlv.extractLv1(tlv, 0, tlv.length)) != null)) {
            for (Map.Entry<Integer, byte[]> k : map.entrySet()) {
                ret.put(Int.toHStr(k.getKey()), Ab.toHStr(k.getValue()));
            }
        }

        return ret;
    }

    /**
     * Keys are sorted as strings, so "5A" comes before "9F02"; {"9F02": "000000001000"} gives
     * "9F0206000000001000", and an empty value gives the tag followed by "00".
     */
    public static String encodeTlv(Hashtable<String, String> tlv) {
        // hex tag + BER-encoded length + hex value, tags in sorted order
        TraceLog.debug(TAG, "[encodeTlv]");
        String ret = "";
        Object[] k = tlv.keySet().toArray();
        Arrays.sort(k);
        for (Object i : k) {
            String t = (String) i;
            // Tags that are empty, of odd length or not valid hex are skipped without error.
            if ((t == null)
                    || (t.length() == 0)
                    || ((t.length() % 2) != 0)
                    || HStr.toAb(t) == null)
                continue;

            String v = tlv.get(t);
            // A missing value, one of odd length or one that is not valid hex drops that tag from
            // the output.
            if ((v == null)
                    || ((v.length() % 2) != 0)
                    || HStr.toAb(v) == null)
                continue;

            // The value length in bytes is half its hex length, so 12 hex characters give a length
            // of 6.
            ret += t + encodeTlvLength(v.length() / 2) + v;
        }

        return ret.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Opens the readers named by the mode, then starts a worker that calls cb once with the
     * result, unless that result is CANCELLED; the caller must have set the process state first.
     */
    protected void detectCardInteraction(@NonNull final Hashtable<String, Object> data, final CardDetectionCallback cb) {
        TraceLog.debug(TAG, "[detectCardInteraction]");
        final DIoInt index = new DIoInt();
        final int timeoutSeconds;
        // Without a mode the state is reset and INPUT_INVALID is reported; no reader is opened and
        // cb is never called.
        if (!data.containsKey(CHKCRD_MODE)) {
            resetProcState();
            onError(ControllerError.Error.INPUT_INVALID, "");
            return;
        }

        // A value that is not a CheckCardMode throws ClassCastException here, before any reader is
        // opened.
        final CheckCardMode mode = (CheckCardMode) data.get(CHKCRD_MODE);
        // The index starts at NO_CARD, so a wait that ends with no reply and no abort yields
        // NO_CARD.
        index.set(CheckCardResult.NO_CARD.ordinal());
        // Without a timeout entry, 60 seconds is used for both the worker wait and the contactless
        // poll value.
        if (data.containsKey(CHKCRD_TIMEOUT))
            timeoutSeconds = Str.toInt((String) data.get(CHKCRD_TIMEOUT));
        else
            timeoutSeconds = DEFAULT_TIMEOUT_VALUE;

        // The worker starts once every reader is opened and waits on detectLock. Each reader's
        // reply callback sets index and notifies, so the first qualifying reply ends the wait.
        Thread worker = new Thread(new Runnable() {

            @Override
            public void run() {
                TraceLog.debug(TAG, "[detectCardInteraction] %S-Timeout: %d", mode, timeoutSeconds);
                synchronized (detectLock) {
                    try {
                        // A timeout of 0 waits until notified with no time limit. A negative
                        // timeout makes wait throw IllegalArgumentException on this thread. 60
                        // seconds gives wait(60000). A reply or an abort that came before the
                        // wait has already ended it.
                        if (index.get() == CheckCardResult.NO_CARD.ordinal() && mCurrentProcState != CommandId.CANCEL_CHECKCARD)
                            detectLock.wait(timeoutSeconds * 1000);
                        // The result is taken from the index whatever ended the wait, so an abort
                        // with no reply also yields NO_CARD here.
                        setDetectedResult(checkCardResults[index.get()]);
                    } catch (InterruptedException e) {
                        // On interruption detectedResult keeps its earlier value, NONE when
                        // started through the public entry point, and that value is still
                        // delivered.
                        e.printStackTrace();
                    }
                }

                TraceLog.debug(TAG, "[detectCardInteraction] Result: %S", detectedResult);
                Hashtable<String, String> ret = new Hashtable<String, String>();
                // Only a swipe result is decoded; every other result gets a table holding just the
                // model and serial entries.
                if (detectedResult == CheckCardResult.MSR) {
                    SysCmdClassMsr.SysFuncMsrReadAlertResponse response = new SysCmdClassMsr.SysFuncMsrReadAlertResponse(msrData);
                    // A swipe counts as good when any of the low three status bits is set;
                    // otherwise the result becomes BAD_SWIPE.
                    if ((response.getMsrStatus() & 0x07) != 0x00) {
                        TrackData trackData = new TrackData(response.getMsrData(), response.getMsrStatus());
                        ret.put(CRDRES_ENCTRACKS, trackData.getData());
                        ret.put(CRDRES_TRK1STATUS, trackData.hasPercentSegment() ? "true" : "false");
                        ret.put(CRDRES_TRK2STATUS, trackData.hasSemicolonSegment() ? "true" : "false");
                        ret.put(CRDRES_TRK3STATUS, trackData.hasAltSegment() ? "true" : "false");
                        ret.put(CRDRES_TRK1LEN, Int.toStr(trackData.getPercentSegmentLength()));
                        ret.put(CRDRES_TRK2LEN, Int.toStr(trackData.getSemicolonSegmentLength()));
                        ret.put(CRDRES_TRK3LEN, Int.toStr(trackData.getAltSegmentLength()));
                        ret.put(CRDRES_ENCTRK1, trackData.getPercentSegment());
                        ret.put(CRDRES_ENCTRK2, trackData.getSemicolonSegment());
                        ret.put(CRDRES_ENCTRK3, trackData.getAltSegment());
                        ret.put(CRDRES_CARDHOLDERNAME, trackData.getPercentField());
                        ret.put(CRDRES_SERVICECODE, trackData.getSingleCharValue());
                        ret.put(CRDRES_ENCPAN, trackData.getFirstField());

                        // masking PAN's middle digits
                        String str = trackData.getFirstField();
                        ret.put(CRDRES_PAN,str);
                        // The masked form keeps the first six and everything from index 12:
                        // "1234567890123456" gives "123456XXXXXX3456"; a PAN of 12 characters or
                        // fewer gets no masked entry.
                        if(str.length() > 12 )
                            ret.put(CRDRES_MASKEDPAN, str.substring(0, 6) + "XXXXXX" + str.substring(12));
                        ret.put(CRDRES_EXPIRYDATE, trackData.getFourCharField());

                    } else {
                        // A bad swipe still returns whatever raw stripe data came back, as hex,
                        // under the partial-track key.
                        detectedResult = CheckCardResult.BAD_SWIPE;
                        if (response.getMsrData() != null)
                            ret.put(CRDRES_PARTIALTRK, Ab.toHStr(response.getMsrData()));
                    }
                }

                // The model and serial are added to every delivered result, including NO_CARD and
                // BAD_TAP.
                if ((cb != null) && (detectedResult != CheckCardResult.CANCELLED)) {
                    ret.put(CRDRES_BID, Build.MODEL);
                    ret.put(CRDRES_SERIALNUMBER, Build.SERIAL);
                    cb.onResult(detectedResult, ret);
                }
            }
        });

        // Each mode that includes swipe opens the stripe reader.
        if ((mode == CheckCardMode.SWIPE)
                || (mode == CheckCardMode.SWIPE_OR_INSERT)
                || (mode == CheckCardMode.SWIPE_OR_TAP)
                || (mode == CheckCardMode.SWIPE_OR_INSERT_OR_TAP)) {

            // Blocking open; the read alert is issued only when the open reply is non-empty and
            // its status is positive.
            byte[] mb = ScCmdBase.call_blk(new SysCmdClassMsr.SysFuncMsrOpenRequest((byte) (0x01 | 0x02 | 0x04), (byte) 0));
            if ((Ab.nnLen(mb) > 0) && (new SysCmdClassMsr.SysFuncMsrOpenResponse(mb).getStatus() > 0)) {
                msrHandle = ScCmdBase.call(new SysCmdClassMsr.SysFuncMsrReadAlertRequest(),
                        new ScfRequestCallback() {
                            @Override
                            public void onSendComplete(int status) {
                                super.onSendComplete(status);
                                // Any send status other than 6 is only logged; the alert stays
                                // registered and detection carries on.
                                if (status != 6)
                                    TraceLog.debug(TAG, "[detectCardInteraction] MsrAlertSendError:" + status);
                            }

                            @Override
                            public void onReplyComplete(byte[] rsp) {
                                super.onReplyComplete(rsp);
                                TraceLog.debug(TAG, "[detectCardInteraction] : MSR Swiped[" + Ab.nnLen(rsp) + " bytes]");
                                // The data is copied before the index is set, so the worker finds
                                // it once it wakes with MSR.
                                msrData = Ab.clone(rsp);
                                synchronized (detectLock) {
                                    index.set(CheckCardResult.MSR.ordinal());
                                    detectLock.notify();
                                }
                            }
                        });
            }

            // A failed open only reports an error; the other readers are still tried and detection
            // goes on without the stripe bit.
            if (msrHandle <= 0) {
                ScCmdMsr.close();
                onError(ControllerError.Error.UNKNOWN, "MSR Open Failed!");
            } else {
                mCardDeviceStatus |= MSR_READY;
            }
        }

        if ((mode == CheckCardMode.INSERT)
                || (mode == CheckCardMode.SWIPE_OR_INSERT)
                || (mode == CheckCardMode.INSERT_OR_TAP)
                || (mode == CheckCardMode.SWIPE_OR_INSERT_OR_TAP)) {

            // The chip alert call is registered before the slot open request, so an insertion
            // reported after the open reaches this callback.
            iccHandle = ScCmdBase.call(new SysCmdClassSam.SysFuncSamAlertRequest(),
                    new ScfRequestCallback() {
                        @Override
                        public void onSendComplete(int status) {
                            super.onSendComplete(status);
                            if (status != 6)
                                TraceLog.debug(TAG, "[detectCardInteraction] SamAlertSendError:" + status);
                        }

                        @Override
                        public void onReplyComplete(byte[] rsp) {
                            super.onReplyComplete(rsp);
                            if (Ab.nnLen(rsp) != 0) {
                                SysCmdClassSam.SysFuncSamAlertResponse response;

                                response = new SysCmdClassSam.SysFuncSamAlertResponse(rsp);
                                // Only status 1 counts as inserted; empty replies and other
                                // statuses leave the index unchanged and do not wake the worker.
                                iccInserted = response.getStatus() == 1;
                                TraceLog.debug(TAG, "[detectCardInteraction] IccInserted:" + iccInserted);

                                if (iccInserted) {
                                    synchronized (detectLock) {
                                        index.set(CheckCardResult.INSERTED_CARD.ordinal());
                                        detectLock.notify();
                                    }
                                }
                            }
                        }
                    });

            ScCmdBase.call_null(new SysCmdClassSam.SysFuncSamOpenRequest((short) 0));
            // The handle checked is the alert call's; the result of the open request is not
            // examined.
            if (iccHandle <= 0) {
                ScCmdSam.close();
                onError(ControllerError.Error.UNKNOWN, "ICC Open Failed!");
            } else {
                mCardDeviceStatus |= ICC_READY;
            }
        }

        if ((mode == CheckCardMode.TAP)
                || (mode == CheckCardMode.SWIPE_OR_TAP)
                || (mode == CheckCardMode.INSERT_OR_TAP)
                || (mode == CheckCardMode.SWIPE_OR_INSERT_OR_TAP)) {

            // The contactless poll is issued only if the reader opens with a positive result;
            // otherwise clHandle stays at 0 and the failure branch below runs.
            if (ScCmdCl.open() > 0) {
                final byte[] commandGetStatus;
                // Packed big-endian after command byte 0x02, keeping only the low 16 bits: 60
                // seconds gives 6000 = 0x1770, sent as 0x17, 0x70.
                final int timeOutMs = timeoutSeconds * 100;

                commandGetStatus = new byte[3];
                commandGetStatus[0] = 0x02;
                commandGetStatus[1] = (byte) (((timeOutMs & 0xFF00) >>> 8) & 0xFF);
                commandGetStatus[2] = (byte) ((timeOutMs) & 0xFF);

                clHandle = ScCmdBase.call(new SysCmdClassCl.SysFuncClPollRequest(commandGetStatus),
                        new ScfRequestCallback() {
                            @Override
                            public void onSendComplete(int status) {
                                super.onSendComplete(status);
                                if(status != 6)
                                    TraceLog.debug(TAG, "[detectCardInteraction] ClPollSendError:" + status);
                            }

                            @Override
                            public void onReplyComplete(byte[] rsp) {
                                super.onReplyComplete(rsp);
                                SysCmdClassCl.SysFuncClPollResponse response;

                                if (rsp == null)
                                    TraceLog.debug(TAG, "[detectCardInteraction] ClPollReplyNull");
                                else {
                                    response = new SysCmdClassCl.SysFuncClPollResponse(rsp);
                                    synchronized (detectLock) {
                                        TraceLog.debug(TAG, "[detectCardInteraction] ClPollReply:" + response.getStatus());
                                        // Status -2 maps to MULTI_CARD_TAP_DETECTED and 1 to
                                        // TAP_CARD_DETECTED; -9 and -1 leave the index as it is;
                                        // any other status maps to BAD_TAP.
                                        switch (response.getStatus()) {
                                            case -2:
                                                index.set(CheckCardResult.MULTI_CARD_TAP_DETECTED.ordinal());
                                                break;
                                            case 1:
                                                index.set(CheckCardResult.TAP_CARD_DETECTED.ordinal());
                                                break;
                                            case -9:
                                            case -1:
                                                break;
                                            default:
                                                index.set(CheckCardResult.BAD_TAP.ordinal());
                                                break;
                                        }

                                        // Every status but -1 wakes the worker, so -9 ends the
                                        // wait with the index unchanged, which gives NO_CARD
                                        // unless another reader already set it.
                                        if (response.getStatus() != -1)
                                            detectLock.notify();
                                    }
                                }
                            }
                        });
            }

            if (clHandle <= 0) {
                ScCmdCl.close();
                onError(ControllerError.Error.UNKNOWN, "CLICC Poll Failed!");
            } else {
                mCardDeviceStatus |= CLICC_READY;
                // The ready-to-read light is signalled only after the poll call has a valid
                // handle.
                onCTLightReceived(ContactlessStatusLed.READY_TO_READ);
            }
        }

        // The mode reported is rebuilt from the readers actually opened: SWIPE_OR_TAP with a
        // failed stripe open leaves mask 4, which is reported as TAP.
        onCardInteractionDetecting(cardModes[mCardDeviceStatus]);
        worker.start();
    }

    /**
     * Indexed by the mCardDeviceStatus mask (stripe 1, chip 2, contactless 4), so each position
     * lists the readers whose bits make up that index.
     */
    private final CheckCardMode[] cardModes = {
            CheckCardMode.NONE,
            CheckCardMode.SWIPE,
            CheckCardMode.INSERT,
            CheckCardMode.SWIPE_OR_INSERT,
            CheckCardMode.TAP,
            CheckCardMode.SWIPE_OR_TAP,
            CheckCardMode.INSERT_OR_TAP,
            CheckCardMode.SWIPE_OR_INSERT_OR_TAP,
    };

    public void detectCardInteraction(final Hashtable<String, Object> data) {
        /* Params for CHKCRD_MODE must be one of the following :
         * NONE, SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
         */
        TraceLog.debug(TAG, "[detectCardInteraction] data : " + data);

        // The connected and busy checks and the state setup share one lock, so two callers cannot
        // both start a detection.
        synchronized (mSyncToken) {
            if (!mIsScConnected) {
                onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, ""); // card reader is not connected
                return;
            }

            // mStartProcState stays non-null until resetProcState runs in the result callback, so
            // a second call before the result gets DEVICE_BUSY.
            if (mStartProcState != null) {
                onError(ControllerError.Error.DEVICE_BUSY, ""); // card reader is busy
                return;
            }

            mStartProcState = CommandId.START_CHECKCARD;
            mCurrentProcState = CommandId.CARD_DETECTION;
            detectedResult = CheckCardResult.NONE;
            mCardDeviceStatus = 0x00000000;
        }

        // Cleared before the readers open, so an earlier abort does not carry over into this
        // session.
        mCancelCardRemoveDetection = false;
        detectCardInteraction(data, new CardDetectionCallback() {
            @Override
            public void onResult(CheckCardResult result, Hashtable<String, String> hashtable) {
                TraceLog.debug(TAG, "[detectCardInteraction] Result(%S) Data(%S)", result, hashtable.keySet());
                // A cancelled session closes the readers and reports only the abort;
                // onCardInteractionDetected is not called.
                if (mCurrentProcState == CommandId.CANCEL_CHECKCARD) {
                    disableAllCardsExcept(CheckCardResult.NONE);
                    resetProcState();
                    onDetectCardInteractionAborted(true);
                } else {
                    if(result == CheckCardResult.NO_CARD)
                        onMessageReceived(ControllerMessage.MessageText.TIMEOUT);
                    else if (result == CheckCardResult.INSERTED_CARD) {
                        onMessageReceived(ControllerMessage.MessageText.CARD_INSERTED);
                        // An inserted card is powered on in slot 0 and then powered off; a status
                        // of 0 or below turns the result into NOT_ICC.
                        int status = ScCmdSam.on(0, null);
                        mScCmd.call_wait_sent(new SysCmdClassSam.SysFuncSamOffRequest((short) 0));
                        if (status <= 0) {
                            result = CheckCardResult.NOT_ICC;
                            onMessageReceived(ControllerMessage.MessageText.NOT_ICC_CARD);
                        }
                    }
                    else if(result == CheckCardResult.MULTI_CARD_TAP_DETECTED)
                        onMessageReceived(ControllerMessage.MessageText.MULTIPLE_CARDS_DETECTED);
                    // Every reader is closed, including the one that detected the card, before the
                    // state is reset and the result is reported.
                    disableAllCardsExcept(CheckCardResult.NONE);
                    resetProcState();
                    onCardInteractionDetected(result, hashtable);
                }
            }
        });
    }

    public void abortDetection() {
        TraceLog.debug(TAG, "[abortDetection]");
        synchronized (mSyncToken) {
            if (!mIsScConnected) {
                onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, ""); // card reader is not connected
                return;
            }

            // Outside an active detection, the abort is ignored without any callback.
            if (mCurrentProcState != CommandId.CARD_DETECTION)
                return;
        }

        // Wakes every thread waiting on mLockCardRemove with the cancel flag already set, so they
        // can see the abort.
        synchronized (mLockCardRemove) {
            mCancelCardRemoveDetection = true;
            mLockCardRemove.notifyAll();
        }

        // The state is set while holding detectLock because the worker checks it under the same
        // lock before waiting; an abort therefore either stops the wait from starting or wakes it.
        synchronized (detectLock) {
            mCurrentProcState = CommandId.CANCEL_CHECKCARD;
            detectLock.notify();
        }
    }


    /**
     * Each of these methods is called on mHandler's thread, and an exception it throws is caught
     * and logged by this class.
     */
    public interface BaseCardDelegate extends SPDeviceDelegate{

        void onCardInteractionDetecting(CheckCardMode checkCardMode);

        void onDetectCardInteractionAborted(boolean isSuccess);

        void onCardInteractionDetected(CheckCardResult result, Hashtable<String, String> data);

        void onCTLAudioToneReceived(ContactlessStatusTone tone);

        void onCTLLightReceived(ContactlessStatusLed status);
    }
}
