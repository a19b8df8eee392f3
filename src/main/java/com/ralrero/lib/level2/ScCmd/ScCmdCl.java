/*
 * Sends contactless reader requests through the inherited blocking call_blk, wraps each raw reply
 * in the matching SysCmdClassCl response object and turns it into an int status or data for the
 * caller. Every method follows one pattern: an empty or missing reply yields ERR_SC_CMD (getInfo
 * yields null) before any parsing. All methods except ctrl are static synchronized, so they
 * serialize on the class lock and only one of them has a request in flight at a time; ctrl can
 * still run while another method holds that lock. The two apdu overloads chain: the three-argument
 * form assembles a command and hands it to the two-argument form, which maps the reader status to
 * a status word.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.SysCmdClassCl;

public class ScCmdCl extends ScCmdBase
{
    private static final String TAG = ScCmdCl.class.getSimpleName();


    /**
     * Reader status codes: 1 is success, 0 a generic error and negatives specific failures. apdu
     * passes the negatives it lists through unchanged and converts the rest.
     */
    public static final int K_ERR_CL_ERROR          = 0;
    public static final int K_ERR_CL_OK             = 1;
    public static final int K_ERR_CL_NO_CARD        = -1;
    public static final int K_ERR_CL_COLLISION      = -2;
    public static final int K_ERR_CL_TRANSMIT       = -3;
    public static final int K_ERR_CL_PROTOCOL       = -4;
    public static final int K_ERR_CL_TIMEOUT        = -5;
    public static final int K_ERR_CL_INTERNAL       = -6;
    public static final int K_ERR_CL_NOT_READY      = -7;
    public static final int K_ERR_CL_INPUT          = -8;
    public static final int K_ERR_CL_WTX_TIMEOUT    = -9;
    public static final int K_ERR_CL_ABORT          = -10;

    public static final int K_CL_INS_CARRIER        = 0;
    public static final int K_CL_INS_POLLING        = 1;
    public static final int K_CL_INS_RESET          = 2;
    public static final int K_CL_INS_WUPA           = 3;
    public static final int K_CL_INS_HLTA           = 4;
    public static final int K_CL_INS_ARATS          = 5;
    public static final int K_CL_INS_WUPB           = 6;
    public static final int K_CL_INS_HLTB           = 7;
    public static final int K_CL_INS_BATTR          = 8;
    public static final int K_CL_INS_PRE_VALID      = 9;
    public static final int K_CL_INS_LOOPBACK       = 10;
    public static final int K_CL_INS_REG_SET        = 11;
    public static final int K_CL_INS_REG_GET        = 12;
    public static final int K_CL_INS_CMD_SEND       = 13;
    public static final int K_CL_INS_TSA_A          = 14;
    public static final int K_CL_INS_TSA_B          = 15;

    public static final int K_CL_EMV_TSA_STATE_INIT        = 0;
    public static final int K_CL_EMV_TSA_STATE_START       = 1;
    public static final int K_CL_EMV_TSA_STATE_RESET       = 0x80;

    /**
     * Short values matching the parameter type of ctrl.
     */
    public static final short K_CL_CTRL_NORMAL             = 0;
    public static final short K_CL_CTRL_ABORT              = 1;
    public static final short K_CL_CTRL_POKE               = (short)0xFF;
    public static final short K_CL_CTRL_GET_TIME           = (short)0x100;

    public static final int K_CFG_OM9663_TYPE               = 0;
    public static final int K_CFG_OM9663_INFO_TXAMP_A       = 1;
    public static final int K_CFG_OM9663_INFO_TXCON_A       = 2;
    public static final int K_CFG_OM9663_INFO_TXL_A         = 3;
    public static final int K_CFG_OM9663_INFO_MINLV_A       = 4;
    public static final int K_CFG_OM9663_INFO_MINLVP_A      = 5;
    public static final int K_CFG_OM9663_INFO_RCV_A         = 6;
    public static final int K_CFG_OM9663_INFO_RXANA_A       = 7;
    public static final int K_CFG_OM9663_INFO_RXMOD_A       = 8;

    public static final int K_CFG_OM9663_INFO_TXAMP_B       = 9;
    public static final int K_CFG_OM9663_INFO_TXCON_B       = 10;
    public static final int K_CFG_OM9663_INFO_TXL_B         = 11;
    public static final int K_CFG_OM9663_INFO_MINLV_B       = 12;
    public static final int K_CFG_OM9663_INFO_MINLVP_B      = 13;
    public static final int K_CFG_OM9663_INFO_RCV_B         = 14;
    public static final int K_CFG_OM9663_INFO_RXANA_B       = 15;
    public static final int K_CFG_OM9663_INFO_RXMOD_B       = 16;
    public static final int K_CFG_OM9663_INFO_LEN           = 17;

    /**
     * Eager singleton; every operation is static, so the instance carries no state of its own.
     */
    private static final ScCmdCl INSTANCE = new ScCmdCl();
    public static ScCmdCl getInstance() {
        return INSTANCE;
    }
    private ScCmdCl() {
    }

    public static synchronized int open()
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClOpenRequest()
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        Log.d(TAG, "resp_data(%d)=%s", iRspAb.length, Ab.toHStr(iRspAb, "null"));
        SysCmdClassCl.SysFuncClOpenResponse iRsp = new SysCmdClassCl.SysFuncClOpenResponse(iRspAb);
        short iRet = iRsp.getStatus();
        Log.d(TAG, "open ret=(%d)", (int)iRet);

        return iRet;
    }

    public static synchronized int close()
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClCloseRequest()
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClCloseResponse iRsp = new SysCmdClassCl.SysFuncClCloseResponse(iRspAb);
        return iRsp.getStatus();
    }

    public static synchronized int poll(byte[] param)
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClPollRequest(param)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClPollResponse iRsp = new SysCmdClassCl.SysFuncClPollResponse(iRspAb);
        return iRsp.getStatus();
    }

    /**
     * The argument is multiplied by ten before it goes into the request, so 300 is sent as 3000;
     * values above Integer.MAX_VALUE / 10 wrap around to negative.
     */
    public static synchronized int remove(int ms)
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClRemoveRequest(ms*10)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClRemoveResponse iRsp = new SysCmdClassCl.SysFuncClRemoveResponse(iRspAb);
        return iRsp.getStatus();
    }

    /**
     * Not synchronized, so it can be issued while another method of this class is blocked in
     * call_blk. It returns the control response field rather than the status field.
     */
    public static int ctrl(short control)
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClControlRequest(control)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClControlResponse iRsp = new SysCmdClassCl.SysFuncClControlResponse(iRspAb);
        return iRsp.getControlResponse();
    }

    /**
     * apduByteArray must not be null because its length is read directly; it is sent whole, with
     * its length narrowed to short. On K_ERR_CL_OK the result is the status word, and rspDataOut,
     * which must then be non-null, receives the response bytes; on every other outcome rspDataOut
     * is left untouched.
     */
    public static synchronized int apdu(byte[] apduByteArray, DIoAb rspDataOut)
    {
        final String t = "apdu";

        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClSendCmdRequest((short)apduByteArray.length, apduByteArray, true)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClSendCmdResponse iRsp = new SysCmdClassCl.SysFuncClSendCmdResponse(iRspAb);
        int iRet = iRsp.getStatus();

        switch (iRet) {
            // Unlisted statuses of zero (K_ERR_CL_ERROR) or above become 0xDEAD0000, while
            // unlisted negative ones pass through unchanged. This falls through to the break below.
            default: if (iRet >= 0) iRet = ERR_SC_CMD;
            case K_ERR_CL_TIMEOUT:
            case K_ERR_CL_WTX_TIMEOUT:
            case K_ERR_CL_ABORT:
            case K_ERR_CL_NOT_READY:
            case K_ERR_CL_TRANSMIT:
            case K_ERR_CL_PROTOCOL:
                break;
            case K_ERR_CL_OK:
                byte[] rspAb = iRsp.getResponseData();
                // A status word needs two bytes, so shorter response data is treated as a failed
                // command.
                if (Ab.nnLen(rspAb) < 2){
                    iRet = ERR_SC_CMD;
                    Log.e(TAG, "%s:RspErr(%d)=%s", t, Ab.nnLen(rspAb), Ab.toHStr(rspAb, "null"));
                    break;
                }
                // Masking to 16 bits keeps the status word non-negative, so it cannot collide with
                // the negative error codes; if getSW12 yields the short -28672, the mask turns it
                // into 36864 (0x9000).
                iRet = iRsp.getSW12() & 0xFFFF;
                rspDataOut.set(rspAb);
                break;
        }

        Log.d(TAG, "%s:iRet=(%d)", t, iRet);
        return iRet;
    }

    /**
     * Builds a header-plus-body command: the first four bytes of apduAb, a one-byte body length,
     * the body and a trailing zero byte, so a two-byte body gives an eight-byte command. Bytes of
     * apduAb past the fourth are dropped, and because the length occupies one byte, bodies longer
     * than 255 bytes cannot be described.
     */
    public static synchronized int apdu(byte[] apduAb, byte[] bodyAb, DIoAb rspOut)
    {
        if (Ab.nnLen(apduAb) < 4){
            return ERR_SC_CMD;
        }

        byte[] iCmd = Ab.cat(
                Ab.sub(apduAb, 0, 4),
                Int.toAb(Ab.nnLen(bodyAb), 1),
                bodyAb,
                new byte[1]
        );
        return apdu(iCmd, rspOut);
    }

    public static synchronized int emvLv1Cmd(int inslvl1, long param_1, long param_2, DIoAb rspOut)
    {
        final String t = "emvLv1Cmd";

        // Clearing rspOut first means a caller never sees data from an earlier call when this one
        // fails or returns only a status.
        if (rspOut != null)
            rspOut.set(null);

        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClEmvLvl1Request((short)inslvl1, param_1, param_2)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClEmvLvl1Response iRsp = new SysCmdClassCl.SysFuncClEmvLvl1Response(iRspAb);
        short status = iRsp.getStatus();
        Log.d(TAG, "%s:Status(%d)=%s", t, (int)status, Ab.toHStr(iRspAb, "null"));

        // Everything after the first two reply bytes is payload: a six-byte reply gives four
        // bytes, and a reply of two bytes or fewer leaves rspOut null.
        if (rspOut != null && iRspAb.length > 2) {
            byte[] iDataAb = new byte[iRspAb.length - 2];
            Ab.copy(
                    iRspAb, 2,
                    iDataAb, 0,
                    iRspAb.length - 2
            );
            rspOut.set(iDataAb);
        }

        // The short status is widened to int with its sign kept, so negative reader codes stay
        // negative.
        return status;
    }

    /**
     * Returns the config bytes from the reply, or null when the reply is empty, so callers must
     * check for null rather than for an error code.
     */
    public static synchronized byte[] getInfo()
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClGetInfoRequest()
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return null;

        SysCmdClassCl.SysFuncClGetInfoResponse iRsp = new SysCmdClassCl.SysFuncClGetInfoResponse(iRspAb);
        byte[] retAb = iRsp.getConfig();
        return retAb;
    }


    /**
     * Sends configAb as given and returns the reply status widened to int.
     */
    public static synchronized int setInfo(byte[] configAb)
    {
        byte[] iRspAb = call_blk(
                new SysCmdClassCl.SysFuncClSetInfoRequest(configAb)
        );
        if (Ab.nnLen(iRspAb) <= 0)
            return ERR_SC_CMD;

        SysCmdClassCl.SysFuncClSetInfoResponse iRsp = new SysCmdClassCl.SysFuncClSetInfoResponse(iRspAb);
        int status = iRsp.getStatus();
        return status;
    }
}
