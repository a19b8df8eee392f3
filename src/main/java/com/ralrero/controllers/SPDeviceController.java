/*
 * Singleton controller that connects the app to the service behind SCFunction and forwards
 * device-level requests to it. getControllerInstance creates or reuses the instance.
 * connectController asks SCFuncHelper to connect, and the ConnectionCallback sets mIsScConnected
 * and notifies the delegate. Every request first checks the connection flag and mScFunc under
 * mSyncToken and reports COMM_LINK_UNINITIALIZED when either is missing. mStartProcState serves as
 * a busy flag for getDeviceInfo and connectController. Delegate callbacks are always posted to the
 * main looper with their exceptions caught. releaseControllerInstance cancels pending home-key
 * requests, disconnects, optionally sends a reset sequence, and clears the singleton so the next
 * getControllerInstance builds a new one.
 */
package com.ralrero.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;
import com.ralrero.lib.level2.ScCmd.SCFuncHelper;
import com.ralrero.lib.level2.ScCmd.ScCmd;
import com.ralrero.lib.level2.ScCmd.ScCmdManager;
import com.ralrero.scfmanager.ApCmdClass;
import com.ralrero.scfmanager.ConnectionCallback;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassRtc;
import com.ralrero.scfmanager.SysCmdClassSys;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The controller class for communication between the Android Device and the Device hardware.
 */
public class SPDeviceController {

    /**
     * Set by getControllerInstance and set back to null by releaseControllerInstance.
     */
    protected static SPDeviceController mSPDeviceController;

    /**
     * Lock for the connection flag, the proc states and the request ids. Methods that hold it call
     * others that take it again, which works because Java monitors are reentrant.
     */
    protected Object mSyncToken = new Object();
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected SPDeviceController.SPDeviceDelegate mSPDeviceDelegate;

    protected SCFunction mScFunc;
    protected Context mContext;
    protected ScCmd mScCmd;

    protected boolean mIsScConnected = false;

    /**
     * Non-null while a command runs; getDeviceInfo and connectController refuse with DEVICE_BUSY
     * until resetProcState clears both fields.
     */
    protected Commands.CommandId mStartProcState = null;
    protected Commands.CommandId mCurrentProcState = null;

    /**
     * -1 when no request is held. A positive value is the id of the last request sent; it is
     * cancelled before a resend and on disconnect or release.
     */
    protected int mRequestId_enableHomeKey = -1;
    protected int mRequestId_disbleHomeKey = -1;

    /**
     * Starts false; releaseControllerInstance runs the disable-and-reset sequence only while it is
     * true, and the reply handler sets it back to false.
     */
    protected boolean mResetSConRelease = false;

    /**
     * Keys of the table built by getDeviceInfo, which writes the same strings literally.
     */
    public static final String DI_BATTERYLEVEL = "batteryLevel";
    public static final String DI_BATTERYPERCENT = "batteryPercentage";
    public static final String DI_BID = "bID";
    public static final String DI_PRODUCTID = "productID";
    public static final String DI_SERIALNUMBER = "serialNumber";
    public static final String DI_VENDERID = "vendorID";
    public static final String DI_HWVERSION = "hardwareVersion";
    public static final String DI_FMVERSION = "firmwareVersion";
    public static final String DI_ISCHARGING = "isCharging";
    public static final String DI_ISSUPPORTTRK1 = "isSupportedTrack1";
    public static final String DI_ISSUPPORTTRK2 = "isSupportedTrack2";
    public static final String DI_ISSUPPORTTRK3 = "isSupportedTrack3";
    public static final String DI_ISSUPPORTNFC = "isSupportedNfc";
    public static final String DI_ISUSBCONNECTED = "isUsbConnected";

    /**
     * Boolean values in the device-info table are these strings, not Boolean objects.
     */
    public static final String STS_TRUE = "true";
    public static final String STS_FALSE = "false";

    /**
     * Returns true only when connected, mScFunc is set, requestId is positive and SendSCFuncCancel
     * returns 0. A missing link is also reported through onError, while a non-positive id just
     * returns false.
     */
    private boolean cancelRequest(int requestId) {
        synchronized (this.mSyncToken) {
            String methodName = "homeKeyScfRequestCancelSilent";
            boolean bSuccess = false;
            if (!this.mIsScConnected) {
                this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
            } else {
                SCFunction scFuncInst = this.mScFunc;
                if (scFuncInst == null) {
                    this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                } else {
                    if (requestId > 0) {
                        int iResponse = scFuncInst.SendSCFuncCancel(requestId, (ScfRequestCallback)null);
                        if (iResponse != 0) {
                            TraceLog.debug("[SPDeviceController]", "%s: iResponse %d != 0 with cancel request id %d", methodName, iResponse, requestId);
                        } else {
                            bSuccess = true;
                        }
                    }

                    return bSuccess;
                }
            }

            return bSuccess;
        }
    }

    /**
     * Returns -1 after reporting an error when the link or the request is missing. Otherwise it
     * first cancels the previous request (ignoring that result) and returns what SendSCFuncRequest
     * gives, which callers treat as the new request id when it is 1 or more.
     */
    private int sendScfRequest(ScfRequest request, int requestId) {
        synchronized (this.mSyncToken) {
            if (!this.mIsScConnected) {
                this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return -1;
            } else {
                SCFunction scFuncInst = this.mScFunc;
                if (scFuncInst == null) {
                    this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                    return -1;
                } else if (request == null) {
                    this.onError(ControllerError.Error.INPUT_INVALID, "");
                    return -1;
                } else {
                    if (requestId > 0) {
                        scFuncInst.SendSCFuncCancel(requestId, (ScfRequestCallback)null);
                    }

                    return scFuncInst.SendSCFuncRequest(request, (ScfRequestCallback)null);
                }
            }
        }
    }

    public boolean homeKeyEnable() {
        synchronized (this.mSyncToken) {
            try {
                // The return value is stored even on failure, so -1 replaces the old id and a
                // later cancel is skipped.
                this.mRequestId_enableHomeKey = this.sendScfRequest(new ApCmdClass.ApFuncKeysEnableRequest(), this.mRequestId_enableHomeKey);
                return this.mRequestId_enableHomeKey >= 1;
            } catch (Exception e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                return false;
            } catch (NoClassDefFoundError e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                return false;
            }
        }
    }

    public boolean homeKeyDisable() {
        synchronized (this.mSyncToken) {
            try {
                // Same pattern as homeKeyEnable, tracked by its own id.
                this.mRequestId_disbleHomeKey = this.sendScfRequest(new ApCmdClass.ApFuncKeysDisableRequest(), this.mRequestId_disbleHomeKey);
                return this.mRequestId_disbleHomeKey >= 1;
            } catch (Exception e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                return false;
            } catch (NoClassDefFoundError e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                return false;
            }
        }
    }

    /**
     * Null and empty strings give false without touching the device; other text is passed on as
     * String.getBytes(), which uses the platform default charset.
     */
    public boolean setRtc(String aRtcString) {
        synchronized (this.mSyncToken) {
            String methodName = "setRtc";
            boolean bSuccess = false;

            try {
                if (aRtcString == null) {
                    TraceLog.debug("[SPDeviceController]", "%s: aRtcString == null", methodName);
                } else if (aRtcString.isEmpty()) {
                    TraceLog.debug("[SPDeviceController]", "%s: aRtcString.isEmpty", methodName);
                } else {
                    bSuccess = this.setRtcBytes(aRtcString.getBytes());
                }
            } catch (Exception e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                bSuccess = false;
            } catch (NoClassDefFoundError e) {
                TraceLog.debug("[SPDeviceController]", e.toString());
                bSuccess = false;
            }

            return bSuccess;
        }
    }

    /**
     * Requires the loader version with dots removed to be strictly above 1013. "1.02.3" becomes
     * 1023 and passes, "1.01.3" becomes 1013 and fails, and the "1.00.0" returned when the package
     * is absent becomes 1000 and fails. Text that does not parse as a number gives false.
     */
    private boolean setRtcBytes(byte[] aRtcBytes) {
        synchronized (this.mSyncToken) {
            String methodName = "setRtc";

            // The connection checks come before the version lookup, so a disconnected controller
            // reports COMM_LINK_UNINITIALIZED.
            if (!this.mIsScConnected) {
                this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return false;
            }

            if (this.mScFunc == null) {
                this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return false;
            }

            final long klVersion = 1013;
            long mposLoaderVersionValue = -1;
            String strMposLoaderVersion = this.getMposLoaderVersion();
            if (strMposLoaderVersion == null) {
                TraceLog.debug("[SPDeviceController]", "%s: strMposLoaderVersion == null", methodName);
                return false;
            }

            // An unpadded fallback such as "1.2" becomes 12 and fails the threshold.
            String string = strMposLoaderVersion.replace(".", "");
            try {
                mposLoaderVersionValue = Long.parseLong(string);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if(mposLoaderVersionValue <= klVersion) {
                TraceLog.debug("[SPDeviceController]", "%s: mposLoaderVersionValue %d <= %d", methodName, mposLoaderVersionValue, klVersion);
                return false;
            }

            if (aRtcBytes == null) {
                TraceLog.debug("[SPDeviceController]", "%s: aRtcBytes == null", methodName);
                return false;
            }

            SysCmdClassRtc.SysFuncRtcSetRequest request = new SysCmdClassRtc.SysFuncRtcSetRequest(aRtcBytes);
            // call_blk blocks while mSyncToken is held, so every other synchronized method waits
            // for this reply.
            byte[] aSpiResponse = this.mScCmd.call_blk(request);
            // A non-positive Ab.nnLen result means there is no reply to parse.
            if(Ab.nnLen(aSpiResponse) <= 0) {
                return false;
            }

            SysCmdClassRtc.SysFuncRtcSetResponse response = new SysCmdClassRtc.SysFuncRtcSetResponse(aSpiResponse);
            // Only a status of exactly 1 counts as success.
            return response.getStatus() == 1;
        }
    }

    /**
     * Takes the text after the last '_' in versionName and pads the middle part to two digits. For
     * example, "x_1.2.3" gives "1.02.3". Text that is not three dot-separated integers is given
     * as it is, so "x_1.2" gives "1.2".
     * If the package is absent, it returns "1.00.0".
     */
    private String getMposLoaderVersion() {
        String tmsPackageStr = "com.ralrero.mposloader";
        StringBuilder ans = new StringBuilder();
        PackageInfo info = null;
        try {
            info = mContext.getPackageManager().getPackageInfo(tmsPackageStr, 0);
        } catch (PackageManager.NameNotFoundException e) {
            TraceLog.debug("[SPDeviceController]", "Could not find tms package " + tmsPackageStr);
        }

        if (info != null) {
            String inf = info.versionName.substring(info.versionName.lastIndexOf('_') + 1);
            String[] data = inf.split(Pattern.quote("."), 3);
            try {
                // %1d and %02d set minimum widths only, so "1.123.4" stays "1.123.4";
                // RuntimeException covers both a non-number and fewer than three parts.
                ans.append(String.format("%1d.%02d.%1d", Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2])));
            } catch (RuntimeException e) {
                ans.append(inf);
            }
        } else
            ans.append("1.00.0");

        return ans.toString();
    }

    protected SPDeviceController(Context context, SPDeviceController.SPDeviceDelegate delegate) {
        TraceLog.debug("[SPDeviceController]", "[SPDeviceController]");
        // Keeps the application context, which outlives any Activity context passed in.
        this.mContext = context.getApplicationContext();
        this.mSPDeviceDelegate = delegate;
        this.mScFunc = SCFuncHelper.getInstance(this.mContext).getSCFunc();
        // The ScCmd used by setRtcBytes is built on the same SCFunction and also registered with
        // ScCmdManager.init.
        this.mScCmd = new ScCmd(this.mScFunc);
        ScCmdManager.init(this.mScCmd);
    }

    protected boolean getIsScConnected() {
        synchronized (this.mSyncToken) {
            return this.mIsScConnected;
        }
    }

    /**
     * Returns the new state.
     */
    protected boolean setIsScConnected(boolean newState) {
        synchronized (this.mSyncToken) {
            this.mIsScConnected = newState;
            return this.mIsScConnected;
        }
    }

    protected void resetProcState() {
        synchronized (this.mSyncToken) {
            this.mStartProcState = null;
            this.mCurrentProcState = null;
        }
    }

    /**
     * Logs first, then posts to the main thread, where an exception thrown by the delegate is
     * caught and logged. %S prints each argument in upper case.
     */
    protected void onError(final ControllerError.Error error, final String addInfo) {
        TraceLog.debug("[SPDeviceController]", "[onError] S(%S) C(%S) State(%S) Msg(%S)", this.mStartProcState, this.mCurrentProcState, error, addInfo);

        this.mHandler.post(new Runnable() {
            public void run() {
                try {
                    SPDeviceController.this.mSPDeviceDelegate.onError(error, addInfo);
                } catch (Exception e) {
                    TraceLog.debug("[SPDeviceController]", "[onError] Exception");
                }

            }
        });
    }

    /**
     * Called from the connection callback once the service is up; this and the following notifiers
     * all post to the main looper and catch delegate exceptions.
     */
    protected void onSPIConnected() {
        TraceLog.debug("[SPDeviceController]", "[onControllerConnected]");

        this.mHandler.post(new Runnable() {
            public void run() {
                try {
                    SPDeviceController.this.mSPDeviceDelegate.onControllerConnected();
                } catch (Exception e) {
                    TraceLog.debug("[SPDeviceController]", "[onControllerConnected] Exception");
                }

            }
        });
    }

    protected void onSPIDisconnected() {
        TraceLog.debug("[SPDeviceController]", "[onControllerDisconnected]");

        this.mHandler.post(new Runnable() {
            public void run() {
                try {
                    SPDeviceController.this.mSPDeviceDelegate.onControllerDisconnected();
                } catch (Exception e) {
                    TraceLog.debug("[SPDeviceController]", "[onControllerDisconnected] Exception");
                }

            }
        });
    }

    protected void onDeviceInfoReceived(final Hashtable<String, String> deviceInfoTable) {
        TraceLog.debug("[SPDeviceController]", "[onDeviceInfoReceived] deviceInfoTable : " + deviceInfoTable);

        this.mHandler.post(new Runnable() {
            public void run() {
                try {
                    SPDeviceController.this.mSPDeviceDelegate.onDeviceInfoReceived(deviceInfoTable);
                } catch (Exception e) {
                    TraceLog.debug("[SPDeviceController]", "[onDeviceInfoReceived] Exception");
                }

            }
        });
    }

    protected void onMessageReceived(final ControllerMessage.MessageText messageText) {
        TraceLog.debug("[SPDeviceController]", "[onMessageReceived] messageText : " + messageText);

        this.mHandler.post(new Runnable() {
            public void run() {
                try {
                    SPDeviceController.this.mSPDeviceDelegate.onMessageReceived(messageText);
                } catch (Exception e) {
                    TraceLog.debug("[SPDeviceController]", "[onMessageReceived] Exception");
                }

            }
        });
    }

    /**
     * A delegate is required on every call, but a context only on the first. Later calls replace
     * the delegate on the existing instance and ignore the context they are given.
     */
    public static SPDeviceController getControllerInstance(Context context, SPDeviceController.SPDeviceDelegate delegate) {
        TraceLog.debug("[SPDeviceController]", "[getControllerInstance] context : " + context + ", delegate : " + delegate);
        if(delegate == null) {
            throw new IllegalArgumentException("delegate cannot be null");
        }
        if (mSPDeviceController == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            TraceLog.debug("[SPDeviceController]", "[getControllerInstance] new");
            mSPDeviceController = new SPDeviceController(context, delegate);
        } else {
            mSPDeviceController.mSPDeviceDelegate = delegate;
        }
        return mSPDeviceController;
    }

    public static boolean isDebugLogEnabled() {
        boolean returnValue = TraceLog.isEnabled();
        TraceLog.debug("[SPDeviceController]", "[isDebugLogEnabled] result : " + returnValue);
        return returnValue;
    }

    public static void enableDebugLog(boolean enable) {
        // Passes the API version string to TraceLog.init.
        TraceLog.init(enable, getApiVersion());
    }

    public static void log(String tag, String format, Object... args) {
        TraceLog.debug(tag, format, args);
    }

    public static String getApiVersion() {
        String versionStr = "0.03.1";
        TraceLog.debug("[SPDeviceController]", "[getApiVersion] versionStr " + versionStr);
        return versionStr;
    }

    /**
     * Fails with COMM_LINK_UNINITIALIZED when disconnected and with DEVICE_BUSY while another
     * command runs. Otherwise it marks itself busy, builds the table outside the lock, clears the
     * busy state and posts the table to the delegate.
     */
    public void getDeviceInfo() {
        TraceLog.debug("[SPDeviceController]", "[getDeviceInfo] S(%S) C(%S)", this.mStartProcState, this.mCurrentProcState);

        synchronized (this.mSyncToken) {
            if (!this.mIsScConnected) {
                this.onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
                return;
            }

            if (this.mStartProcState != null) {
                this.onError(ControllerError.Error.DEVICE_BUSY, "");
                return;
            }

            this.mCurrentProcState = this.mStartProcState = Commands.CommandId.START_GETDEVICEINFO;
        }

        Hashtable<String, String> deviceInfoTable = new Hashtable();
        IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // A null receiver makes registerReceiver return the current sticky battery intent without
        // registering anything.
        Intent batteryStatus = this.mContext.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);
        // Float division; for example level 1 and scale 2 give 0.5, which is stored below as a
        // percentage of 50, truncated by the int cast.
        float batteryLevel = (float) level / (float) scale;
        int status = batteryStatus.getIntExtra("status", -1);
        // A full battery also counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // "batteryLevel" holds the raw level extra, not the ratio.
        deviceInfoTable.put("batteryLevel", Int.toStr(level));
        deviceInfoTable.put("batteryPercentage", Int.toStr((int) (batteryLevel * 100.0F)));
        deviceInfoTable.put("isCharging", isCharging ? STS_TRUE : STS_FALSE);
        // The track and NFC support flags are always "true" and USB is always "false", whatever
        // the hardware.
        deviceInfoTable.put("isSupportedTrack1", STS_TRUE);
        deviceInfoTable.put("isSupportedTrack2", STS_TRUE);
        deviceInfoTable.put("isSupportedTrack3", STS_TRUE);

        // The manufacturer text is converted with Str.toAb and then with Ab.toHStr; the other
        // Build fields are stored as they are.
        deviceInfoTable.put("vendorID", Ab.toHStr(Str.toAb(Build.MANUFACTURER)));
        deviceInfoTable.put("bID", Build.MODEL);
        deviceInfoTable.put("hardwareVersion", Build.BOARD);
        deviceInfoTable.put("serialNumber", Build.SERIAL);
        deviceInfoTable.put("productID", Build.PRODUCT);
        deviceInfoTable.put("firmwareVersion", getMposLoaderVersion());
        deviceInfoTable.put("isUsbConnected", STS_FALSE);
        deviceInfoTable.put("isSupportedNfc", STS_TRUE);

        // Cleared before posting, so the delegate may start another command from within its
        // callback.
        this.resetProcState();
        this.onDeviceInfoReceived(deviceInfoTable);
    }

    /**
     * Only refuses when busy. mIsScConnected is not set here but in onServiceConnected, so
     * requests made before that callback report COMM_LINK_UNINITIALIZED.
     */
    public void connectController() {
        TraceLog.debug("[SPDeviceController]", "[connectController]");

        synchronized (this.mSyncToken) {
            if (this.mStartProcState != null) {
                this.onError(ControllerError.Error.DEVICE_BUSY, "");
                return;
            }

            SCFuncHelper.Connect(new ConnectionCallback() {
                public void onServiceConnected() {
                    TraceLog.debug("[SPDeviceController]", "[connectController] onServiceConnected");
                    SPDeviceController.this.setIsScConnected(true);
                    // The connect callback also clears any leftover busy state; the disconnect
                    // callback leaves it alone.
                    SPDeviceController.this.resetProcState();
                    SPDeviceController.this.onSPIConnected();
                }

                public void onServiceDisconnected() {
                    TraceLog.debug("[SPDeviceController]", "[connectController] onServiceDisconnected");
                    SPDeviceController.this.setIsScConnected(false);
                    SPDeviceController.this.onSPIDisconnected();
                }
            });
        }
    }

    /**
     * An id goes back to -1 only when its cancel succeeds, so a failed cancel keeps the id for a
     * later attempt. While disconnected, each held id also triggers a COMM_LINK_UNINITIALIZED
     * error callback.
     */
    private void cancelHomeKeyRequests() {
        synchronized (this.mSyncToken) {

            String methodName = "safeFreeAllHomeKeyScfRequests";
            if (this.mRequestId_enableHomeKey > 0) {
                if (!this.cancelRequest(this.mRequestId_enableHomeKey)) {
                    TraceLog.debug("[SPDeviceController]", "%s: id %d, cancel enable home key request FAIL", methodName, this.mRequestId_enableHomeKey);
                } else {
                    this.mRequestId_enableHomeKey = -1;
                }
            }

            if (this.mRequestId_disbleHomeKey > 0) {
                if (!this.cancelRequest(this.mRequestId_disbleHomeKey)) {
                    TraceLog.debug("[SPDeviceController]", "%s: id %d, cancel disable home key request FAIL", methodName, this.mRequestId_disbleHomeKey);
                } else {
                    this.mRequestId_disbleHomeKey = -1;
                }
            }
        }
    }

    public void disconnectController() {
        TraceLog.debug("[SPDeviceController]", "[disconnectController]");

        // Cancels run first because cancelRequest needs the connection flag still set.
        this.cancelHomeKeyRequests();
        SCFuncHelper.Disconnect();
        // The flag is cleared right away, without waiting for onServiceDisconnected.
        this.setIsScConnected(false);
    }

    public void releaseControllerInstance() {
        TraceLog.debug("[SPDeviceController]", "[releaseControllerInstance]");

        this.cancelHomeKeyRequests();
        // The service is disconnected only when currently connected.
        if (this.getIsScConnected()) {
            SCFuncHelper.Disconnect();
        }

        if (this.mResetSConRelease) {
            try {
                // Two steps: the disable request is sent first, and only when its reply arrives is
                // the reset request sent and mResetSConRelease cleared.
                this.mScFunc.SendSCFuncRequest(new SysCmdClassSys.SysFuncDisableDlWinRequest(), new ScfRequestCallback() {
                    public void onSendComplete(int status) {
                        super.onSendComplete(status);
                    }

                    public void onReplyComplete(byte[] response) {
                        super.onReplyComplete(response);
                        SPDeviceController.this.mScFunc.SendSCFuncRequest(new ApCmdClass.ApFuncSCResetRequest(), (ScfRequestCallback) null);
                        SPDeviceController.this.mResetSConRelease = false;
                        TraceLog.debug("[SPDeviceController]", "SC Reseted");
                    }
                });
            } catch (Exception e) {
                TraceLog.debug("[SPDeviceController]", "SysFuncDisableDlWinRequest Exception %s", e);
            } catch (Error e) {
                TraceLog.debug("[SPDeviceController]", "SysFuncDisableDlWinRequest Error");
            }
        }
        // The singleton is dropped at once, before any reset reply arrives, so a later
        // getControllerInstance builds a fresh instance while the reply can still reach this one.
        mSPDeviceController = null;
    }

    /**
     * Callbacks from this controller reach the implementation through mHandler on the main thread.
     */
    public interface SPDeviceDelegate {
        void onError(ControllerError.Error error, String addInfo);

        void onControllerConnected();

        void onControllerDisconnected();

        void onDeviceInfoReceived(Hashtable<String, String> deviceInfoTable);

        void onMessageReceived(ControllerMessage.MessageText messageText);
    }
}
