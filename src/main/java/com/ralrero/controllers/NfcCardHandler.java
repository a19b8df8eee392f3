/*
 * Drives contactless card sessions for a controller delegate: startNfcDetection sends an open
 * request with a timeout, reads the reply to activate a type A or type B card, and picks a reader
 * object for it. processCardOperation is valid only after that activation succeeds. It routes each
 * request by the operation mode fixed at detection time to an NDEF read, a MIFARE block or value
 * operation, a DESFire file read or write, or a raw pass-through exchange. stopNfcDetection sends
 * a close request and clears the activation. All results go back to the delegate as status or
 * exchange callbacks posted to the main looper, and card payloads are returned wrapped in NDEF
 * text records.
 */
package com.ralrero.controllers;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Handler;
import android.os.Looper;

import com.ralrero.controllers.CardTypeDetector.CardType;
import com.ralrero.controllers.MiscController.MiscDelegate;
import com.ralrero.controllers.MiscController.NfcDetectCardStatus;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassMif;

import java.nio.charset.Charset;
import java.util.Hashtable;

public class NfcCardHandler {

    /**
     * One static handler bound to the main looper is shared by every instance, so delegate
     * callbacks always run on the main thread, whatever thread the request callbacks arrive on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Passed to stopNfcDetection and invoked once the close reply has been handled, after
     * CARD_REMOVED has been posted.
     */
    public interface CloseCallback {
        public void onClosed();
    }

    public enum ReadMode {
        READ_1ST,
        READ_NEXT,
    }

    /**
     * Wraps data in a one-record NDEF message holding a single text record. The empty array passed
     * as the second argument adds no further records, and the message bytes go through Ab.toHStr.
     * Exchange results use this to put card replies into the "ndefRecord" field.
     */
    static public String encodeTextRecord(String data) {
        NdefRecord ndefRecord = NdefRecord.createTextRecord("", data);
        NdefMessage msg = new NdefMessage(ndefRecord, new NdefRecord[] {});
        return Ab.toHStr(msg.toByteArray());
    }

    /**
     * Does the reverse of encodeTextRecord. It rebuilds the message from the string, takes the
     * payload of the first record only, and uses the NDEF text status byte: bit 7 chooses UTF-16
     * over UTF-8 and the low six bits give the language code length. For status byte 0x02, the
     * text is UTF-8 and starts at payload index 3, with length payload.length minus 3. Only
     * FormatException is caught; in that case, or if the record checks fail, an empty string is
     * returned.
     */
    static public String decodeTextRecord(String data) {
        String textData = new String();
        try {
            NdefMessage ndefMessage = new NdefMessage(HStr.toAb(data));
            byte[] payload = ndefMessage.getRecords()[0].getPayload();
            // 0200 and 0077 are octal literals, equal to 0x80 and 0x3F.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            if (Ab.isEqual(
                    ndefMessage.getRecords()[0].getType(), NdefRecord.RTD_TEXT, NdefRecord.RTD_TEXT.length)
                    && Ab.isEqual(payload, new byte[] {}, 3)) {
                textData = new String(Ab.sub(
                        payload, languageCodeLength + 1, payload.length - languageCodeLength - 1), Charset.forName(textEncoding));
            }
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return textData;
    }

    /**
     * Used to send the open and close requests. Its reply callbacks drive all detection state
     * changes.
     */
    private SCFunction scFunction;
    MiscDelegate delegate;
    /**
     * Reader created for the detected card. Its runtime class decides which branch
     * processCardOperation and the proc methods take, and it is replaced on every successful
     * activation.
     */
    private Object card;
    /**
     * Packed into the open request as two bytes. It is reset to defaultTimeout on each detection
     * that does not supply "nfcCardDetectionTimeout".
     */
    private int detectionTimeout = 120;
    private int defaultTimeout = 120;
    /**
     * Chosen once per detection from "nfcOperationMode". It stays in force for every later
     * processCardOperation call until the next startNfcDetection.
     */
    private int operationMode = MiscController.NFC_OP_DEFAULT;
    private int requestId = -1;
    /**
     * Cursor into the tag's NDEF records used by procNdefRead. It is reset by READ_1ST and
     * advanced by any other ReadNdefRecord value.
     */
    private int readIndex;

    /**
     * Set only after a successful type A or type B activation and cleared in the close reply.
     * processCardOperation refuses all work while it is false.
     */
    private boolean cardActivated = false;
    /**
     * Tracks MIFARE authentication across procMifareRW calls, so later operations can skip
     * re-authenticating. It is reset only by startNfcDetection.
     */
    private boolean authenticated = false;
    /**
     * One tag object reused across detections. Its state is overwritten from each open reply
     * before activation is attempted.
     */
    private ContactlessCard nfcTag = new ContactlessCard(0);

    public NfcCardHandler(SCFunction scFunction, MiscDelegate delegate) {
        this.scFunction = scFunction;
        this.delegate = delegate;
    }

    /**
     * Logs, then posts the status to the delegate on the main looper. Any exception the delegate
     * throws is caught and only logged, so it never reaches the posting thread.
     */
    protected void notifyCardStatus(final NfcDetectCardStatus result, final Hashtable<String, Object> data) {
        TraceLog.debug("[TransactionFlowController][NFC]", "[onNfcDetectCardStatusReceived] nfcDetectCardResult : " + result + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onNfcDetectCardStatusReceived(result, data);
                }
                catch (Exception e) {
                    TraceLog.debug("[TransactionFlowController][NFC]", "[onNfcDetectCardStatusReceived] Exception");
                }
            }
        });
    }

    /**
     * Same posting and exception handling as notifyCardStatus, used for every processCardOperation
     * outcome, success or failure.
     */
    protected void notifyExchangeStatus(final boolean isSuccess, final Hashtable<String, String> data) {
        TraceLog.debug("[TransactionFlowController][NFC]", "[onNfcDataExchangeStatusReceived] isSuccess : " + isSuccess + ", " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate.onNfcDataExchangeStatusReceived(isSuccess, data);
                }
                catch (Exception e) {
                    TraceLog.debug("[TransactionFlowController][NFC]", "[onNfcDataExchangeStatusReceived] Exception");
                }
            }
        });
    }

    /**
     * Values in the request map are read with String.valueOf and Str.toInt, so they may be given
     * as strings or numbers.
     */
    public void startNfcDetection(Hashtable<String, Object> nfcRequestInfo) {
        if (nfcRequestInfo.containsKey("nfcCardDetectionTimeout")) {
            detectionTimeout = Str.toInt(String.valueOf(nfcRequestInfo.get("nfcCardDetectionTimeout")));
        } else {
            detectionTimeout = defaultTimeout;
        }
        if (nfcRequestInfo.containsKey("nfcOperationMode")) {
            operationMode = Str.toInt(String.valueOf(nfcRequestInfo.get("nfcOperationMode")));
        } else {
            operationMode = MiscController.NFC_OP_DEFAULT;
        }

        // Clears MIFARE authentication from any earlier card, so the first procMifareRW call after
        // this detection always authenticates.
        authenticated = false;
        // The timeout is sent low byte first. For example, 120 gives 0x78 0x00 and 300 gives 0x2C
        // 0x01.
        byte[] apduData = new byte[] { (byte)0x03, (byte)0xFF, (byte)(detectionTimeout % 256), (byte)(detectionTimeout / 256) };
        TraceLog.debug("[TransactionFlowController][NFC]", "MIFOPEN:" + Ab.toHStr(apduData) + " " + detectionTimeout);
        SysCmdClassMif.SysFuncMifOpenRequest req = new SysCmdClassMif.SysFuncMifOpenRequest(apduData);
        // The returned id is kept in requestId. The callbacks below run when the request has been
        // sent and when its reply arrives.
        requestId = scFunction.SendSCFuncRequest(req, new ScfRequestCallback() {
            // WAITING_FOR_CARD is posted as soon as the request has gone out, before any card
            // result.
            public void onSendComplete(int cId) {
                super.onSendComplete(cId);
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                notifyCardStatus(NfcDetectCardStatus.WAITING_FOR_CARD, data);
            }

            public void onReplyComplete(byte[] response) {
                super.onReplyComplete(response);

                DIoAb requestParam = new DIoAb();
                SysCmdClassMif.SysFuncMifOpenResponse rsp = new SysCmdClassMif.SysFuncMifOpenResponse(response);
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                // Ten-byte descriptor returned as "nfcTagInfo". It starts all zero, and only the
                // slots set below change for the detected card.
                byte[] tagInfo = new byte[10];
                Ab.set(tagInfo, 0, tagInfo.length, (byte)0x00);

                NfcDetectCardStatus nfcDetectCardResult;
                TraceLog.debug("[TransactionFlowController][NFC]", "[startNfcDetection] [MifOpen]: " + rsp.getStatus());

                // A negative status ends detection at once. The three-way status mapping below
                // decides the result, and no card or activation state is touched.
                if (rsp.getStatus() < 0) {
                    switch (rsp.getStatus()) {
                        case -14:  // timeout
                            nfcDetectCardResult = NfcDetectCardStatus.TIMEOUT;
                            break;
                        case -5:  // more than one card in the field
                            nfcDetectCardResult = NfcDetectCardStatus.MULTIPLE_CARD_DETECTED;
                            break;
                        default:
                            nfcDetectCardResult = NfcDetectCardStatus.CARD_NOT_SUPPORTED;
                    }
                    notifyCardStatus(nfcDetectCardResult, data);
                    return;
                } else {
                    // A non-negative status is stored on the reused tag so that the detector and
                    // the activate calls see the new state.
                    nfcTag.setState(rsp.getStatus());
                    CardTypeDetector detector = new CardTypeDetector(nfcTag);
                    // This result is provisional. It is posted only if the matching activation
                    // below succeeds; otherwise the code falls through to the "Activate Fail!"
                    // report.
                    switch (nfcTag.getState()) {
                        case -14:  // timeout
                            nfcDetectCardResult = NfcDetectCardStatus.TIMEOUT;
                            break;
                        case 1:
                            nfcDetectCardResult = NfcDetectCardStatus.CARD_DETECTED;
                            tagInfo[2] = (byte)0x41;
                            break;
                        case 2:
                            nfcDetectCardResult = NfcDetectCardStatus.CARD_DETECTED;
                            tagInfo[2] = (byte)0x42;
                            break;
                        default:
                            nfcDetectCardResult = NfcDetectCardStatus.CARD_NOT_SUPPORTED;
                    }

                    // For state 2, only byte 2 of the descriptor is set and the UID comes from
                    // getCardId. The type A path below uses getUid instead.
                    if (nfcTag.getState() == 2 && nfcTag.activateTypeB()) {
                        card = detector.createReader();
                        data.put("nfcTagInfo", Ab.toHStr(tagInfo));
                        data.put("nfcCardUID", Ab.toHStr(nfcTag.getCardId()));
                        cardActivated = true;
                        notifyCardStatus(nfcDetectCardResult, data);
                        return;
                    } else if (nfcTag.getState() == 1 && nfcTag.activateTypeA()) {
                        CardType cardType = detector.detectType();
                        TraceLog.debug("[TransactionFlowController][NFC]", "CardType:" + cardType);
                        card = detector.createReader();
                        cardActivated = true;

                        // An NTAG has its NDEF data read here during detection, so procNdefRead
                        // later only indexes into it. This also fills the size and NDEF state
                        // bytes.
                        if (cardType == CardType.TYPE_NTAG21x) {
                            ((NtagReader)card).readNdef();
                            tagInfo[0] = (byte)0x02;
                            tagInfo[1] = ((NtagReader)card).getTagSize();
                            // The read-only flag is reported only in non-default modes, so in
                            // NFC_OP_DEFAULT byte 3 stays zero.
                            if (operationMode != MiscController.NFC_OP_DEFAULT) {
                                tagInfo[3] = (byte)(((NtagReader)card).isReadOnly() ? 1 : 0);
                            }
                            tagInfo[4] = ((NtagReader)card).getNdefState();
                            tagInfo[9] = 4;
                        }
                        else if (cardType == CardType.TYPE_CLASSIC_1K) {
                            tagInfo[9] = 1;
                        }
                        else if (cardType == CardType.TYPE_CLASSIC_4K) {
                            tagInfo[9] = 2;
                        }
                        else if (cardType == CardType.TYPE_DESFIRE) {
                            tagInfo[9] = 3;
                        }
                        else if (cardType == CardType.TYPE_ULC) {
                            tagInfo[9] = 4;
                        }

                        // DESFire pass-through rejects any other type. The card and cardActivated
                        // have already been set by this point, and no tag info or UID is attached
                        // to the rejection.
                        if (operationMode == MiscController.NFC_OP_DESFIRE_PASSTHRU && cardType != CardType.TYPE_DESFIRE) {
                            nfcDetectCardResult = NfcDetectCardStatus.CARD_NOT_SUPPORTED;
                            notifyCardStatus(nfcDetectCardResult, data);
                            return;
                        }
                        data.put("nfcTagInfo", Ab.toHStr(tagInfo));
                        data.put("nfcCardUID", Ab.toHStr(nfcTag.getUid()));
                        notifyCardStatus(nfcDetectCardResult, data);
                        return;
                    }
                }
                // Reached when the state is neither 1 nor 2, or when the matching activation call
                // returned false.
                nfcDetectCardResult = NfcDetectCardStatus.CARD_NOT_SUPPORTED;
                data.put("errorMessage", "Activate Fail!");
                notifyCardStatus(nfcDetectCardResult, data);
            }
        });
    }

    /**
     * WAITING_CARD_REMOVAL is posted before the close is sent, with a null data map unlike the
     * other status posts.
     */
    public void stopNfcDetection(CloseCallback closeCallback) {
        notifyCardStatus(NfcDetectCardStatus.WAITING_CARD_REMOVAL, null);
        SysCmdClassMif.SysFuncMifCloseRequest req = new SysCmdClassMif.SysFuncMifCloseRequest();
        scFunction.SendSCFuncRequest(req, new ScfRequestCallback() {
            // CARD_REMOVED and the close callback follow any close reply; the reply status is only
            // logged. authenticated and card are left as they are.
            public void onReplyComplete(byte[] response) {
                super.onReplyComplete(response);
                cardActivated = false;
                notifyCardStatus(NfcDetectCardStatus.CARD_REMOVED, new Hashtable<String, Object>());

                SysCmdClassMif.SysFuncMifCloseResponse rsp = new SysCmdClassMif.SysFuncMifCloseResponse(response);
                TraceLog.debug("[TransactionFlowController][NFC]", "[stopNfcDetection] [MifClose]: " + rsp.getStatus());
                if (closeCallback != null) {
                    closeCallback.onClosed();
                }
            }
        });
    }

    /**
     * Requires a prior successful detection, because cardActivated gates every mode.
     */
    public void processCardOperation(Hashtable<String, Object> nfcRequestInfo) {
        Hashtable<String, String> nfcInfo = new Hashtable<>();
        if (!cardActivated) {
            nfcInfo.put("errorMessage", "Card Not Activated.");
            notifyExchangeStatus(false, nfcInfo);
            return;
        }

        switch (operationMode) {
            case MiscController.NFC_OP_DEFAULT:
                procNdefRead(nfcRequestInfo);
                break;
            case MiscController.NFC_OP_MIFARE_RW:
                // In MIFARE read/write mode, a DesAuthSession card takes the DESFire file path and
                // every other card takes the block path.
                if (card instanceof DesAuthSession) {
                    procDesfireRW(nfcRequestInfo);
                } else {
                    procMifareRW(nfcRequestInfo);
                }
                break;
            case MiscController.NFC_OP_DESFIRE_PASSTHRU:
                procCommandExchange(nfcRequestInfo);
                break;
            // Mode value 3 sends a raw command built from the request, without the MIFARE
            // authentication step.
            case 3:
                procRawMifareCommand(nfcRequestInfo);
                break;
            default:
                nfcInfo.put("errorMessage", "Operation Not Support");
                notifyExchangeStatus(false, nfcInfo);
                break;
        }
    }

    /**
     * Sends the command bytes to the card as given; with no "mifareCardCommandData" an empty array
     * is sent. The reply has 0x91 and the card status byte appended, is wrapped as a text record,
     * and success means that status is 0.
     */
    private void procCommandExchange(Hashtable<String, Object> nfcRequestInfo) {
        byte[] data = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardCommandData") &&
                nfcRequestInfo.get("mifareCardCommandData") instanceof String) {
            data = HStr.toAb((String) nfcRequestInfo.get("mifareCardCommandData"));
        }

        Hashtable<String, String> nfcInfo = new Hashtable<>();
        nfcInfo.put("ndefRecord", encodeTextRecord(Ab.toHStr(Ab.cat(
                ((DesAuthSession)card).transceive(data), new byte[][]{{(byte)0x91, ((DesAuthSession)card).getStatus()}}))));

        notifyExchangeStatus(((DesAuthSession)card).getStatus() == 0, nfcInfo);
    }

    /**
     * Builds the frame from the command, then "mifareCardCommandData", then the write payload. The
     * command defaults to 0x30 when "mifareCardCommand" is absent.
     */
    private void procRawMifareCommand(Hashtable<String, Object> nfcRequestInfo) {
        int blockNumber = 0;
        if (nfcRequestInfo.containsKey("mifareCardBlockNumber") &&
                nfcRequestInfo.get("mifareCardBlockNumber") instanceof String) {
            blockNumber = HStr.toInt((String) nfcRequestInfo.get("mifareCardBlockNumber"));
        }

        int keyNumber = 0;
        if (nfcRequestInfo.containsKey("mifareCardKeyNumber") &&
                nfcRequestInfo.get("mifareCardKeyNumber") instanceof String) {
            keyNumber = HStr.toInt((String) nfcRequestInfo.get("mifareCardKeyNumber"));
        }

        byte[] keyData = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardKey") &&
                nfcRequestInfo.get("mifareCardKey") instanceof String) {
            keyData = HStr.toAb((String) nfcRequestInfo.get("mifareCardKey"));
        }

        int command = 0x30;
        if (nfcRequestInfo.containsKey("mifareCardCommand") &&
                nfcRequestInfo.get("mifareCardCommand") instanceof String) {
            command = HStr.toInt((String) nfcRequestInfo.get("mifareCardCommand"));
        }

        byte[] commandData = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardCommandData") &&
                nfcRequestInfo.get("mifareCardCommandData") instanceof String) {
            commandData = HStr.toAb((String) nfcRequestInfo.get("mifareCardCommandData"));
        }

        byte[] writeData = new byte[0];
        // A "writeNdefRecord" entry forces command 0xA2, whatever "mifareCardCommand" said. The
        // record is decoded with decodeTextRecord and its text goes through HStr.toAb to become
        // the write payload.
        if (nfcRequestInfo.containsKey("writeNdefRecord") &&
                nfcRequestInfo.get("writeNdefRecord") instanceof String) {
            command = 0xA2;
            writeData = HStr.toAb(decodeTextRecord((String) nfcRequestInfo.get("writeNdefRecord")));
            TraceLog.debug("[TransactionFlowController][NFC]", "[procMifareRW]" + Ab.toHStr(writeData));
        }

        Hashtable<String, String> nfcInfo = new Hashtable<>();
        // Only a ContactlessCard reader can take this path. A null reply, or any other reader
        // type, is reported as a failure with no error message.
        if (card instanceof ContactlessCard) {
            byte[] response = ((ContactlessCard)card).transceive(Ab.cat(Int.toAb(command), commandData, writeData));
            boolean result = (response != null);
            if (result) {
                nfcInfo.put("ndefRecord", encodeTextRecord(Ab.toHStr(response)));
            }
            notifyExchangeStatus(result, nfcInfo);
        } else {
            notifyExchangeStatus(false, nfcInfo);
        }
    }

    /**
     * Serves records that the NTAG reader collected during detection. READ_1ST restarts at index
     * 0, and any other ReadNdefRecord value moves one record forward.
     */
    private void procNdefRead(Hashtable<String, Object> nfcRequestInfo) {
        Hashtable<String, String> nfcInfo = new Hashtable<>();
        String ndefRecord = null;
        if (nfcRequestInfo.containsKey("readNdefRecord")) {
            // A "readNdefRecord" value of another type leaves readIndex unchanged, so the same
            // record is read again.
            if (nfcRequestInfo.get("readNdefRecord") instanceof MiscController.ReadNdefRecord) {
                if (nfcRequestInfo.get("readNdefRecord") == MiscController.ReadNdefRecord.READ_1ST) {
                    readIndex = 0;
                } else {  // READ_NEXT
                    readIndex++;
                }
            }
            if (card instanceof NtagReader) {
                ndefRecord = ((NtagReader)card).getRecordHex(readIndex);
            }
        }

        // A missing key, a non-NTAG reader or a null record all give failure. The text "NDEF Not
        // Found" then goes in the ndefRecord field instead of errorMessage.
        boolean readSuccess = (ndefRecord != null);
        if (!readSuccess) {
            ndefRecord = "NDEF Not Found";
        }

        nfcInfo.put("ndefRecord", ndefRecord);
        notifyExchangeStatus(readSuccess, nfcInfo);
    }

    /**
     * Parses the block and key entries, with defaults of 0 and an empty array. The command
     * defaults to read (0x30), and "writeNdefRecord" overrides it to 0xA2, as in
     * procRawMifareCommand.
     */
    private void procMifareRW(Hashtable<String, Object> nfcRequestInfo) {
        TraceLog.debug("[TransactionFlowController][NFC]", "[procMifareRW]");

        int blockNumber = 0;
        if (nfcRequestInfo.containsKey("mifareCardBlockNumber") &&
                nfcRequestInfo.get("mifareCardBlockNumber") instanceof String) {
            blockNumber = HStr.toInt((String) nfcRequestInfo.get("mifareCardBlockNumber"));
        }

        int keyNumber = 0;
        if (nfcRequestInfo.containsKey("mifareCardKeyNumber") &&
                nfcRequestInfo.get("mifareCardKeyNumber") instanceof String) {
            keyNumber = HStr.toInt((String) nfcRequestInfo.get("mifareCardKeyNumber"));
        }

        byte[] keyData = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardKey") &&
                nfcRequestInfo.get("mifareCardKey") instanceof String) {
            keyData = HStr.toAb((String) nfcRequestInfo.get("mifareCardKey"));
        }

        int command = 0x30;
        if (nfcRequestInfo.containsKey("mifareCardCommand") &&
                nfcRequestInfo.get("mifareCardCommand") instanceof String) {
            command = HStr.toInt((String) nfcRequestInfo.get("mifareCardCommand"));
        }

        byte[] commandData = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardCommandData") &&
                nfcRequestInfo.get("mifareCardCommandData") instanceof String) {
            commandData = HStr.toAb((String) nfcRequestInfo.get("mifareCardCommandData"));
        }

        byte[] writeData = new byte[0];
        if (nfcRequestInfo.containsKey("writeNdefRecord") &&
                nfcRequestInfo.get("writeNdefRecord") instanceof String) {
            command = 0xA2;
            writeData = HStr.toAb(decodeTextRecord((String) nfcRequestInfo.get("writeNdefRecord")));
            TraceLog.debug("[TransactionFlowController][NFC]", "[procMifareRW]" + Ab.toHStr(writeData));
        }

        Hashtable<String, String> nfcInfo = new Hashtable<>();

        if (card instanceof MifCardController) {
            boolean result = false;
            TraceLog.debug("[TransactionFlowController][NFC]", "[MifareClassicIn:]" + nfcRequestInfo);
            // Authenticates on the first call after detection, or whenever a key is supplied. An
            // empty key with no earlier success still calls authenticate with the empty array. The
            // block number is passed as the authentication target.
            if (!authenticated || keyData.length != 0) {
                if (!((MifCardController)card).authenticate(blockNumber, keyData)) {
                    nfcInfo.put("errorMessage", "Auth Error");
                    notifyExchangeStatus(result, nfcInfo);
                    return;
                }
                // Set only after success, so a failed attempt leaves the flag unchanged and the
                // error is returned before any command runs.
                authenticated = true;
            }

            switch (command) {
                case 0x30:  // Read Block
                    byte[] data = ((MifCardController)card).read(blockNumber);
                    result = (data != null);
                    if (result) {
                        nfcInfo.put("ndefRecord", encodeTextRecord(Ab.toHStr(data)));
                    } else {
                        nfcInfo.put("errorMessage", "Read Fail");
                    }
                    break;
                case 0xA2:  // Write Block
                    result = ((MifCardController)card).write(blockNumber, writeData);
                    if (!result) {
                        nfcInfo.put("errorMessage", "Write Fail");
                    }
                    break;
                case 0xC0:  // Decrement
                    // The value operations read their amount from "mifareCardCommandData" through
                    // Ab.toInt.
                    result = ((MifCardController)card).decrement(blockNumber, Ab.toInt(commandData));
                    if (!result) {
                        nfcInfo.put("errorMessage", "Write Fail");
                    }
                    break;
                case 0xC1:  // Increment
                    result = ((MifCardController)card).increment(blockNumber, Ab.toInt(commandData));
                    if (!result) {
                        nfcInfo.put("errorMessage", "Increment Fail");
                    }
                    break;
                case 0xC2:  // Restore
                    result = ((MifCardController)card).restore(blockNumber);
                    if (result) {
                        break;
                    }
                    nfcInfo.put("errorMessage", "restore Fail");
                    break;
                case 0xB0:  // Transfer
                    result = ((MifCardController)card).transfer(blockNumber);
                    if (!result) {
                        nfcInfo.put("errorMessage", "transfer Fail");
                    }
                    break;
                // An unknown command reports failure, but only after any authentication above has
                // been done.
                default:
                    nfcInfo.put("errorMessage", "Not Support");
                    break;
            }
            TraceLog.debug("[TransactionFlowController][NFC]", "[MifareClassicOut]:" + result + " " + nfcInfo);
            notifyExchangeStatus(result, nfcInfo);
        } else if (card instanceof ContactlessCard) {
            byte[] response = ((ContactlessCard)card).transceive(Ab.cat(Int.toAb(command), commandData, writeData));
            boolean result = (response != null);
            if (result) {
                nfcInfo.put("ndefRecord", encodeTextRecord(Ab.toHStr(response)));
            }
            notifyExchangeStatus(result, nfcInfo);
        } else {
            notifyExchangeStatus(false, nfcInfo);
        }
    }

    /**
     * Parses the key, application ID and file parameters, with defaults of 0 or an empty array.
     * The command is 0xBD unless "writeNdefRecord" is present, in which case it becomes 0x3D and
     * the decoded record text becomes the write payload.
     */
    private void procDesfireRW(Hashtable<String, Object> nfcRequestInfo) {
        TraceLog.debug("[TransactionFlowController][NFC]", "[procMifareDESFireRW]");

        int keyNumber = 0;
        if (nfcRequestInfo.containsKey("mifareCardKeyNumber") &&
                nfcRequestInfo.get("mifareCardKeyNumber") instanceof String) {
            keyNumber = HStr.toInt((String) nfcRequestInfo.get("mifareCardKeyNumber"));
        }

        byte[] keyData = new byte[0];
        if (nfcRequestInfo.containsKey("mifareCardKey") &&
                nfcRequestInfo.get("mifareCardKey") instanceof String) {
            keyData = HStr.toAb((String) nfcRequestInfo.get("mifareCardKey"));
        }

        byte[] cardAID = new byte[0];
        if (nfcRequestInfo.containsKey("mifareDesFileCardAID") &&
                nfcRequestInfo.get("mifareDesFileCardAID") instanceof String) {
            cardAID = HStr.toAb((String) nfcRequestInfo.get("mifareDesFileCardAID"));
        }

        int cardFID = 0;
        if (nfcRequestInfo.containsKey("mifareDesFileCardFID") &&
                nfcRequestInfo.get("mifareDesFileCardFID") instanceof String) {
            cardFID = HStr.toInt((String) nfcRequestInfo.get("mifareDesFileCardFID"));
        }

        int cardFileOffset = 0;
        if (nfcRequestInfo.containsKey("mifareDesFileCardFileOffset") &&
                nfcRequestInfo.get("mifareDesFileCardFileOffset") instanceof String) {
            cardFileOffset = HStr.toInt((String) nfcRequestInfo.get("mifareDesFileCardFileOffset"));
        }

        int cardDataLength = 0;
        if (nfcRequestInfo.containsKey("mifareCardDataLength") &&
                nfcRequestInfo.get("mifareCardDataLength") instanceof String) {
            cardDataLength = HStr.toInt((String) nfcRequestInfo.get("mifareCardDataLength"));
        }

        int command = 0xBD;
        byte[] writeData = new byte[0];
        if (nfcRequestInfo.containsKey("writeNdefRecord") &&
                nfcRequestInfo.get("writeNdefRecord") instanceof String) {
            command = 0x3D;
            writeData = HStr.toAb(decodeTextRecord((String) nfcRequestInfo.get("writeNdefRecord")));
            TraceLog.debug("[TransactionFlowController][NFC]", "[procMifareDESFireRW]" + Ab.toHStr(writeData));
        }

        Hashtable<String, String> nfcInfo = new Hashtable<>();
        boolean result = false;

        // The first exchange sends the application ID, prefixed with 0x5A when the session mode is
        // 0. Every later step runs only while the card status stays 0.
        byte[] cmdData = ((DesAuthSession)card).getMode() == 0
                ? new byte[] { (byte)0x5A } : new byte[] {};
        ((DesAuthSession)card).transceive(Ab.cat(cmdData, cardAID, new byte[] {}));

        if (((DesAuthSession)card).getStatus() == 0) {
            // Authentication runs only when a key is supplied. Otherwise the status check below
            // still sees the status left by the application selection.
            if (keyData.length != 0) {
                ((DesAuthSession)card).authenticate(keyNumber, keyData);
            }
            if (((DesAuthSession)card).getStatus() == 0) {
                byte[] response = null;
                if (command == 0x3D) {
                    // The file frame is built from the file ID, offset and length, passed through
                    // Int.toAbLn with 1, 3 and 3. The write case then appends the payload.
                    byte[] appData = Ab.cat(Int.toAbLn(cardFID, 1), Int.toAbLn(cardFileOffset, 3), Int.toAbLn(cardDataLength, 3), writeData);
                    cmdData = ((DesAuthSession)card).getMode() == 0
                            ? Ab.cat(new byte[] {}, new byte[][] { appData }) : Ab.cat(new byte[] {}, appData, new byte[] {});
                    ((DesAuthSession)card).transceive(cmdData);
                } else {
                    byte[] appData = Ab.cat(Int.toAbLn(cardFID, 1), Int.toAbLn(cardFileOffset, 3), Int.toAbLn(cardDataLength, 3));
                    cmdData = ((DesAuthSession)card).getMode() == 0
                            ? Ab.cat(new byte[] {}, new byte[][] { appData }) : Ab.cat(new byte[] {}, appData, new byte[] {});
                    response = ((DesAuthSession)card).transceive(cmdData);
                }
                // Any non-zero status at any step leaves result false, and no error message is
                // added.
                if (((DesAuthSession)card).getStatus() == 0) {
                    if (response != null) {
                        nfcInfo.put("ndefRecord", encodeTextRecord(Ab.toHStr(response)));
                    }
                    result = true;
                }
            }
        }
        notifyExchangeStatus(result, nfcInfo);
    }
}
