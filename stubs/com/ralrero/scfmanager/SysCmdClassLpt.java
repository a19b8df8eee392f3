// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/** The thermal printer. Printer status word: low byte error code, high byte flags. */
public class SysCmdClassLpt {
    public static final int CLASS_ID = 10;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_CONTROL = 3;
    static final int F_FEED = 4;
    static final int F_PRINT = 5;
    static final int F_ALERT = 6;

    /** Payload: the 4 open bytes as given. */
    public static class SysFuncLptOpenRequest extends SpRequest {
        public SysFuncLptOpenRequest(byte[] open) {
            super(CLASS_ID, F_OPEN, open);
        }
    }

    public static class SysFuncLptOpenResponse extends SpResponse {
        public SysFuncLptOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncLptCloseRequest extends SpRequest {
        public SysFuncLptCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    /** Payload: the control code, LE32. */
    public static class SysFuncLptControlRequest extends SpRequest {
        public SysFuncLptControlRequest(int control) {
            super(CLASS_ID, F_CONTROL, le32(control));
        }
    }

    public static class SysFuncLptControlResponse extends SpResponse {
        public SysFuncLptControlResponse(byte[] reply) {
            super(CLASS_ID, F_CONTROL, reply);
        }
    }

    /** Payload: the lines, LE32. */
    public static class SysFuncLptFeedRequest extends SpRequest {
        public SysFuncLptFeedRequest(int lines) {
            super(CLASS_ID, F_FEED, le32(lines));
        }
    }

    /** Payload: rows LE16, bytes per row LE16, the dot rows. */
    public static class SysFuncLptPrintRequest extends SpRequest {
        public SysFuncLptPrintRequest(int rows, int bytesPerRow, byte[] data) {
            super(CLASS_ID, F_PRINT, le16(rows), le16(bytesPerRow), data);
        }
    }

    /** Stays open; each reply carries the printer status word. */
    public static class SysFuncLptAlertRequest extends SpRequest {
        public SysFuncLptAlertRequest() {
            super(CLASS_ID, F_ALERT);
        }
    }

    /** Reply: [printer status word LE16]. */
    public static class SysFuncLptAlertResponse extends SpResponse {
        public SysFuncLptAlertResponse(byte[] reply) {
            super(CLASS_ID, F_ALERT, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    // ---- The SP side: a thermal printer of 384-dot rows that keeps every row it prints ----

    static final int ROW_BYTES = 48;
    /** Status word: error code 3 and flag 0x200 for paper out; flag 0x1000 (finished) when idle. */
    private static final int ERR_PAPER_OUT = 3;
    private static final int PAPER_OUT = 0x200;
    private static final int FINISHED = 0x1000;
    private static final int CTRL_GET_TEMPERATURE = 4;
    /** The printed rows (48 bytes each), under the id of the request that sent them: in the order sent. */
    private static final TreeMap<Integer, byte[]> printed = new TreeMap<>();
    private static boolean paperOut;

    private static synchronized int statusWord() {
        return paperOut ? PAPER_OUT | ERR_PAPER_OUT : FINISHED;
    }

    /** Open, close and the modes need no work here; print and feed add rows while there is paper. */
    static void answer(SpCall call) {
        byte[] p = call.payload;
        switch (call.funcId) {
            case F_OPEN:
            case F_CLOSE:
                call.reply(ScfResponse.reply(1));
                break;
            case F_CONTROL:
                // Reply [status][value LE16]: the status word; this printer has no thermometer.
                if (ScfResponse.s32(p, 0) == CTRL_GET_TEMPERATURE) call.reply(ScfResponse.reply(0));
                else call.reply(ScfResponse.reply(1, le16(statusWord())));
                break;
            case F_FEED:
                int lines = Math.max(0, ScfResponse.s32(p, 0));
                call.reply(ScfResponse.reply(keep(call.id, lines, ROW_BYTES, new byte[lines * ROW_BYTES])));
                break;
            case F_PRINT:
                byte[] data = ScfResponse.tail(p, 4);
                call.reply(ScfResponse.reply(keep(call.id, ScfResponse.s16(p, 0) & 0xffff, ScfResponse.s16(p, 2) & 0xffff,
                        data == null ? new byte[0] : data)));
                break;
            case F_ALERT:
                // Stays open: each change of the paper replies with the status word.
                break;
            default:
                call.reply(ScfResponse.reply(0));
        }
    }

    /** Prints rows of up to 48 bytes, left-aligned on the 384 dots: 1 when printed, 0 without paper or on a bad size. */
    private static synchronized int keep(int id, int rows, int bytesPerRow, byte[] data) {
        if (paperOut || bytesPerRow < 1 || bytesPerRow > ROW_BYTES || data.length != rows * bytesPerRow) return 0;
        byte[] out = new byte[rows * ROW_BYTES];
        for (int r = 0; r < rows; r++) System.arraycopy(data, r * bytesPerRow, out, r * ROW_BYTES, bytesPerRow);
        printed.put(id, out);
        return 1;
    }

    static void setPaperOut(boolean out) {
        int status;
        synchronized (SysCmdClassLpt.class) {
            paperOut = out;
            status = statusWord();
        }
        for (SpCall c : SpDevice.open(CLASS_ID, F_ALERT)) c.event(le16(status));
    }

    /** All rows printed so far, top first; waits (up to 5 s) for print and feed requests still being handled. */
    static byte[] printout() {
        long end = System.currentTimeMillis() + 5000;
        while ((!SpDevice.open(CLASS_ID, F_PRINT).isEmpty() || !SpDevice.open(CLASS_ID, F_FEED).isEmpty())
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (SysCmdClassLpt.class) {
            for (byte[] rows : printed.values()) out.write(rows, 0, rows.length);
        }
        return out.toByteArray();
    }

    static synchronized void reset() {
        printed.clear();
        paperOut = false;
    }
}
