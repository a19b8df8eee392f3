// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.reply;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The magnetic stripe reader. */
public class SysCmdClassMsr {
    public static final int CLASS_ID = 7;
    static final int F_OPEN = 1;
    static final int F_CLOSE = 2;
    static final int F_READ_ALERT = 3;

    /** The tracks the open reader reads (mode bits: 1 track 2, 2 track 1, 4 track 3); -1 when closed. */
    private static int mode = -1;

    static synchronized void answer(SpCall call) {
        switch (call.funcId) {
            case F_OPEN:
                mode = call.payload.length > 0 ? call.payload[0] & 0x07 : 0;
                call.reply(reply(1));
                break;
            case F_CLOSE:
                mode = -1;
                call.close();
                break;
            case F_READ_ALERT:
                // Stays open: each swipe answers it.
                break;
            default:
                call.reply(reply(0));
        }
    }

    /**
     * A swipe: the tracks the open reader reads, in the order 2, 1, 3, each ending in '?'. A track
     * framed by its sentinels sets its status bit; one that isn't sets its error bit instead.
     */
    static synchronized boolean swipe(String track1, String track2, String track3) {
        List<SpCall> alerts = SpDevice.open(CLASS_ID, F_READ_ALERT);
        if (mode < 0 || alerts.isEmpty()) return false;
        String[] tracks = {track2, track1, track3};
        char[] start = {';', '%', ';'};
        int status = 0;
        int errors = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            String t = tracks[i];
            if ((mode & (1 << i)) == 0 || t == null) continue;
            if (t.length() > 2 && t.charAt(0) == start[i] && t.indexOf('?') == t.length() - 1) {
                status |= 1 << i;
            } else {
                errors |= 1 << i;
                if (!t.endsWith("?")) t += "?";
            }
            byte[] b = t.getBytes(StandardCharsets.US_ASCII);
            out.write(b, 0, b.length);
        }
        byte[] r = reply(status | errors << 8, out.toByteArray());
        for (SpCall c : alerts) c.event(r);
        return true;
    }

    static synchronized void reset() {
        mode = -1;
    }

    /** Payload: mode, cfg. */
    public static class SysFuncMsrOpenRequest extends SpRequest {
        public SysFuncMsrOpenRequest(byte mode, byte cfg) {
            super(CLASS_ID, F_OPEN, u8(mode), u8(cfg));
        }
    }

    public static class SysFuncMsrOpenResponse extends SpResponse {
        public SysFuncMsrOpenResponse(byte[] reply) {
            super(CLASS_ID, F_OPEN, reply);
        }

        public short getStatus() {
            return status;
        }
    }

    public static class SysFuncMsrCloseRequest extends SpRequest {
        public SysFuncMsrCloseRequest() {
            super(CLASS_ID, F_CLOSE);
        }
    }

    /** Stays open while the reader is open; each reply is one swipe. */
    public static class SysFuncMsrReadAlertRequest extends SpRequest {
        public SysFuncMsrReadAlertRequest() {
            super(CLASS_ID, F_READ_ALERT);
        }
    }

    /** Reply: [track status][track errors][tracks 2, 1, 3, each ending in '?'] (no 16-bit status). */
    public static class SysFuncMsrReadAlertResponse extends SpResponse {
        public SysFuncMsrReadAlertResponse(byte[] reply) {
            super(CLASS_ID, F_READ_ALERT, reply);
        }

        public short getMsrStatus() {
            return (short) (status & 0xff);
        }

        public byte[] getMsrData() {
            return data.length == 0 ? null : data;
        }
    }
}
