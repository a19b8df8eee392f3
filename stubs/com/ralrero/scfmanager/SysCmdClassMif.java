// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.s16;

/** Contactless (MIFARE) card commands. */
public class SysCmdClassMif {
    public static final int CLASS_ID = 9;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_CANCEL = 3;
    static final int F_HALT = 4;
    static final int F_TYPE = 5;
    static final int F_GET_SNO = 6;
    static final int F_ATQB = 7;
    static final int F_GET_TAG = 8;
    static final int F_ANTICOLL = 9;
    static final int F_SELECT = 10;
    static final int F_LOAD_KEY = 11;
    static final int F_AUTH1 = 12;
    static final int F_AUTH2 = 13;
    static final int F_READ = 14;
    static final int F_WRITE = 15;
    static final int F_INC = 16;
    static final int F_DEC = 17;
    static final int F_RESTORE = 18;
    static final int F_TRANSFER = 19;
    static final int F_DEC_TRANSFER = 20;
    static final int F_SEND_CMD = 21;
    static final int F_SET_INFO = 22;
    static final int F_GET_INFO = 23;

    /** Payload: the mode bytes as given. */
    public static class SysFuncMifOpenRequest extends SpRequest {
        public SysFuncMifOpenRequest(byte[] mode) {
            super(CLASS_ID, F_OPEN, mode);
        }
    }

    /** Status: 1 type A card, 2 type B card, negative an error. */
    public static class SysFuncMifOpenResponse extends SpResponse {
        public SysFuncMifOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifCloseRequest extends SpRequest {
        public SysFuncMifCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    public static class SysFuncMifCloseResponse extends SpResponse {
        public SysFuncMifCloseResponse(byte[] reply) {
            super(CLASS_ID, F_CLOSE, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifCancelRequest extends SpRequest {
        public SysFuncMifCancelRequest() {
            super(CLASS_ID, F_CANCEL);
        }
    }

    public static class SysFuncMifCancelResponse extends SpResponse {
        public SysFuncMifCancelResponse(byte[] reply) {
            super(CLASS_ID, F_CANCEL, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the card id as given. */
    public static class SysFuncMifHaltRequest extends SpRequest {
        public SysFuncMifHaltRequest(byte[] cardId) {
            super(CLASS_ID, F_HALT, cardId);
        }
    }

    public static class SysFuncMifHaltResponse extends SpResponse {
        public SysFuncMifHaltResponse(byte[] reply) {
            super(CLASS_ID, F_HALT, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifTypeRequest extends SpRequest {
        public SysFuncMifTypeRequest() {
            super(CLASS_ID, F_TYPE);
        }
    }

    /** Reply: [status][card type LE16]. */
    public static class SysFuncMifTypeResponse extends SpResponse {
        public SysFuncMifTypeResponse(byte[] reply) {
            super(CLASS_ID, F_TYPE, reply);
        }

        public short getCardType() {
            return s16(data, 0);
        }
    }

    public static class SysFuncMifGetSnoRequest extends SpRequest {
        public SysFuncMifGetSnoRequest() {
            super(CLASS_ID, F_GET_SNO);
        }
    }

    /** Reply: [status][UID]. */
    public static class SysFuncMifGetSnoResponse extends SpResponse {
        public SysFuncMifGetSnoResponse(byte[] reply) {
            super(CLASS_ID, F_GET_SNO, reply);
        }

        public byte[] getSno() {
            return data;
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifAtqbRequest extends SpRequest {
        public SysFuncMifAtqbRequest() {
            super(CLASS_ID, F_ATQB);
        }
    }

    /** Reply: [status][ATQB]. */
    public static class SysFuncMifAtqbResponse extends SpResponse {
        public SysFuncMifAtqbResponse(byte[] reply) {
            super(CLASS_ID, F_ATQB, reply);
        }

        public byte[] getAtqb() {
            return data;
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifGetTagRequest extends SpRequest {
        public SysFuncMifGetTagRequest() {
            super(CLASS_ID, F_GET_TAG);
        }
    }

    /** Reply: [status][tag type]. */
    public static class SysFuncMifGetTagResponse extends SpResponse {
        public SysFuncMifGetTagResponse(byte[] reply) {
            super(CLASS_ID, F_GET_TAG, reply);
        }

        public byte[] getTagType() {
            return data;
        }
    }

    public static class SysFuncMifAnticollRequest extends SpRequest {
        public SysFuncMifAnticollRequest() {
            super(CLASS_ID, F_ANTICOLL);
        }
    }

    public static class SysFuncMifAnticollResponse extends SpResponse {
        public SysFuncMifAnticollResponse(byte[] reply) {
            super(CLASS_ID, F_ANTICOLL, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the UID as given. */
    public static class SysFuncMifSelectRequest extends SpRequest {
        public SysFuncMifSelectRequest(byte[] uid) {
            super(CLASS_ID, F_SELECT, uid);
        }
    }

    /** Reply: [status][cid][sak]. */
    public static class SysFuncMifSelectResponse extends SpResponse {
        public SysFuncMifSelectResponse(byte[] reply) {
            super(CLASS_ID, F_SELECT, reply);
        }

        public int getCid() {
            return data.length < 1 ? 0 : data[0] & 0xff;
        }

        public int getSak() {
            return data.length < 2 ? 0 : data[1] & 0xff;
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the key as given. */
    public static class SysFuncMifLoadKeyRequest extends SpRequest {
        public SysFuncMifLoadKeyRequest(byte[] key) {
            super(CLASS_ID, F_LOAD_KEY, key);
        }
    }

    public static class SysFuncMifLoadKeyResponse extends SpResponse {
        public SysFuncMifLoadKeyResponse(byte[] reply) {
            super(CLASS_ID, F_LOAD_KEY, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: mode, block, the UID bytes. */
    public static class SysFuncMifAuth1Request extends SpRequest {
        public SysFuncMifAuth1Request(byte mode, byte block, byte[] uid) {
            super(CLASS_ID, F_AUTH1, u8(mode), u8(block), uid);
        }
    }

    public static class SysFuncMifAuth1Response extends SpResponse {
        public SysFuncMifAuth1Response(byte[] reply) {
            super(CLASS_ID, F_AUTH1, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifAuth2Request extends SpRequest {
        public SysFuncMifAuth2Request() {
            super(CLASS_ID, F_AUTH2);
        }
    }

    public static class SysFuncMifAuth2Response extends SpResponse {
        public SysFuncMifAuth2Response(byte[] reply) {
            super(CLASS_ID, F_AUTH2, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block, LE16. */
    public static class SysFuncMifReadRequest extends SpRequest {
        public SysFuncMifReadRequest(short block) {
            super(CLASS_ID, F_READ, le16(block));
        }
    }

    /** Reply: [status][block data]; also the reply to a restore. */
    public static class SysFuncMifReadResponse extends SpResponse {
        public SysFuncMifReadResponse(byte[] reply) {
            super(CLASS_ID, F_READ, reply);
        }

        public byte[] getDataRead() {
            return data;
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block LE16, the data. */
    public static class SysFuncMifWriteRequest extends SpRequest {
        public SysFuncMifWriteRequest(short block, byte[] data) {
            super(CLASS_ID, F_WRITE, le16(block), data);
        }
    }

    public static class SysFuncMifWriteResponse extends SpResponse {
        public SysFuncMifWriteResponse(byte[] reply) {
            super(CLASS_ID, F_WRITE, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block LE16, the value LE32. */
    public static class SysFuncMifIncRequest extends SpRequest {
        public SysFuncMifIncRequest(short block, int value) {
            super(CLASS_ID, F_INC, le16(block), le32(value));
        }
    }

    public static class SysFuncMifIncResponse extends SpResponse {
        public SysFuncMifIncResponse(byte[] reply) {
            super(CLASS_ID, F_INC, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block LE16, the value LE32. */
    public static class SysFuncMifDecRequest extends SpRequest {
        public SysFuncMifDecRequest(short block, int value) {
            super(CLASS_ID, F_DEC, le16(block), le32(value));
        }
    }

    public static class SysFuncMifDecResponse extends SpResponse {
        public SysFuncMifDecResponse(byte[] reply) {
            super(CLASS_ID, F_DEC, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block, LE16. Its reply is read as a SysFuncMifReadResponse. */
    public static class SysFuncMifRestoreRequest extends SpRequest {
        public SysFuncMifRestoreRequest(short block) {
            super(CLASS_ID, F_RESTORE, le16(block));
        }
    }

    /** Payload: the block, LE16. */
    public static class SysFuncMifTransferRequest extends SpRequest {
        public SysFuncMifTransferRequest(short block) {
            super(CLASS_ID, F_TRANSFER, le16(block));
        }
    }

    public static class SysFuncMifTransferResponse extends SpResponse {
        public SysFuncMifTransferResponse(byte[] reply) {
            super(CLASS_ID, F_TRANSFER, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the block LE16, the value LE32. */
    public static class SysFuncMifDecTransferRequest extends SpRequest {
        public SysFuncMifDecTransferRequest(short block, int value) {
            super(CLASS_ID, F_DEC_TRANSFER, le16(block), le32(value));
        }
    }

    public static class SysFuncMifDecTransferResponse extends SpResponse {
        public SysFuncMifDecTransferResponse(byte[] reply) {
            super(CLASS_ID, F_DEC_TRANSFER, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the frame as given. */
    public static class SysFuncMifSendCmdRequest extends SpRequest {
        public SysFuncMifSendCmdRequest(byte[] frame) {
            super(CLASS_ID, F_SEND_CMD, frame);
        }
    }

    /** Reply: [status][the card's response frame]. */
    public static class SysFuncMifSendCmdResponse extends SpResponse {
        public SysFuncMifSendCmdResponse(byte[] reply) {
            super(CLASS_ID, F_SEND_CMD, reply);
        }

        public byte[] getCmdResponse() {
            return data;
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: the RF config as given. */
    public static class SysFuncMifSetInfoRequest extends SpRequest {
        public SysFuncMifSetInfoRequest(byte[] rfcfg) {
            super(CLASS_ID, F_SET_INFO, rfcfg);
        }
    }

    public static class SysFuncMifSetInfoResponse extends SpResponse {
        public SysFuncMifSetInfoResponse(byte[] reply) {
            super(CLASS_ID, F_SET_INFO, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMifGetInfoRequest extends SpRequest {
        public SysFuncMifGetInfoRequest() {
            super(CLASS_ID, F_GET_INFO);
        }
    }

    /** Reply: [status][RF config]. */
    public static class SysFuncMifGetInfoResponse extends SpResponse {
        public SysFuncMifGetInfoResponse(byte[] reply) {
            super(CLASS_ID, F_GET_INFO, reply);
        }

        public byte[] getConfig() {
            return data;
        }
    }
}
