// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s16;
import static com.ralrero.scfmanager.ScfResponse.s32;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Contactless (MIFARE) card commands. On the SP's side: the reader and the tag that a person taps
 * through FrontPanel; the tag's memory is the array the test gave, read and changed in place.
 * Statuses: 1 done, 0 refused or no answer from the card; open: 1 type A card, -14 timeout.
 */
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

    // ---- The SP's side ----

    /** A tag in the field: SAK, ATQA, UID, GET_VERSION answer and memory (pages or blocks). */
    static final class Tag {
        final int sak;
        final int atqa;
        final byte[] uid;
        final byte[] version;
        final byte[] mem;

        Tag(int sak, int atqa, byte[] uid, byte[] version, byte[] mem) {
            this.sak = sak;
            this.atqa = atqa;
            this.uid = uid;
            this.version = version;
            this.mem = mem;
        }
    }

    private static Tag tag;
    /** Set by open while a tag is in the field; cleared by halt, close and taking the tag away. */
    private static boolean active;
    private static int cascadeLevel;
    private static byte[] loadedKey;
    private static int authTrailer = -1;
    private static int pendingTrailer = -1;
    private static int pendingKeyOffset;
    /** MIFARE Classic value register: the block that inc, dec and restore leave for transfer. */
    private static byte[] valueRegister;
    private static byte[] rfConfig = new byte[0];

    static synchronized void reset() {
        tag = null;
        rfConfig = new byte[0];
        endWaitingOpens();
        deactivate();
    }

    /** A person taps the tag: it is in the field, and an open that waits for a card finds it. */
    static synchronized void tap(Tag t) {
        tag = t;
        deactivate();
        for (SpCall c : SpDevice.open(CLASS_ID, F_OPEN)) {
            activate();
            c.reply(reply(1));
        }
    }

    static synchronized void remove() {
        tag = null;
        deactivate();
    }

    private static void activate() {
        deactivate();
        active = true;
    }

    private static void deactivate() {
        active = false;
        cascadeLevel = 0;
        loadedKey = null;
        authTrailer = -1;
        pendingTrailer = -1;
        valueRegister = null;
    }

    private static void endWaitingOpens() {
        for (SpCall c : SpDevice.open(CLASS_ID, F_OPEN)) c.close();
    }

    private static int levels() {
        return tag.uid.length == 4 ? 1 : tag.uid.length == 7 ? 2 : 3;
    }

    /** The UID bytes of one cascade level: 0x88 and three UID bytes while more levels follow. */
    private static byte[] levelUid(int level) {
        if (level == levels() - 1) return Arrays.copyOfRange(tag.uid, tag.uid.length - 4, tag.uid.length);
        byte[] b = new byte[4];
        b[0] = (byte) 0x88;
        System.arraycopy(tag.uid, level * 3, b, 1, 3);
        return b;
    }

    private static boolean isClassic() {
        return (tag.sak & 0x08) != 0;
    }

    /** The sector trailer of a MIFARE Classic block: sectors of 4 blocks, from block 128 of 16. */
    private static int trailer(int block) {
        return block < 128 ? block | 3 : block | 15;
    }

    private static byte[] block(int b) {
        return Arrays.copyOfRange(tag.mem, b * 16, b * 16 + 16);
    }

    /** The value of a value block (value, ~value, value, then the address bytes), null if not one. */
    private static Integer value(byte[] b) {
        int v = s32(b, 0);
        boolean ok = s32(b, 4) == ~v && s32(b, 8) == v
                && b[12] == (byte) ~b[13] && b[12] == b[14] && b[13] == b[15];
        return ok ? v : null;
    }

    private static byte[] withValue(byte[] b, int v) {
        System.arraycopy(le32(v), 0, b, 0, 4);
        System.arraycopy(le32(~v), 0, b, 4, 4);
        System.arraycopy(le32(v), 0, b, 8, 4);
        return b;
    }

    /** A block of the authenticated sector of an active MIFARE Classic tag. */
    private static boolean authorised(int b) {
        // Any block of the authenticated sector passes here whatever the trailer's access bits
        // say, so read, write, increment, decrement, restore and transfer are never limited by
        // them; a real MIFARE Classic card checks each of these against the access bits of the
        // sector trailer.
        return active && isClassic() && b * 16 < tag.mem.length && trailer(b) == authTrailer;
    }

    private static int step(byte[] p, int sign) {
        int b = s16(p, 0);
        if (!authorised(b) || value(block(b)) == null) return 0;
        valueRegister = withValue(block(b), value(block(b)) + sign * s32(p, 2));
        return 1;
    }

    private static int transfer(int b) {
        if (!authorised(b) || valueRegister == null) return 0;
        System.arraycopy(valueRegister, 0, tag.mem, b * 16, 16);
        return 1;
    }

    /** A frame of an NTAG21x / Ultralight tag: GET_VERSION, READ, FAST_READ, WRITE. */
    private static byte[] type2(byte[] f) {
        int pages = tag.mem.length / 4;
        int cmd = f.length > 0 ? f[0] & 0xff : -1;
        if (cmd == 0x60 && tag.version != null) return reply(1, tag.version);
        if (cmd == 0x30 && f.length == 2 && (f[1] & 0xff) < pages) {
            byte[] d = new byte[16];
            for (int i = 0; i < 16; i++) d[i] = tag.mem[((f[1] & 0xff) * 4 + i) % tag.mem.length];
            return reply(1, d);
        }
        if (cmd == 0x3A && f.length == 3 && (f[1] & 0xff) <= (f[2] & 0xff) && (f[2] & 0xff) < pages) {
            return reply(1, Arrays.copyOfRange(tag.mem, (f[1] & 0xff) * 4, (f[2] & 0xff) * 4 + 4));
        }
        if (cmd == 0xA2 && f.length == 6 && (f[1] & 0xff) < pages) {
            System.arraycopy(f, 2, tag.mem, (f[1] & 0xff) * 4, 4);
            return reply(1, new byte[]{0x0A});
        }
        return reply(0);
    }

    static synchronized void answer(final SpCall call) {
        byte[] p = call.payload;
        boolean card = active && tag != null;
        switch (call.funcId) {
            case F_OPEN:
                if (tag != null) {
                    activate();
                    call.reply(reply(1));
                } else if (p.length < 4 || s16(p, 2) == 0) {
                    call.reply(reply(-14));
                } else {
                    // Waits for a tap; the timeout (seconds, LE16) ends it. Bytes 0-1 (the kinds of
                    // card to look for) are not read: the one tag tapped is found.
                    CompletableFuture.delayedExecutor(s16(p, 2) & 0xffff, TimeUnit.SECONDS).execute(() -> {
                        synchronized (SysCmdClassMif.class) {
                            if (call.isOpen()) call.reply(reply(-14));
                        }
                    });
                }
                break;
            case F_CLOSE:
                endWaitingOpens();
                deactivate();
                call.reply(reply(1));
                break;
            case F_CANCEL:
                endWaitingOpens();
                call.reply(reply(1));
                break;
            case F_HALT:
                call.reply(reply(card ? 1 : 0));
                deactivate();
                break;
            case F_TYPE:
                call.reply(card ? reply(1, le16(1)) : reply(0));
                break;
            case F_ANTICOLL:
                call.reply(reply(card ? 1 : 0));
                break;
            case F_GET_SNO:
                call.reply(card && cascadeLevel < levels() ? reply(1, levelUid(cascadeLevel)) : reply(0));
                break;
            case F_SELECT:
                if (card && cascadeLevel < levels() && Arrays.equals(p, levelUid(cascadeLevel))) {
                    boolean more = p[0] == (byte) 0x88;
                    cascadeLevel++;
                    call.reply(reply(1, new byte[]{0, (byte) (more ? 0x04 : tag.sak)}));
                } else {
                    call.reply(reply(0));
                }
                break;
            case F_GET_TAG:
                call.reply(card ? reply(1, le32(tag.atqa)) : reply(0));
                break;
            case F_LOAD_KEY:
                loadedKey = p.length == 6 ? p : null;
                call.reply(reply(loadedKey != null ? 1 : 0));
                break;
            case F_AUTH1:
                authTrailer = -1;
                pendingTrailer = -1;
                if (card && isClassic() && p.length == 6 && (p[1] & 0xff) * 16 < tag.mem.length
                        && Arrays.equals(Arrays.copyOfRange(p, 2, 6), levelUid(levels() - 1))) {
                    pendingTrailer = trailer(p[1] & 0xff);
                    pendingKeyOffset = p[0] == 0 ? 0 : 10;
                }
                call.reply(reply(pendingTrailer >= 0 ? 1 : 0));
                break;
            case F_AUTH2:
                if (card && pendingTrailer >= 0 && loadedKey != null && Arrays.equals(loadedKey,
                        Arrays.copyOfRange(block(pendingTrailer), pendingKeyOffset, pendingKeyOffset + 6))) {
                    authTrailer = pendingTrailer;
                }
                pendingTrailer = -1;
                call.reply(reply(authTrailer >= 0 ? 1 : 0));
                break;
            case F_READ:
                // A read of the sector trailer gives back key A as it is stored in memory, while a
                // real MIFARE Classic card always returns key A as zeros and returns key B only
                // where the access bits allow it.
                call.reply(authorised(s16(p, 0)) ? reply(1, block(s16(p, 0))) : reply(0));
                break;
            case F_WRITE:
                boolean write = authorised(s16(p, 0)) && p.length == 18;
                if (write) System.arraycopy(p, 2, tag.mem, s16(p, 0) * 16, 16);
                call.reply(reply(write ? 1 : 0));
                break;
            case F_INC:
                call.reply(reply(step(p, 1)));
                break;
            case F_DEC:
                call.reply(reply(step(p, -1)));
                break;
            case F_RESTORE:
                boolean ok = authorised(s16(p, 0)) && value(block(s16(p, 0))) != null;
                if (ok) valueRegister = block(s16(p, 0));
                call.reply(reply(ok ? 1 : 0));
                break;
            case F_TRANSFER:
                call.reply(reply(transfer(s16(p, 0))));
                break;
            case F_DEC_TRANSFER:
                call.reply(reply(step(p, -1) == 1 ? transfer(s16(p, 0)) : 0));
                break;
            case F_SEND_CMD:
                // Frames of NTAG/Ultralight tags only. ISO-DEP frames (RATS, DESELECT) get no
                // answer: every ISO-DEP exchange after them stops at ContactlessCard's blanked
                // frame-size table, and nothing before depends on their answer.
                call.reply(card && tag.sak == 0 ? type2(p) : reply(0));
                break;
            case F_SET_INFO:
                rfConfig = p;
                call.reply(reply(1));
                break;
            case F_GET_INFO:
                call.reply(reply(1, rfConfig));
                break;
            default:
                // Not answered: ATQB (no type B tag is tapped).
                call.reply(reply(0));
        }
    }
}
