/*
 * Sends contact-card requests from SysCmdClassIcc through the inherited call helpers. open waits
 * for and parses a reply, while close and boardTest go through call_null, check no result and
 * report 1 whatever happens. All three are static synchronized, so they serialize on the class
 * lock.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SysCmdClassIcc;

public class ScCmdIcc extends ScCmdBase
{
    private static final String TAG = ScCmdIcc.class.getSimpleName();

    private static final ScCmdIcc INSTANCE = new ScCmdIcc();
    public static ScCmdIcc getInstance() {
        return INSTANCE;
    }
    private ScCmdIcc() {
    }


    public static final int K_TypeNone                                      = 0;
    public static final int K_TypeSLE4442                                   = 1;
    public static final int K_TypeSLE4428                                   = 2;
    public static final int K_TypeSLE4406                                   = 3;
    public static final int K_TypeAT88SC153                                 = 4;

    public static final int K_TypeNotInserted                               = 254;
    public static final int K_TypeUnknown                                   = 255;

    /**
     * cardType is narrowed to short for the request. The reply status is masked to 16 bits, so a
     * short of -1 comes back as 65535; only the empty-reply case returns ERR_SC_CMD.
     */
    public static synchronized int open(int cardType)
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassIcc.SysFuncIccOpenRequest((short)cardType)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassIcc.SysFuncIccOpenResponse iRsp = new SysCmdClassIcc.SysFuncIccOpenResponse(iRspAb);
        return iRsp.getStatus() & 0xFFFF;
    }

    public static synchronized int close()
    {
        call_null(
                new SysCmdClassIcc.SysFuncIccCloseRequest()
        );
        // 1 reports only that the request was issued, since no result from call_null is checked.
        return 1;
    }

    public static synchronized int boardTest(int testParam)
    {
        call_null(
                new SysCmdClassIcc.SysFuncIccBoardTestRequest((short)testParam)
        );
        return 1;
    }
}
