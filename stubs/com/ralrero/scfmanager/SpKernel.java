// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The SP's EMV kernels: class 33 is the contactless kernel, class 34 the contact kernel. Requests
 * and replies carry four parameters in the app-command layout (AppCmdBase.AppParams): each a
 * BER-TLV, tag 0x56 for a 4-byte big-endian int, tag 0x50 for bytes; the first is the return value.
 */
final class SpKernel {
    private SpKernel() {
    }

    static void answer(SpCall call) {
        switch (call.funcId) {
            case 0:
                setup(call);
                break;
            default:
                call.reply(ScfResponse.reply(0));
        }
    }

    // ---- The four parameters (AppCmdBase.AppParams layout) ----

    /** The four parameters of a payload, in slot order: Integer for tag 0x56, byte[] otherwise. */
    static Object[] params(byte[] p) {
        Object[] out = new Object[4];
        int off = 0;
        for (int i = 0; i < 4 && off + 2 <= p.length; i++) {
            int tag = p[off] & 0xff;
            int len = p[off + 1] & 0xff;
            int v = off + 2;
            if (len > 0x80) {
                v += len & 0x7f;
                len = 0;
                for (int k = off + 2; k < v && k < p.length; k++) len = (len << 8) | (p[k] & 0xff);
            }
            if (v + len > p.length) break;
            byte[] value = Arrays.copyOfRange(p, v, v + len);
            int n = 0;
            for (byte b : value) n = (n << 8) | (b & 0xff);
            out[i] = tag == 0x56 ? (Object) n : value;
            off = v + len;
        }
        return out;
    }

    /** A reply of four parameters: the return value, an int, then two byte arrays. */
    static byte[] pack(int ret, int p1, byte[] p2, byte[] p3) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : new int[]{ret, p1}) {
            out.write(0x56);
            out.write(4);
            out.write(v >> 24);
            out.write(v >> 16);
            out.write(v >> 8);
            out.write(v);
        }
        for (byte[] b : new byte[][]{p2, p3}) {
            int n = b == null ? 0 : b.length;
            out.write(0x50);
            if (n >= 256) {
                out.write(0x82);
                out.write(n >> 8);
            } else if (n >= 128) {
                out.write(0x81);
            }
            out.write(n);
            if (n > 0) out.write(b, 0, n);
        }
        if (out.size() % 2 == 1) out.write(0);
        return out.toByteArray();
    }

    // ---- Kernel setup (function 0): each kernel's configuration store ----
    // The first parameter of the request is 0, the second the setup command, the third its input.
    // The reply's return value is 1 when the command is done and 0 when the kernel refuses it
    // (KnlCmd.knlSetup turns 1 into the 0 that its callers take for success); its fourth
    // parameter is the command's output. The kernel holds only what the app loaded.

    private static final int DONE = 1;
    private static final int REFUSED = 0;
    private static final int KEY_SLOTS = 50;
    private static final int AID_SLOTS = 18;
    private static final int KEY_RECORD = 278;
    /** Fixed head of an AID configuration record; its TLV data follows. */
    private static final int AID_HEAD = 23;
    private static final int TAG_AID = 0x9F06;

    /** What the app loaded into one kernel. */
    private static final class Store {
        byte[] ifdsn;
        /** CA public key records by slot: index, RID, 2 reserved, key block, dates, checksum. */
        final byte[][] keys = new byte[KEY_SLOTS][];
        /** AID configuration records by index. */
        final byte[][] aids = new byte[AID_SLOTS][];
    }

    private static Store contactless = new Store();
    private static Store contact = new Store();

    static synchronized void resetSetup() {
        contactless = new Store();
        contact = new Store();
    }

    private static void setup(SpCall call) {
        Object[] p = params(call.payload);
        int cmd = p[1] instanceof Integer ? (Integer) p[1] : -1;
        byte[] in = p[2] instanceof byte[] ? (byte[]) p[2] : new byte[0];
        byte[][] result;
        synchronized (SpKernel.class) {
            // Bits 31 and 30 of the command are flags (CLCMDX_INT_CALL, CLCMDX_CFG_PLUS).
            result = command(call.classId == 33 ? contactless : contact, cmd & 0x3FFFFFFF, in);
        }
        int ret = result == null ? REFUSED : DONE;
        call.reply(pack(ret, cmd, null, result == null || result.length == 0 ? null : result[0]));
    }

    /** The command's output (none: an empty array), or null when the kernel refuses it. */
    private static byte[][] command(Store s, int cmd, byte[] in) {
        switch (cmd) {
            case 0x01: // IFD serial number: write what is given, answer what is held
                if (in.length > 0) s.ifdsn = in.clone();
                return new byte[][]{s.ifdsn};
            case 0x02: // key loading
                if (in.length == 6 && Arrays.equals(in, new byte[6])) {
                    Arrays.fill(s.keys, null);
                    return new byte[0][];
                }
                if (in.length != KEY_RECORD) return null;
                int slot = keySlot(s, in);
                // An all-zero key block (exponent, size and modulus) removes the key.
                if (Arrays.equals(Arrays.copyOfRange(in, 8, 8 + 264), new byte[264])) {
                    if (slot < 0) return null;
                    s.keys[slot] = null;
                    return new byte[0][];
                }
                if (slot < 0) slot = free(s.keys);
                if (slot < 0) return null;
                s.keys[slot] = in.clone();
                return new byte[0][];
            case 0x03: // clear the AIDs
                Arrays.fill(s.aids, null);
                return new byte[0][];
            case 0x04: // load one AID record
                int free = free(s.aids);
                if (in.length == 0 || free < 0) return null;
                s.aids[free] = in.clone();
                return new byte[0][];
            case 0x05: // close the load
                return new byte[0][];
            case 0x07: // delete an AID
                boolean found = false;
                for (int i = 0; i < AID_SLOTS; i++) {
                    if (s.aids[i] != null && Arrays.equals(in, aidOf(s.aids[i]))) {
                        s.aids[i] = null;
                        found = true;
                    }
                }
                return found ? new byte[0][] : null;
            case 0x09: // read the AID record at an index
                if (in.length != 1 || (in[0] & 0xff) >= AID_SLOTS) return null;
                return new byte[][]{s.aids[in[0]]};
            case 0x0A: // read a key: by slot (0x80 | slot) for its summary, or by index and RID
                if (in.length == 1 && (in[0] & 0x80) != 0 && (in[0] & 0x7f) < KEY_SLOTS) {
                    byte[] k = s.keys[in[0] & 0x7f];
                    // index and RID, then expiry and effect date as stored
                    return new byte[][]{k == null ? null : cat(Arrays.copyOfRange(k, 0, 6), Arrays.copyOfRange(k, 272, 276))};
                }
                if (in.length != 6) return null;
                int at = keySlot(s, in);
                return new byte[][]{at < 0 ? null : s.keys[at]};
            default:
                return null;
        }
    }

    /** The slot of the key with the record's (or the 6 bytes') index and RID, or -1. */
    private static int keySlot(Store s, byte[] idxRid) {
        for (int i = 0; i < KEY_SLOTS; i++) {
            if (s.keys[i] != null && Arrays.equals(Arrays.copyOf(s.keys[i], 6), Arrays.copyOf(idxRid, 6))) return i;
        }
        return -1;
    }

    private static int free(byte[][] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    /** The AID (tag 9F06) among the TLV data of an AID record, or null. */
    private static byte[] aidOf(byte[] rec) {
        try {
            return aidOf(rec, AID_HEAD);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static byte[] aidOf(byte[] rec, int off) {
        while (off < rec.length && rec[off] != 0) {
            int tag = rec[off++] & 0xff;
            if ((tag & 0x1f) == 0x1f) {
                do {
                    tag = (tag << 8) | (rec[off] & 0xff);
                } while ((rec[off++] & 0x80) != 0);
            }
            int len = rec[off++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                while (n-- > 0) len = (len << 8) | (rec[off++] & 0xff);
            }
            if (off + len > rec.length) return null;
            if (tag == TAG_AID) return Arrays.copyOfRange(rec, off, off + len);
            off += len;
        }
        return null;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
