/*
 * Queries the device's application table. readAppList decodes every entry of one reply into
 * DAppRec records appended to the caller's list. readApp fetches one entry by id after checking it
 * against MAX_AID. Both block on ScCmdBase.call_blk and are synchronized on the class, so they
 * never overlap.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.SysCmdClassSys;

import java.util.ArrayList;

public class ScCmdSys extends ScCmdBase {
    private static final String logTag = ScCmdSys.class.getSimpleName();
    private static final ScCmdSys instance = new ScCmdSys();

    public static ScCmdSys getInstance() {
        return instance;
    }

    private ScCmdSys() {
    }

    /**
     * Mutable holder filled field by field from response getters: mCrc from getCs, mCrcDisp from
     * getDispCs and mAppId from getAppInfoId.
     */
    public static class DAppRec {
        public int mCrc;
        public int mCrcDisp;
        public int mVer;
        public int mSubVer;
        public byte[] mAgentId;
        public byte[] mAppName;
        public int mType;
        public int mAppId;
    }

    /**
     * Inclusive upper bound, so valid ids run from 0 to 19.
     */
    public static final int MAX_AID = 19;

    /**
     * Appends to apps without clearing it first. The count from the reply is returned even when
     * apps is null, and a count of zero or less adds nothing.
     */
    public static synchronized int readAppList(final ArrayList<DAppRec> apps) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassSys.SysFuncSysReadAppListRequest());
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassSys.SysFuncSysReadAppListResponse dResult = new SysCmdClassSys.SysFuncSysReadAppListResponse(result);
            ret = dResult.getNoOfApps();
            if (ret > 0 && apps != null) {
                for (short i=0; i<ret; i++) {
                    DAppRec r = new DAppRec();
                    r.mCrc = dResult.getCs(i);
                    r.mCrcDisp = dResult.getDispCs(i);
                    r.mVer = dResult.getVersion(i);
                    r.mSubVer = dResult.getSubVersion(i);
                    r.mType = dResult.getType(i);
                    r.mAppId = dResult.getAppInfoId(i);
                    r.mAgentId = Ab.clone(dResult.getAgentId(i));
                    r.mAppName = Ab.clone(dResult.getAppName(i));
                    apps.add(r);
                }
            }
        }
        return ret;
    }

    public static synchronized DAppRec readApp(final int aid) {
        final String func = "readApp";
        DAppRec ret = null;
        // An out-of-range id is logged and returns null without sending any request; a missing
        // reply also returns null.
        if (aid < 0 || aid > MAX_AID) {
            Log.e(logTag, "%s:Invalid AID(%d)", func, aid);
        } else {
            final byte[] result = ScCmdBase.call_blk(new SysCmdClassSys.SysFuncSysReadAppRequest(aid));
            if (Ab.nnLen(result)<=0) {
                ;
            } else {
                final SysCmdClassSys.SysFuncSysReadAppResponse dResult = new SysCmdClassSys.SysFuncSysReadAppResponse(result);
                ret = new DAppRec();
                ret.mCrc = dResult.getCs();
                ret.mCrcDisp = dResult.getDispCs();
                ret.mVer = dResult.getVersion();
                ret.mSubVer = dResult.getSubVersion();
                ret.mType = dResult.getType();
                ret.mAppId = dResult.getAppInfoId();
                ret.mAgentId = Ab.clone(dResult.getAgentId());
                ret.mAppName = Ab.clone(dResult.getAppName());
            }
        }
        return ret;
    }

    /**
     * Returns the constant 1 without any device request.
     */
    public static synchronized int readPcbVer() {
        return 1;
    }

}
