/*
 * Reads the device tamper status with one blocking request, returning the decoded tamper status or
 * ERR_SC_CMD when no reply arrives.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SysCmdClassTamper;

public class ScCmdTamper extends ScCmdBase {
    private static final String logTag = ScCmdTamper.class.getSimpleName();
    private static final ScCmdTamper instance = new ScCmdTamper();

    public static ScCmdTamper getInstance() {
        return instance;
    }

    private ScCmdTamper() {
    }

    public static synchronized int read() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassTamper.SysFuncTamperReadRequest());
        int ret = (Ab.nnLen(result) <= 0)?ERR_SC_CMD:new SysCmdClassTamper.SysFuncTamperReadResponse(result).getTamperStatus();
        return ret;
    }
}
