package com.ralrero.controllers;

import android.content.Context;

import com.ralrero.controllers.Commands.CommandId;
import com.ralrero.lib.level2.ScCmd.SCFuncHelper;

import java.util.Hashtable;

/**
 * Controller for ICC/SAM and non-EMV NFC commands. All entry points share the base busy state.
 * mStartProcState records the command that opened the current session and mCurrentProcState the
 * step in progress. Both are checked and set under mSyncToken so that two callers cannot both open
 * a session.
 */
public class MiscController extends BaseCardController {	

	/**
	 * This is the single shared instance. Only releaseControllerInstance clears it, and the next
	 * getControllerInstance call then builds a new controller with new processors.
	 */
	private static MiscController instance = null;

	protected MiscDelegate delegate;
	private ContactCardController iccProcessor;
	private NfcCardHandler nfcProcessor;

	public enum VASTerminalMode {
		VAS, DUAL, SINGLE, PAYMENT
	}

	public enum VASProtocolMode {
		URL, FULL
	}

	public enum ReadNdefRecord {
		READ_1ST, READ_NEXT
	}

	public enum VASStatus {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	public enum NfcDetectCardStatus {
		WAITING_FOR_CARD, WAITING_CARD_REMOVAL, CARD_DETECTED, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

	public interface MiscDelegate extends BaseCardDelegate {
		public void onPowerOnIccStatusReceived(boolean success, String atr,
				String apdu, int apduLen);

		public void onPowerOffIccStatusReceived(boolean success);

		public void onApduStatusReceived(boolean success,
				Hashtable<String, Object> data);

		public void onNfcDetectCardStatusReceived(NfcDetectCardStatus status,
				Hashtable<String, Object> data);

		public void onNfcDataExchangeStatusReceived(boolean success,
				Hashtable<String, String> data);

		public void onVasStatusReceived(VASStatus status,
				Hashtable<String, Object> dictionary);

	}

	/**
	 * These are the key strings of the parameter and result Hashtables. Changing a value changes
	 * the key that callers must use.
	 */
	public static final String ICC_SLOT = "samCardSlotNumber";
	public static final String ICC_APDU = "apdu";
	public static final String ICC_APDU_LEN = "apduLength";

	public static final String NFC_CARD_DETECTION_TIMEOUT = "nfcCardDetectionTimeout";
	public static final String NFC_CARD_REMOVAL_TIMEOUT = "nfcCardRemovalTimeout";
	public static final String NFC_OP_MODE = "nfcOperationMode";

	public static final String VAS_TERMINAL_MODE = "vasTerminalMode";
	public static final String VAS_MERCH_CONFIG = "vasMerchantConfigs";
	public static final String VAS_PROTOCOL_MODE = "protocolMode";
	public static final String VAS_MERCH_ID = "merchantID";
	public static final String VAS_URL = "url";
	public static final String VAS_FILTER = "filter";

	public static final String NFC_NDEF_REC = "ndefRecord";
	public static final String NFC_READ_NDEF = "readNdefRecord";
	public static final String NFC_WRITE_NDEF = "writeNdefRecord";

	public static final String NFC_TAG_INFO = "nfcTagInfo";

	public static final String NFC_MIF_CARDKEY = "mifareCardKey";
	public static final String NFC_MIF_CARDKEY_NUMBER = "mifareCardKeyNumber";
	public static final String NFC_MIF_CARDBLK_NUMBER = "mifareCardBlockNumber";
	public static final String NFC_MIF_CARDCMD = "mifareCardCommand";
	public static final String NFC_MIF_CARDCMD_DATA = "mifareCardCommandData";
	public static final String NFC_MIF_CARD_DATA_LEN = "mifareCardDataLength";

	public static final String NFC_MIF_DF_CARD_AID = "mifareDesFileCardAID";
	public static final String NFC_MIF_DF_CARD_FID = "mifareDesFileCardFID";
	public static final String NFC_MIF_DF_FILE_OFFSET = "mifareDesFileCardFileOffset";

	public static final String NFC_CARDUID = "nfcCardUID";
	public static final String NFC_ERRORMSG = "errorMessage";

	/**
	 * These are the values for NFC_OP_MODE. Per the nfcDataExchange documentation, each selects a
	 * different set of expected parameter keys.
	 */
	public static final int NFC_OP_DEFAULT = 0;
	public static final int NFC_OP_MIFARE_RW = 1;
	public static final int NFC_OP_DESFIRE_PASSTHRU = 2;
	public static final int NFC_OP_APPLE_VAS = 3;

	// constructor of MiscController
	protected MiscController(Context context, MiscDelegate aDelegate) {
		super(context, aDelegate);
		TraceLog.debug("[MiscController]", "[MiscController]");

		delegate = aDelegate;
		nfcProcessor = new NfcCardHandler(mScFunc, delegate);
		iccProcessor = new ContactCardController(mScFunc, delegate);
	}

	/**
	 * Get miscellaneous controller instance to perform ICC and non-EMV NFC
	 * operations.
	 * 
	 * @param context
	 *            Application context reference
	 * @param aDelegate
	 *            aDelegate that will handle the events
	 * @return MiscController instance to deal with the other ICC/NFC APIs.
	 * @see MiscController#releaseControllerInstance()
	 */
	public static MiscController getControllerInstance(Context context,
			MiscDelegate aDelegate) {
		TraceLog.debug("[MiscController]", "[getControllerInstance] context : " + context
				+ ", listener : " + aDelegate);

		// The delegate is checked on every call, but the context is checked only when a new
		// instance must be built.
		if (aDelegate == null)
			throw new IllegalArgumentException(
					"ConfigurationDelegate cannot be null");

		// Initialized the singleton
		if (instance == null) {
			if (context == null)
				throw new IllegalArgumentException("Context cannot be null");

			TraceLog.debug("[MiscController]", "[getControllerInstance] new");
			instance = new MiscController(context, aDelegate);
		} else {
			// An existing instance is reused. The context argument is ignored; the delegate is
			// replaced here, in the base classes and in both processors.
			instance.delegate = aDelegate;
			instance.mBaseCardDelegate = aDelegate;
			instance.mSPDeviceDelegate = aDelegate;
			instance.nfcProcessor.delegate = aDelegate;
			instance.iccProcessor.delegate = aDelegate;
		}
		return instance;
	}

	@Override
	public void releaseControllerInstance() {
		TraceLog.debug("[MiscController]", "[releaseControllerInstance]");

		// The secure chip link is closed only when connected, and before the singleton is cleared
		// and the base release runs.
		if (getIsScConnected()) {
			// disconnect from secure chip
			SCFuncHelper.Disconnect();
		}
		instance = null;

		super.releaseControllerInstance();
	}

	// ICC Commands

	/**
	 * Powers on and resets the inserted ICC/SAM card. Results will be returned
	 * through the delegate.
	 * 
	 * @param data
	 *            Parameter data: <li>{@link #ICC_SLOT}: ICC/SAM slot to be
	 *            powered on and reset.[Optional]</li>
	 * 
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {

		TraceLog.debug("[MiscController]", "[powerOnIcc]");

		// The busy state is checked and claimed under the lock, while the processor call runs
		// outside it. The link check comes first, so a disconnected reader reports
		// COMM_LINK_UNINITIALIZED even if a session is open.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != null
					&& mStartProcState != CommandId.POWER_ON_ICC) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			// A repeated powerOnIcc is accepted while a POWER_ON_ICC session is open, so the card
			// can be reset again without powering off first.
			mStartProcState = CommandId.POWER_ON_ICC;
			mCurrentProcState = CommandId.POWER_ON_ICC;

		}

		// A false return releases the busy state at once. Otherwise it is released when the
		// processor invokes onTimeout.
		if (!iccProcessor.powerOn(data, new ContactCardController.TimeoutListener() {
			@Override
			public void onTimeout() {
				resetProcState();
			}
		})) {
			resetProcState();
		}
	}

	/**
	 * Deactivates the previously activated SAM/ICC card slot.
	 */
	public void powerOffIcc() {

		TraceLog.debug("[MiscController]", "[powerOffIcc]");

		// Power-off is accepted only inside a session opened by POWER_ON_ICC or SEND_APDU. Only
		// the current step changes, not mStartProcState.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != CommandId.POWER_ON_ICC
					&& mStartProcState != CommandId.SEND_APDU) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = CommandId.POWER_OFF_ICC;

		}

		// Power-off is treated as finished when the call returns. The busy state is released right
		// after, which ends the ICC session.
		iccProcessor.powerOff();
		resetProcState();
	}

	/**
	 * Send APDU to the previously activated ICC/SAM. Command response will be
	 * returned through the delegate.
	 * 
	 * @param data
	 *            Parameters data <li>{@link #ICC_SLOT}: SAM slot to send the
	 *            APDU commands.[Optional]</li> <li>{@link #ICC_APDU}: APDU
	 *            commands to send.</li> <li>{@link #ICC_APDU_LEN}: Length of
	 *            the APDU.</li>
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		TraceLog.debug("[MiscController]", "[sendApdu] data : " + data);

		// This requires an open ICC session and does not release the busy state, so APDUs can be
		// sent repeatedly until powerOffIcc.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != CommandId.POWER_ON_ICC
					&& mStartProcState != CommandId.SEND_APDU) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = CommandId.SEND_APDU;

		}

		iccProcessor.transmitApdu(data);
	}

	// NFC Commands-----------------------------------------------

	/**
	 * Start the non-EMV NFC card detection loop. Status of the detection loop
	 * and detected card info will be notified via the
	 * {@link MiscController.MiscDelegate#onNfcDetectCardStatusReceived
	 * onNfcDetectCardStatusReceived} delegate callback.
	 * 
	 * @param data
	 *            Parameter data <li>{@link #NFC_CARD_DETECTION_TIMEOUT}:
	 *            Amount of time (in seconds) the NFC reader will wait for an NFC
	 *            card to be detected before terminating the card detection
	 *            loop.[Optional]</li> <li>{@link #NFC_CARD_REMOVAL_TIMEOUT}:
	 *            Amount of time (in seconds) the NFC reader will wait for the
	 *            detected NFC card to be removed before terminating the card
	 *            detection loop.[Optional]</li> <li>{@link #NFC_OP_MODE}:
	 *            Operation mode of the NFC reader.</li>
	 *            <li>{@link #VAS_TERMINAL_MODE}: VAS Terminal
	 *            Mode.[Optional]</li> <li>{@link #VAS_MERCH_CONFIG}: VAS
	 *            Merchant Configuration.[Optional]</li> <li>{@link #VAS_MERCH_ID}:
	 *            VAS Merchant ID.[Optional]</li> <li>{@link #VAS_URL}: VAS URL.
	 *            [Optional]</li> <li>{@link #VAS_PROTOCOL_MODE}: VAS Protocol
	 *            mode.[Optional]</li>
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {

		TraceLog.debug("[MiscController]", "[startNfcDetection] data : " + data);

		// NFC detection may start only when no session of any kind is open, unlike powerOnIcc,
		// which tolerates its own session.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != null) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mStartProcState = CommandId.START_NFC_DETECTION;
			mCurrentProcState = CommandId.START_NFC_DETECTION;

		}

		nfcProcessor.startNfcDetection(data);
	}

	/**
	 * Stop the non-EMV NFC card detection loop.
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {

		TraceLog.debug("[MiscController]", "[stopNfcDetection] data : " + data);

		// Stopping is allowed only within an NFC session. The busy state is released in onClosed,
		// not when this call returns, so no new session can start until the processor reports the
		// reader closed.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != CommandId.START_NFC_DETECTION
					&& mStartProcState != CommandId.NFC_DATA_EX) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = CommandId.STOP_NFC_DETECTION;

		}

		nfcProcessor.stopNfcDetection(new NfcCardHandler.CloseCallback() {
			@Override
			public void onClosed() {
				resetProcState();
			}
		});
	}

	/**
	 * Exchange data with non-EMV NFC card and see the response in the relaying
	 * {@link MiscController.MiscDelegate#onNfcDataExchangeStatusReceived
	 * onNfcDataExchangeStatusReceived} delegate callback.
	 * 
	 * @param data
	 *            Parameter data
	 * 
	 *            <li>{@link #NFC_CARD_DETECTION_TIMEOUT}: Amount of time (in
	 *            seconds) the NFC reader will wait for an NFC card to be
	 *            detected before terminating the card detection loop.</li>
	 * 
	 *            <li>{@link #NFC_CARD_REMOVAL_TIMEOUT}: Amount of time (in
	 *            seconds) the NFC reader will wait for the detected NFC card to
	 *            be removed before terminating the card detection
	 *            loop.[Optional]</li>
	 * 
	 *            if ({@link #NFC_OP_MODE} is {@link MiscController#NFC_OP_DEFAULT
	 *            NFC_OP_DEFAULT})
	 * 
	 *            <li>{@link #NFC_OP_MODE}: Operation mode of the NFC
	 *            reader.</li> <li>{@link #NFC_READ_NDEF}: NDEF record to read
	 *            from NFC card.[Optional]</li> <li>{@link #NFC_WRITE_NDEF}: NDEF
	 *            record to write to NFC card.[Optional]</li> <li>{@link #VAS_TERMINAL_MODE}:
	 *            VAS Terminal Mode.[Optional]</li> <li>{@link #VAS_MERCH_CONFIG}:
	 *            VAS Merchant Configuration.[Optional]</li> <li>{@link #VAS_MERCH_ID}:
	 *            VAS Merchant ID.[Optional]</li> <li>{@link #VAS_URL}: VAS URL.
	 *            [Optional]</li> <li>{@link #VAS_PROTOCOL_MODE}: VAS Protocol
	 *            mode.[Optional]</li> else if ({@link #NFC_OP_MODE} is {@link
	 *            #NFC_OP_MIFARE_RW NFC_OP_MIFARE_RW})
	 * 
	 *            <li>{@link #NFC_OP_MODE}: Operation mode of the NFC reader.</li>
	 *            <li>{@link #NFC_MIF_CARDCMD}: Mifare memory block command to
	 *            perform.</li> <li>{@link #NFC_MIF_CARDBLK_NUMBER}: Target
	 *            memory block number.</li> <li>{@link #NFC_MIF_CARDKEY}: KEYA
	 *            Authentication Key.[Optional]</li> else if ({@link #NFC_OP_MODE}
	 *            is {@link #NFC_OP_DESFIRE_PASSTHRU NFC_OP_DESFIRE_PASSTHRU})
	 * 
	 *            <li>{@link #NFC_OP_MODE}: Operation mode of the NFC reader.</li>
	 *            <li>{@link #NFC_MIF_CARDCMD}: Mifare memory block command to
	 *            perform.</li>
	 * 
	 *            <li>{@link #NFC_MIF_CARDCMD_DATA}: Mifare memory block command
	 *            data.[Optional]</li>
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		TraceLog.debug("[MiscController]", "[nfcDataExchange] data : " + data);

		// Data exchange needs an open detection session and leaves mStartProcState unchanged. The
		// session stays open for further exchanges until stopNfcDetection.
		synchronized (mSyncToken) {

			if (!mIsScConnected) {
				onError(ControllerError.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			} else if (mStartProcState != CommandId.START_NFC_DETECTION
					&& mStartProcState != CommandId.NFC_DATA_EX) {
				onError(ControllerError.Error.DEVICE_BUSY, "");
				return;
			}

			mCurrentProcState = CommandId.NFC_DATA_EX;

		}

		nfcProcessor.processCardOperation(data);

	}
}
