// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;
import static com.ralrero.scfmanager.ScfResponse.s32;
import static com.ralrero.scfmanager.ScfResponse.tail;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The SP's key store (HSM). It keeps each key by the slot its block names (header @10), with the
 * owner (@18), algorithm (@14: 0 TDEA, 1 AES, 3 DUKPT) and usage (@15) from the block, and the
 * index and version that a save gives after the block. Every key use names the slot and the
 * calling app's UID: another owner's key is refused (status 0); key info is shown to anyone.
 * Secret keys never leave the SP.
 */
public class SysCmdClassHsm {
    public static final int CLASS_ID = 11;
    static final int F_READ_INFO = 1;
    static final int F_CIPHER = 2;
    static final int F_KEY_LOAD = 3;
    static final int F_SAVE_KEY = 4;
    static final int F_KEY_DELETE = 5;
    static final int F_CBC_MAC = 6;
    private static final int K_DECRYPT = 0x10;
    private static final int K_CBC = 0x20;
    private static final int MAC_RETAIL = 6;
    private static final byte USAGE_TMK = 1;
    private static final byte USAGE_PIN = 2;
    private static final byte USAGE_MAC = 3;
    private static final byte USAGE_DECRYPT = 6;

    private static final class Key {
        byte alg;
        byte usage;
        short owner;
        short kbLen;
        short index = -1;
        short version;
        byte[] secret;
        byte[] ksn;
    }

    private static final Map<Short, Key> KEYS = new HashMap<>();

    static void answer(SpCall call) {
        byte[] out;
        synchronized (KEYS) {
            try {
                out = serve(call.funcId, call.payload);
            } catch (RuntimeException e) {
                out = reply(0);
            }
        }
        call.reply(out);
    }

    private static byte[] serve(int func, byte[] p) {
        switch (func) {
            case F_READ_INFO: {
                Key k = KEYS.get(s16(p, 0));
                if (k == null) return reply(0);
                byte[] kvc = crypt(k.alg == 1, k.secret, k.usage != USAGE_DECRYPT, null, new byte[8]);
                return reply(1, new byte[8], le16(k.kbLen), le16(k.index), le16(k.version),
                        new byte[]{k.alg, k.usage}, Arrays.copyOf(kvc, TKeyInfo.KVC_LEN), le16(k.owner));
            }
            case F_CIPHER: {
                Key k = own(s16(p, 0), s16(p, 4));
                if (k == null) return reply(0);
                int mode = s16(p, 6);
                byte[] data = Arrays.copyOfRange(p, 10, 10 + s16(p, 8));
                byte[] iv = null;
                if ((mode & K_CBC) != 0) {
                    // The data is the IV (one block), then the input; the IV's first 8 bytes come
                    // back in front, as the caller drops 8 bytes of a CBC reply whatever the key.
                    iv = Arrays.copyOf(data, k.alg == 1 ? 16 : 8);
                    data = Arrays.copyOfRange(data, iv.length, data.length);
                }
                byte[] out = crypt(k.alg == 1, secret(k), (mode & K_DECRYPT) == 0, iv, data);
                if (iv != null) out = SpRequest.cat(Arrays.copyOf(iv, 8), out);
                return reply(1, le16(out.length), out);
            }
            case F_CBC_MAC: {
                // Mode 6: the retail MAC (ISO 9797-1 algorithm 3) of the data after an 8-byte IV.
                Key k = own(s16(p, 0), s16(p, 4));
                if (k == null || k.alg == 1 || s16(p, 6) != MAC_RETAIL) return reply(0);
                ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
                mac.init(new ParametersWithIV(new KeyParameter(secret(k)), Arrays.copyOfRange(p, 8, 16)));
                mac.update(p, 16, p.length - 16);
                byte[] out = new byte[8];
                mac.doFinal(out, 0);
                return reply(1, out);
            }
            case F_SAVE_KEY: {
                // saveMode, block length, the block; with saveMode bit 0, LE32 (version << 16 | index).
                int end = 4 + s16(p, 2);
                Key k = keep(p, 4, end - 4, s16(p, 4 + 18), null);
                if (k == null) return reply(0);
                if ((s16(p, 0) & 1) != 0) {
                    k.index = (short) s32(p, end);
                    k.version = (short) (s32(p, end) >> 16);
                }
                return reply(1);
            }
            case F_KEY_LOAD: {
                // The block's key is enciphered under the caller's TMK in the slot at header @12.
                short owner = s16(p, 0);
                Key tmk = own(s16(p, 4 + 12), owner);
                if (tmk == null || tmk.usage != USAGE_TMK) return reply(0);
                return reply(keep(p, 4, s16(p, 2), owner, tmk) == null ? 0 : 1);
            }
            case F_KEY_DELETE: {
                // keyId (-1: all the owner's keys), version (not kept apart), owner.
                short slot = s16(p, 0);
                short owner = s16(p, 4);
                if (slot != -1) {
                    Key k = KEYS.get(slot);
                    if (k != null && k.owner != owner) return reply(0);
                    KEYS.remove(slot);
                } else {
                    KEYS.values().removeIf(k -> k.owner == owner);
                }
                return reply(1);
            }
            default:
                return reply(0);
        }
    }

    /** The key in the slot when owner owns it, else null. */
    private static Key own(short slot, short owner) {
        Key k = KEYS.get(slot);
        return k != null && k.owner == owner ? k : null;
    }

    /**
     * Keeps the key of the block p[off, off + len) for owner, deciphered under tmk when given;
     * null when the slot holds another owner's key or the type is unknown.
     */
    private static Key keep(byte[] p, int off, int len, short owner, Key tmk) {
        byte type = p[off + 14];
        if (type != 0 && type != 1 && type != 3) return null;
        short slot = s16(p, off + 10);
        Key old = KEYS.get(slot);
        if (old != null && old.owner != owner) return null;
        Key k = new Key();
        k.alg = type;
        k.usage = p[off + 15];
        k.owner = owner;
        k.kbLen = (short) len;
        int at = off + 28 + (type == 3 ? TDukptKb.KEY_CHANNEL * 36 + 4 : 0);
        k.secret = Arrays.copyOfRange(p, at, at + s16(p, off + 8));
        if (tmk != null) k.secret = crypt(tmk.alg == 1, tmk.secret, false, null, k.secret);
        if (type == 3) k.ksn = Arrays.copyOfRange(p, off + 28 + 768, off + 28 + 778);
        KEYS.put(slot, k);
        return k;
    }

    /** The key to work with: for DUKPT, the transaction key of the KSN as loaded, for its usage. */
    private static byte[] secret(Key k) {
        return k.alg == 3 ? dukpt(k.secret, k.ksn, k.usage) : k.secret;
    }

    /**
     * ANSI X9.24-1 (TDEA DUKPT): from the initial key, one non-reversible key generation for each
     * counter bit of the KSN, high to low; then the variant of the usage (PIN, MAC, else data).
     */
    private static byte[] dukpt(byte[] ipek, byte[] ksn, byte usage) {
        byte[] key = ipek.clone();
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = (reg[5] & 0x1f) << 16 | (reg[6] & 0xff) << 8 | reg[7] & 0xff;
        reg[5] &= (byte) 0xe0;
        reg[6] = 0;
        reg[7] = 0;
        for (int bit = 0x100000; bit != 0; bit >>= 1) {
            if ((counter & bit) == 0) continue;
            reg[5] |= (byte) (bit >> 16);
            reg[6] |= (byte) (bit >> 8);
            reg[7] |= (byte) bit;
            byte[] next = new byte[16];
            for (int h = 0; h < 2; h++) {
                // The right half from the key, the left half from the key XOR C0C0C0C000000000.
                byte[] k = key.clone();
                if (h == 0) for (int i = 0; i < 16; i += 8) for (int j = 0; j < 4; j++) k[i + j] ^= (byte) 0xc0;
                byte[] r = Arrays.copyOfRange(k, 8, 16);
                byte[] t = xor(crypt(false, Arrays.copyOf(k, 8), true, null, xor(reg, r)), r);
                System.arraycopy(t, 0, next, h == 0 ? 0 : 8, 8);
            }
            key = next;
        }
        int v = usage == USAGE_PIN ? 7 : usage == USAGE_MAC ? 6 : 5;
        key[v] ^= (byte) 0xff;
        key[v + 8] ^= (byte) 0xff;
        return key;
    }

    /** DES (8-byte key), TDEA or AES over data zero-padded to whole blocks; CBC when iv is given. */
    private static byte[] crypt(boolean aes, byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        BlockCipher c = aes ? AESEngine.newInstance() : key.length == 8 ? new DESEngine() : new DESedeEngine();
        int n = c.getBlockSize();
        if (iv != null) c = CBCBlockCipher.newInstance(c);
        c.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = Arrays.copyOf(data, (data.length + n - 1) / n * n);
        for (int i = 0; i < out.length; i += n) c.processBlock(out, i, out, i);
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) r[i] ^= b[i];
        return r;
    }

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
     * Key information: kbMac (8 bytes; this SP keeps no block MAC, so zeros), kbLen, keyIdx,
     * keyVersion (each LE16), algorithm, usage (a byte each), kvc (KVC_LEN bytes: the zero block
     * enciphered, or deciphered for a DECRYPT key, as HsmKeyOps checks it), owner (LE16).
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
        /** The channel that holds the initial key. */
        static final int KEY_CHANNEL = 20;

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
     * A key block: a 28-byte header, then the body. Header (LE), at the offsets of
     * controllers.hsm.block.PacketHeader: sync (8 zero bytes), key length @8, flagSlot (the key's
     * slot) @10, slotNo @12 (read as the version; for a loaded block, the slot of the TMK that
     * enciphers its key), type (algorithm) @14, usage @15, reserved @16, flagKey (the owner's
     * UID) @18, A5 A5 5A 5A @20, checksum @24, tail @26.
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
            System.arraycopy(le16(flagKey), 0, bytes, 18, 2);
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
