/*
 * Drives a magnetic stripe reader. A successful open starts an asynchronous read-alert request,
 * and its reply is cached and announced through an optional MsrAlertCallback. read then hands that
 * cached swipe to the caller once. extractTracks splits the buffer into tracks 1 to 3, and
 * convT2ToT57 rewrites track 2 bytes. The static fields alertRequestId, cachedData and
 * alertCallback are shared between the synchronized methods and the reply callback, and close
 * clears the pending request and the cache together.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassMsr;

public class ScCmdMsr extends ScCmdBase {
    private static final String logTag = ScCmdMsr.class.getSimpleName();
    private static final ScCmdMsr instance = new ScCmdMsr();

    public static ScCmdMsr getInstance() {
        return instance;
    }

    private ScCmdMsr() {
    }

    /**
     * Invoked from the alert reply callback with the value 1; the returned int is ignored.
     */
    public static interface MsrAlertCallback {
        public int onSwipeAlertReceived(final int status);
    }

    /**
     * Bit flags: TRK2 is bit 0, TRK1 bit 1 and TRK3 bit 2. The combined modes are ORs, for example
     * TRK12 = 0x01|0x02 = 0x03 and TRK23 = 0x01|0x04 = 0x05. extractTracks reads the same bit
     * layout from the status and error bytes.
     */
    public static final int MODE_TRK1   = 0x02;
    public static final int MODE_TRK2   = 0x01;
    public static final int MODE_TRK3   = 0x04;
    public static final int MODE_TRK12  = 0x03;
    public static final int MODE_TRK23  = 0x05;
    public static final int MODE_TRK123 = 0x07;

    public static final int CFG_DEFAULT = 0x00;

    private static MsrAlertCallback alertCallback = null;

    /**
     * Holds the last alert reply until read or close takes it; null means no swipe is waiting.
     */
    private static byte[] cachedData = null;
    /**
     * Id returned by call for the outstanding alert request; 0 means none, and cancelAlert only
     * cancels when it is positive.
     */
    private static int alertRequestId = 0;

    private static synchronized void startAlert() {
        final String func = "msrAlertStart";
        // Cancelling first keeps at most one alert request outstanding when open is repeated.
        ScCmdMsr.cancelAlert();
        alertRequestId = ScCmdMsr.call(new SysCmdClassMsr.SysFuncMsrReadAlertRequest(), new ScfRequestCallback() {
            @Override public void onReplyComplete(final byte[] result) {
                super.onReplyComplete(result);
                Log.d(logTag, "%s:len=%d", func + ":onReplyComplete", Ab.nnLen(result));
                // Each reply replaces the cached one, so a second reply before read overwrites the
                // first. Only one reply is awaited per startAlert, because the callback does not
                // issue a new request.
                ScCmdMsr.cachedData = Ab.clone(result);
                if (ScCmdMsr.alertCallback != null) {
                    ScCmdMsr.alertCallback.onSwipeAlertReceived(1);
                }
            }
        });
        Log.d(logTag, func + ":Req=%d", alertRequestId);
    }

    private static synchronized void cancelAlert() {
        if (alertRequestId > 0) {
            ScCmdMsr.call_cancel(alertRequestId);
            alertRequestId = 0;
        }
    }

    /**
     * Passing null stops notifications; the cached data is still kept for read.
     */
    public static synchronized int setMsrAlertCb(final MsrAlertCallback m_alertCallback) {
        ScCmdMsr.alertCallback = m_alertCallback;
        return 0;
    }

    /**
     * Open MSR with the specific mode (0x01 = Track2; 0x02 = Track1; 0x03 = Track 1 & 2)
     *
     * @param mode  As described above
     * @param cfg   configuration byte, CFG_DEFAULT for the default
     *
     * @return status of the open request; -559087616 when there is no response
     */
    public static synchronized int open(final int mode, final int cfg) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMsr.SysFuncMsrOpenRequest((byte)mode, (byte)cfg));
        if (Ab.nnLen(result) <= 0) {
            return ERR_SC_CMD;
        }
        final SysCmdClassMsr.SysFuncMsrOpenResponse oResult = new SysCmdClassMsr.SysFuncMsrOpenResponse(result);
        final short status = oResult.getStatus();
        // The alert starts only on a positive status. A zero or negative status leaves no request
        // pending, so read keeps returning null.
        if (status > 0) {
            startAlert();
        }
        return status;
    }

    /**
     * Close MSR device
     *
     * @return always 1;
     */
    public static synchronized int close() {
        ScCmdBase.call_null(new SysCmdClassMsr.SysFuncMsrCloseRequest());
        // The close request goes out first, then the alert is cancelled and the cache dropped, so
        // a swipe captured before close is discarded.
        ScCmdMsr.cancelAlert();
        ScCmdMsr.cachedData = null;
        return 1;
    }

    /**
     * Read MSR data.  Return data when data is available.
     *
     * @return null   No data
     *         other   Tracks data contained in format as follows:  [track status][track error]{[track2] ?[track1] ?[track3] ?}
     */
    public static synchronized byte[] read() {
        final String func = "read";
        byte[] data = null;
        // Returning a copy and clearing the cache delivers each reply once; a second read returns
        // null until the next alert reply.
        if (ScCmdMsr.cachedData != null) {
            data = Ab.clone(ScCmdMsr.cachedData);
            ScCmdMsr.cachedData = null;
            Log.d(logTag, "%s:len=%d", func, Ab.nnLen(data));
        }
        return data;
    }

    /**
     * Extract data contained in MSR data read;
     *
     * @param data tracks data to be extracted
     * @param track1 track1 data of which can be extracted
     * @param track2 track2 data of which can be extracted
     * @param track3 track3 data of which can be extracted
     * @return track error
     */
    public static int extractTracks(final byte[] data, final DIoAb track1, final DIoAb track2, final DIoAb track3) {
        final String func = "extractTracks";
        // The separator 0x3F is ASCII '?', matching the format documented on read.
        final int sep_char = 0x3F;
        byte[] tracks[] = new byte[3][];
        byte status = 0;
        // With data of length 2 or less, nothing is parsed: 0xFF is returned and every non-null
        // holder is set to null.
        int error = 0xFF;
        if (Ab.nnLen(data)>2) {
            status = data[0];
            // data[1] is a signed byte, so error bytes of 0x80 and above come back as negative
            // ints.
            error = data[1];
            int cp = 2;
            int len = data.length;
            int qm = 0;
            // Bit 0 selects track 2, which the data stores first, so it lands in tracks[1]. A
            // section is consumed when either status or error flags it. For
            // {0x03,0x00,'A','B','?','C','?'}, track 2 is "AB" (separator at 4) and track 1 is "C"
            // (separator at 6), and 0 is returned.
            if (((status & 1) != 0) || ((error & 1) != 0)) {
                qm = Ab.indexOf(data, (byte)sep_char, cp, len-cp);
                if (qm >= cp) {
                    tracks[1] = Ab.sub(data, cp, qm-cp);
                }
                // cp moves past the separator so the next search starts at the following track.
                cp = qm+1;
            }
            if (((status & 2) != 0) || ((error & 2) != 0)) {
                qm = Ab.indexOf(data, (byte)sep_char, cp, len-cp);
                if (qm >= cp) {
                    tracks[0] = Ab.sub(data, cp, qm-cp);
                }
                cp = qm+1;
            }
            if (((status & 4) != 0) || ((error & 4) != 0)) {
                qm = Ab.indexOf(data, (byte)sep_char, cp, len-cp);
                if (qm >= cp) {
                    tracks[2] = Ab.sub(data, cp, qm-cp);
                }
            }
        }
        Log.d(logTag, "Status[%02X] Error[%02X]", (int)status, error);
        Log.d(logTag, "%s:T1 len=%d", func, Ab.nnLen(tracks[0]));
        Log.d(logTag, "%s:T2 len=%d", func, Ab.nnLen(tracks[1]));
        Log.d(logTag, "%s:T3 len=%d", func, Ab.nnLen(tracks[2]));
        // Null holders are skipped; the others are set even when their track was not found, which
        // clears them.
        if (track1 != null) {
            track1.set(tracks[0]);
        }
        if (track2 != null) {
            track2.set(tracks[1]);
        }
        if (track3 != null) {
            track3.set(tracks[2]);
        }
        return error;
    }


    /**
     * Clones data and drops one leading 0x3B byte, then maps bytes 0x3A to 0x3F onto 0x41 to 0x46,
     * which is ASCII ':' to '?' onto 'A' to 'F'. Example: ";1234=5678?" becomes "1234D5678F"
     * before it goes through Ab.toStr and HStr.toAbF.
     */
    public static byte[] convT2ToT57(final byte[] data) {
        byte[] ret = Ab.clone(data);
        if (ret[0] == 0x3B) {
            ret = Ab.sub(ret, 1, ret.length-1);
        }
        for (int i=0; i<ret.length; i++) {
            switch (ret[i]) {
                case (byte)0x3A:
                    ret[i] = 0x41;
                    break;
                case (byte)0x3B:
                    ret[i] = 0x42;
                    break;
                case (byte)0x3C:
                    ret[i] = 0x43;
                    break;
                case (byte)0x3D:
                    ret[i] = 0x44;
                    break;
                case (byte)0x3E:
                    ret[i] = 0x45;
                    break;
                case (byte)0x3F:
                    ret[i] = 0x46;
                    break;
            }
        }

        return HStr.toAbF(Ab.toStr(ret));
    }

}
