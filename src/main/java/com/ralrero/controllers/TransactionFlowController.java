/*
 * Drives a card payment on an attached card reader from card detection to final result, talking to
 * the reader's kernel through numbered request keys and reporting each step to a delegate.
 * startTransactionFlow validates the input and starts detection, and the detection callback sends
 * kernel key 0. Each kernel reply then goes through processKernelResponse, which either answers
 * the kernel at once with sendKernelRequest or asks the delegate for input: an application, an
 * amount, a confirmation, a PIN or an online result. The delegate answers through public methods
 * such as selectAID or sendPinEntry, which are accepted only while mCurrentProcState matches the
 * pending request and which cancel the wait timer first. Every path ends in finishTransaction,
 * which reports data and status and clears the flow state guarded by mSyncToken.
 */
package com.ralrero.controllers;

import android.content.Context;

import com.ralrero.controllers.Commands.CommandId;
import com.ralrero.controllers.ControllerError.Error;
import com.ralrero.controllers.ControllerMessage.MessageText;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Bcd;
import com.ralrero.lib.level1.Bit;
import com.ralrero.lib.level1.DTlv;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;
import com.ralrero.lib.level1.Tlv;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.AppCmdBase;
import com.ralrero.lib.level2.ScCmd.KnlCmd;
import com.ralrero.lib.level2.ScCmd.SCFuncHelper;
import com.ralrero.lib.level2.ScCmd.ScCmd;
import com.ralrero.lib.level2.ScCmd.ScCmdBase;
import com.ralrero.lib.level2.ScCmd.ScCmdCl;
import com.ralrero.lib.level2.ScCmd.ScCmdManager;
import com.ralrero.scfmanager.ScfRequestCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Singleton controller built on BaseCardController and obtained through getControllerInstance.
 * Only one flow runs at a time: the start methods refuse with DEVICE_BUSY while mStartProcState is
 * set, and finishTransaction clears it.
 */
public class TransactionFlowController extends BaseCardController {

	// ====== BEGIN: Transaction Flow specific data-types ======

	public enum PinEntrySource {
		PEDDLL_OFFLINE,
		PEDDLL_ONLINE
	}

	/**
	 * Symbols a caller may pass under CURRENCYCHARS; setAmount accepts an array of one to three of
	 * them and stores it with the amount.
	 */
	public enum CurrencyCharacter {
		A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,T,U,V,W,X,Y,Z,SPACE,DOT,DIRHAM,DOLLAR,EURO,NEW_SHEKEL,POUND,RIYAL,RIYAL_2,RUPEE,S,SLASH_AND_DOT,WON,YEN,YUAN
	}

	/**
	 * Final outcome passed to onTransactionStatusReceived; for the card data and card number
	 * requests, finishTransaction counts only APPROVED as success.
	 */
	public enum TransactionResult {
		NOT_DEFINE,
		APPROVED,
		TERMINATED,
		DECLINED,
		CANCELED,
		TIMEOUT,
		CANCELED_OR_TIMEOUT,
		CAPK_FAIL,
		NOT_ICC,
		CARD_BLOCKED,
		DEVICE_ERROR,
		NO_EMV_APPS,
		ICC_CARD_REMOVED,
		CARD_SCHEME_NOT_MATCHED,
		CARD_NOT_SUPPORTED,
		MISSING_MANDATORY_DATA,
		SELECT_APP_FAIL,
		INVALID_ICC_DATA,
		CONDITION_NOT_SATISFIED,
		APPLICATION_BLOCKED,
		REFER_TO_YOUR_PAYMENT_DEVICE,
		CONTACTLESS_NOT_PERMMITTED
	}

	/**
	 * The ordinal, not the enum value, is stored in typeData and written as the first byte of
	 * several kernel requests, so reordering these constants changes what the kernel receives.
	 */
	public enum TransactionType {
		GOODS,
		VOID,
		REFUND,
		ADJUSTMENT,
		SERVICES,
		CASH,
		CASHBACK,
		SERVICES_CASHBACK,
		INQUIRY,
		RESERVED,
		DEPOSIT
	}

	/**
	 * START_WITH_FORCE_ONLINE sets bit 0x80 of the header byte for kernel keys 6, 7 and 8, and for
	 * key 1 only on contact cards.
	 */
	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}

	/**
	 * Flag values for the EMV_ISPEDDLLDISABLE, EMV_SUPPORT_UPIWORLDWIDE and
	 * EMV_ISCLFINALCONFIRMATIONENABLE entries; a value of any other type under those keys is
	 * ignored and leaves the flag as it was.
	 */
	public enum GenericStatus {
		TRUE,
		FALSE
	}

	/**
	 * The ten callbacks declared here are all posted through mHandler, and any exception they
	 * throw is caught and only logged. The request callbacks must be answered through the matching
	 * public method before that request's wait timer expires.
	 */
	public interface TransactionFlowDelegate extends BaseCardDelegate {
		/**
		 * appList holds one display string per candidate application; the position the user picks
		 * goes back through selectAID.
		 */
		void onSelectAIDRequested(ArrayList<String> appList);
		/**
		 * Answered with sendConfirmation; tlvData is the kernel TLV hex, with any custom tag data
		 * appended.
		 */
		void onConfirmationRequested(String tlvData);
		/**
		 * Answered with sendOnlineProcessingData, whose TLV hex may carry tag 8A.
		 */
		void onOnlineProcessRequested(String tlvData);
		void onBatchDataReceived(String tlvData);
		/**
		 * Used instead of onBatchDataReceived when the transaction was marked as needing online
		 * processing and the host had already sent online data.
		 */
		void onReversalDataReceived(String tlvData);
		void onTransactionStatusReceived(TransactionResult transdecision);
		/**
		 * Answered with sendPinEntry, bypassPinEntry or abortPinEntry while the state is
		 * CAPTURE_PIN.
		 */
		void onPinEntryRequested(PinEntrySource src, String tlvData);
		void onEmvCardDataReceived(boolean isSuccess, String cardData);
		void onEmvCardNumberReceived(boolean isSuccess, String cardNumber);
		/**
		 * Answered with setAmount or abortSetAmount while the state is SET_MISSING_AMOUNT.
		 */
		void onSetAmountRequest(String tlvData);
	}

    /**
     * Keeps a GetOffPin request outstanding during contact transactions. Each reply becomes either
     * an offline PIN status message followed by a new request, or an offline PIN entry request to
     * the delegate. sendKernelRequest key 0 enables it for contact cards, and
     * disableTransactionListeners disables it.
     */
    protected class GetOffPinListener extends AppCmdBase.Listener {

	    public GetOffPinListener(ScCmd scCmd) {
		    super(scCmd);
		    mReqEnable = new AppCmdBase.GetOffPinReq(true);
			mReqDisable = new AppCmdBase.GetOffPinReq(false);
			mReqEnableCb = new ScfRequestCallback() {
                public synchronized void onSendComplete(int status) {
                    super.onSendComplete(status);

                    // Status 6 takes the plain log line and any other value takes the error log
                    // line; nothing else depends on the status.
                    if(status == 6)
                        TraceLog.debug(TAG, "[GetOffPinListener] onSendComplete: (" + status + ")");
                    else
                        TraceLog.debug(TAG, "[GetOffPinListener] onSendCompleteErr: ("+status+")");
                }
                public synchronized void onReplyComplete(byte[] replyData) {
		            TraceLog.debug(TAG, "[GetOffPinListener] onReplyComplete: ["+ (replyData == null ? "null" : Ab.toHStr(replyData)) +"]");
                    super.onReplyComplete(replyData);
                    AppCmdBase.GetOffPinResp anR = new AppCmdBase.GetOffPinResp(replyData);
                    // Bit 31 of response value 3 selects the status path. When that bit is clear,
                    // the delegate is asked for an offline PIN with the controller's current
                    // kernel TLV data.
                    if( (anR.getRespVal(3, 0) & 0x80000000) != 0 ) {
                            int mask = -1;
                            byte[] retp = anR.getRespPtr(1);
                            int retStatus = Ab.nnLen(retp) > 0 ? retp[0] : 0;
                            // The status byte is read at offset 0x14 (20) only when the reply
                            // passes the length check; otherwise mask stays -1 and no message is
                            // shown. Values 0 to 3 each pick one prompt.
                            if(Ab.nnLen(retp) > 0x14)
                                mask = retp[0x14];

                            // offline PIN entry status
                            switch(mask){
                                case 0: onMessageReceived(ControllerMessage.MessageText.ENTER_PIN); break;
                                case 1: onMessageReceived(ControllerMessage.MessageText.PIN_OK); break;
                                case 2: onMessageReceived(ControllerMessage.MessageText.INCORRECT_PIN); break;
                                case 3: onMessageReceived(ControllerMessage.MessageText.LAST_PIN_TRY); break;
                                default:
                                    break;
                            }

                            // A new request with no PED data and powerOn 0 is issued so that the
                            // next status or entry request arrives.
                            getOffPinListener.sendGetOffPinRequest(null,0);
                        } else {
                            // tlvData is the outer controller's field, read at the moment the
                            // reply arrives.
                            requestPinEntry(PinEntrySource.PEDDLL_OFFLINE, tlvData);
                        }
                }
            };
        }

		/**
		 * Replaces mReqId with the id of the new request. Callers pass powerOn 1 after a PIN was
		 * handed over or bypassed, and 0 when the listener should simply wait again.
		 */
		public void sendGetOffPinRequest(byte[] PEDData,int powerOn){
			mReqId = mScCmd.call(new AppCmdBase.GetOffPinReq(PEDData,powerOn), mReqEnableCb);
			TraceLog.debug(TAG, "[updateListenerResult] ReqId: (" + mReqId + ")");
		}
	}

	/**
	 * Keeps a ConfirmDlg request outstanding for contact cards. Each reply is only logged,
	 * including tags 9F62 and 9F61 when present, and is followed by a new request, so it never
	 * changes the transaction state.
	 */
	protected class ConfirmDlgListener extends AppCmdBase.Listener {

		public ConfirmDlgListener(ScCmd scCmd) {
			super(scCmd);
			mReqEnable = new AppCmdBase.ConfirmDlgReq(true);
			mReqDisable = new AppCmdBase.ConfirmDlgReq(false);
			mReqEnableCb = new ScfRequestCallback() {
				public synchronized void onSendComplete(int status) {
					super.onSendComplete(status);

					if(status == 6)
						TraceLog.debug(TAG, "[ConfirmDlgListener] onSendComplete: (" + status + ")");
					else
						TraceLog.debug(TAG, "[ConfirmDlgListener] onSendCompleteErr: ("+status+")");
				}
				public synchronized void onReplyComplete(byte[] replyData) {

					super.onReplyComplete(replyData);

					TraceLog.debug(TAG, "[ConfirmDlgListener] onReplyComplete: ["+ (replyData == null ? "null" : Ab.toHStr(replyData)) +"]");
					AppCmdBase.ConfirmDlgResp anR = new AppCmdBase.ConfirmDlgResp(replyData);
					byte[] ab_anRData = anR.getRespPtr(1);

					// The search starts 4 bytes in and covers the rest of the buffer; an index of
					// 0 or below is treated as not found.
					int idx = Tlv.seekTag(0x9f62 , ab_anRData, 1*4, ab_anRData.length-1*4);
					if(idx>0)
						TraceLog.debug(TAG, "[ConfirmDlgListener] CardType: ["+Ab.toInt(Tlv.var(ab_anRData, idx))+"]");

					idx = Tlv.seekTag(0x9f61 , ab_anRData, 1*4, ab_anRData.length-1*4);
					if(idx>0)
						TraceLog.debug(TAG, "[ConfirmDlgListener] CardNum: ["+new String(Tlv.var(ab_anRData, idx))+"]");

					// Issues the next request so that later dialog events keep arriving.
					sendConfirmDlgRequest(null,0);
				}
			};
		}

		public void sendConfirmDlgRequest(byte[] PEDData,int powerOn){
			mReqId = mScCmd.call(new AppCmdBase.ConfirmDlgReq(PEDData,powerOn), mReqEnableCb);
			TraceLog.debug(TAG, "[updateListenerResult] ReqId: (" + mReqId + ")");
		}
	}


	/**
	 * Logs response pointer 2 of each ComOutAll reply and immediately issues another request with
	 * id -1. It is enabled only for contactless cards, in sendKernelRequest key 0.
	 */
	protected class ComOutAllListener extends AppCmdBase.Listener {

		public ComOutAllListener(ScCmd scCmd) {
			super(scCmd);
			mReqEnable = new AppCmdBase.ComOutAllReq(true);
			mReqDisable = new AppCmdBase.ComOutAllReq(false);
			mReqEnableCb = new ScfRequestCallback() {
				public synchronized void onReplyComplete(byte[] ab_data) {

					TraceLog.debug(TAG, "%s:onReplyComplete=%s", "DbugListener",ab_data == null ? "null" : Ab.toHStr(ab_data));
					super.onReplyComplete(ab_data);
					AppCmdBase.ComOutAllResp anR = null;
					int reqId = -1;

					// When the reply check fails nothing is logged, but the next request is still
					// sent below.
					if(Ab.nnLen(ab_data)>0){
						anR = new AppCmdBase.ComOutAllResp(ab_data);
						byte[] abLne = anR.getRespPtr(2);
						if(abLne!=null)
							TraceLog.debug(TAG, "", Ab.toStr(abLne));
					}
					// request the next output
					mReqId = mScCmd.call(new AppCmdBase.ComOutAllReq(reqId), mReqEnableCb);

				}
			};
		}
	};

	/**
	 * Watches signal output during contactless transactions and turns one specific signal into the
	 * CARD_READ_SUCCESS light. Every reply, matching or not, is followed by a new request.
	 */
	protected class SignalOutListener extends AppCmdBase.Listener {

		public SignalOutListener(ScCmd scCmd) {
			super(scCmd);
			mReqEnable = new AppCmdBase.PpMsgSignalOutReq(true);
			mReqDisable = new AppCmdBase.PpMsgSignalOutReq(false);
			mReqEnableCb = new ScfRequestCallback() {
				public synchronized void onSendComplete(int status) {
					super.onSendComplete(status);

					if(status == 6)
						TraceLog.debug(TAG, "%s:onSendComplete(%d)", "SignalOutListener", status);
					else
						TraceLog.debug(TAG, "%s:onSendCompleteErr(%d)", "SignalOutListener", status);
				}
				public synchronized void onReplyComplete(byte[] ab_data) {
					TraceLog.debug(TAG, "%s:onReplyComplete=%s", "SignalOutListener",ab_data == null ? "null" : Ab.toHStr(ab_data));
					super.onReplyComplete(ab_data);

					byte[] data = null;
					if(Ab.nnLen(ab_data)>0){

						AppCmdBase.PpMsgSignalOutResp anR = new AppCmdBase.PpMsgSignalOutResp(ab_data);

						DIoAb ioDatAb = new DIoAb(anR.getRespPtr(1));
						final byte[] FAKE_AB_KEY = {0x00, 0x00, 0x00, 0x01};
						final byte[] ab_KEY_T1E = {0x1e, 0x04};
						// Only payloads whose first four bytes match FAKE_AB_KEY are examined, and
						// the TLV search for 1F96 then starts after those four bytes.
						if (Ab.isEqual(ioDatAb.get(), FAKE_AB_KEY, FAKE_AB_KEY.length)) {
							int idx = Tlv.seekTagLv1(0x1f96, ioDatAb.get(), 4, 0x1000_0000 | (ioDatAb.get().length-4));
								if (idx > 0) {
									byte[] ab_value = Tlv.var(ioDatAb.get(), idx);
									// Only a 1F96 value whose leading bytes match ab_KEY_T1E
									// lights CARD_READ_SUCCESS; any other value is ignored.
									if (Ab.isEqual(ab_value, ab_KEY_T1E, ab_KEY_T1E.length)) {
										onCTLightReceived(BaseCardController.ContactlessStatusLed.CARD_READ_SUCCESS);
									}
								}
						}
					}

					// re-arm the signal output request
					mReqId = mScCmd.call(new AppCmdBase.PpMsgSignalOutReq(data), mReqEnableCb);
					TraceLog.debug(TAG, "%s:ReqId=(%d)", "SignalOutListener", mReqId);
				}
			};
		}
	};

	// ====== END: Transaction Flow specific data-types ======

	// ====== BEGIN: Transaction Flow specific constants ======

	private static final String TAG = "[TransactionFlowController]";

	/**
	 * Keys of the Hashtable passed to startTransactionFlow. Timeout entries are strings holding
	 * seconds, read by getTimeoutMs with a default of 60. EMV_PINTIMEOUT also sets the limit for
	 * every kernel request.
	 */
	public static final String EMV_OPTION = "emvOption";
	public static final String EMV_TERMTIME = "terminalTime";
	public static final String TRANSACTIONTYPE = "transactionType";
	public static final String AMOUNT = "amount";
	public static final String CASHBACKAMOUNT = "cashbackAmount";
	public static final String CURRENCYCODE = "currencyCode";
	public static final String CURRENCYCHARS = "currencyCharacters";
	public static final String CURRENCYEXP = "currencyExponent";
	public static final String EMV_NOQUICHCHIP = "disableQuickChip";
	public static final String EMV_QRCODEDATA = "qrCodeData";
	public static final String EMV_ISPEDDLLDISABLE = "isPeddllDisable";
	public static final String EMV_ISCLFINALCONFIRMATIONENABLE = "isClFinalConfirmationEnable";
	public static final String EMV_SUPPORT_UPIWORLDWIDE = "supportUPIWorldwide";
    /**
     * Hex string of tags to read from the card just before confirmation is requested; see
     * fetchCustomTagData.
     */
    public static final String GET_DATA_TAG_LIST = "getDataTagList";
	/**
	 * Integer number of extra detection attempts after a bad or multiple tap; the default is 5.
	 */
	public static final String TRANS_POLL_RETRY = "transPollRetry";
	public static final String EMV_PINTIMEOUT = "pinEntryTimeout";
	public static final String EMV_SETAMTTIMEOUT = "setAmountTimeout";
	public static final String EMV_SELAPPTIMEOUT = "selectApplicationTimeout";
	public static final String EMV_ONLTIMEOUT = "onlineProcessTimeout";
	public static final String EMV_FNLCONFRIMTIMEOUT = "finalConfirmTimeout";
	public static final String EMV_ERNDNUMBER = "epbRandomNumber";
	public static final String EMV_CARDSCHEME = "cardScheme";
    public static final String EMV_SYSREF = "systemRef";
	/**
	 * String transaction number, written by buildTransactionNoTag as 3-byte BCD under tag 9F41.
	 */
	public static final String EMV_TXNNO = "transactionNo";
	public static final String EMV_TXNDATE = "transactionDate";
	public static final String EMV_VOIDTYPE = "voidType";
	public static final String EMV_AUTHCODE = "authCode";

	// ====== END: Transaction Flow specific constants ======

    private enum PendingRequest {
        /**
         * Labels for the wait started by startWaitTimer. When that wait expires, requestState
         * becomes TIMEOUT, and SEND_ONLINE_RESULT selects the TIMEOUT outcome instead of
         * TERMINATED.
         */
        TIMEOUT,
		REQ_TERMINAL_TIME,
		SEND_TERMINAL_TIME,
		REQ_SET_AMOUNT,
		SET_AMOUNT,
        CANCEL_SET_AMOUNT,
		CHECKCARD,
		CANCEL_CHECKCARD,
		REQ_SELECT_APP,
		SELECT_APP,
		CANCEL_SELECT_APP,
		REQ_PIN_ENTRY,
		SEND_PIN_ENTRY,
		CANEL_PIN_ENTRY,
		BYPASS_PIN_ENTRY,
		REQ_FINAL_CONFIRM,
		SEND_FINAL_CONFIRM,
		CANCEL_FINAL_CONFIRM,
		REQ_ONLINE_PROCESS,
		SEND_ONLINE_RESULT
    };

	/**
	 * Minor-unit exponent for each zero-padded 4-digit currency code string. setAmount rejects
	 * codes that are not in this table and scales amounts by 10 to the exponent: with exponent 2,
	 * 12.34 becomes 1234.
	 */
	protected static final Hashtable<String,Integer> currencyExponents = new Hashtable<String, Integer>();
	static {
		currencyExponents.put("0108", Integer.valueOf(0));
		currencyExponents.put("0174", Integer.valueOf(0));
		currencyExponents.put("0218", Integer.valueOf(0));
		currencyExponents.put("0262", Integer.valueOf(0));
		currencyExponents.put("0324", Integer.valueOf(0));
		currencyExponents.put("0352", Integer.valueOf(0));
		currencyExponents.put("0392", Integer.valueOf(0));
		currencyExponents.put("0410", Integer.valueOf(0));
		currencyExponents.put("0548", Integer.valueOf(0));
		currencyExponents.put("0600", Integer.valueOf(0));
		currencyExponents.put("0646", Integer.valueOf(0));
		currencyExponents.put("0704", Integer.valueOf(0));
		currencyExponents.put("0800", Integer.valueOf(0));
		currencyExponents.put("0940", Integer.valueOf(0));
		currencyExponents.put("0950", Integer.valueOf(0));
		currencyExponents.put("0952", Integer.valueOf(0));
		currencyExponents.put("0953", Integer.valueOf(0));
		currencyExponents.put("0974", Integer.valueOf(0));
		currencyExponents.put("0990", Integer.valueOf(0));
		currencyExponents.put("0008", Integer.valueOf(2));
		currencyExponents.put("0012", Integer.valueOf(2));
		currencyExponents.put("0032", Integer.valueOf(2));
		currencyExponents.put("0036", Integer.valueOf(2));
		currencyExponents.put("0044", Integer.valueOf(2));
		currencyExponents.put("0050", Integer.valueOf(2));
		currencyExponents.put("0051", Integer.valueOf(2));
		currencyExponents.put("0052", Integer.valueOf(2));
		currencyExponents.put("0060", Integer.valueOf(2));
		currencyExponents.put("0064", Integer.valueOf(2));
		currencyExponents.put("0068", Integer.valueOf(2));
		currencyExponents.put("0072", Integer.valueOf(2));
		currencyExponents.put("0084", Integer.valueOf(2));
		currencyExponents.put("0090", Integer.valueOf(2));
		currencyExponents.put("0096", Integer.valueOf(2));
		currencyExponents.put("0104", Integer.valueOf(2));
		currencyExponents.put("0116", Integer.valueOf(2));
		currencyExponents.put("0124", Integer.valueOf(2));
		currencyExponents.put("0132", Integer.valueOf(2));
		currencyExponents.put("0136", Integer.valueOf(2));
		currencyExponents.put("0144", Integer.valueOf(2));
		currencyExponents.put("0156", Integer.valueOf(2));
		currencyExponents.put("0170", Integer.valueOf(2));
		currencyExponents.put("0188", Integer.valueOf(2));
		currencyExponents.put("0191", Integer.valueOf(2));
		currencyExponents.put("0192", Integer.valueOf(2));
		currencyExponents.put("0203", Integer.valueOf(2));
		currencyExponents.put("0208", Integer.valueOf(2));
		currencyExponents.put("0214", Integer.valueOf(2));
		currencyExponents.put("0222", Integer.valueOf(2));
		currencyExponents.put("0230", Integer.valueOf(2));
		currencyExponents.put("0232", Integer.valueOf(2));
		currencyExponents.put("0238", Integer.valueOf(2));
		currencyExponents.put("0242", Integer.valueOf(2));
		currencyExponents.put("0270", Integer.valueOf(2));
		currencyExponents.put("0292", Integer.valueOf(2));
		currencyExponents.put("0320", Integer.valueOf(2));
		currencyExponents.put("0328", Integer.valueOf(2));
		currencyExponents.put("0332", Integer.valueOf(2));
		currencyExponents.put("0340", Integer.valueOf(2));
		currencyExponents.put("0344", Integer.valueOf(2));
		currencyExponents.put("0348", Integer.valueOf(2));
		currencyExponents.put("0356", Integer.valueOf(2));
		currencyExponents.put("0360", Integer.valueOf(2));
		currencyExponents.put("0364", Integer.valueOf(2));
		currencyExponents.put("0376", Integer.valueOf(2));
		currencyExponents.put("0388", Integer.valueOf(2));
		currencyExponents.put("0398", Integer.valueOf(2));
		currencyExponents.put("0404", Integer.valueOf(2));
		currencyExponents.put("0408", Integer.valueOf(2));
		currencyExponents.put("0417", Integer.valueOf(2));
		currencyExponents.put("0418", Integer.valueOf(2));
		currencyExponents.put("0422", Integer.valueOf(2));
		currencyExponents.put("0426", Integer.valueOf(2));
		currencyExponents.put("0428", Integer.valueOf(2));
		currencyExponents.put("0430", Integer.valueOf(2));
		currencyExponents.put("0440", Integer.valueOf(2));
		currencyExponents.put("0446", Integer.valueOf(2));
		currencyExponents.put("0454", Integer.valueOf(2));
		currencyExponents.put("0458", Integer.valueOf(2));
		currencyExponents.put("0462", Integer.valueOf(2));
		currencyExponents.put("0478", Integer.valueOf(2));
		currencyExponents.put("0480", Integer.valueOf(2));
		currencyExponents.put("0484", Integer.valueOf(2));
		currencyExponents.put("0496", Integer.valueOf(2));
		currencyExponents.put("0498", Integer.valueOf(2));
		currencyExponents.put("0504", Integer.valueOf(2));
		currencyExponents.put("0516", Integer.valueOf(2));
		currencyExponents.put("0524", Integer.valueOf(2));
		currencyExponents.put("0532", Integer.valueOf(2));
		currencyExponents.put("0533", Integer.valueOf(2));
		currencyExponents.put("0554", Integer.valueOf(2));
		currencyExponents.put("0558", Integer.valueOf(2));
		currencyExponents.put("0566", Integer.valueOf(2));
		currencyExponents.put("0578", Integer.valueOf(2));
		currencyExponents.put("0586", Integer.valueOf(2));
		currencyExponents.put("0590", Integer.valueOf(2));
		currencyExponents.put("0598", Integer.valueOf(2));
		currencyExponents.put("0604", Integer.valueOf(2));
		currencyExponents.put("0608", Integer.valueOf(2));
		currencyExponents.put("0634", Integer.valueOf(2));
		currencyExponents.put("0643", Integer.valueOf(2));
		currencyExponents.put("0654", Integer.valueOf(2));
		currencyExponents.put("0678", Integer.valueOf(2));
		currencyExponents.put("0682", Integer.valueOf(2));
		currencyExponents.put("0690", Integer.valueOf(2));
		currencyExponents.put("0694", Integer.valueOf(2));
		currencyExponents.put("0702", Integer.valueOf(2));
		currencyExponents.put("0706", Integer.valueOf(2));
		currencyExponents.put("0710", Integer.valueOf(2));
		currencyExponents.put("0728", Integer.valueOf(2));
		currencyExponents.put("0748", Integer.valueOf(2));
		currencyExponents.put("0752", Integer.valueOf(2));
		currencyExponents.put("0756", Integer.valueOf(2));
		currencyExponents.put("0760", Integer.valueOf(2));
		currencyExponents.put("0764", Integer.valueOf(2));
		currencyExponents.put("0776", Integer.valueOf(2));
		currencyExponents.put("0780", Integer.valueOf(2));
		currencyExponents.put("0784", Integer.valueOf(2));
		currencyExponents.put("0807", Integer.valueOf(2));
		currencyExponents.put("0818", Integer.valueOf(2));
		currencyExponents.put("0826", Integer.valueOf(2));
		currencyExponents.put("0834", Integer.valueOf(2));
		currencyExponents.put("0840", Integer.valueOf(2));
		currencyExponents.put("0858", Integer.valueOf(2));
		currencyExponents.put("0860", Integer.valueOf(2));
		currencyExponents.put("0882", Integer.valueOf(2));
		currencyExponents.put("0886", Integer.valueOf(2));
		currencyExponents.put("0901", Integer.valueOf(2));
		currencyExponents.put("0931", Integer.valueOf(2));
		currencyExponents.put("0932", Integer.valueOf(2));
		currencyExponents.put("0934", Integer.valueOf(2));
		currencyExponents.put("0936", Integer.valueOf(2));
		currencyExponents.put("0937", Integer.valueOf(2));
		currencyExponents.put("0938", Integer.valueOf(2));
		currencyExponents.put("0941", Integer.valueOf(2));
		currencyExponents.put("0943", Integer.valueOf(2));
		currencyExponents.put("0944", Integer.valueOf(2));
		currencyExponents.put("0946", Integer.valueOf(2));
		currencyExponents.put("0947", Integer.valueOf(2));
		currencyExponents.put("0948", Integer.valueOf(2));
		currencyExponents.put("0949", Integer.valueOf(2));
		currencyExponents.put("0951", Integer.valueOf(2));
		currencyExponents.put("0967", Integer.valueOf(2));
		currencyExponents.put("0968", Integer.valueOf(2));
		currencyExponents.put("0969", Integer.valueOf(2));
		currencyExponents.put("0970", Integer.valueOf(2));
		currencyExponents.put("0971", Integer.valueOf(2));
		currencyExponents.put("0972", Integer.valueOf(2));
		currencyExponents.put("0973", Integer.valueOf(2));
		currencyExponents.put("0975", Integer.valueOf(2));
		currencyExponents.put("0976", Integer.valueOf(2));
		currencyExponents.put("0977", Integer.valueOf(2));
		currencyExponents.put("0978", Integer.valueOf(2));
		currencyExponents.put("0979", Integer.valueOf(2));
		currencyExponents.put("0980", Integer.valueOf(2));
		currencyExponents.put("0981", Integer.valueOf(2));
		currencyExponents.put("0984", Integer.valueOf(2));
		currencyExponents.put("0985", Integer.valueOf(2));
		currencyExponents.put("0986", Integer.valueOf(2));
		currencyExponents.put("0997", Integer.valueOf(2));
		currencyExponents.put("0998", Integer.valueOf(2));
		currencyExponents.put("0933", Integer.valueOf(2));
		currencyExponents.put("0048", Integer.valueOf(3));
		currencyExponents.put("0368", Integer.valueOf(3));
		currencyExponents.put("0400", Integer.valueOf(3));
		currencyExponents.put("0414", Integer.valueOf(3));
		currencyExponents.put("0434", Integer.valueOf(3));
		currencyExponents.put("0512", Integer.valueOf(3));
		currencyExponents.put("0788", Integer.valueOf(3));
	}

	/**
	 * Singleton created by getControllerInstance and cleared by releaseControllerInstance.
	 */
	private static TransactionFlowController instance = null;

	/**
	 * The four reader listeners are created once in the constructor. The contact pair (confirmDlg,
	 * getOffPin) or the contactless pair (signalOut, comOutAll) is switched on in
	 * sendKernelRequest key 0 and off in disableTransactionListeners.
	 */
	protected TransactionFlowController.ConfirmDlgListener confirmDlgListener;
	protected  TransactionFlowController.GetOffPinListener getOffPinListener;
	protected  TransactionFlowController.SignalOutListener signalOutListener;
	protected TransactionFlowController.ComOutAllListener comOutAllListener;

	/**
	 * Every call to getControllerInstance after the first replaces this, so callbacks go to the
	 * most recent delegate.
	 */
	protected TransactionFlowDelegate delegate;

    private Hashtable<String, Object> pendingData = null;
	/**
	 * Clone of the caller's start data with EMV_OPTION and checkCardMode normalised; getTimeoutMs
	 * and the kernel request builders read from it.
	 */
	private Hashtable<String, Object> transactionData = null;
	/**
	 * Amount fields built by setAmount. Null means no amount was set: a contactless key 0 request
	 * then ends with CONDITION_NOT_SATISFIED, and sub key 7 asks the delegate for an amount.
	 */
	private Hashtable<String, Object> amountData = null;
	/**
	 * Holds the transaction type ordinal as an Integer under TRANSACTIONTYPE.
	 */
	private Hashtable<String, Object> typeData = null;

	/**
	 * Outcome reported by finishTransaction; every path sets it just before calling that method.
	 */
	private TransactionResult transactionResult;
	/**
	 * Together with hasOnlineData, decides in finishTransaction between reversal data (both true)
	 * and batch data.
	 */
	private boolean onlineRequired = false;
	private boolean hasOnlineData = false;
	/**
	 * Hex of the TLV part of the latest kernel reply, taken from offset 2. The flow later appends
	 * tags 9F06, 9F12, 9F39 and 99 to it.
	 */
	private String tlvData = null;
    /**
     * Hex tag list taken from GET_DATA_TAG_LIST.
     */
    private String dataTagList = null;
	/**
	 * Hex of the card answers collected by fetchCustomTagData; when it is non-null, it is appended
	 * to the TLV data sent to the delegate.
	 */
	private String customTagData = null;
	/**
	 * First two bytes of the last kernel reply longer than two bytes. Byte 1 carries the outcome
	 * flags that processApprovalResult tests.
	 */
	private byte[] kernelHeader = null;
	/**
	 * PIN hex from sendPinEntry, or a new String after a contactless bypass. processApprovalResult
	 * only checks that it is non-null before deciding not to ask again.
	 */
	private String pin = null;
	/**
	 * Bit 7 of byte 1 of the kernel's PIN request (sub key 3); on contact cards, bypassPinEntry
	 * cancels the flow when this is false.
	 */
	private boolean pinBypassAllowed = false;

	private PendingRequest requestState = null;
	private PinEntrySource pinEntrySource = null;
	/**
	 * peddllDisabled and the two flags below come from startTransactionFlow and are not reset by
	 * clearTransactionState, so when a key is absent the previous transaction's value stays.
	 */
	private boolean peddllDisabled = false;
	/**
	 * Cached values() array used to map typeData's ordinal back to a TransactionType in kernel
	 * keys 6 and 8.
	 */
	private TransactionType[] transactionTypes = TransactionType.values();

	private boolean clFinalConfirmEnabled = false;
	private boolean upiWorldwideSupported = false;

	/**
	 * waitTimer limits how long a delegate request may stay unanswered, and kernelTimer limits
	 * each kernel request; the two run independently.
	 */
	private Timer waitTimer;
	private Timer kernelTimer;
    /**
     * Remaining retries after bad or multiple taps; the card detection callback decrements it.
     */
    protected int pollRetryCount;
    /**
     * Id of the last kernel request, used by the kernel timeout to cancel that request.
     */
    private int kernelRequestId=0;


	/**
	 * Interface of the current card. TAP_CARD_DETECTED selects the contactless branches in
	 * sendKernelRequest, sendPinEntry and the other answering methods; any other value selects the
	 * contact branches.
	 */
	private BaseCardController.CheckCardResult lastCheckCardResult;

	/**
	 * Switches off the listeners for the interface in use. Any result other than a tap, including
	 * NONE, also powers off the contact card, so a call with no card present still issues
	 * CtIccOff.
	 */
	private void disableTransactionListeners() {

		if(lastCheckCardResult == BaseCardController.CheckCardResult.TAP_CARD_DETECTED){
			signalOutListener.setEnable(false);
			comOutAllListener.setEnable(false);
		} else {
			KnlCmd.CtIccOff();

			confirmDlgListener.setEnable(false);
			getOffPinListener.setEnable(false);
		}
	}

	/**
	 * Ends the flow under mSyncToken and reports it according to what started it. A full EMV flow
	 * reports TLV data and then its status, while the card data and card number requests report
	 * only their own result. For any other mStartProcState, including null, only mCurrentProcState
	 * changes, so a second call after the flow has ended reports nothing.
	 */
	private void finishTransaction() {


		synchronized(mSyncToken) {

			mCurrentProcState = CommandId.TRANSACTION_COMPLETED;

			if(mStartProcState == CommandId.START_EMV) {

				// Batch or reversal data is posted before the listeners and card readers are shut
				// and before the status callback, so the delegate sees the data ahead of the
				// result.
				if(tlvData != null) {
					if(onlineRequired && hasOnlineData)
						notifyReversalData(customTagData == null ? tlvData : tlvData+customTagData);
					else
						notifyBatchData(customTagData == null ? tlvData : tlvData+customTagData);
				}

				disableTransactionListeners();

				disableAllCardsExcept(CheckCardResult.NO_CARD);

				// Clearing mStartProcState lets a new flow start, and dropping amountData and
				// typeData keeps the next flow from reusing them.
				mStartProcState = null;
				amountData = null;
				typeData = null;
				lastCheckCardResult = CheckCardResult.NONE;

				notifyTransactionStatus(transactionResult, null);

			} else if(mStartProcState == CommandId.START_GETEMVCARDDATA) {

				// Success means only APPROVED, which sub key 7 sets for these requests.
				boolean isSuccess = transactionResult == TransactionResult.APPROVED;
				byte[] ab_reply = null;
				int tags[] = { };
				if(isSuccess && tlvData != null) {
					byte[] ab_ResponseData = HStr.toAb(tlvData);
					for (int idTags = 0; idTags < tags.length; idTags++) {
						int idTlv = Tlv.seekTagLv1(tags[idTags], ab_ResponseData, 0, ab_ResponseData.length);
						if (idTlv > 0) {
							byte[] ab_tlv = Tlv.pack(null, tags[idTags], Tlv.var(ab_ResponseData, idTlv));
							ab_reply = Ab.cat(ab_reply, new byte[][]{ ab_tlv });
						}
					}
				}
				disableTransactionListeners();
			    disableAllCardsExcept(CheckCardResult.NO_CARD);

				mStartProcState = null;
				amountData = null;
				typeData = null;
				lastCheckCardResult = CheckCardResult.NONE;

				notifyEmvCardData(isSuccess, Ab.toHStr(ab_reply));

			} else if(mStartProcState == CommandId.START_GETEMVCARDNUM) {

				boolean isSuccess = transactionResult == TransactionResult.APPROVED;
				String cardNum = "";

				// The tag 5A value is returned as hex digits; if the tag is missing or the flow
				// failed, cardNum keeps its initial value.
				if(isSuccess && tlvData != null) {
					byte[] ab_ResponseData = HStr.toAb(tlvData);
					int idTlv = Tlv.seekTagLv1(0x5A, ab_ResponseData, 0, ab_ResponseData.length);
					if(idTlv > 0)
						cardNum = Ab.toHStr(Tlv.var(ab_ResponseData, idTlv));
				}
				disableTransactionListeners();
				disableAllCardsExcept(CheckCardResult.NO_CARD);

				mStartProcState = null;
				amountData = null;
				typeData = null;
				lastCheckCardResult = CheckCardResult.NONE;

				notifyEmvCardNumber(isSuccess, cardNum);
			}
		}
	}

    /**
     * Starts detection with transactionData and handles each result in the callback. The callback
     * calls this method again after a bad swipe, a retried bad or multiple tap, or removal of
     * multiple cards, so each retry runs a fresh detection.
     */
    private void startCardDetection() {

		mCurrentProcState = CommandId.CARD_DETECTION;

        detectCardInteraction(transactionData, new CardDetectionCallback() {
            @Override
            public void onResult(CheckCardResult result, Hashtable<String, String> decodeData) {
            	TraceLog.debug(TAG, "[detectCardInteraction] Result(%S) Data(%S)", result, encodeTlv(decodeData));
                lastCheckCardResult = result;
                // Bad swipes always restart detection and do not use up pollRetryCount.
                if(result == CheckCardResult.BAD_SWIPE) {
                    disableAllCardsExcept(CheckCardResult.NONE);
                    startCardDetection();
                    onMessageReceived(ControllerMessage.MessageText.PRESENT_CARD_AGAIN);
                }
                else if((result == CheckCardResult.BAD_TAP ||
                		result == CheckCardResult.MULTI_CARD_TAP_DETECTED) && pollRetryCount > 0) {
                	pollRetryCount--;
                    disableAllCardsExcept(CheckCardResult.NONE);
                    startCardDetection();
                }
                else {

                	// Retries are set to zero, so any later detection in this flow gets none.
                	pollRetryCount = 0;

                	if(result == CheckCardResult.MULTI_CARD_TAP_DETECTED) {

                        onMessageReceived(ControllerMessage.MessageText.MULTIPLE_CARDS_DETECTED);
                		onCTLAudioToneReceived(ContactlessStatusTone.ALERT);
	    				onCTLightReceived(ContactlessStatusLed.PROCESSING_ERROR_OR_CARD_NOT_REMOVED);

	    				// wait until the cards are removed or the detection is cancelled
	    				int status = 0;
	    	            int cntPoll = 0;
	    	            // Polls every 500 ms until a poll returns -1 or mCancelCardRemoveDetection
	    	            // is set. The flag is checked under mLockCardRemove both before and after
	    	            // the remove call, so a cancel during either step ends the loop. wait()
	    	            // releases the lock, so a notify on mLockCardRemove cuts the 500 ms short.
	    	            while(true) {
	    	            	try {
		    	            	synchronized(mLockCardRemove) {
								    if(mCancelCardRemoveDetection)
									    break;
				            	}
		    	            	ScCmdCl.remove(0);
			    	            synchronized(mLockCardRemove) {
				                    if(mCancelCardRemoveDetection)
					                    break;
					            }	
			    	            status = ScCmdCl.poll(new byte[]{ });
					            TraceLog.debug(TAG, "POLLSTS:%d-%d", status, cntPoll++);
					            if(status == -1) {
	                                onMessageReceived(ControllerMessage.MessageText.CARD_REMOVED);
					                break;
					            }
					            else {
			    					synchronized(mLockCardRemove) {
			    						mLockCardRemove.wait(500L);
			    					}
			    				}
	    	            	}
	    	            	catch(InterruptedException e) {
	    	            		// An interrupt is only printed, and the loop goes on polling.
	    	            		e.printStackTrace();
	    	            	}
    		            }

    					// -1 means the cards were removed, so detection starts again; leaving the
    					// loop through the cancel flag ends the flow as TERMINATED.
    					if(status == -1) {
                            disableAllCardsExcept(CheckCardResult.NONE);
                            startCardDetection();
                            onMessageReceived(ControllerMessage.MessageText.PRESENT_CARD_AGAIN);
                        }
    					else {
                            transactionResult = TransactionResult.TERMINATED;
                            disableAllCardsExcept(CheckCardResult.NONE);
                            finishTransaction();
                        }
                    }
                    else {

        			    // An MSR result leaves the kernel flow: the state is reset and the decoded
        			    // data is passed on without any kernel request.
        			    if(result == CheckCardResult.MSR) {
	                        disableAllCardsExcept(CheckCardResult.NONE);
	                        resetProcState();
		                    onCardInteractionDetected(result, decodeData);
						    return;
                		}
                		else if(result == CheckCardResult.TAP_CARD_DETECTED) {        					
	                        // Tapped and inserted cards keep only their own interface enabled and
	                        // start the kernel at key 0. lastCheckCardResult, already stored,
	                        // tells sendKernelRequest which interface the request targets.
	                        disableAllCardsExcept(CheckCardResult.TAP_CARD_DETECTED);
    						sendKernelRequest(0, null);
                        }
                        else if(result == CheckCardResult.INSERTED_CARD) {        					
	                        disableAllCardsExcept(CheckCardResult.INSERTED_CARD);
    		                onMessageReceived(ControllerMessage.MessageText.CARD_INSERTED);
    		                sendKernelRequest(0, null);
                        }
                        else {
                            // Every other result ends the flow. NO_CARD without a cancel becomes
                            // TIMEOUT, a cancel result or cancel state becomes CANCELED, and
                            // anything else becomes TERMINATED.
                            if(result == CheckCardResult.NO_CARD && mCurrentProcState != CommandId.CANCEL_CHECKCARD) {
                                transactionResult = TransactionResult.TIMEOUT;
                                onMessageReceived(ControllerMessage.MessageText.TIMEOUT);
                            } else if(result == CheckCardResult.CANCELLED || mCurrentProcState == CommandId.CANCEL_CHECKCARD) {
                                transactionResult = TransactionResult.CANCELED;
                            } else {
                                transactionResult = TransactionResult.TERMINATED;
                            }

                            disableAllCardsExcept(CheckCardResult.NONE);
                            finishTransaction();
                        }
                    }
                }
            }
        });
    }

	/**
	 * Reads under mSyncToken because the source is written when PIN entry is requested and read
	 * later by sendPinEntry, bypassPinEntry and abortPinEntry.
	 */
	private PinEntrySource getPinEntrySource() {
		synchronized(mSyncToken) {
			return pinEntrySource;
		}
	}

	private void setPinEntrySource(PinEntrySource pinSource) {
		synchronized(mSyncToken) {
			pinEntrySource = pinSource;
		}
	}

    /**
     * Reads key as a string of seconds, defaulting to 60, and returns milliseconds: no entry gives
     * 60000, and "30" gives 30000.
     */
    private int getTimeoutMs(Hashtable<String, Object> data, String key) {

        int timeoutSec = 60;
        if(data.containsKey(key))
            timeoutSec = Str.toInt((String)data.get(key));

        return timeoutSec * 1000;
    }

    /**
     * Replaces any running wait with a one-shot timer for the delegate request just made. If it
     * fires, the flow ends through finishTransaction with TIMEOUT for the online result wait, or
     * TERMINATED for any other wait. The answering methods call cancelWaitTimer first, so a reply
     * in time stops it.
     */
    private void startWaitTimer(String timerKey, final PendingRequest request) {

        Hashtable<String, Object> data = transactionData;

        int timeoutMs = getTimeoutMs(data, timerKey);
        TraceLog.debug(TAG, "[waitRequestResponse] %S-Timeout: %d", request, timeoutMs);

        cancelWaitTimer();
		waitTimer = new Timer();
		waitTimer.schedule(new TimerTask() {
			public void run() {

                requestState = PendingRequest.TIMEOUT;
				onMessageReceived(ControllerMessage.MessageText.TIMEOUT);
                TraceLog.debug(TAG, "[waitRequestResponse] %S-State:%S", request, requestState);

                // Setting onlineRequired here means that if hasOnlineData is already true,
                // finishTransaction sends reversal data instead of batch data.
                if(request == PendingRequest.SEND_ONLINE_RESULT) {
                    transactionResult = TransactionResult.TIMEOUT;
                    onlineRequired = true;
                }
                else {
                    transactionResult = TransactionResult.TERMINATED;
                }

                finishTransaction();
			}
		}, timeoutMs);
    }

	/**
	 * Asks the card for each tag in dataTagList with a blocking APDU and appends the data of each
	 * 9000 answer as hex to customTagData. If DTlv.tagSize reports 2 for both tags of the list
	 * 9F369F13, it sends a request for 9F36, then one for 9F13. Both callers run it just before
	 * requestConfirmation, so the collected data travels with the confirmation, online and final
	 * TLV data.
	 */
	private void fetchCustomTagData() {
		String traceTag = "getCustomTagData";
		byte[] tagData = HStr.toAb(dataTagList);

        // With no tag list the method returns before customTagData is touched, so it stays null
        // and the TLV data goes out without additions.
        if(tagData == null || tagData.length == 0) {
			TraceLog.debug(TAG, "%s: tagData is null or empty", traceTag);
			return;
		}

		// Reset before the loop so that answers from an earlier call are not kept.
		customTagData = new String();
		for(int ipos = 0; ipos < tagData.length;) {

			int tagLen = DTlv.tagSize(tagData, ipos);
			if(tagLen <= 0) {
				TraceLog.debug(TAG, "%s: tagSize %d <= 0", traceTag, tagLen);
				break;
			}

			// Byte offsets are doubled into character offsets of the hex string: with ipos 2 and
			// tagLen 2, characters 4 to 8 are taken.
			String tagHex = dataTagList.substring(ipos*2, (ipos+tagLen)*2);
			String apduRequest = "" + tagHex + "00";
			AppCmdBase.IccApduCmd_Request anQ = new AppCmdBase.IccApduCmd_Request(HStr.toAb(apduRequest));
			byte[] iccBuffer = ScCmdManager.getScCmd().call_blk(anQ);
			// An empty answer stops the loop and sets mResetSConRelease; tags already collected
			// are kept.
			if(Ab.nnLen(iccBuffer) <= 0) {
				mResetSConRelease = true;
				break;
			}

			AppCmdBase.IccApduCmd_Response anR = new AppCmdBase.IccApduCmd_Response(iccBuffer);
			ipos += tagLen;

			// Answers with any other status word are logged and skipped. ipos has already moved
			// on, so the next tag is still requested.
			if(anR.getSw12WORD() == 0x9000) {
				customTagData += Ab.toHStr(anR.getRspData());
			}
			else {
				TraceLog.debug(TAG, "%s: Request[%s]", traceTag, apduRequest);
				TraceLog.debug(TAG, "%s: Respnose[%X]", traceTag, anR.getSw12());
			}
		}
	}

	/**
	 * Shows the candidate list to the delegate on the handler thread and moves to
	 * SELECT_APPLICATION, the state selectAID and abortSelectAID require. The wait is limited by
	 * EMV_SELAPPTIMEOUT.
	 */
	protected void requestSelectAid(final ArrayList<String> appList) {

		TraceLog.debug(TAG, "[onSelectAIDRequested] appList : " + appList);

		synchronized(mSyncToken) {
       	    mHandler.post(new Runnable() {
	   		    public void run() {
	               	try {
	               		delegate.onSelectAIDRequested(appList);
	         	    }
	       	        catch(Exception e) {
	       		        TraceLog.debug(TAG, "[onSelectAIDRequested] Exception");
	       	        }
	   		    }
               });

			mCurrentProcState = CommandId.SELECT_APPLICATION;
            startWaitTimer(EMV_SELAPPTIMEOUT, PendingRequest.SELECT_APP);
		}
	}

    /**
     * Moves to SET_MISSING_AMOUNT, so that setAmount and abortSetAmount are accepted, and waits up
     * to EMV_SETAMTTIMEOUT.
     */
    protected void requestSetAmount(final String tvl) {

		TraceLog.debug(TAG, "[onRequestSetAmount]");

		synchronized(mSyncToken) {
       	    mHandler.post(new Runnable() {
	   		    public void run() {
	               	try {
	               		delegate.onSetAmountRequest(tvl);
	         	    }
	       	        catch(Exception e) {
	       		        TraceLog.debug(TAG, "[onRequestSetAmount] Exception");
	       	        }
	   		    }
               });

			mCurrentProcState = CommandId.SET_MISSING_AMOUNT;
			startWaitTimer(EMV_SETAMTTIMEOUT, PendingRequest.SET_AMOUNT);
		}
	}

	/**
	 * Shows FINAL_CONFIRM, posts the data to the delegate and moves to RISK_MANAGEMENT, the state
	 * sendConfirmation requires. It waits up to EMV_FNLCONFRIMTIMEOUT.
	 */
	protected void requestConfirmation(final String tvl) {

		TraceLog.debug(TAG, "[onConfirmationRequested]");
        onMessageReceived(ControllerMessage.MessageText.FINAL_CONFIRM);

		synchronized(mSyncToken) {
       	    mHandler.post(new Runnable() {
	   		    public void run() {
	               	try {
	               		delegate.onConfirmationRequested(tvl);
           	        }
           	        catch(Exception e) {
           		        TraceLog.debug(TAG, "[onConfirmationRequested] Exception");
                    }
	   		    }
               });

			mCurrentProcState = CommandId.RISK_MANAGEMENT;
			startWaitTimer(EMV_FNLCONFRIMTIMEOUT, PendingRequest.SEND_FINAL_CONFIRM);
		}
	}

	/**
	 * Moves to ONLINE_PROCEDURE for sendOnlineProcessingData; if this wait times out, the flow
	 * ends as TIMEOUT rather than TERMINATED.
	 */
	protected void requestOnlineProcess(final String tvl) {

		TraceLog.debug(TAG, "[onOnlineProcessRequested] tlv : " + tvl);

		synchronized(mSyncToken) {
       	    mHandler.post(new Runnable() {
	   		    public void run() {
	               	try {
	               		delegate.onOnlineProcessRequested(tvl);	
		            }
		            catch(Exception e) {
                	    TraceLog.debug(TAG, "[onOnlineProcessRequested] Exception");
		            }
	   		    }
               });

			mCurrentProcState = CommandId.ONLINE_PROCEDURE;
			startWaitTimer(EMV_ONLTIMEOUT, PendingRequest.SEND_ONLINE_RESULT);
		}
	}

	/**
	 * Posts the final TLV data to the delegate; finishTransaction calls it when no reversal is
	 * needed.
	 */
	protected void notifyBatchData(final String tvl) {

		TraceLog.debug(TAG, "[onBatchDataReceived] tlvTable : " + tvl);

    	mHandler.post(new Runnable() {
    		public void run() {
            	try {
            		delegate.onBatchDataReceived(tvl);	
	            }
            	catch(Exception e) {
                	TraceLog.debug(TAG, "[onBatchDataReceived] Exception");
	            }
    		}
        });
	}

	/**
	 * Carries the same data as notifyBatchData; finishTransaction uses it when online data was
	 * received but onlineRequired is also set.
	 */
	protected void notifyReversalData(final String tvl) {

		TraceLog.debug(TAG, "[onReversalDataReceived] tlvTable : " + tvl);

    	mHandler.post(new Runnable() {
    		public void run() {
            	try {
            		delegate.onReversalDataReceived(tvl);	
	            }
            	catch(Exception e) {
                	TraceLog.debug(TAG, "[onReversalDataReceived] Exception");
	            }
    		}
        });
	}

	/**
	 * Resets the proc state before posting, so a new flow can already be started by the time the
	 * delegate sees the result. data is only logged.
	 */
	protected void notifyTransactionStatus(final TransactionResult transResult, Hashtable<String, String> data) {

		TraceLog.debug(TAG, "[onTransactionStatusReceived] transResult : " + transResult + ", data : " + data);

        resetProcState();

    	mHandler.post(new Runnable() {
    		public void run() {
            	try {
            		delegate.onTransactionStatusReceived(transResult);	
	            }
            	catch(Exception e) {
                	TraceLog.debug(TAG, "[onTransactionStatusReceived] Exception");
	            }
    		}
        });
	}

	/**
	 * Stores the source before asking the delegate, so the answering methods know whether to reply
	 * to the kernel or to the offline PIN listener. It then waits in CAPTURE_PIN for up to
	 * EMV_PINTIMEOUT.
	 */
	protected void requestPinEntry(final PinEntrySource src, final String tvl) {

		TraceLog.debug(TAG, "[onPinEntryRequested] : " + src);

		setPinEntrySource(src);

		synchronized(mSyncToken) {
       	    mHandler.post(new Runnable() {
	   		    public void run() {
	               	try {
	               		delegate.onPinEntryRequested(src, tvl);
	         	    }
	       	        catch(Exception e) {
	       		        TraceLog.debug(TAG, "[onPinEntryRequested] Exception");
	       	        }
	   		    }
               });
		}

		mCurrentProcState = CommandId.CAPTURE_PIN;
		startWaitTimer(EMV_PINTIMEOUT, PendingRequest.SEND_PIN_ENTRY);
	}

	/**
	 * Like notifyTransactionStatus, it resets the state first; isSuccess is false when the flow
	 * did not end as APPROVED.
	 */
	protected void notifyEmvCardData(final boolean isSuccess, final String data) {

		TraceLog.debug(TAG, "[onEmvCardDataReceived] isSuccess : " + isSuccess + data);

        resetProcState();

    	mHandler.post(new Runnable() {
    		public void run() {
            	try {
            		delegate.onEmvCardDataReceived(isSuccess, data);	
	            }
            	catch(Exception e) {
                	TraceLog.debug(TAG, "[onEmvCardDataReceived] Exception");
	            }
    		}
        });
	}

	protected void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {

		TraceLog.debug(TAG, "[onEmvCardNumberReceived] cardNumber : " + cardNumber);

        resetProcState();

   	    mHandler.post(new Runnable() {
		    public void run() {
               	try {
               		delegate.onEmvCardNumberReceived(isSuccess, cardNumber);
         	    }
       	        catch(Exception e) {
       		        TraceLog.debug(TAG, "[onEmvCardNumberReceived] Exception");
       	        }
		    }
        });
	}

    /**
     * Looks up tag DFAE and returns true only when the high nibble of its first value byte is 4.
     * 0x42 gives true, 0x52 gives false, and a missing value gives false. processKernelResponse
     * uses it for abort reasons 68 and 76.
     */
    protected boolean setRtcBytes(byte[] ab_RespData) {

		int idTlv = Tlv.seekTagLv1(0xDFAE, ab_RespData, 0, 0x1000_0000);
		if(idTlv >= 0) {
            byte[] rtcVal = Tlv.var(ab_RespData, idTlv);
			if(Ab.nnLen(rtcVal) > 0) {
				if((rtcVal[0] & 0xF0) == 0x40) {
				    return true;
				}
			}
		}

		return false;
    }

	/**
	 * Does nothing when no wait is running; otherwise it cancels the wait and drops the reference,
	 * so a later startWaitTimer begins with no stale timer.
	 */
	private void cancelWaitTimer() {
		if(waitTimer != null) {
			waitTimer.cancel();
			waitTimer = null;
		}
	}

	/**
	 * Acts on one kernel reply. keyVal 0 means the kernel aborted, with the reason in the low 7
	 * bits of the first byte. Any other keyVal is a normal step whose first byte is a sub key
	 * naming what the kernel needs next. A null reply ends the flow as TIMEOUT, and most steps
	 * either answer the kernel through sendKernelRequest or hand over to the delegate through a
	 * request method.
	 */
	private void processKernelResponse(final boolean isPicc, int keyVal, byte[] ab_RespData) {
    	TraceLog.debug(TAG, "[processKernelResponse] ["+ keyVal +"] Entry:["+ Ab.toHStr(ab_RespData, 0, 1)+"]");

    	MessageText message = MessageText.DECLINED;
		if (ab_RespData == null) {
			transactionResult = TransactionResult.TIMEOUT;
			finishTransaction();
			return;
		}
		if(keyVal == 0) {

			// Defaults for an abort are TERMINATED with TRANSACTION_TERMINATED, and the reason
			// switch overrides one or both: a first byte of 0x85 masks to 5 and gives NO_EMV_APPS
			// with USE_MAG_STRIPE.
			transactionResult = TransactionResult.TERMINATED;
			message = MessageText.TRANSACTION_TERMINATED;
            onCTLAudioToneReceived(ContactlessStatusTone.ALERT);

			// abort reason
			switch(ab_RespData[0]&0x7F) {
				case 0: {
					transactionResult = TransactionResult.INVALID_ICC_DATA;
					break;
				}
				case 2: {
					transactionResult = TransactionResult.DEVICE_ERROR;
					break;
				}
				case 3: {
					transactionResult = TransactionResult.MISSING_MANDATORY_DATA;
					// For contactless, DF4B is looked up in the data after the two header bytes,
					// falling back to a kernel query, and bit 0 of its second byte gives
					// REFER_TO_YOUR_PAYMENT_DEVICE. Otherwise bit 6 or 2 of byte 26 of 9F89 gives
					// CONTACTLESS_NOT_PERMMITTED; a 9F89 of 26 bytes or fewer is ignored.
					if (isPicc == true) {
						byte[] ab_DFDataNeeded = Ab.sub(ab_RespData, 2, ab_RespData.length - 2);
						byte[] ab_value = getTlvValue(0xDF4B, ab_DFDataNeeded);
						if (ab_value != null && ab_value.length >= 2 && (ab_value[1] & 0x01) != 0) {
							message = MessageText.REFER_TO_YOUR_PAYMENT_DEVICE;
							transactionResult = TransactionResult.REFER_TO_YOUR_PAYMENT_DEVICE;
						} else {
							ab_DFDataNeeded = Ab.sub(ab_RespData, 2, ab_RespData.length - 2);
							ab_value = getTlvValue(0x9F89, ab_DFDataNeeded);
							if (ab_value != null && ab_value.length > 26 && (Bit.isBitOn(ab_value[26], 6) || Bit.isBitOn(ab_value[26], 2))) {
								transactionResult = TransactionResult.CONTACTLESS_NOT_PERMMITTED;
							}
						}
					}
                    break;
				}
				case 4: {
					transactionResult = TransactionResult.CANCELED_OR_TIMEOUT;
					break;
				}
                case 5: {
					transactionResult = TransactionResult.NO_EMV_APPS;
                    message = MessageText.USE_MAG_STRIPE;
					break;
                }
				case 6: {
					transactionResult = TransactionResult.CARD_NOT_SUPPORTED;
	                message = MessageText.NOT_ACCEPTED;
					break;
                }
				case 7: {
					transactionResult = TransactionResult.CARD_BLOCKED;
					break;
                }
                case 64: {
					message = MessageText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                }
                case 66: {
                    message = MessageText.REFER_TO_YOUR_PAYMENT_DEVICE;
					transactionResult = TransactionResult.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                }
                case 68: {
                        if (isPicc == true) {
						byte[] ab_RtcDetail = null;
                    	// The whole reply, header bytes included, is searched here. The DFAE value
                    	// is repacked for setRtcBytes, and a true result changes the message to
                    	// TRY_AGAIN; otherwise DECLINED stays.
                    	byte[] ab_DFDataNeeded = Ab.sub(ab_RespData, 0, ab_RespData.length);
						ab_RtcDetail = getTlvValue(0xDFAE, ab_DFDataNeeded);
                    	if(ab_RtcDetail != null) {						
                    		if(setRtcBytes(Tlv.pack(null, 0xDFAE, ab_RtcDetail)))
		                        message = MessageText.TRY_AGAIN;
                		}
                	}
                    break;
                }
				case 69: {
					// APPLICATION_EXPIRED is shown at once, and DECLINED follows after the switch.
					onMessageReceived(MessageText.APPLICATION_EXPIRED);
					message = MessageText.DECLINED;
					break;
				}
				case 76: {
					// Reason 76 on contactless, with a DFAE first byte whose high nibble is 4,
					// gives REFER_TO_YOUR_PAYMENT_DEVICE and leaves the switch. Every other case
					// of 76 falls into the TRY_AGAIN branch shared with 75 and 79.
					if(isPicc == true) {
						byte[] ab_RtcDetail = null;
						byte[] ab_DFDataNeeded = Ab.sub(ab_RespData, 0, ab_RespData.length);
						ab_RtcDetail = getTlvValue(0xDFAE, ab_DFDataNeeded);
	                    if(ab_RtcDetail != null) {
	                    	if(setRtcBytes(Tlv.pack(null, 0xDFAE, ab_RtcDetail))) {
	                    		message = MessageText.REFER_TO_YOUR_PAYMENT_DEVICE;
	                    		break;
							}
						}
	                }
                }
				// falls through
				case 75:
				case 79: {
	                message = MessageText.TRY_AGAIN;
                    break;
                }
				// Reason 77 keeps the default result and message.
				case 77: {
					break;
				}
				default: {
					if(ab_RespData[1] == 1) { }
					break;
				}
            }

            onMessageReceived(message);
			finishTransaction();
		}
		else {
			// Normal replies hold a sub key, a flag byte, then TLV data. tlvData and kernelHeader
			// are refreshed only when TLV data is present, so a short reply keeps the previous
			// values.
			byte sub_key = ab_RespData[0];

			if(ab_RespData.length > 2) {
				tlvData = Ab.toHStr(ab_RespData, 2, ab_RespData.length-2);
			    kernelHeader = Ab.sub(ab_RespData, 0, 2);
			}

			switch(sub_key) {
			case 0: {
				// Contactless completion continues in processApprovalResult on a new thread, which
				// may query the kernel for missing tags and request a PIN; the result is decided
				// there, not here.
				if(isPicc) {
					new Thread(new Runnable() {
						public void run() {
							onCTLightReceived(ContactlessStatusLed.CARD_READ_SUCCESS);
							processApprovalResult(kernelHeader);
						}
					}).start();
					return;
				}

				// On contact completion, bit 0x80 of the flag byte means approved. 0x81 is
				// approved with APPROVED_PLEASE_SIGN because bit 0x01 is also set, 0x80 is
				// approved, and 0x00 is declined.
				transactionResult = (ab_RespData[1] & 0x80) != 0 ?
									 TransactionResult.APPROVED :
                                     TransactionResult.DECLINED;

                if(transactionResult == TransactionResult.APPROVED) {
                    if ((ab_RespData[1] & 0x01) != 0)
                        message = MessageText.APPROVED_PLEASE_SIGN;
                    else
                        message = MessageText.APPROVED;
                }
                else {
                    // On decline, bit 0x40 or the online answer checks below set onlineRequired,
                    // which together with hasOnlineData makes finishTransaction send reversal
                    // data.
                    if((ab_RespData[1] & 0x40) == 0x40)
                        onlineRequired = true;

					// These checks run only once the host has sent online data. A 9F27 value whose
					// low three bits are 1 changes the message to NOT_ACCEPTED. An 8A value
					// matching 0x30 0x30, together with a 9F27 first byte of 0, sets
					// onlineRequired.
					if(hasOnlineData) {
                        byte[] ab_Cid = null;
	                	int idTlvCid = Tlv.seekTag(0x9F27, ab_RespData, 2, ab_RespData.length-2);
	                	if(idTlvCid > 0) {
	                		ab_Cid = Tlv.var(ab_RespData, idTlvCid);
	                		if(Ab.nnLen(ab_Cid) > 0 && (ab_Cid[0] & 0x07) == 0x01)
	                			message = MessageText.NOT_ACCEPTED;
	                    }

	                    int idTlvArc = Tlv.seekTag(0x8A, ab_RespData, 2, ab_RespData.length-2);
                        if (idTlvArc > 0) {
                            byte[] ab_Arc = Tlv.var(ab_RespData, idTlvArc);
                            if (!Ab.isEqual(ab_Arc, new byte[]{}) && !Ab.isEqual(ab_Arc, new byte[]{})) {
								if(Ab.isEqual(ab_Arc, new byte[]{0x30, 0x30}) && Ab.nnLen(ab_Cid) > 0 && ab_Cid[0] == 0)
									onlineRequired = true;
							}
                            else
                                onlineRequired = true;
						}
					}
                }

                onMessageReceived(message);
				finishTransaction();
                break;
			}
			case 1: {
               	// Sub key 1 is answered at once with key 1, which carries the transaction number
               	// on contactless or the type and force-online flag on contact.
               	sendKernelRequest(sub_key, null);
                break;
            }
			case 2: {
				// A flag byte of 0 sends key 2 straight back with an empty index, without asking
				// the delegate.
				if(ab_RespData[1] == 0) {
					sendKernelRequest(sub_key, new byte[]{});
					return;
				}

				ArrayList<String> candidateAppLst = new ArrayList<String>();

				// Contact replies list pairs of TLVs from offset 2. The first value, as hex, is
				// the AID, and a second TLV whose tag is not C0 replaces it with its value as
				// text. The loop stops when either element runs past the end of the reply.
				if(isPicc == false){
					int pos = 2;
		            int tag = 0x00;
		            int len = ab_RespData.length;
		            int posNew = 0;
            		while ((posNew = Tlv.nextOSet(ab_RespData, pos)) > pos && posNew <= len) {
	                	String aid = Ab.toHStr(Tlv.var(ab_RespData, pos));
	                	pos = posNew;
		                if ((posNew = Tlv.nextOSet(ab_RespData, pos)) <= pos || posNew > len)
			                break;

		                tag = Tlv.tag(ab_RespData, pos);
		                if (tag != 0xC0) {
							aid = Ab.toStr(Tlv.var(ab_RespData, pos));
						}

		                pos = posNew;
		                candidateAppLst.add(aid);
         			}
				}
				else {

				    // Contactless replies are scanned for every tag 50 value, each taken as text,
				    // starting after the header and continuing after each match.
				    int end = 2;
				    int pos;
				    while ((pos = Tlv.seekTag(0x50, ab_RespData, end, ab_RespData.length - end)) > 0) {
					    candidateAppLst.add(new String(Tlv.var(ab_RespData, pos)));
					    end = Tlv.nextOSet(ab_RespData, pos);
				    }
				}
				requestSelectAid(candidateAppLst);
                break;
			}
			case 3: {
				// Bit 7 of the flag byte records whether bypass is allowed; bypassPinEntry checks
				// it on contact cards.
				pinBypassAllowed = (ab_RespData[1] & (1<<7)) != 0;
				requestPinEntry(PinEntrySource.PEDDLL_ONLINE, tlvData);
				break;
			}
			case 4: {
				// The PIN captured for this transaction, if any, is appended as tag 99 and then
				// cleared, so it goes to the host only once.
				tlvData = Ab.toHStr(ab_RespData, 2, ab_RespData.length-2);	
				
				if(pin != null){
					byte[] ab_PinEntryData =  Tlv.pack(null, 0x99, HStr.toAb(pin));
					tlvData = tlvData.concat(Ab.toHStr(ab_PinEntryData));
					pin = null;
				}

				onMessageReceived(MessageText.AUTHORISING);	
				requestOnlineProcess(customTagData == null ? tlvData : tlvData+customTagData);
				break;
			}
			case 5: {
				// CALL_YOUR_BANK is shown, and the kernel is answered at once with key 5 and no
				// extra data.
				onMessageReceived(MessageText.CALL_YOUR_BANK);
				sendKernelRequest(sub_key, new byte[]{});
				break;
			}
		    case 6:
			case 8: {
				// Sub keys 6 and 8 are answered with the amount tags that sendKernelRequest
				// builds.
				sendKernelRequest(sub_key, null);
				break;
			}
			case 7: {
				// For a full transaction this is the confirmation point. Contactless with an
				// amount collects custom tags and asks for confirmation. Contact cards, or flows
				// without an amount, ask the delegate for the amount, and setAmount then triggers
				// the confirmation.
				if(mStartProcState != CommandId.START_GETEMVCARDDATA && mStartProcState != CommandId.START_GETEMVCARDNUM) {
					tlvData = Ab.toHStr(ab_RespData, 2, ab_RespData.length-2);	
					if(amountData != null && isPicc == true) {						
                		fetchCustomTagData();
						requestConfirmation(customTagData == null ? tlvData : tlvData+customTagData);
				    }
					else
                		requestSetAmount(tlvData);
					break;
				}

	  			// The card data and card number requests stop here: the contact card is powered
	  			// off, and the flow ends as APPROVED with this reply's TLV data.
	  			KnlCmd.CtIccOff();
				tlvData = Ab.toHStr(ab_RespData, 2, ab_RespData.length-2);	
				transactionResult = TransactionResult.APPROVED;
		        finishTransaction();
                return;
			}
	        case 9: {
	            transactionResult = TransactionResult.NOT_DEFINE; 
		        finishTransaction();
                break;
			}
			default:
				break;
			}
		  }
	    }

	/**
	 * Returns the value of tag from the given TLV bytes or, when it is absent there, from a
	 * CLCMD_GET_TAGS query to the kernel; it returns null when neither has it or the query returns
	 * nonzero. The key holds tag/256 as one byte when that is nonzero: 0x9F for 0x9F06. For a
	 * one-byte tag such as 0x8A, no key byte is added.
	 */
	private byte[] getTlvValue(int tag, byte[] ab_rspData) {

        int idTlv = Tlv.seekTag(tag, ab_rspData, 0, ab_rspData.length);
        if(idTlv < 0) {
	    	// not in the given data: query the kernel
	    	DIoAb ioAb = new DIoAb();
	    	byte[] abKey = null;
	    	if ( (tag/256) != 0 )
	    		abKey = Ab.cat(abKey, new byte[][] { new byte[] {(byte)(tag/256)} });
	    	
	    	int ret = KnlCmd.knlSetup(true, KnlCmd.CLCMD_GET_TAGS, Ab.cat(abKey, new byte[][] { }), ioAb);
	    	if(ret == 0) {
	    		byte[] KnlRespData = ioAb.get();
	    		int idTlvLv1 = Tlv.seekTagLv1(tag, KnlRespData, 0, KnlRespData.length);
	    		if(idTlvLv1 >= 0) {		    			
	    			return Tlv.var(KnlRespData, idTlvLv1);
	    		}
	    	}
	    } 
		else {
    		return Tlv.var(ab_rspData, idTlv);	    			
    	}

        return null;
    }

	/**
	 * Finishes a contactless kernel completion from the header flags and the saved TLV data. It
	 * first decides whether a PIN is needed; if so and none was captured yet, it requests an
	 * online PIN and returns, to be called again from sendPinEntry or bypassPinEntry. It then adds
	 * tags 9F06, 9F12 and 9F39 where missing and either goes online (flag bit 0x10) or ends as
	 * approved or declined.
	 */
	private void processApprovalResult(byte[] ab_RespData) {

		boolean CVMRequired = false;
		byte[] ab_CVMResults = null;

		byte[] ab_tlvData = HStr.toAb(tlvData);
		int idx = Tlv.seekTag(0xDFB5, ab_tlvData, 0, ab_tlvData.length);
		// DFB5 holds the CVM result, and bit 6 of its first byte, as Bit.isBitOn counts it, asks
		// for a PIN. An empty value is treated as absent.
		if(idx >= 0) {
			ab_CVMResults = Tlv.var(ab_tlvData, idx);

			if(Ab.nnLen(ab_CVMResults) == 0)
				ab_CVMResults = null;
			else if(Bit.isBitOn(ab_CVMResults[0],6))
				CVMRequired = true;
		}

		// AID group rules override that. With worldwide support, only group 1 below the amount
		// limit drops the PIN. Without it, group 2 always needs one and other matching AIDs below
		// the limit need none. AIDs that do not match keep the DFB5 decision.
		if(matchesAid(0)) {
			if ( upiWorldwideSupported ) {
				if( matchesAid(1) && isAmountBelowThreshold() )
					CVMRequired = false;
			} else if( matchesAid(2) ) {
				CVMRequired = true;
			} else if( isAmountBelowThreshold() ) {
				CVMRequired = false;
			}
		}
		// pin is non-null after sendPinEntry or a contactless bypass, which is what stops a second
		// PIN request when this method runs again.
		if(CVMRequired && pin == null) {
			requestPinEntry(PinEntrySource.PEDDLL_ONLINE, tlvData);
			return;
		}

		int[] rsltTlv = {0x9f06, 0x9f12, 0x9f39};
		byte[] ab_TlvList = null;
		// Only tags not already present in the TLV data are fetched, each through getTlvValue, and
		// appended as packed TLV hex.
		for(int i=0; i<rsltTlv.length; i++){
			int flag = Tlv.seekTagLv1(rsltTlv[i], ab_tlvData, 0, ab_tlvData.length);
			if(flag < 0){
				byte[] ab_rspData = getTlvValue(rsltTlv[i], ab_tlvData);
				if(ab_rspData != null)
					ab_TlvList = Tlv.pack(ab_TlvList, rsltTlv[i], ab_rspData);
			}
		}
		if(ab_TlvList != null){
			tlvData = tlvData.concat(Ab.toHStr(ab_TlvList));
		}

		// Bit 0x10 of the flag byte sends the transaction online, and the result then comes from
		// sendOnlineProcessingData.
		if((ab_RespData[1] & 0x10) == 0x10) {
			onMessageReceived(ControllerMessage.MessageText.AUTHORISING);
			requestOnlineProcess(customTagData == null ? tlvData : tlvData+customTagData);
		}
		else { 
		    // Otherwise bits 0xC0 decide: 0x41 is approved because bit 0x40 is set, and 0x01 is
		    // declined.
		    transactionResult = (ab_RespData[1] & 0xC0) != 0 ? TransactionResult.APPROVED : TransactionResult.DECLINED;

		    if(transactionResult == TransactionResult.APPROVED) {
				if(ab_CVMResults != null){
					// On approval, bit 7 of the CVM result shows APPROVED_PLEASE_SIGN, again
					// subject to the AID rules. Bit 5 both blocks the amount-limit override and
					// adds REFER_TO_YOUR_PAYMENT_DEVICE.
					CVMRequired = Bit.isBitOn(ab_CVMResults[0],7);

					if(matchesAid(0)) {
						if(upiWorldwideSupported){
							if( matchesAid(1) && isAmountBelowThreshold() )
								CVMRequired = false;
						} else if( !Bit.isBitOn(ab_CVMResults[0],5) ) {
							CVMRequired = !isAmountBelowThreshold();
						}
					}

				    if(CVMRequired)
						onMessageReceived(ControllerMessage.MessageText.APPROVED_PLEASE_SIGN);

					if( Bit.isBitOn(ab_CVMResults[0],5) )
						onMessageReceived(ControllerMessage.MessageText.REFER_TO_YOUR_PAYMENT_DEVICE);
				}

				onCTLAudioToneReceived(ContactlessStatusTone.SUCCESS);
		    }
		    else
                onCTLAudioToneReceived(ContactlessStatusTone.ALERT);

			finishTransaction();
     	}
 	}

	/**
	 * Finds the card's AID in 9F06, then 4F, then 84, each from the TLV data or the kernel, and
	 * checks it with Ab.isEqual against the reference arrays for the group. Group 1 uses ab_pin
	 * and ab_sign, group 2 uses ab_EncToken, and any other group uses all three. It returns false
	 * when no AID is found.
	 */
	private boolean matchesAid(int aidGroup) {

		byte[] ab_EncToken = {};
		byte[] ab_pin = {};
		byte[] ab_sign = {};
		byte[] ab_tlvData = HStr.toAb(tlvData);

		byte[] ab_Aid = getTlvValue(0x9f06, ab_tlvData);

		if( ab_Aid == null ) {
			ab_Aid = getTlvValue(0x4F, ab_tlvData);
			if( ab_Aid == null ) {
				ab_Aid = getTlvValue(0x84, ab_tlvData);
				if( ab_Aid == null ) {
					return false;
				}
			}
		}

		boolean val = false;
		switch(aidGroup) {
			case 1: {
			val = 	Ab.isEqual
				(
					ab_Aid, 
					ab_pin, 
					ab_pin.length
				) 
				|| 
				Ab.isEqual
				(
					ab_Aid, 
					ab_sign, 
				    ab_sign.length
				);
			break;
			}
			case 2: {
			val = Ab.isEqual
				(
					ab_Aid, 
					ab_EncToken, 
					ab_EncToken.length
				);
			break;
			}
			default: {
			val = Ab.isEqual
				( 
					ab_Aid, 
					ab_EncToken, 
					ab_EncToken.length
				) 
				|| 
					Ab.isEqual
				( 
					ab_Aid, 
					ab_pin, 
					ab_pin.length
				) 
				|| 
					Ab.isEqual
				( 
					ab_Aid, 
					ab_sign, 
					ab_sign.length
				);
			break;
			}
		}

		return val;
	}

	/**
	 * Compares the amount in 9F02 with the limit in DFA8, both read as BCD numbers: 9F02
	 * 000000001000 against a limit of 000000005000 gives 1000 < 5000, true. If either tag is
	 * missing, both stay 0 and the result is false.
	 */
	private boolean isAmountBelowThreshold() {
		byte[] ab_tlvData = HStr.toAb(tlvData);

		long lCtl = 0;
		long totalAmount = 0;
		byte[] ab_TotalAmount = getTlvValue(0x9f02, ab_tlvData);
		byte[] CtlValue = getTlvValue(0xdfa8, ab_tlvData);

		if(ab_TotalAmount != null && CtlValue != null) {
			totalAmount = Bcd.toDd(ab_TotalAmount);
			lCtl = Bcd.toDd(CtlValue);
		}

        return  (totalAmount < lCtl);
	}

	/**
	 * Packs EMV_TXNNO as 3-byte BCD under 9F41: "42" becomes 00 00 42, and a missing entry gives
	 * 0.
	 */
	private byte[] buildTransactionNoTag() {

		int txnNo = transactionData.containsKey(EMV_TXNNO) ? Str.toInt((String)transactionData.get(EMV_TXNNO)) : 0;

		byte[] ab_txnNo = Int.toBcd(txnNo, 3);
		return Tlv.pack(null, 0x9f41, ab_txnNo);
	}

	/**
	 * Packs the amount that setAmount stored as tag 9F02. Its only caller, key 0 on contactless,
	 * checks amountData before calling it.
	 */
	private byte[] buildAmountTag() {

		return Tlv.pack(null, 0x9f02, (byte[])amountData.get(""));
	}

	/**
	 * Builds and sends the kernel request for keyVal; the payload depends on the step and on
	 * whether the card was tapped. The reply is decoded on the handler thread and passed to
	 * processKernelResponse. If the timer fires first, the request is cancelled and the flow ends
	 * as CANCELED_OR_TIMEOUT.
	 */
	private void sendKernelRequest(final int keyVal, byte[] inXtra) {

    	TraceLog.debug(TAG, "[procKernelRequest] "+"Entry:["+ Int.toHStr(keyVal)+"]");

		final boolean isContactless = lastCheckCardResult == CheckCardResult.TAP_CARD_DETECTED;
		int newKeyVal = keyVal;
		byte[] inBuf = null;

		// PROCESSING is shown for every step except keys 0 and 1.
		if(newKeyVal != 0 && newKeyVal != 1)
	    	onMessageReceived(MessageText.PROCESSING);

		switch(newKeyVal) {
	        case 0: {
	        	newKeyVal = 0;
	        	byte[] header = Int.toAb(0, 1);
	        	if( isContactless ) {
	        		onCTLightReceived(ContactlessStatusLed.PROCESSING);

	        		signalOutListener.setEnable(true);
	        		comOutAllListener.setEnable(true);

	        		// A contactless start needs the amount up front: without one, the flow ends
	        		// with CONDITION_NOT_SATISFIED before anything is sent.
	        		if(amountData == null || !amountData.containsKey("")) {
	        			transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
		                finishTransaction();
						return;
		        	}
	        		inBuf = Ab.cat(header, new byte[][]{ buildAmountTag() });
					// Refunds add tag 9C with value 0x20 after the amount.
					if((Integer)typeData.get(TRANSACTIONTYPE) == TransactionType.REFUND.ordinal())
						inBuf = Ab.cat(inBuf, new byte[][]{ Tlv.pack(null, 0x9C, new byte[]{0x20})});
	        	}
	        	else {
					// A contact start powers the card on first; a result of 0 or less ends the
					// flow as NOT_ICC with USE_MAG_STRIPE.
					int ret = KnlCmd.CtIccOn(new DIoAb());
                    if (ret <= 0) {
						onMessageReceived(ControllerMessage.MessageText.USE_MAG_STRIPE);
						transactionResult = TransactionResult.NOT_ICC;
                        finishTransaction();
						return;
                    }

					getOffPinListener.setEnable(true);
	        		confirmDlgListener.setEnable(true);
		            // Key 0 becomes 0x80 on contact cards, and the payload starts with a fixed run
		            // of spaces instead of the amount.
		            newKeyVal |= 0x80;
					inBuf = Str.toAb("                                                                ");
				}

				inBuf = Ab.cat(inBuf, new byte[][]{ inXtra });
        		break;
	        }
	        case 1: {
				if(isContactless) {
					// With final confirmation off, bit 31 of the key is set on contactless step 1,
					// so 0x00000001 becomes 0x80000001.
					if( !clFinalConfirmEnabled  )
						newKeyVal |= 0x80000000;

					inBuf = Ab.cat(Int.toAb(0,1), new byte[][]{buildTransactionNoTag()});
				}
				else {
					// On contact cards the payload starts with the type ordinal, plus 0x80 for
					// forced online: a forced REFUND (ordinal 2) gives 0x82.
					inBuf = Int.toAb((int)typeData.get(TRANSACTIONTYPE), 1);
		        	inBuf[0] |= (transactionData.get(EMV_OPTION) == EmvOption.START_WITH_FORCE_ONLINE) ? 0x80 : 0 ;
                }
                inBuf = Ab.cat(inBuf, new byte[][]{inXtra});
                break;
	        }
            case 2: {
				// Key 2 carries the selected index byte, followed on contact cards by the
				// transaction number tag.
				inBuf = Ab.cat(inBuf, new byte[][]{ inXtra });

				if(!isContactless) {
					inBuf = Ab.cat(inBuf, new byte[][]{ buildTransactionNoTag() });
				}
		        break;
	        }
	        case 3: {
				// Key 3 sends only a flag, not the PIN: 0x00 when PIN data was given, and 0x80
				// when it was null or empty, as in a bypass.
				int response =  0x80;
	        	if((inXtra != null && inXtra.length > 0)) {
					response =  0x00;
        		}
        		inBuf = new byte[]{0x00, (byte)response};
	        	break;
	        }
			case 4:
			case 5: {
				inBuf = Ab.cat(Int.toAb(0,1), new byte[][]{inXtra});
	        	break;
	        }
	        case 6:
	        case 8: {
	           // Keys 6 and 8 send the type byte followed by tags 9F02, 5F2A and 5F36 from
	           // amountData, plus 9F03 for CASHBACK and SERVICES_CASHBACK.
	           byte[] header = Int.toAb((int)typeData.get(TRANSACTIONTYPE), 1);
	           header[0] |= (transactionData.get(EMV_OPTION) == EmvOption.START_WITH_FORCE_ONLINE) ? 0x80 : 0;
	           inBuf = Ab.cat(header, new byte[][]{ Tlv.pack(null, 0x9f02, (byte[])amountData.get("")) });
	           inBuf = Ab.cat(inBuf, new byte[][]{ Tlv.pack(null, 0x5f2a, (byte[])amountData.get("")) });
	           inBuf = Ab.cat(inBuf, new byte[][]{ Tlv.pack(null, 0x5f36, (byte[])amountData.get("")) });
	           TransactionType trnTyp = transactionTypes[(int)typeData.get(TRANSACTIONTYPE)];
	           if(trnTyp == TransactionType.CASHBACK || trnTyp == TransactionType.SERVICES_CASHBACK) 
       			   inBuf = Ab.cat(inBuf, new byte[][]{ Tlv.pack(null, 0x9f03, (byte[])amountData.get("")) });
	           break;
	        }
	        case 7: {
        		// Key 7 sends only the force-online header byte, followed by any amount given to
        		// sendConfirmation.
        		byte[] header = new byte[1];
        		header[0]  = (byte) ((transactionData.get(EMV_OPTION) == EmvOption.START_WITH_FORCE_ONLINE) ? 0x80 : 0);

				inBuf = Ab.cat(inBuf, new byte[][]{header});
				inBuf = Ab.cat(inBuf, new byte[][]{inXtra });
	        	break;
	        }
	        default:
	        	break;
        }

        AppCmdBase.Knl_Request anQ = new AppCmdBase.Knl_Request(isContactless, false, newKeyVal, inBuf);
    	TraceLog.debug(TAG, "[procKernelRequest] "+"Entry["+ Int.toHStr(newKeyVal) +""+ Ab.toHStr(inBuf)+"]");

        // The reply callback locks the same object that is held while sending and scheduling, so a
        // reply that arrives early waits until the timer is scheduled before cancelling it.
        final Object lockKernelResponse = new Object();
		synchronized(lockKernelResponse) {

	        kernelTimer = new Timer();

            kernelRequestId = mScFunc.SendSCFuncRequest(anQ, new ScfRequestCallback() {
                @Override
                public void onReplyComplete(final byte[] ab_RespData) {
	                synchronized(lockKernelResponse) {
               		    super.onReplyComplete(ab_RespData);
               		    kernelTimer.cancel(); kernelTimer.purge(); kernelTimer = null;
	               	    // Decoding and processing run on the handler thread, not on the callback
	               	    // thread.
	               	    mHandler.post(new Runnable() {
			                public void run() {
	               	            AppCmdBase.Knl_Response anR = new AppCmdBase.Knl_Response(true, false, ab_RespData);
				                TraceLog.debug(TAG, "[procKernelRequest] "+"["+ Int.toHStr(anR.getRespVal(0, 0)) +""+Ab.toHStr(anR.getOutResp())+"]");
				                processKernelResponse(isContactless, anR.getRespVal(0, 0), anR.getOutResp());
			                }
		                });
	                }
			    }
            });

	        kernelTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
			        TraceLog.debug(TAG, "[procKernelRequest] [timeout]");
                    // The timeout uses the EMV_PINTIMEOUT value for every kernel step. It cancels
                    // the outstanding request by id, ends the flow and sets mResetSConRelease.
                    ScCmdBase.call_cancel(kernelRequestId);
                    transactionResult = TransactionResult.CANCELED_OR_TIMEOUT;
                    finishTransaction();
			        mResetSConRelease = true;

		        }}, getTimeoutMs(transactionData, EMV_PINTIMEOUT));
		}
    }

	/**
	 * Resets the per-transaction fields and stops any kernel timer; startTransactionFlow calls it
	 * under mSyncToken. The feature flags and the listener state are left as they are.
	 */
	private void clearTransactionState(){

		transactionResult = TransactionResult.NOT_DEFINE;
		hasOnlineData = false;
		onlineRequired = false;
		tlvData  = null;
        customTagData = null;
		dataTagList = null;
		pinBypassAllowed = false;
		pin = null;
		kernelHeader = null;

		if(kernelTimer != null){ kernelTimer.cancel(); kernelTimer.purge(); kernelTimer = null; }
	}

	/**
	 * Returns the shared controller, creating it on the first call. A null delegate always throws;
	 * context is required only when creating, and later calls replace the delegate of the existing
	 * instance.
	 */
	public static TransactionFlowController getControllerInstance(Context context, TransactionFlowDelegate delegate) {

	    TraceLog.debug(TAG, "[getControllerInstance] context : " + context + ", listener : " + delegate);

	    if(delegate == null)
			throw new IllegalArgumentException("ConfigurationDelegate cannot be null");

		if(instance == null) {
			if(context == null)
		    	throw new IllegalArgumentException("Context cannot be null");

			TraceLog.debug(TAG, "[getControllerInstance] new");

        	instance = new TransactionFlowController(context, delegate);
		}
		else {
            instance.delegate = delegate;
		}

		return instance;
	}

	/**
	 * Stops any delegate wait, disconnects the reader link when connected and drops the singleton
	 * before the base class releases its own resources; the next getControllerInstance builds a
	 * new controller.
	 */
	@Override
	public void releaseControllerInstance() {

		TraceLog.debug(TAG, "[releaseControllerInstance]");
		cancelWaitTimer();
    	if(getIsScConnected())
    		SCFuncHelper.Disconnect();
		instance = null;
		super.releaseControllerInstance();
	}

	/**
	 * Creates the four reader listeners on the shared mScCmd; within this class, setEnable(true)
	 * is called on them only in sendKernelRequest key 0.
	 */
	protected TransactionFlowController(Context context, TransactionFlowDelegate delegate) {
		super(context, delegate);

        TraceLog.debug(TAG, "[TransactionFlowController]");

		this.delegate = delegate;
		getOffPinListener = new TransactionFlowController.GetOffPinListener(mScCmd);
		confirmDlgListener = new TransactionFlowController.ConfirmDlgListener(mScCmd);
		signalOutListener = new TransactionFlowController.SignalOutListener(mScCmd);
		comOutAllListener = new TransactionFlowController.ComOutAllListener(mScCmd);
	}

	/**
	 * Starts a full EMV transaction. It claims the controller under mSyncToken, refusing with an
	 * error when the link is down or another flow is running, then validates data, normalises it
	 * into transactionData and starts card detection. Input errors after the claim end the flow
	 * through finishTransaction with CONDITION_NOT_SATISFIED, so the delegate still gets a status.
	 */
	public void startTransactionFlow(Hashtable<String,Object> data) {

        TraceLog.debug(TAG, "[startTransactionFlow] data : " + data);

        synchronized(mSyncToken) {

            if(!mIsScConnected) {
                onError(Error.COMM_LINK_UNINITIALIZED, "");
                return;
            }

            // A flow that is still running is refused; finishTransaction clears mStartProcState
            // when a flow ends.
            if(mStartProcState != null) {
			    onError(Error.DEVICE_BUSY, "");
			    return;
		    }
		    else {
                mCurrentProcState = mStartProcState = CommandId.START_EMV;
            }

			clearTransactionState();
        }

		lastCheckCardResult = CheckCardResult.NONE;
		onCTLightReceived(ContactlessStatusLed.NOT_READY);

		// The flag changes only when the key holds a GenericStatus; otherwise the value from the
		// previous transaction stays.
		if( data.containsKey(EMV_ISPEDDLLDISABLE) && data.get(EMV_ISPEDDLLDISABLE) instanceof GenericStatus ) {
			if(data.get(EMV_ISPEDDLLDISABLE) == GenericStatus.TRUE)
				peddllDisabled = true;
			else
				peddllDisabled = false;
		}

		if( data.containsKey(EMV_SUPPORT_UPIWORLDWIDE) && data.get(EMV_SUPPORT_UPIWORLDWIDE) instanceof GenericStatus ) {
			if(data.get(EMV_SUPPORT_UPIWORLDWIDE) == GenericStatus.TRUE)
				upiWorldwideSupported = true;
			else
				upiWorldwideSupported = false;
		}

		if( data.containsKey(EMV_ISCLFINALCONFIRMATIONENABLE) && data.get(EMV_ISCLFINALCONFIRMATIONENABLE) instanceof GenericStatus ) {
			if(data.get(EMV_ISCLFINALCONFIRMATIONENABLE) == GenericStatus.TRUE)
				clFinalConfirmEnabled = true;
			else
				clFinalConfirmEnabled = false;
		}

		// A missing EMV_OPTION becomes START and any value that is not an EmvOption is rejected;
		// the chosen value is written back into the caller's map.
		EmvOption emvOption = null;
		if(data.get(EMV_OPTION) == null)
			emvOption = EmvOption.START;
		else if(!(data.get(EMV_OPTION) instanceof EmvOption)) {
			onError(Error.INPUT_INVALID, EMV_OPTION);
			transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
            finishTransaction();
			return;
        }
		else
			emvOption = (EmvOption)data.get(EMV_OPTION);

		data.remove(EMV_OPTION);
		data.put(EMV_OPTION, emvOption);

		// checkCardMode defaults to INSERT, also written into the caller's map, and a value of any
		// other type is rejected.
		if(data.containsKey("checkCardMode")) {
			if(!(data.get("checkCardMode") instanceof CheckCardMode)) {
				onError(Error.INPUT_INVALID, "checkCardMode");
				transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
	            finishTransaction();
				return;
			}
        }
        else {
			data.put("checkCardMode", CheckCardMode.INSERT);
        }

		// The clone is taken after normalisation, so transactionData holds an EmvOption and a
		// CheckCardMode.
		transactionData = (Hashtable<String, Object>)data.clone();

        dataTagList = null;
		customTagData = null;

		if(transactionData.containsKey(TRANSACTIONTYPE)) {
            TransactionType txnType = null;
			// TRANSACTIONTYPE must hold a TransactionType: a failed cast or a null value ends the
			// flow, and otherwise the ordinal goes into typeData.
			if(data.containsKey(TRANSACTIONTYPE)) {
				try {
					txnType = (TransactionType)data.get(TRANSACTIONTYPE);
				} catch(Exception e) {
					transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
		            finishTransaction();
					return;
				}
			}
			if(txnType == null) {
				transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
		        finishTransaction();
				return;
            }
            else {
	            typeData = new Hashtable<String, Object>();
				typeData.put(TRANSACTIONTYPE, Integer.valueOf(txnType.ordinal()));
			}

            // An amount given at start is applied now in state SET_AMOUNT, one of the two EMV
            // states setAmount accepts. Without one, a contactless start fails at key 0, and a
            // contact flow asks the delegate at sub key 7.
            if(transactionData.containsKey(AMOUNT)) {
                mCurrentProcState = CommandId.SET_AMOUNT;
                if(!setAmount(transactionData)) {
                    transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
		            finishTransaction();
    				return;
                }
            }

            if(transactionData.containsKey(GET_DATA_TAG_LIST)) {
                dataTagList = (String)data.get(GET_DATA_TAG_LIST);
            }

	        mCurrentProcState = CommandId.CARD_DETECTION;
            // Default of 5 detection retries; a TRANS_POLL_RETRY entry must hold an Integer.
            pollRetryCount = 5;
			if(transactionData.containsKey(TRANS_POLL_RETRY)) {
                pollRetryCount = (Integer)data.get(TRANS_POLL_RETRY);
            }

            startCardDetection();
		}
		else {
			// Without TRANSACTIONTYPE, the flow ends at once as CONDITION_NOT_SATISFIED.
			transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
			finishTransaction();
		}
	}

	/**
	 * Validates the currency, amount, cashback and currency characters in data and stores them,
	 * scaled to minor units, in amountData. It runs either alone, claiming the controller as
	 * SET_AMOUNT and releasing it at the end, or inside an EMV flow in state SET_AMOUNT or
	 * SET_MISSING_AMOUNT. In SET_MISSING_AMOUNT it goes on to request confirmation, and errors are
	 * reported through onError with the name of the rejected parameter.
	 */
	public boolean setAmount(Hashtable<String,Object> data) {

        TraceLog.debug(TAG, "[setAmount] data : " + data);

		String currencyCode = "";
		double amount = 0;
		double cashbackAmount = 0;
		int currencyExponent = 0;
		CurrencyCharacter[] currencyChars = null;

		boolean isValidData = false;
		boolean isValidInput = true;
		Error inputError = Error.INPUT_INVALID;
		String inputParam = "";

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return false;
			}

			if(mStartProcState != null && mStartProcState != CommandId.START_EMV) {
				onError(Error.DEVICE_BUSY, "");
			return false;
		    }

			// During an EMV flow only the two amount states are accepted, so a call made after
			// confirmation was requested is refused.
			if(mStartProcState == CommandId.START_EMV &&
		       mCurrentProcState != CommandId.SET_AMOUNT &&
			   mCurrentProcState != CommandId.SET_MISSING_AMOUNT) {
				onError(Error.DEVICE_BUSY, "");
				return false;
			}

            cancelWaitTimer();

			if(mStartProcState == null)
                mCurrentProcState = mStartProcState = CommandId.SET_AMOUNT;

            // The old amount is dropped before validation, so a rejected call leaves no amount at
            // all.
            amountData = null;
		}

        if(data.containsKey(CURRENCYCODE)) { try { currencyCode = (String)data.get(CURRENCYCODE);} catch (Exception e) { isValidInput = false; inputParam = CURRENCYCODE; } }

        // Codes are left-padded with zeros to four characters to match the table keys: "36"
        // becomes "0036".
        while(isValidInput && currencyCode.length() < 4)
			currencyCode = "0" + currencyCode;

        if(isValidInput) {

			if(!currencyExponents.containsKey(currencyCode)) {
			    isValidInput = false;
			    inputParam = CURRENCYCODE;
			}
			else {
				currencyExponent = currencyExponents.get(currencyCode).intValue();

			    String regex = "";
			    if(currencyExponent > 0)
					regex = "" + (12-currencyExponent) + "" + currencyExponent + "})?";

				String amountStr = "0";
				if(data.containsKey(AMOUNT)) { try {amountStr = (String)data.get(AMOUNT);} catch (Exception e) { isValidInput = false; inputParam = AMOUNT; } }

				if(isValidInput) {
					if(amountStr == null || amountStr.equals(""))
					    amountStr = "0";
	                // Commas are turned into dots before matching, so "12,50" is read as 12.50.
	                amountStr = amountStr.replaceAll(",", ".");

					if(!Pattern.matches(regex, amountStr)) {
					    isValidInput = false;
						inputError = Error.INPUT_INVALID;
					    inputParam = AMOUNT;
					}
					else {
						amount = Double.parseDouble(amountStr);
						if(amount < 0) {
						    isValidInput = false;
						    inputParam = AMOUNT;
						}
						else {

							String cashbackAmountStr = "0";
							if(data.containsKey(CASHBACKAMOUNT)) { try {cashbackAmountStr = (String)data.get(CASHBACKAMOUNT);} catch (Exception e) { isValidInput = false; inputParam = CASHBACKAMOUNT; } }

							if(isValidInput) {
								if(cashbackAmountStr == null || cashbackAmountStr.equals(""))
									cashbackAmountStr = "0";
		                        cashbackAmountStr = cashbackAmountStr.replaceAll(",", ".");

			                    if(!Pattern.matches(regex, cashbackAmountStr)) {
			                        isValidInput = false;
				                    inputError = Error.INPUT_INVALID;
			                        inputParam = CASHBACKAMOUNT;
			                    }
			                    else {
								    cashbackAmount = Double.parseDouble(cashbackAmountStr);
	                        		if(cashbackAmount < 0) {
						                isValidInput = false;
						                inputParam = CASHBACKAMOUNT;
					                }
					                else {
										if(data.containsKey(CURRENCYCHARS)) { try {currencyChars = (CurrencyCharacter[])data.get(CURRENCYCHARS);} catch (Exception e) { isValidInput = false; inputParam = CURRENCYCHARS; } }

										if(isValidInput) {
						                    // When currency characters are given, only one to
						                    // three are accepted.
						                    if(currencyChars != null && (currencyChars.length < 1 || currencyChars.length > 3)) {
						                        isValidInput = false;
						                        inputParam = CURRENCYCHARS;
		                                    }
						                    else {
						                        isValidData = true;
											}
										}
	                                }
	                            }
							}
                        }
                    }
				}
			}
		}

		if(isValidData) {

	        amountData = new Hashtable<String, Object>();

			// Amounts are scaled to minor units and rounded before Int.toBcd writes them into six
			// bytes: 12.34 with exponent 2 gives 1234, and 1.5 with exponent 3 gives 1500.
			double amountTemp = amount * Math.pow(10, currencyExponent);
	        amountData.put("", Int.toBcd((int)Math.round(amountTemp), 6));

			amountTemp = cashbackAmount * Math.pow(10, currencyExponent);
	        amountData.put("", Int.toBcd((int)Math.round(amountTemp), 6));

	        amountData.put("", HStr.toAb(currencyCode));
	        amountData.put("", Int.toBcd(currencyExponent, 1));

			if(currencyChars != null)
	            amountData.put(CURRENCYCHARS, currencyChars);
		}

	    if(!isValidData)
	        onError(inputError, inputParam);

		// A standalone call ends here; inside an EMV flow the state is kept.
		if(mStartProcState == CommandId.SET_AMOUNT)
			resetProcState();

        // When the kernel had asked for the amount, custom tags are collected and confirmation is
        // requested, and true is returned whatever the validation result.
        if(mCurrentProcState == CommandId.SET_MISSING_AMOUNT) {
        	fetchCustomTagData();
        	requestConfirmation(customTagData == null ? tlvData : tlvData+customTagData);
        	return true;
        }

        return isValidData;
	}

	/**
	 * Accepted only while the kernel's amount request is pending; it stops the wait and ends the
	 * flow as CANCELED.
	 */
	public void abortSetAmount() {

        TraceLog.debug(TAG, "[abortSetAmount]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.SET_MISSING_AMOUNT) {
		    	onError(Error.DEVICE_BUSY, "");
		    	return;
		    }

            cancelWaitTimer();
        }

		transactionResult = TransactionResult.CANCELED;
		finishTransaction();
	}

	/**
	 * Answers the application list by sending index as one byte with kernel key 2, so index 1
	 * becomes 0x01. It is accepted only in SELECT_APPLICATION, and the kernel's next reply
	 * continues the flow.
	 */
	public void selectAID(int index) {

        TraceLog.debug(TAG, "[selectAID] index : " + index);

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.SELECT_APPLICATION) {
		    	onError(Error.DEVICE_BUSY, "");
		    	return;
		    }

            cancelWaitTimer();
        }

		sendKernelRequest(2, Int.toAb(index,1));
	}

	/**
	 * Ends the flow as CANCELED instead of answering the kernel; the state rules are the same as
	 * for selectAID.
	 */
	public void abortSelectAID() {

        TraceLog.debug(TAG, "[abortSelectAID]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

            if(mCurrentProcState != CommandId.SELECT_APPLICATION) {
		    	onError(Error.DEVICE_BUSY, "");
		    	return;
		    }

            cancelWaitTimer();
        }

		transactionResult = TransactionResult.CANCELED;
        finishTransaction();
	}

	/**
	 * Approval answers the kernel with key 7 and no amount; refusal ends the flow as CANCELED
	 * without a kernel request.
	 */
	public void sendConfirmation(boolean approved) {

        TraceLog.debug(TAG, "[sendConfirmation] isConfirmed : " + approved);

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.RISK_MANAGEMENT) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

            cancelWaitTimer();
        }

        if(approved) {
			sendKernelRequest(7, null);
		}
		else {
			transactionResult = TransactionResult.CANCELED;
            finishTransaction();
		}
	}

	/**
	 * Works like the one-argument form, but the hex amount string is sent as key 7's extra data
	 * after the header byte.
	 */
	public void sendConfirmation(boolean approved, String amount) {

        TraceLog.debug(TAG, "[sendConfirmation] isConfirmed : " + approved + amount);

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.RISK_MANAGEMENT) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

			cancelWaitTimer();
        }

        if(approved) {
			sendKernelRequest(7, HStr.toAb(amount));
		}
		else {
			transactionResult = TransactionResult.CANCELED;
            finishTransaction();
		}
	}

	/**
	 * Takes the host's TLV hex answer. Contact cards pass it to the kernel with key 4, and the
	 * kernel's reply decides; contactless transactions are decided in this method. A null answer
	 * sends no data and leaves hasOnlineData false.
	 */
	public void sendOnlineProcessingData(String data) {

        TraceLog.debug(TAG, "[sendOnlineProcessingData] tlv : " + data);

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.ONLINE_PROCEDURE) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

            cancelWaitTimer();
        }

		byte[] ab_rspData = new byte[0];
		if(data != null) {
			hasOnlineData = true;
			ab_rspData = HStr.toAb(data);
		}		
		
		boolean isContactless = lastCheckCardResult == CheckCardResult.TAP_CARD_DETECTED;
		if(isContactless){
			// For contactless, host data without tag 8A sets onlineRequired; an 8A value matching
			// 0x30 0x30 approves, and anything else declines.
			int idh = Tlv.seekTag(0x8A, ab_rspData, 0, ab_rspData.length);
			if(hasOnlineData && (idh < 0)) // hasOnlineData && No TLV.'8A'
				onlineRequired = true;

			if(idh >= 0 && Ab.toInt(Tlv.var(ab_rspData, idh)) == Ab.toInt(new byte[]{0x30, 0x30})) {
				byte[] ab_tlvData = HStr.toAb(this.tlvData);
				int idx = Tlv.seekTag(0xDFB5, ab_tlvData, 0, ab_tlvData.length);
				// On approval, the CVM messages follow the same DFB5 and AID rules as
				// processApprovalResult.
				if(idx >= 0 && Ab.nnLen(Tlv.var(ab_tlvData, idx)) > 0){
					byte[] ab_CvmRslt = Tlv.var(ab_tlvData, idx);
					boolean CVMRequired = Bit.isBitOn(ab_CvmRslt[0],7);

					if(matchesAid(0)) {
						if(upiWorldwideSupported) {
							if(matchesAid(1) && isAmountBelowThreshold())
								CVMRequired = false;
						} else if(!Bit.isBitOn(ab_CvmRslt[0],5)) {
							CVMRequired = !isAmountBelowThreshold();
						}
					}

					if(CVMRequired)
						onMessageReceived(MessageText.APPROVED_PLEASE_SIGN);

					if(Bit.isBitOn(ab_CvmRslt[0],5))
						onMessageReceived(MessageText.REFER_TO_YOUR_PAYMENT_DEVICE);
				}
				transactionResult = TransactionResult.APPROVED;
			} else {
				transactionResult = TransactionResult.DECLINED;
			}
			finishTransaction();
		}
		else {
        	sendKernelRequest(4, ab_rspData);
		}
	}

	/**
	 * Aborting an online PIN ends the flow as CANCELED; aborting an offline PIN only issues a new
	 * offline PIN request with powerOn 0.
	 */
	public void abortPinEntry() {

        TraceLog.debug(TAG, "[abortPinEntry]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.CAPTURE_PIN) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

            cancelWaitTimer();
        }

		PinEntrySource src = getPinEntrySource();
        if(src == PinEntrySource.PEDDLL_ONLINE) {
            transactionResult = TransactionResult.CANCELED;
            finishTransaction();
        } else if(src == PinEntrySource.PEDDLL_OFFLINE) {
            getOffPinListener.sendGetOffPinRequest(null,0);
        }
	}

	/**
	 * Hands the PIN to whoever asked for it. Online contactless appends tag 99 to the TLV data and
	 * re-runs processApprovalResult with the saved header, while online contact answers with
	 * kernel key 3. Offline first sends the PIN through PedDllSetOffPinReq when peddllDisabled is
	 * set, then issues a new offline PIN request with powerOn 1.
	 */
	public void sendPinEntry(String data) {

        TraceLog.debug(TAG, "[sendPinEntry]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.CAPTURE_PIN) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

            cancelWaitTimer();
        }

		PinEntrySource src = getPinEntrySource();
        if(src == PinEntrySource.PEDDLL_ONLINE) {

			pin = data;
			
			if (lastCheckCardResult == CheckCardResult.TAP_CARD_DETECTED) { 
			    byte[] ab_PinEntryData =  Tlv.pack(null, 0x99, HStr.toAb(pin));
			    tlvData = tlvData.concat(Ab.toHStr(ab_PinEntryData));
			    processApprovalResult(kernelHeader);
			}
			else {
				sendKernelRequest(3, HStr.toAb(pin));
			}
        } else if(src == PinEntrySource.PEDDLL_OFFLINE) {

            if(peddllDisabled) {

				byte[] ab_Payload;
				// The payload is the PIN's length followed by its bytes, or a single zero byte
				// when data is null.
				if ( data != null ) 
					ab_Payload = Ab.cat( Int.toAb(data.length()), new byte[][] {data.getBytes() });
				else 
					ab_Payload = new byte[] {0x00};
				
	            AppCmdBase.PedDllSetOffPinReq anRQ = new AppCmdBase.PedDllSetOffPinReq(1, ab_Payload);
	            // No reply is expected, so the next step is chained on onSendComplete instead.
	            anRQ.setHasResponse(false);
                ScfRequestCallback cb = new ScfRequestCallback() {
                    public void onSendComplete(int status) {
                        super.onSendComplete(status);
                        getOffPinListener.sendGetOffPinRequest(null,1);
                    }
                };
	            mScCmd.call(anRQ, cb);
            } else {
                getOffPinListener.sendGetOffPinRequest(null,1);
            }
        }
	}

	/**
	 * Skips PIN entry. Contactless sets pin to a new String, so processApprovalResult, run again,
	 * does not ask a second time. Contact requires the kernel's bypass flag, otherwise the flow is
	 * CANCELED, and sends key 3 with no data, which sets flag 0x80. Offline sends a single zero
	 * byte when peddllDisabled is set and then issues a new request.
	 */
	public void bypassPinEntry() {

        TraceLog.debug(TAG, "[bypassPinEntry]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

			if(mCurrentProcState != CommandId.CAPTURE_PIN) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}

            cancelWaitTimer();
        }

		PinEntrySource src = getPinEntrySource();
        if(src == PinEntrySource.PEDDLL_ONLINE) {
			if(lastCheckCardResult == CheckCardResult.TAP_CARD_DETECTED) {
				pin = new String();
				processApprovalResult(kernelHeader);
			}
			else {
			    if(!pinBypassAllowed) {
				    transactionResult = TransactionResult.CANCELED;
		            finishTransaction();
				    return;
			    }
			    pin = new String();
			    sendKernelRequest(3, null);
		    }
        } else  if(src == PinEntrySource.PEDDLL_OFFLINE) {

            if(peddllDisabled) {
	            AppCmdBase.PedDllSetOffPinReq anRQ = new AppCmdBase.PedDllSetOffPinReq(1, new byte[] {0x00});
	            anRQ.setHasResponse(false);
                ScfRequestCallback cb = new ScfRequestCallback() {
                    public void onSendComplete(int status) {
                        super.onSendComplete(status);
                        getOffPinListener.sendGetOffPinRequest(null,1);
                    }
                };
	            mScCmd.call(anRQ, cb);
            } else {
                getOffPinListener.sendGetOffPinRequest(null,1);
            }
        }
	}

	/**
	 * Runs a contact read with a minimal setup: INSERT mode, the START option, an empty amount
	 * table, type GOODS and no detection retries. The kernel's sub key 7 reply ends it as
	 * APPROVED, and finishTransaction reports the collected tags through onEmvCardDataReceived.
	 */
	public void getEmvCardData() {

        TraceLog.debug(TAG, "[getEmvCardData]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

            if(mStartProcState != null) {
				onError(Error.DEVICE_BUSY, "");
				return;
		    }
            else {
                mCurrentProcState = mStartProcState = CommandId.START_GETEMVCARDDATA;
            }
        }

        transactionData = new Hashtable<String, Object>();
		transactionData.put("checkCardMode", CheckCardMode.INSERT);
		transactionData.put(EMV_OPTION, EmvOption.START);
		amountData = new Hashtable<String, Object>();
		typeData = new Hashtable<String, Object>();
		typeData.put(TRANSACTIONTYPE, Integer.valueOf(TransactionType.GOODS.ordinal()));
        mCurrentProcState = CommandId.CARD_DETECTION;
		pollRetryCount = 0;

		startCardDetection();
	}

	/**
	 * Uses the same setup as getEmvCardData; the result is tag 5A from the final TLV data,
	 * reported through onEmvCardNumberReceived.
	 */
	public void getEmvCardNumber() {

        TraceLog.debug(TAG, "[getEmvCardNumber]");

		synchronized(mSyncToken) {

			if(!mIsScConnected) {
		    	onError(Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}

            if(mStartProcState != null) {
				onError(Error.DEVICE_BUSY, "");
				return;
		    }
            else {
                mCurrentProcState = mStartProcState = CommandId.START_GETEMVCARDNUM;
            }
        }

        transactionData = new Hashtable<String, Object>();
		transactionData.put("checkCardMode", CheckCardMode.INSERT);
		transactionData.put(EMV_OPTION, EmvOption.START);
		amountData = new Hashtable<String, Object>();
		typeData = new Hashtable<String, Object>();
		typeData.put(TRANSACTIONTYPE, Integer.valueOf(TransactionType.GOODS.ordinal()));
        mCurrentProcState = CommandId.CARD_DETECTION;
		pollRetryCount = 0;

		startCardDetection();
	}

	/**
	 * Card interfaces, listeners and proc state are reset only when a card was seen in the current
	 * flow, before the base class disconnects.
	 */
	@Override
	public void disconnectController() {

    	if(lastCheckCardResult != CheckCardResult.NONE) {
    		disableAllCardsExcept(CheckCardResult.NONE);
            disableTransactionListeners();
            resetProcState();
        }

    	super.disconnectController();
    }
}
