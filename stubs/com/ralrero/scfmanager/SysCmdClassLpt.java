// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;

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
}
