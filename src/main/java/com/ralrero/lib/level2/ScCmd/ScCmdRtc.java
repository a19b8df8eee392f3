/*
 * Reads and sets the device real-time clock through blocking requests that are serialized by
 * class-level synchronization.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SysCmdClassRtc;

public class ScCmdRtc extends ScCmdBase {
    private static final String logTag = ScCmdRtc.class.getSimpleName();
    private static final ScCmdRtc instance = new ScCmdRtc();

    public static ScCmdRtc getInstance() {
        return instance;
    }

    private ScCmdRtc() {
    }

    /**
     * Returns the raw clock bytes from getRtc, or null when no reply arrives.
     */
    public static synchronized byte[] read() {
        byte[] ret = null;
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassRtc.SysFuncRtcReadRequest());
        if (Ab.nnLen(result) > 0) {
            ret = new SysCmdClassRtc.SysFuncRtcReadResponse(result).getRtc();
        }
        return ret;
    }

    /**
     * rtc is passed unchanged; returns the reply's status, or ERR_SC_CMD when there is no reply.
     */
    public static synchronized int set(final byte[] rtc) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassRtc.SysFuncRtcSetRequest(rtc));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassRtc.SysFuncRtcSetResponse(result).getStatus();
        return ret;
    }
}
