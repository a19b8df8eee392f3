// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The SP's EMV kernels: class 33 is the contactless kernel, class 34 the contact kernel; with them
 * the application classes the kernels talk through: 32 (the listeners: offline PIN, confirmation
 * dialogue, signal and debug output), 35 (the PIN pad application), 36 (level-1 loopback) and 37
 * (reader mode). Requests and replies carry four parameters in the app-command layout
 * (AppCmdBase.AppParams): each a BER-TLV, tag 0x56 for a 4-byte big-endian int, tag 0x50 for
 * bytes; the first is the return value.
 */
final class SpKernel {
    private SpKernel() {
    }

    static void answer(SpCall call) {
        if (call.classId != 33 && call.classId != 34) {
            application(call);
            return;
        }
        switch (call.funcId) {
            case 0:
                setup(call);
                break;
            default:
                kernel(call);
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
        call.reply(app(ret, cmd, null, result == null || result.length == 0 ? null : result[0]));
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
                    return new byte[][]{k == null ? null : SpRequest.cat(Arrays.copyOfRange(k, 0, 6), Arrays.copyOfRange(k, 272, 276))};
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

    // ---- The kernels' other functions, and the application classes around them ----
    // Return values as AppCmdBase reads them: 0 (CL_OK) done, negative an error. Power-on answers
    // the length of the card's ATR, which the contact transaction takes for a card that answered.

    private static final int CL_OK = 0;
    private static final int CL_ERR = -1;
    private static final int CL_TIMEOUT = -2;
    private static final int CL_MORE_CARDS = -3;
    /** The reader mode that class 37 reads (0xFF) and sets. */
    private static int readerMode;

    static synchronized void reset() {
        txn = null;
        parts = null;
        readerMode = 0;
    }

    private static synchronized void kernel(SpCall call) {
        Object[] p = params(call.payload);
        if (call.classId == 34) {
            SysCmdClassSam.Card card = SysCmdClassSam.card(0);
            switch (call.funcId) {
                case 1:
                    message(call, p, card);
                    return;
                case 4: // power on the card in the chip-card slot
                    if (card == null || card.atr == null) {
                        call.reply(app(CL_ERR));
                        return;
                    }
                    card.powered = true;
                    call.reply(app(card.atr.length, card.atr));
                    return;
                case 5: // power off: the transaction with the card is over
                    if (card != null) card.powered = false;
                    txn = null;
                    call.reply(app(CL_OK));
                    return;
                case 6:
                    apdu(call, p, card == null || !card.powered ? null : card.apdu);
                    return;
                default:
                    break;
            }
        } else {
            List<Function<byte[], byte[]>> field = SysCmdClassCl.field();
            switch (call.funcId) {
                case 3: // wait for a card: this SP does not wait; with none in the field it has timed out
                    call.reply(app(field.isEmpty() ? CL_TIMEOUT : field.size() > 1 ? CL_MORE_CARDS : CL_OK));
                    return;
                case 4:
                    call.reply(app(CL_OK));
                    return;
                case 5:
                    apdu(call, p, field.size() == 1 ? field.get(0) : null);
                    return;
                default:
                    break;
            }
        }
        // Not kept by this SP: the simulation logs, the tagged-card callback and the contactless
        // transaction (function 1; TransactionFlowController stops before it, at the blanked amount
        // key).
        call.reply(app(CL_ERR));
    }

    /** Hands the C-APDU (second parameter) to the card: its data, their length, SW1 SW2 as a little-endian word. */
    private static void apdu(SpCall call, Object[] p, Function<byte[], byte[]> card) {
        byte[] r = card == null || !(p[1] instanceof byte[]) ? null : card.apply((byte[]) p[1]);
        if (r == null || r.length < 2) {
            call.reply(app(CL_ERR));
            return;
        }
        byte[] data = Arrays.copyOf(r, r.length - 2);
        call.reply(app(CL_OK, data, data.length, new byte[]{r[r.length - 1], r[r.length - 2]}));
    }

    private static synchronized void application(SpCall call) {
        Object[] p = params(call.payload);
        switch (call.classId) {
            case 32:
                // The listeners (3 offline PIN, 10 signal out, 13 debug out, 14 confirmation
                // dialogue): their requests stay open until the kernel has something to tell; the
                // offline PIN listener's own requests (bytes as second parameter) answer the kernel.
                if (call.funcId == 3 && p[1] instanceof byte[]) offlinePin(call, p[0]);
                if (call.funcId == 3 || call.funcId == 10 || call.funcId == 13 || call.funcId == 14) return;
                break;
            case 35:
                if (call.funcId == 0) {
                    call.reply(call.payload.clone()); // echo
                    return;
                }
                if (call.funcId == 1) {
                    // The offline PIN as the app took it: its length, then its digits.
                    byte[] b = p[1] instanceof byte[] ? (byte[]) p[1] : new byte[0];
                    if (txn != null) txn.offlinePin = b.length == 0 ? "" : new String(b, 1, Math.min(b[0] & 0xff, b.length - 1), StandardCharsets.US_ASCII);
                    return;
                }
                break;
            case 37:
                if (call.funcId == 6 && p[1] instanceof Integer) {
                    if ((Integer) p[1] != 0xFF) readerMode = (Integer) p[1];
                    call.reply(app(readerMode));
                    return;
                }
                break;
            default:
                break;
        }
        // Nor does this SP run the level-1 loopback test (class 36).
        call.reply(app(CL_ERR));
    }

    // ---- The contact kernel's transaction (class 34, function 1) ----
    // The request's second parameter is the message: what the kernel asked for, or 0 to start (bit
    // 7, BIT_PSE_SUPPORT, is not used: this kernel selects from the list of AIDs only). Its third
    // parameter is the message's input. The reply's fourth parameter is the
    // kernel's output: what it asks for next (or 0, the outcome), a flags byte, then TLV data. Its
    // return value is 1, or 0 where the kernel ends the transaction: the output then holds the
    // reason (CLERR_*). The kernel reads the card in the chip-card slot, with the AIDs the app
    // loaded; it performs no offline data authentication.

    private static final int ASK_START = 1;
    private static final int ASK_SELECT = 2;
    private static final int ASK_ONLINE_PIN = 3;
    private static final int ASK_ONLINE = 4;
    private static final int ASK_CONFIRM = 7;
    private static final int ERR_SMCIO = 2;
    private static final int ERR_DATA = 3;
    private static final int ERR_CANCEL = 4;
    private static final int ERR_NOAPPL = 5;
    private static final int ERR_SEQ = 16;
    private static final int ERR_CARDEXP = 69;
    private static final int AAC = 0x00;
    private static final int TC = 0x40;
    private static final int ARQC = 0x80;
    /** Offline PIN: not asked, asked, to be asked again on the listener's next request. */
    private static final int PIN_NONE = 0;
    private static final int PIN_ASKED = 1;
    private static final int PIN_AGAIN = 2;
    /** What the outcome and the online request carry, where known. */
    private static final int[] RESULT = {0x9F27, 0x9F26, 0x9F36, 0x9F37, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
            0x9F1A, 0x82, 0x4F, 0x50, 0x5A, 0x5F34, 0x57, 0x5F24, 0x9F34, 0x9F41, 0x8A};
    /** Longer output comes in parts (see send). */
    private static final int PART = 1024;

    private static final class Txn {
        /** The message the kernel waits for; -1 while it works or waits for the PIN. */
        int step;
        int type;
        boolean force;
        final List<byte[]> names = new ArrayList<>();
        final List<byte[]> labels = new ArrayList<>();
        final List<byte[]> records = new ArrayList<>();
        /** The card's data objects, and the terminal's (from the AID record and the transaction). */
        final Map<Integer, byte[]> card = new LinkedHashMap<>();
        final Map<Integer, byte[]> term = new LinkedHashMap<>();
        byte[] aidRecord;
        long amount;
        final byte[] tvr = new byte[5];
        /** The next rule of the card's CVM list. */
        int cvm;
        boolean signature;
        /** The outcome's flags so far: 0x10 online, 0x40 approved by the host, 0x04 second AC. */
        int flags;
        /** The message the kernel answers once the offline PIN is done. */
        SpCall held;
        int pin;
        String offlinePin;
    }

    private static Txn txn;
    private static byte[] parts;
    private static int partsRet;

    private static void message(SpCall call, Object[] p, SysCmdClassSam.Card card) {
        int msg = p[1] instanceof Integer ? (Integer) p[1] & 0x7F : -1;
        byte[] in = p[2] instanceof byte[] ? (byte[]) p[2] : new byte[0];
        if (msg == 0 && in.length == 6 && new String(in, 0, 4, StandardCharsets.US_ASCII).equals("CAFE")) {
            part(call, in[5]);
            return;
        }
        if (msg == 0) txn = new Txn();
        Txn t = txn;
        if (t == null || msg != t.step) {
            end(call, ERR_SEQ);
            return;
        }
        t.step = -1;
        switch (msg) {
            case 0:
                if (card == null || !card.powered) end(call, ERR_SMCIO);
                else ask(call, t, ASK_START, 0, null);
                return;
            case ASK_START: // the transaction type, bit 7 forcing it online
                t.type = in.length > 0 ? in[0] & 0x7F : 0;
                t.force = in.length > 0 && (in[0] & 0x80) != 0;
                for (byte[] rec : contact.aids) {
                    byte[] aid = rec == null ? null : aidOf(rec);
                    byte[] fci = aid == null ? null : apdu(card, select(aid));
                    if (sw(fci) != 0x9000) continue;
                    Map<Integer, byte[]> f = tlvs(fci, 0, fci.length - 2, new LinkedHashMap<Integer, byte[]>());
                    boolean known = f.get(0x84) == null;
                    for (byte[] n : t.names) known |= Arrays.equals(n, f.get(0x84));
                    if (known) continue;
                    t.names.add(f.get(0x84));
                    t.labels.add(f.get(0x50));
                    t.records.add(rec);
                }
                if (t.names.size() < 2) {
                    read(call, t, card, t.names.isEmpty() ? -1 : 0);
                    return;
                }
                // Each candidate as its AID, then its label (or C0 where it has none).
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int i = 0; i < t.names.size(); i++) {
                    byte[] l = SpRequest.cat(tlv(0x4F, t.names.get(i)), tlv(t.labels.get(i) == null ? 0xC0 : 0x50, t.labels.get(i)));
                    list.write(l, 0, l.length);
                }
                ask(call, t, ASK_SELECT, t.names.size(), list.toByteArray());
                return;
            case ASK_SELECT: // the candidate's index, then the transaction sequence counter
                tlvs(in, 1, in.length, t.term);
                read(call, t, card, in.length > 0 ? in[0] : -1);
                return;
            case ASK_CONFIRM: // the app confirmed the card (bit 7: forced online), then the amount authorised (n12)
                if (in.length < 7) {
                    end(call, ERR_DATA);
                    return;
                }
                t.force |= (in[0] & 0x80) != 0;
                byte[] amount = Arrays.copyOfRange(in, 1, 7);
                for (byte b : amount) t.amount = t.amount * 100 + (b >> 4 & 0x0f) * 10 + (b & 0x0f);
                LocalDate d = LocalDate.now();
                byte[] today = EmvCard.hex(String.format("%02d%02d%02d", d.getYear() % 100, d.getMonthValue(), d.getDayOfMonth()));
                byte[] expiry = t.card.get(0x5F24);
                if (expiry != null && number(expiry) < number(today)) {
                    end(call, ERR_CARDEXP);
                    return;
                }
                byte[] un = new byte[4];
                new SecureRandom().nextBytes(un);
                t.term.put(0x9F02, amount);
                t.term.put(0x9F03, new byte[6]);
                t.term.put(0x9A, today);
                t.term.put(0x9C, new byte[]{(byte) t.type});
                t.term.put(0x9F37, un);
                t.tvr[0] |= 0x80; // offline data authentication not performed
                if (t.force) t.tvr[3] |= 0x08;
                cvm(call, t, card);
                return;
            case ASK_ONLINE_PIN: // 0, then 00 when the PIN was entered, 80 when bypassed
                if (in.length > 1 && in[1] == 0) {
                    t.tvr[2] |= 0x04;
                    action(call, t, card);
                } else {
                    t.tvr[2] |= 0x08;
                    failed(call, t, card);
                }
                return;
            case ASK_ONLINE: // 0, then the host's answer (8A, the authorisation response code)
                byte[] arc = tlvs(in, 1, in.length, new LinkedHashMap<Integer, byte[]>()).get(0x8A);
                int ac;
                if (arc == null) {
                    ac = hits(t, 18, 0x9F0D, 0xFF) ? AAC : TC; // not answered: the default action
                } else {
                    t.term.put(0x8A, arc);
                    boolean approved = Arrays.asList("00", "10", "11").contains(new String(arc, StandardCharsets.US_ASCII));
                    if (approved) t.flags |= 0x40;
                    ac = approved ? TC : AAC;
                }
                t.flags |= 0x04;
                outcome(call, t, generateAc(t, card, ac, 0x8D));
                return;
            default:
                end(call, ERR_SEQ);
        }
    }

    /** Final selection of candidate i, GET PROCESSING OPTIONS and the records; then asks to confirm. */
    private static void read(SpCall call, Txn t, SysCmdClassSam.Card card, int i) {
        if (i < 0 || i >= t.names.size()) {
            end(call, ERR_NOAPPL);
            return;
        }
        t.aidRecord = t.records.get(i);
        tlvs(t.aidRecord, AID_HEAD, t.aidRecord.length, t.term);
        byte[] fci = apdu(card, select(t.names.get(i)));
        byte[] gpo = sw(fci) == 0x9000 ? apdu(card, EmvCard.hex("80A8000002830000")) : null;
        if (sw(gpo) != 0x9000) {
            end(call, ERR_DATA);
            return;
        }
        t.card.put(0x4F, t.names.get(i));
        if (t.labels.get(i) != null) t.card.put(0x50, t.labels.get(i));
        byte[] afl = tlvs(gpo, 0, gpo.length - 2, t.card).remove(0x94);
        for (int e = 0; afl != null && e + 3 < afl.length; e += 4) {
            for (int r = afl[e + 1] & 0xff; r <= (afl[e + 2] & 0xff); r++) {
                byte[] rec = apdu(card, new byte[]{0, (byte) 0xB2, (byte) r, (byte) ((afl[e] & 0xF8) | 4), 0});
                if (sw(rec) != 0x9000) {
                    end(call, ERR_DATA);
                    return;
                }
                tlvs(rec, 0, rec.length - 2, t.card);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : t.card.entrySet()) {
            byte[] o = tlv(e.getKey(), e.getValue());
            data.write(o, 0, o.length);
        }
        ask(call, t, ASK_CONFIRM, 0, data.toByteArray());
    }

    /**
     * Cardholder verification from rule t.cvm of the card's CVM list (8E): the first rule whose
     * condition holds, going on to the next where one fails and says so. It asks for an offline PIN
     * on the offline PIN listener, or for an online PIN; a signature or no CVM needs nothing.
     */
    private static void cvm(SpCall call, Txn t, SysCmdClassSam.Card card) {
        byte[] l = t.card.get(0x8E);
        if (l == null || l.length < 10) {
            t.tvr[0] |= 0x20; // ICC data missing
            t.term.put(0x9F34, new byte[]{0x3F, 0, 0});
            action(call, t, card);
            return;
        }
        while (9 + 2 * t.cvm < l.length) {
            int rule = l[8 + 2 * t.cvm] & 0xff;
            int cond = l[9 + 2 * t.cvm] & 0xff;
            t.cvm++;
            long x = number(Arrays.copyOf(l, 4));
            long y = number(Arrays.copyOfRange(l, 4, 8));
            boolean applies = cond == 0 || cond == 2 || cond == 3 || cond == 6 && t.amount < x
                    || cond == 7 && t.amount > x || cond == 8 && t.amount < y || cond == 9 && t.amount > y;
            if (!applies) continue;
            t.term.put(0x9F34, new byte[]{(byte) rule, (byte) cond, 0});
            switch (rule & 0x3F) {
                case 0x01: // plaintext offline PIN, asked for on the open listener request
                    List<SpCall> ears = SpDevice.open(32, 3);
                    if (ears.isEmpty()) {
                        t.tvr[2] |= 0x10; // PIN pad not present
                        break;
                    }
                    t.held = call;
                    t.pin = PIN_ASKED;
                    ears.get(ears.size() - 1).reply(app(1, null, null, 0));
                    return;
                case 0x02: // online PIN: bypass allowed where a next rule may follow
                    byte[] pan = t.card.get(0x5A);
                    ask(call, t, ASK_ONLINE_PIN, (rule & 0x40) != 0 ? 0x80 : 0,
                            SpRequest.cat(pan == null ? null : tlv(0x5A, pan), tlv(0x9F02, t.term.get(0x9F02))));
                    return;
                case 0x1E:
                    t.signature = true;
                    action(call, t, card);
                    return;
                case 0x1F:
                    t.term.get(0x9F34)[2] = 2;
                    action(call, t, card);
                    return;
                default: // a method this kernel does not perform
                    break;
            }
            failed(call, t, card);
            return;
        }
        t.tvr[2] |= 0x80; // cardholder verification not successful
        t.term.put(0x9F34, new byte[]{0x3F, 0, 1});
        action(call, t, card);
    }

    /** The current CVM rule failed: the next rule where it says so, else verification failed. */
    private static void failed(SpCall call, Txn t, SysCmdClassSam.Card card) {
        byte[] r = t.term.get(0x9F34);
        r[2] = 1;
        if ((r[0] & 0x40) != 0) {
            cvm(call, t, card);
            return;
        }
        t.tvr[2] |= 0x80;
        action(call, t, card);
    }

    /**
     * The offline PIN listener's own request: first parameter 1 once the app took the PIN (through
     * class 35, function 1), 0 when the app aborted the PIN entry, or re-arms the listener after a
     * status. A status (flag 0x80000000 in the fourth parameter) tells PIN OK (1), incorrect (2) or
     * last try (3) at byte 0x14 of the second.
     */
    private static void offlinePin(SpCall ear, Object p0) {
        Txn t = txn;
        if (t == null || t.pin == PIN_NONE) return;
        if (t.pin == PIN_AGAIN) {
            t.pin = PIN_ASKED;
            ear.reply(app(1, null, null, 0));
            return;
        }
        t.pin = PIN_NONE;
        if (!Integer.valueOf(1).equals(p0)) {
            end(t.held, ERR_CANCEL);
            return;
        }
        SysCmdClassSam.Card card = SysCmdClassSam.card(0);
        String pin = t.offlinePin;
        t.offlinePin = null;
        if (pin == null || pin.isEmpty()) {
            t.tvr[2] |= 0x08; // PIN not entered
            ear.reply(pinStatus(-1));
            failed(t.held, t, card);
            return;
        }
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) (0x20 | pin.length());
        for (int i = 0; i < pin.length() && i < 14; i++) {
            int shift = i % 2 == 0 ? 4 : 0;
            block[1 + i / 2] = (byte) (block[1 + i / 2] & ~(0x0f << shift) | Character.digit(pin.charAt(i), 10) << shift);
        }
        int sw = sw(apdu(card, SpRequest.cat(EmvCard.hex("0020008008"), block)));
        if (sw == 0x9000) {
            ear.reply(pinStatus(1));
            t.term.get(0x9F34)[2] = 2;
            action(t.held, t, card);
            return;
        }
        int left = (sw & 0xFFF0) == 0x63C0 ? sw & 0x0F : 0;
        if (left > 0) {
            t.pin = PIN_AGAIN;
            ear.reply(pinStatus(left == 1 ? 3 : 2));
            return;
        }
        t.tvr[2] |= 0x20; // PIN try limit exceeded
        ear.reply(pinStatus(-1));
        failed(t.held, t, card);
    }

    private static byte[] pinStatus(int mask) {
        byte[] r = new byte[mask < 0 ? 1 : 0x15];
        if (mask >= 0) r[0x14] = (byte) mask;
        return app(1, r, null, 0x80000000);
    }

    /** Floor limit, then terminal action analysis (TACs from the AID record, IACs from the card) and the first AC. */
    private static void action(SpCall call, Txn t, SysCmdClassSam.Card card) {
        if (t.amount >= number(t.term.get(0x9F1B))) t.tvr[3] |= 0x80; // floor limit exceeded
        int ac = hits(t, 8, 0x9F0E, 0) ? AAC : t.force || hits(t, 13, 0x9F0F, 0xFF) ? ARQC : TC;
        ac = generateAc(t, card, ac, 0x8C);
        if (ac != ARQC) {
            outcome(call, t, ac);
            return;
        }
        t.flags |= 0x10;
        ask(call, t, ASK_ONLINE, 0, objects(t));
    }

    /** Whether a TVR bit is set in the TAC at off of the AID record or in the card's IAC (absent: every bit absent). */
    private static boolean hits(Txn t, int off, int iacTag, int absent) {
        byte[] iac = t.card.get(iacTag);
        for (int i = 0; i < 5; i++) {
            int tac = off + i < t.aidRecord.length ? t.aidRecord[off + i] & 0xff : 0;
            int mask = tac | (iac == null || iac.length < 5 ? absent : iac[i] & 0xff);
            if ((t.tvr[i] & mask) != 0) return true;
        }
        return false;
    }

    /** GENERATE AC with the card's CDOL (8C or 8D) filled in; the cryptogram type the card gave, or -1. */
    private static int generateAc(Txn t, SysCmdClassSam.Card card, int type, int cdolTag) {
        t.term.put(0x95, t.tvr.clone());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] dol = t.card.get(cdolTag);
        for (int i = 0; dol != null && i + 1 < dol.length; ) {
            int tag = dol[i++] & 0xff;
            if ((tag & 0x1f) == 0x1f) tag = tag << 8 | dol[i++] & 0xff;
            byte[] f = new byte[dol[i++] & 0xff];
            byte[] v = t.term.containsKey(tag) ? t.term.get(tag) : t.card.getOrDefault(tag, new byte[0]);
            int n = Math.min(f.length, v.length);
            System.arraycopy(v, v.length - n, f, f.length - n, n);
            data.write(f, 0, f.length);
        }
        byte[] r = apdu(card, SpRequest.cat(new byte[]{(byte) 0x80, (byte) 0xAE, (byte) type, 0, (byte) data.size()},
                data.toByteArray(), new byte[1]));
        if (sw(r) != 0x9000) return -1;
        byte[] cid = tlvs(r, 0, r.length - 2, t.card).get(0x9F27);
        return cid == null || cid.length == 0 ? -1 : cid[0] & 0xC0;
    }

    /** The outcome: approved (0x80, with 0x01 for a signature) where the card gave a TC. */
    private static void outcome(SpCall call, Txn t, int ac) {
        if (ac < 0) {
            end(call, ERR_DATA);
            return;
        }
        int flags = t.flags | (ac == TC ? 0x80 | (t.signature ? 0x01 : 0) : 0);
        txn = null;
        send(call, 1, SpRequest.cat(new byte[]{0, (byte) flags}, objects(t)));
    }

    private static void ask(SpCall call, Txn t, int what, int flags, byte[] data) {
        t.step = what;
        send(call, 1, SpRequest.cat(new byte[]{(byte) what, (byte) flags}, data));
    }

    private static void end(SpCall call, int reason) {
        txn = null;
        send(call, 0, new byte[]{(byte) reason, 0});
    }

    /**
     * Output longer than PART bytes comes in parts: each reply carries one, with "CAFE", the
     * count and its index as the third parameter; the caller asks for each next part with message
     * 0 and that header, its index changed.
     */
    private static void send(SpCall call, int ret, byte[] out) {
        parts = out.length > PART ? out : null;
        partsRet = ret;
        call.reply(parts == null ? app(ret, 0, null, out) : app(ret, 0, cafe(0), Arrays.copyOf(out, PART)));
    }

    private static void part(SpCall call, int i) {
        if (parts == null || i < 1 || i * PART >= parts.length) {
            call.reply(app(CL_ERR));
            return;
        }
        call.reply(app(partsRet, 0, cafe(i), Arrays.copyOfRange(parts, i * PART, Math.min(parts.length, (i + 1) * PART))));
    }

    private static byte[] cafe(int i) {
        return new byte[]{'C', 'A', 'F', 'E', (byte) ((parts.length + PART - 1) / PART), (byte) i};
    }

    private static byte[] objects(Txn t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : RESULT) {
            byte[] v = t.term.containsKey(tag) ? t.term.get(tag) : t.card.get(tag);
            if (v == null) continue;
            byte[] o = tlv(tag, v);
            out.write(o, 0, o.length);
        }
        return out.toByteArray();
    }

    private static byte[] select(byte[] aid) {
        return SpRequest.cat(new byte[]{0, (byte) 0xA4, 4, 0, (byte) aid.length}, aid, new byte[1]);
    }

    private static byte[] apdu(SysCmdClassSam.Card card, byte[] c) {
        return card == null || !card.powered ? null : card.apdu.apply(c);
    }

    private static int sw(byte[] r) {
        return r == null || r.length < 2 ? -1 : (r[r.length - 2] & 0xff) << 8 | r[r.length - 1] & 0xff;
    }

    private static long number(byte[] b) {
        long n = 0;
        for (int i = 0; b != null && i < b.length; i++) n = n << 8 | b[i] & 0xff;
        return n;
    }

    // ---- BER-TLV ----

    /** Four parameters at most in the app-command layout: an Integer as tag 0x56, bytes (or null) as 0x50. */
    static byte[] app(Object... params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            Object v = i < params.length ? params[i] : null;
            byte[] o = v instanceof Integer ? tlv(0x56, new byte[]{(byte) ((Integer) v >> 24), (byte) ((Integer) v >> 16),
                    (byte) ((Integer) v >> 8), (byte) (int) (Integer) v}) : tlv(0x50, (byte[]) v);
            out.write(o, 0, o.length);
        }
        if (out.size() % 2 == 1) out.write(0);
        return out.toByteArray();
    }

    static byte[] tlv(int tag, byte[] v) {
        int n = v == null ? 0 : v.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) out.write(tag >> 8);
        out.write(tag);
        if (n >= 256) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 128) {
            out.write(0x81);
        }
        out.write(n);
        if (n > 0) out.write(v, 0, n);
        return out.toByteArray();
    }

    /** The data objects in b from off to end into m, templates opened; a 00 byte (padding) or a broken object ends them. */
    static Map<Integer, byte[]> tlvs(byte[] b, int off, int end, Map<Integer, byte[]> m) {
        try {
            while (off < end && b[off] != 0) {
                int first = b[off] & 0xff;
                int tag = b[off++] & 0xff;
                if ((tag & 0x1f) == 0x1f) {
                    do {
                        tag = tag << 8 | b[off] & 0xff;
                    } while ((b[off++] & 0x80) != 0);
                }
                int len = b[off++] & 0xff;
                if (len > 0x80) {
                    int n = len & 0x7f;
                    len = 0;
                    while (n-- > 0) len = len << 8 | b[off++] & 0xff;
                }
                if (off + len > end) break;
                if ((first & 0x20) != 0) tlvs(b, off, off + len, m);
                else m.put(tag, Arrays.copyOfRange(b, off, off + len));
                off += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a broken object: the ones before it stand
        }
        return m;
    }
}
