// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An EMV chip card as a person inserts it (FrontPanel.insertEmvCard): its applications, each
 * given as its data objects. It answers SELECT by AID (the first application whose AID starts
 * with the one given), GET PROCESSING OPTIONS (its AIP and one record, SFI 1), READ RECORD,
 * VERIFY (plaintext offline PIN) and GENERATE AC (the cryptogram type asked for, its AC a digest
 * of its PAN, ATC and the command data); anything else "instruction not supported".
 */
final class EmvCard implements Function<byte[], byte[]> {
    /** The objects an application keeps out of its record: FCI (4F, 50, 87), AIP, ATC, PIN tries. */
    private static final int[] OWN = {0x4F, 0x50, 0x87, 0x82, 0x9F36, 0x9F17};

    private static final class App {
        final Map<Integer, byte[]> data;
        final int limit;
        int tries;
        int atc;

        App(Map<Integer, byte[]> data) {
            this.data = data;
            limit = tries = number(data.get(0x9F17));
            atc = number(data.get(0x9F36));
        }
    }

    private final String pin;
    private final List<App> apps = new ArrayList<>();
    private App selected;

    EmvCard(String pin, String... applications) {
        this.pin = pin;
        for (String a : applications) {
            byte[] b = hex(a);
            apps.add(new App(SpKernel.tlvs(b, 0, b.length, new LinkedHashMap<Integer, byte[]>())));
        }
    }

    @Override
    public synchronized byte[] apply(byte[] c) {
        if (c.length < 4) return sw(0x6700, null);
        int p1 = c[2] & 0xff;
        int p2 = c[3] & 0xff;
        byte[] in = c.length > 5 ? Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xff))) : new byte[0];
        switch (c[1] & 0xff) {
            case 0xA4: // SELECT by name
                selected = null;
                for (App a : apps) {
                    byte[] aid = a.data.get(0x4F);
                    if (p1 == 4 && in.length > 0 && aid != null && aid.length >= in.length
                            && Arrays.equals(Arrays.copyOf(aid, in.length), in)) {
                        selected = a;
                        byte[] prop = SpRequest.cat(obj(a, 0x50), obj(a, 0x87));
                        return sw(0x9000, SpKernel.tlv(0x6F, SpRequest.cat(SpKernel.tlv(0x84, aid), SpKernel.tlv(0xA5, prop))));
                    }
                }
                return sw(0x6A82, null);
            case 0xA8: // GET PROCESSING OPTIONS: the AIP, and the record as SFI 1 record 1
                if (selected == null) return sw(0x6985, null);
                byte[] aip = selected.data.get(0x82);
                return sw(0x9000, SpKernel.tlv(0x77, SpRequest.cat(SpKernel.tlv(0x82, aip == null ? new byte[2] : aip),
                        SpKernel.tlv(0x94, new byte[]{0x08, 1, 1, 0}))));
            case 0xB2: // READ RECORD
                if (selected == null || p1 != 1 || p2 != 0x0C) return sw(0x6A83, null);
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                for (Map.Entry<Integer, byte[]> e : selected.data.entrySet()) {
                    boolean own = false;
                    for (int t : OWN) own |= t == e.getKey();
                    byte[] o = SpKernel.tlv(e.getKey(), e.getValue());
                    if (!own) rec.write(o, 0, o.length);
                }
                return sw(0x9000, SpKernel.tlv(0x70, rec.toByteArray()));
            case 0x20: // VERIFY, plaintext PIN block: 2N, N digits, F padding
                if (selected == null || p2 != 0x80 || pin == null) return sw(0x6984, null);
                if (selected.tries == 0) return sw(0x6983, null);
                StringBuilder digits = new StringBuilder();
                for (int i = 0; in.length > 0 && i < (in[0] & 0x0f) && 1 + i / 2 < in.length; i++) {
                    digits.append(Character.forDigit((in[1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0f, 16));
                }
                if (pin.contentEquals(digits)) {
                    selected.tries = selected.limit;
                    return sw(0x9000, null);
                }
                selected.tries--;
                return sw(selected.tries == 0 ? 0x6983 : 0x63C0 | selected.tries, null);
            case 0xAE: // GENERATE AC
                if (selected == null) return sw(0x6985, null);
                selected.atc++;
                byte[] atc = {(byte) (selected.atc >> 8), (byte) selected.atc};
                // The AC is the first 8 bytes of a SHA-256 digest over PAN, ATC and command data,
                // with no card key. A real EMV card computes it as a MAC under a key derived from
                // its issuer's master key.
                byte[] ac = Arrays.copyOf(digest(SpRequest.cat(selected.data.get(0x5A), atc, in)), 8);
                return sw(0x9000, SpKernel.tlv(0x77, SpRequest.cat(SpKernel.tlv(0x9F27, new byte[]{(byte) (p1 & 0xC0)}),
                        SpKernel.tlv(0x9F36, atc), SpKernel.tlv(0x9F26, ac))));
            default:
                return sw(0x6D00, null);
        }
    }

    private static byte[] obj(App a, int tag) {
        byte[] v = a.data.get(tag);
        return v == null ? null : SpKernel.tlv(tag, v);
    }

    private static byte[] sw(int sw, byte[] data) {
        return SpRequest.cat(data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    private static int number(byte[] b) {
        int n = 0;
        for (int i = 0; b != null && i < b.length; i++) n = (n << 8) | (b[i] & 0xff);
        return n;
    }

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
