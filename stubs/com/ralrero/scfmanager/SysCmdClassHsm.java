// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.s16;
import static com.ralrero.scfmanager.ScfResponse.tail;

/** The SP's key store (HSM). */
public class SysCmdClassHsm {
    public static final int CLASS_ID = 11;
    static final int F_READ_INFO = 1;
    static final int F_CIPHER = 2;
    static final int F_KEY_LOAD = 3;
    static final int F_SAVE_KEY = 4;
    static final int F_KEY_DELETE = 5;
    static final int F_CBC_MAC = 6;

    /** Payload: keyIdx, areaIdx, appUid, each LE16. */
    public static class SysFuncReadInfoRequest extends SpRequest {
        public SysFuncReadInfoRequest(short keyIdx, short areaIdx, short appUid) {
            super(CLASS_ID, F_READ_INFO, le16(keyIdx), le16(areaIdx), le16(appUid));
        }
    }

    /** Reply: [status][TKeyInfo]. */
    public static class SysFuncReadInfoResponse extends SpResponse {
        public SysFuncReadInfoResponse(byte[] reply) {
            super(CLASS_ID, F_READ_INFO, reply);
        }

        public short getStatus() {
            return status;
        }

        public TKeyInfo getKeyInfo() {
            return new TKeyInfo(data);
        }
    }

    /** Payload: keyIdx, areaIdx, appUid, mode, dataLen (each LE16), the data (copied here). */
    public static class SysFuncHsmCipherRequest extends SpRequest {
        public SysFuncHsmCipherRequest(short keyIdx, short areaIdx, short appUid, short mode, short dataLen, byte[] data) {
            super(CLASS_ID, F_CIPHER, le16(keyIdx), le16(areaIdx), le16(appUid), le16(mode), le16(dataLen), data);
        }
    }

    /** Reply: [status][length LE16][data]. */
    public static class SysFuncHsmCipherResponse extends SpResponse {
        public SysFuncHsmCipherResponse(byte[] reply) {
            super(CLASS_ID, F_CIPHER, reply);
        }

        public short getStatus() {
            return status;
        }

        public short getDataLength() {
            return s16(data, 0);
        }

        public byte[] getCipherData() {
            return tail(data, 2);
        }
    }

    /** Payload: appUid, blockLen (each LE16), the key block. */
    public static class SysFuncHsmKeyLoadRequest extends SpRequest {
        public SysFuncHsmKeyLoadRequest(short appUid, short blockLen, byte[] keyBlock) {
            super(CLASS_ID, F_KEY_LOAD, le16(appUid), le16(blockLen), keyBlock);
        }
    }

    public static class SysFuncHsmKeyLoadResponse extends SpResponse {
        public SysFuncHsmKeyLoadResponse(byte[] reply) {
            super(CLASS_ID, F_KEY_LOAD, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: flagKey, keyId (each LE16), the key block, flagSlot LE32, the signature. */
    public static class SysFuncHsmSaveKeyRequest extends SpRequest {
        public SysFuncHsmSaveKeyRequest(short flagKey, short keyId, byte[] keyBlock, int flagSlot, byte[] sign) {
            super(CLASS_ID, F_SAVE_KEY, le16(flagKey), le16(keyId), keyBlock, le32(flagSlot), sign);
        }
    }

    public static class SysFuncHsmSaveKeyResponse extends SpResponse {
        public SysFuncHsmSaveKeyResponse(byte[] reply) {
            super(CLASS_ID, F_SAVE_KEY, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: keyId, version, slotNo, each LE16. */
    public static class SysFuncHsmKeyDeleteRequest extends SpRequest {
        public SysFuncHsmKeyDeleteRequest(short keyId, short version, short slotNo) {
            super(CLASS_ID, F_KEY_DELETE, le16(keyId), le16(version), le16(slotNo));
        }
    }

    public static class SysFuncHsmKeyDeleteResponse extends SpResponse {
        public SysFuncHsmKeyDeleteResponse(byte[] reply) {
            super(CLASS_ID, F_KEY_DELETE, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /** Payload: keyIdx, areaIdx, appUid, mode (each LE16), the data. Reply: [status][MAC]. */
    public static class SysFuncHsmCbcMacRequest extends SpRequest {
        public SysFuncHsmCbcMacRequest(short keyIdx, short areaIdx, short appUid, short mode, byte[] data) {
            super(CLASS_ID, F_CBC_MAC, le16(keyIdx), le16(areaIdx), le16(appUid), le16(mode), data);
        }
    }

    public static class SysFuncHsmCbcMacResponse extends SpResponse {
        public SysFuncHsmCbcMacResponse(byte[] reply) {
            super(CLASS_ID, F_CBC_MAC, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    /**
     * Key information: kbMac (8 bytes), kbLen, keyIdx, keyVersion (each LE16), algorithm, usage
     * (a byte each), kvc (KVC_LEN bytes), owner (LE16).
     */
    public static class TKeyInfo {
        static final int KVC_LEN = 3;
        static final int LEN = 8 + 6 + 2 + KVC_LEN + 2;
        private final byte[] b;

        TKeyInfo(byte[] b) {
            this.b = b.length < LEN ? java.util.Arrays.copyOf(b, LEN) : b;
        }

        public byte[] getKbMac() {
            return java.util.Arrays.copyOfRange(b, 0, 8);
        }

        public short getKbLen() {
            return s16(b, 8);
        }

        public short getKeyIdx() {
            return s16(b, 10);
        }

        public short getKeyVersion() {
            return s16(b, 12);
        }

        public byte getAlgorithm() {
            return b[14];
        }

        public byte getUsage() {
            return b[15];
        }

        public byte[] getKvc() {
            return java.util.Arrays.copyOfRange(b, 16, 16 + KVC_LEN);
        }

        public short getOwner() {
            return s16(b, 16 + KVC_LEN);
        }
    }

    /** A key block body. */
    public abstract static class TKb {
        final byte[] body;

        TKb(int length) {
            body = new byte[length];
        }
    }

    /** DEA body (28 bytes): the key (24 bytes, zero-padded), its length LE32. */
    public static class TDeaKb extends TKb {
        public TDeaKb(byte[] key) {
            super(28);
            System.arraycopy(key, 0, body, 0, Math.min(key.length, 24));
            System.arraycopy(le32(key.length), 0, body, 24, 4);
        }
    }

    /** AES body (44 bytes): the key (32 bytes, zero-padded), its length LE32, two zero words. */
    public static class TAesKb extends TKb {
        public TAesKb(byte[] key) {
            super(44);
            System.arraycopy(key, 0, body, 0, Math.min(key.length, 32));
            System.arraycopy(le32(key.length), 0, body, 32, 4);
        }
    }

    /**
     * DUKPT body (780 bytes): 21 channels of [length LE32][data, 32 bytes], then three words, the
     * KSN (10 bytes) and the key length (LE16).
     */
    public static class TDukptKb extends TKb {
        public TDukptKb() {
            super(780);
        }

        public void setKeyData(int channel, byte[] data) {
            int n = Math.min(data.length, 32);
            System.arraycopy(le32(n), 0, body, channel * 36, 4);
            System.arraycopy(data, 0, body, channel * 36 + 4, n);
        }

        public void setKeyLen(short len) {
            System.arraycopy(le16(len), 0, body, 778, 2);
        }

        public void setKSN(byte[] ksn) {
            System.arraycopy(ksn, 0, body, 768, Math.min(ksn.length, 10));
        }
    }

    /**
     * A key block: a 28-byte header, then the body. Header (LE): sync (8 zero bytes), key length
     * @8, flagSlot @10, slotNo @12, type (algorithm) @14, usage @15, flagKey @16, count @18,
     * A5 A5 5A 5A @20, checksum @24, tail @26.
     */
    public static class TKeyBlock {
        private final byte[] bytes;

        public TKeyBlock(TKb kb, int kbLen, short flagSlot, short slotNo, byte type, byte usage, short flagKey) {
            bytes = new byte[28 + kb.body.length];
            System.arraycopy(le16(kbLen), 0, bytes, 8, 2);
            System.arraycopy(le16(flagSlot), 0, bytes, 10, 2);
            System.arraycopy(le16(slotNo), 0, bytes, 12, 2);
            bytes[14] = type;
            bytes[15] = usage;
            System.arraycopy(le16(flagKey), 0, bytes, 16, 2);
            System.arraycopy(new byte[]{(byte) 0xA5, (byte) 0xA5, 0x5A, 0x5A}, 0, bytes, 20, 4);
            System.arraycopy(kb.body, 0, bytes, 28, kb.body.length);
        }

        public byte[] toBytes() {
            return bytes.clone();
        }

        public int getKbLen() {
            return bytes.length;
        }
    }
}
