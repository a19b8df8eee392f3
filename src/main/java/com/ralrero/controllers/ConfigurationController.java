/*
 * Offers CAPK and AID configuration on one shared controller and reports results through
 * ConfigurationDelegate callbacks. Each asynchronous request first checks, under mSyncToken, that
 * the link is connected and no command is running. It then stores its command id in
 * mStartProcState and mCurrentProcState and does the CapkManager work on a new thread. That thread
 * calls resetProcState and then a notify method, which posts the delegate call through mHandler.
 * While mStartProcState is set, any further request gets DEVICE_BUSY through onError. updateAllAid
 * and updateAllCapk instead run on the caller's thread, reading fixed-size records from a stream
 * and sending each one to the kernel through KnlCmd.knlSetup.
 */
package com.ralrero.controllers;

import android.content.Context;
import android.os.Build;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.KnlCmd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ConfigurationController extends SPDeviceController {

	/**
	 * One callback per asynchronous operation; each completed request produces exactly one of
	 * these calls, while a request rejected by the connection or busy check produces none.
	 */
	public interface ConfigurationDelegate extends SPDeviceDelegate {
		public abstract void onAllCapkReceived(List<CAPK> capkList);
		public abstract void onCapkInfoReceived(CAPK capk);
		public abstract void onCapkUpdated(boolean blnUpdated);
		public abstract void onCapkRemoved(boolean blnRemoved);
		public abstract void onAllAidReceived(Hashtable<String, String> data);
		public abstract void onAidInfoReceived(Hashtable<String, Object> data);
		public abstract void onAidUpdated(Hashtable<String, ConfigurationStatus> data);
	}

	/**
	 * Replaced by getControllerInstance whenever the shared instance is reused, so callbacks
	 * always go to the most recently supplied listener.
	 */
	protected ConfigurationDelegate delegate;

	/**
	 * Protected so that instances come from getControllerInstance; the listener is kept here with
	 * its ConfigurationDelegate type, so the notify methods can reach the configuration callbacks.
	 */
	protected ConfigurationController(Context context, ConfigurationDelegate listener) {
		super(context, listener);
		TraceLog.debug("[ConfigurationController]", "[ConfigurationController]");
		this.delegate = listener;
	}

	/**
	 * Every notify method follows this pattern: log, then post the delegate call to mHandler so it
	 * runs on that handler's thread rather than on the worker thread. Any exception thrown by the
	 * delegate is caught and only logged, so it cannot escape the posted Runnable.
	 */
	protected void notifyAllCapkReceived(final List<CAPK> capkList) {
		TraceLog.debug("[ConfigurationController]", "[onAllCapkReceived] capkList : " + capkList);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onAllCapkReceived(capkList);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onAllCapkReceived] Exception");
				}
			}
		});
	}

	protected void notifyCapkInfoReceived(final CAPK capk) {
		TraceLog.debug("[ConfigurationController]", "[onCapkInfoReceived] capk : " + capk);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onCapkInfoReceived(capk);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onCapkInfoReceived] capk : " + capk);
				}
			}
		});
	}

	protected void notifyCapkUpdated(final boolean isSuccess) {
		TraceLog.debug("[ConfigurationController]", "[onCapkUpdated] isSuccess : " + isSuccess);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onCapkUpdated(isSuccess);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onCapkUpdated] Exception");
				}
			}
		});
	}

	protected void notifyCapkRemoved(final boolean isSuccess) {
		TraceLog.debug("[ConfigurationController]", "[onCapkRemoved] isSuccess : " + isSuccess);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onCapkRemoved(isSuccess);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onCapkRemoved] Exception");
				}
			}
		});
	}

	protected void notifyAllAidReceived(final Hashtable<String, String> data) {
		TraceLog.debug("[ConfigurationController]", "[onAllAidReceived] data : " + data);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onAllAidReceived(data);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onAllAidReceived] Exception");
				}
			}
		});
	}

	protected void notifyAidInfoReceived(final Hashtable<String, Object> data) {
		TraceLog.debug("[ConfigurationController]", "[onAidInfoReceived] data : " + data);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onAidInfoReceived(data);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onAidInfoReceived] Exception");
				}
			}
		});
	}

	protected void notifyAidUpdated(final Hashtable<String, ConfigurationStatus> data) {
		TraceLog.debug("[ConfigurationController]", "[onAidUpdated] data : " + data);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					delegate.onAidUpdated(data);
				} catch (Exception e) {
					TraceLog.debug("[ConfigurationController]", "[onAidUpdated] Exception");
				}
			}
		});
	}

	/**
	 * The null-listener check runs first, so it throws even when an instance already exists. The
	 * first call creates the instance and needs a non-null context. Later calls ignore context and
	 * only swap the delegate, so all callers share one controller and the latest listener receives
	 * every callback.
	 */
	public static ConfigurationController getControllerInstance(Context context, ConfigurationDelegate listener) {

		TraceLog.debug("[ConfigurationController]", "[getControllerInstance] context : " + context + ", listener : " + listener);

		if (listener == null) {

			throw new IllegalArgumentException("ConfigurationDelegate cannot be null");
		}

		if (mSPDeviceController == null) {

			if (context != null) {

				mSPDeviceController = new ConfigurationController(context, listener);
			}
			else {

				throw new IllegalArgumentException("Context cannot be null");
			}
		}
		else {

			((ConfigurationController) mSPDeviceController).delegate = listener;
		}

		return (ConfigurationController) mSPDeviceController;
	}

	/**
	 * Sends a key-loading setup with a six-byte zero-filled argument to the chosen kernel; neither
	 * the reply nor the return code is checked. updateAllCapk calls this for both kernels before
	 * it loads any keys.
	 */
	protected void clearKernelConfig(boolean isContactless) {

		DIoAb reply = new DIoAb();

		byte[] keyIdxRid = new byte[6];
		Arrays.fill(keyIdxRid, (byte) 0);

		KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_KEY_LOADING, keyIdxRid, reply);
	}

	/**
	 * Like the other overloads without a boolean, this passes false, selecting the contact kernel.
	 */
	public void getAllCapk() {

		this.getAllCapk(false);
	}

	/**
	 * The connection check, the busy check and the state assignment all sit in one mSyncToken
	 * block, so two callers cannot both pass the busy check. The same guard opens each
	 * asynchronous method below.
	 */
	public void getAllCapk(final boolean isContactless) {

		TraceLog.debug("[ConfigurationController]", "[getAllCapk]");

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			// Both fields get the command id; a non-null mStartProcState is what later requests
			// treat as busy.
			mCurrentProcState = mStartProcState = Commands.CommandId.GET_CAPK_LIST;
		}

		Thread processor = new Thread() {
			public void run() {

				// The blocking CapkManager call runs on this worker thread, so getAllCapk returns
				// to its caller at once.
				List<CAPK> capkList = CapkManager.getAllCapk(isContactless);

				// Called before the notify post, so the reset has already happened by the time the
				// delegate runs.
				resetProcState();

				notifyAllCapkReceived(capkList);
			}
		};

		processor.start();
	}

	public void getCapkInfo(String index) {

		this.getCapkInfo(false , index);
	}

	public void getCapkInfo(final boolean isContactless, final String index) {

		TraceLog.debug("[ConfigurationController]", "[getCapkInfo] location : " + index);

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.GET_CAPK_DETAIL;
		}

		Thread processor = new Thread() {
			public void run() {

				CAPK capk = CapkManager.getCapkInfo(isContactless, index);

				resetProcState();

				notifyCapkInfoReceived(capk);
			}
		};

		processor.start();
	}

	public void updateCapk(CAPK capk) {

		this.updateCapk(false , capk);
	}

	/**
	 * The boolean returned by CapkManager.updateCapk is the only result and is delivered through
	 * onCapkUpdated.
	 */
	public void updateCapk(final boolean isContactless, final CAPK capk) {

		TraceLog.debug("[ConfigurationController]", "[updateCapk] CAPK : " + capk);

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.UPDATE_CAPK;
		}

		Thread processor = new Thread() {
			public void run() {

				boolean isSuccess = CapkManager.updateCapk(isContactless, capk);

				resetProcState();

				notifyCapkUpdated(isSuccess);
			}
		};

		processor.start();
	}

	public void removeCapk(Hashtable<String, String> data) {

		this.removeCapk(false , data);
	}

	/**
	 * data goes unchanged to CapkManager.removeCapk; this class does not check which keys it
	 * holds.
	 */
	public void removeCapk(final boolean isContactless, final Hashtable<String, String> data) {

		TraceLog.debug("[ConfigurationController]", "[removeCapk] data : " + data);

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.REMOVE_CAPK;
		}

		Thread processor = new Thread() {
			public void run() {

				boolean isSuccess = CapkManager.removeCapk(isContactless, data);

				resetProcState();

				notifyCapkRemoved(isSuccess);
			}
		};

		processor.start();
	}

	public void getAllAid() {

		this.getAllAid(false);
	}

	/**
	 * The table delivered through onAllAidReceived comes from CapkManager.getCapkTable.
	 */
	public void getAllAid(final boolean isContactless) {

		TraceLog.debug("[ConfigurationController]", "[getAllAid]");

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.GET_ALLAIDLIST;
		}

		Thread processor = new Thread() {
			public void run() {

				Hashtable<String, String> allAidTable = CapkManager.getCapkTable(isContactless);

				resetProcState();

				notifyAllAidReceived(allAidTable);
			}
		};

		processor.start();
	}

	public void getAidInfo(String aid) {

		this.getAidInfo(false , aid);
	}

	/**
	 * appIndex goes to CapkManager.getCapkDetail, and the resulting map is delivered through
	 * onAidInfoReceived.
	 */
	public void getAidInfo(final boolean isContactless, final String appIndex) {

		TraceLog.debug("[ConfigurationController]", "[getAidInfo] appIndex : " + appIndex);

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.GET_AID;
		}

		Thread processor = new Thread() {
			public void run() {

				Hashtable<String, Object> aidInfo = CapkManager.getCapkDetail(isContactless, appIndex);

				resetProcState();

				notifyAidInfoReceived(aidInfo);
			}
		};

		processor.start();
	}

	/**
	 * The worker writes an eight-byte IFDSN to the kernel, ignoring the reply. It then reports
	 * SUCCESS if CapkManager.hasCapkData returns true and TAG_NOT_WRITTEN_CORRECTLY otherwise. The
	 * status goes in a one-entry map under KEY_ACTION and is delivered through onAidUpdated.
	 */
	public void removeAllAid(final boolean isContactless) {

		TraceLog.debug("[ConfigurationController]", "[removeAllAid]");

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.UPDATE_AID;
		}

		Thread processor = new Thread() {
			public void run() {

				ConfigurationStatus status;

				DIoAb reply = new DIoAb();

				// Padding with eight '0' characters keeps substring(0, 8) from failing on a short
				// serial. A serial of "AB12" becomes "AB1200000000" and is cut to "AB120000",
				// while a longer serial keeps only its first eight characters.
				String ifdsn = Build.SERIAL + "00000000";

				KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_IFDSN_RW, ifdsn.substring(0, 8).getBytes(), reply);

				if (CapkManager.hasCapkData(isContactless)) {

					status = ConfigurationStatus.SUCCESS;
				} else {

					status = ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY;
				}

				Hashtable<String, ConfigurationStatus> statusMap = new Hashtable<>();
				statusMap.put(ConfigurationController.KEY_ACTION, status);

				resetProcState();

				notifyAidUpdated(statusMap);
			}
		};

		processor.start();
	}

	public void updateAid(Hashtable<String, String> data) {

		this.updateAid(false , data);
	}

	/**
	 * The per-entry status map from CapkManager.loadCapkStatus is delivered unchanged through
	 * onAidUpdated, the same callback removeAllAid uses.
	 */
	public void updateAid(final boolean isContactless, final Hashtable<String, String> data) {

		TraceLog.debug("[ConfigurationController]", "[updateAid] data : " + data);

		synchronized (mSyncToken) {

			if (mIsScConnected == false) {

				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if (mStartProcState != null) {

				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = mStartProcState = Commands.CommandId.UPDATE_AID;
		}

		Thread processor = new Thread() {
			public void run() {

				Hashtable<String, ConfigurationStatus> statusMap = CapkManager.loadCapkStatus(isContactless, data);

				resetProcState();

				notifyAidUpdated(statusMap);
			}
		};

		processor.start();
	}

	/**
	 * Key under which removeAllAid stores its single ConfigurationStatus.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_AID = "aid";
	public static final String KEY_APPINDEX = "appIndex";
	public static final String KEY_APPVERSION = "appVersion";
	public static final String KEY_ETYPE = "eType";
	public static final String KEY_TID = "tid";

	public static final String ACTION_UPDATE = "UPDATE";
	public static final String ACTION_REMOVE = "REMOVE";

	public static final String KEY_CONTACTTACDEFAULT = "contactTACDefault";
	public static final String KEY_CONTACTTACDENIAL = "contactTACDenial";
	public static final String KEY_CONTACTTACONLINE = "contactTACOnline";
	public static final String KEY_CONTACTLESSTACDEFAULT = "contactlessTACDefault";
	public static final String KEY_CONTACTLESSTACDENIAL = "contactlessTACDenial";
	public static final String KEY_CONTACTLESSTACONLINE = "contactlessTACOnline";
	public static final String KEY_DEFAULTTDOL = "defaultTDOL";
	public static final String KEY_DEFAULTDDOL = "defaultDDOL";
	public static final String KEY_CONTACTLESSTRANSACTIONLIMIT = "contactlessTransactionLimit";
	public static final String KEY_CONTACTLESSTRANSACTIONLIMITODCV = "contactlessTransactionLimitODCV";
	public static final String KEY_CONTACTLESSCVMREQUIREDLIMIT = "contactlessCVMRequiredLimit";
	public static final String KEY_CONTACTLESSFLOORLIMIT = "contactlessFloorLimit";
	public static final String KEY_TERMINALFLOORLIMIT = "terminalFloorLimit";
	public static final String KEY_TERMINALCAPABILITIES = "terminalCapabilities";
	public static final String KEY_ADDITTERMCAPABILITIES = "additTermCapabilities";
	public static final String KEY_OVERSEAFLOORLIMIT = "overseaFloorLimit";
	public static final String KEY_TERMINALCOUNTRYCODE = "terminalCountryCode";
	public static final String KEY_TERMINALRISKMGMDATA = "terminalRiskMgmData";
	public static final String KEY_TRANSCURRENCYCODE = "transCurrencyCode";
	public static final String KEY_CLT_COMBINATION_OPTIONS = "combinationOptions";
	public static final String KEY_CLT_KERNEL_INFO = "contactlessKernelInfo";
	public static final String KEY_EBITFIELD = "eBitField";
	public static final String KEY_ERSBTHRESH = "eRSBThresh";
	public static final String KEY_ERSTARGET = "eRSTarget";
	public static final String KEY_ERSBMAX = "eRSBMax";

	public static final String KEY_TERMINALTYPE = "terminalType";
	public static final String KEY_XP_TERM_CAP = "xpTermCap";

	public static final String KEY_XP_TXN_CAP = "xpTxnCap";
	public static final String KEY_TTQORPUNATC = "ttqOrPunatc";
	public static final String KEY_TRANSACTIONTYPE = "transactionType";
	public static final String KEY_PWAVEENCHANCEDDDAIDR = "pwaveEnchancedDDAIdr";
	public static final String KEY_PWAVECVMREQUIREMENT = "pwaveCVMRequirement";
	public static final String KEY_PWAVEDISPOFFLFUNDIDR = "pwaveDispOfflFundIdr";
	public static final String KEY_CLTTERMENTRYCAP = "cltTermEntryCap";
	public static final String KEY_CLTVFLAG = "cltVFlag";
	public static final String KEY_CLTPPINFLAG = "cltPpInFlag";
	public static final String KEY_ACQUIRERIDENTIFIER = "acquirerIdentifier";
	public static final String KEY_TRANSCURRENCYEXPONENT = "transCurrencyExponent";
	public static final String KEY_MERCHANTNAMEANDLOCATION = "merchantNameAndLocation";
	public static final String KEY_MERCHANTCATCODE = "merchantCatCode";
	public static final String KEY_MERCHANTIDENTIFIER = "merchantIdentifier";

	public static final String KEY_MC_CVMCAP_CVMREQ = "mcCvmCapCvmReq";
	public static final String KEY_MC_CVMCAP_NOCVMREQ = "mcCvmCapNoCvmReq";
	public static final String KEY_MC_KERNEL_CFG = "mcKernelCfg";
	public static final String KEY_MC_SECURITY_CAP = "mcSecurityCap";
	public static final String KEY_MCTCC_JSTIP = "mcTCCjsTIP";

	public static final String KEY_CUSTOM_TLV = "customTlvData";

	/**
	 * Result values per configuration entry; removeAllAid produces only SUCCESS or
	 * TAG_NOT_WRITTEN_CORRECTLY.
	 */
	public enum ConfigurationStatus {
		SUCCESS,
		INVALID_TLV_FORMAT,
		TAG_NOT_FOUND,
		INVALID_LENGTH,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE,
		LENGTH_INCORRECT,
		TLV_INCORRECT
	}

    /**
     * Runs on the caller's thread and makes none of the connection or busy checks the asynchronous
     * methods make. It sets the IFDSN, clears the kernel's AIDs with CLCMD_CLR_AID, loads each
     * valid record with CLCMD_LOAD_AID and ends with CLCMD_CLOSE_LOAD. The result starts true and
     * turns false only when a load returns nonzero; records with a wrong header are skipped
     * without changing it.
     */
    public boolean updateAllAid(boolean isContactless, byte[] ifdsn, InputStream inputStream) {

		TraceLog.debug("[ConfigurationController]", "[updateAllAid] CL[%S] IFDSN:[%S]", isContactless ? "TRUE" : "FALSE", Ab.toStr(ifdsn));

        boolean isSuccess = true;

        DIoAb reply = new DIoAb();

        String ifd = Build.SERIAL + "00000000";

        // A null ifdsn falls back to the padded device serial cut to eight bytes, as in
        // removeAllAid; a non-null ifdsn is sent at whatever length it has.
        KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_IFDSN_RW, ((ifdsn == null) ? ifd.substring(0, 8).getBytes() : ifdsn), reply);
        KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_CLR_AID, null, reply);

        // Each record's first five bytes must equal the header for the chosen kernel, compared
        // byte for byte by Ab.isEqual.
        byte[] contactHeader = {(byte) 0x02, (byte) '&', (byte) 0x08, (byte) 0x02, (byte) '#'};
        byte[] contactlessHeader = {(byte) 0x02, (byte) 'd', (byte) 0x15, (byte) 0x02, (byte) 'a'};

        // Both record types send 223 bytes. Contact bodies start at offset 5, so 5 + 223 = 228
        // fills the record exactly. Contactless bodies start at 0x0B (11) and end at byte 233, so
        // the last 32 of the 266 bytes are not sent.
        int dataSize = 223;

        try {
            // Fixed-size AID records: 266 bytes for contactless, 228 bytes for contact
            byte[] inputBuffer = new byte[isContactless ? 266 : 228];
            int len = 0;
            // len is also written by the inner read loop, so once a read returns -1 this loop ends
            // after the current pass.
            while (len != -1) {

                byte[] rs = null;

                // A record may come in several reads, which fill the buffer; a final partial
                // record is skipped.
                int got = 0;
                while (got < inputBuffer.length && (len = inputStream.read(inputBuffer, got, inputBuffer.length - got)) != -1) {
                    got += len;
                }
                if (got == inputBuffer.length) {

                    boolean isValid = Ab.isEqual(inputBuffer, (isContactless ? contactlessHeader : contactHeader), 5);

                    if (isValid) {

                        int apduStartIndex = isContactless ? 0x0B : 0x05;
                        byte[] body = Ab.sub(inputBuffer, apduStartIndex, dataSize);

                        // A failed load only clears isSuccess; the loop goes on and later records
                        // are still sent.
                        if (KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_LOAD_AID, Ab.cat(rs, body), reply) != 0x00) {

                            isSuccess = false;
                        }
                    }

                    // Logs the header and the first 23 body bytes of every full record, valid or
                    // not.
                    TraceLog.debug("[ConfigurationController]", "[updateAllAid] %S:[%S %S]", isValid ? "Valid" : "Invalid", Ab.toHStr(Ab.sub(inputBuffer, 0, (isContactless ? 0x0B : 0x05))), Ab.toHStr(Ab.sub(inputBuffer, (isContactless ? 0x0B : 0x05), 23)));
                }
            }

            // Reached only when the stream ends normally; an IOException skips the close command
            // and returns the result gathered so far.
            KnlCmd.knlSetup(isContactless, KnlCmd.CLCMD_CLOSE_LOAD, null, reply);

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return isSuccess;
	}

	/**
	 * Runs on the caller's thread without the connection and busy checks. It clears key data in
	 * both kernels, then reads 280-byte records. Each record whose first five bytes match the
	 * header is rebuilt and loaded into the contact kernel and then the contactless one. A kernel
	 * error returns false at once, leaving later records unread. Since isSuccess is reset at each
	 * full record, the result reflects only the last full record and is false if no full record
	 * was read.
	 */
	public boolean updateAllCapk(InputStream inputStream) {

		TraceLog.debug("[ConfigurationController]", "[updateAllCapk]");

		boolean isSuccess = false;

		DIoAb reply = new DIoAb();

		int chunkSize = 280;

		byte[] header = {(byte) 0x02, (byte) 'x', (byte) 0x09, (byte) 0x02, (byte) 'u'};

		this.clearKernelConfig(true);
		this.clearKernelConfig(false);

		byte[] inputBuffer = new byte[chunkSize];
		try {
			int len = 0;

			// As in updateAllAid, a read returning -1 ends this loop after the pass, and a final
			// record shorter than 280 bytes is ignored.
			while (len != -1) {

				// A record may come in several reads, which fill the buffer.
				int got = 0;
				while (got < inputBuffer.length && (len = inputStream.read(inputBuffer, got, inputBuffer.length - got)) != -1) {
					got += len;
				}
				if (got == inputBuffer.length) {

					isSuccess = false;

					// chkl becomes the XOR of all 280 bytes, header included; it is only logged,
					// never compared.
					byte chkl = 0;

					if (Ab.isEqual(inputBuffer, header, 5)) {

						byte[] result = null;

						for (int cnt = 0; cnt < inputBuffer.length; cnt++) {

							chkl ^= inputBuffer[cnt];
						}

						// Rebuild the file record in the kernel's CAPK layout (byte order swapped where needed)
						byte[] tmpResult;
						// Trace of the offsets: byte 5 is copied, bytes 6 to 10 are copied, and
						// two zero bytes follow. Bytes 11 to 14 are reversed, so 01 02 03 04
						// becomes 04 03 02 01. Bytes 15 and 16 are swapped and padded with two
						// zeros, and bytes 17 to 272 are copied. Of bytes 273 to 275 and 276 to
						// 278, only the last two of each are kept, and two zeros end the result.
						// The result is 278 bytes long, and byte 279 is not used.
						int cnt = 5;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x01);
						result = Ab.cat(result, tmpResult);
						cnt += 1;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x05);
						result = Ab.cat(result, tmpResult);
						cnt += 5;

						tmpResult = new byte[]{0x00, 0x00};
						result = Ab.cat(result, tmpResult);

						tmpResult = Ab.sub(inputBuffer, cnt, 0x04);
						result = Ab.cat(result, new byte[]{tmpResult[3], tmpResult[2], tmpResult[1], tmpResult[0]});
						cnt += 4;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x02);
						result = Ab.cat(result, new byte[]{tmpResult[1], tmpResult[0], 0x00, 0x00});
						cnt += 2;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x100);
						result = Ab.cat(result, tmpResult);
						cnt += 256;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x03);
						result = Ab.cat(result, new byte[]{tmpResult[1], tmpResult[2]});
						cnt += 3;

						tmpResult = Ab.sub(inputBuffer, cnt, 0x03);
						result = Ab.cat(result, new byte[]{tmpResult[1], tmpResult[2]});
						result = Ab.cat(result, new byte[]{0x00, 0x00});

						// Loaded into the contact kernel first; if that load fails, the
						// contactless kernel never receives this key.
						int err = KnlCmd.knlSetup(false, KnlCmd.CLCMD_KEY_LOADING, result, reply);

						if (err != 0x00) {

							TraceLog.debug("[ConfigurationController]", "[updateAllCapk] ctknlSetup Error");
							return false;
						}

						err = KnlCmd.knlSetup(true, KnlCmd.CLCMD_KEY_LOADING, result, reply);

						if (err != 0x00) {

							TraceLog.debug("[ConfigurationController]", "[updateAllCapk] clknlSetup Error");
							return false;
						}

						isSuccess = true;
					}

					// For each full record, logs the header, bytes 5 to 16, the last seven bytes
					// and the XOR value.
					TraceLog.debug("[ConfigurationController]", "[updateAllCapk] %S:[%S %S--%S(%S)]", isSuccess ? "Success" : "Failed", Ab.toHStr(Ab.sub(inputBuffer, 0, 5)), Ab.toHStr(Ab.sub(inputBuffer, 5, 12)), Ab.toHStr(Ab.sub(inputBuffer, inputBuffer.length - 7, 7)), Ab.toHStr(new byte[]{chkl}));
				}
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return isSuccess;
	}
}
