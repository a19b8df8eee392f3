/*
 * Defines the request and response messages for application commands sent through ScCmd. Each
 * message carries a class id, a function id and a payload of four TLV-encoded parameter slots.
 * Request classes fill an AppParams in slot order, with slot 0 often a placeholder 0 for the
 * return value and P1 to P3 after it, then pack it and pass the bytes to setPayload. Response
 * classes parse the received bytes back into an AppParams by position. Their typed getters fall
 * back to defaults when a slot or the whole payload is missing. Listener keeps one outstanding
 * enable request id per instance, so a subscription is started once and later cancelled with a
 * matching disable request.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Tlv;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.DType.DIoInt;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.ScfResponse;

/**
 * Serves only as a holder for static message types, slot and result constants, and the shared
 * ScCmd lookup.
 */
public class AppCmdBase
{
    private static final String TAG = AppCmdBase.class.getSimpleName();

    /**
     * Slot indices into AppParams; responses read the command's return code from slot 0, which
     * many requests fill with a placeholder 0.
     */
    public static final int PARAM_IDX_RET = 0;
    public static final int PARAM_IDX_P1 = 1;
    public static final int PARAM_IDX_P2 = 2;
    public static final int PARAM_IDX_P3 = 3;

    /**
     * Result codes compared against the return slot; the getReturn methods fall back to CL_ERR
     * when that slot is absent, so an empty reply reads as an error.
     */
    public static final int CL_OK = 0;
    public static final int CL_ERR = -1;
    public static final int CL_TIMEOUT = -2;
    public static final int CL_MORE_CARDS = -3;
    public static final int CL_WTX_TIMEOUT = -4;
    public static final int CL_TX_ERR = -5;
    public static final int CL_PROT_ERR = -6;
    public static final int CL_ABORT = -7;
    public static final int CL_RETRY_ERR = -8;

    /**
     * Fetches the shared ScCmd from ScCmdManager and only logs when it is null; the null is still
     * returned, so callers must check it before use.
     */
    protected static ScCmd getScCmd()
    {
        ScCmd rescc = null;

        rescc = ScCmdManager.getScCmd();

        if(rescc == null) Log.e(TAG,"%s:ScCmd=null","getScCmd");

        return rescc;
    }

    /**
     * Holds four parameter slots, each of which may carry an int, a byte array, both or neither;
     * when both are set, pack emits the int, getInt reads the int and getPtr reads the array.
     */
    public static class AppParams
    {
        /**
         * Parallel arrays indexed by slot 0 to 3; a null entry means no value of that type was set
         * for the slot.
         */
        private DIoAb ptrParams[] = new DIoAb[4];
        private DIoInt intParams[] = new DIoInt[4];

        public AppParams()
        {
        }
        /**
         * Parses up to four consecutive TLVs and assigns them to slots in order of appearance, not
         * by tag, so the second TLV in the buffer always fills slot 1.
         */
        public AppParams(byte buf[])
        {
            int idx;

            int offs = 0;

            int curtlvlen;

            for(idx = 0; idx < 4; idx++)
            {
                curtlvlen = Tlv.sizeOf(buf,offs);

                // Stops at the first TLV whose size is 0 or which would end past the buffer; the
                // slots after it stay unset and read back as defaults.
                if(curtlvlen == 0 || (offs + curtlvlen)>Ab.nnLen(buf))
                    break;

                int curtag = Tlv.tag(buf, offs);

                // tag 86 carries an int parameter, any other tag a byte array
                if(curtag == 86)
                {
                    setParam(idx, Ab.toInt(Tlv.var(buf, offs)));
                }
                else
                {
                    setParam(idx, Tlv.var(buf, offs));
                }

                // Moves offs past the current TLV so that the next round reads the following one.
                offs = Tlv.nextOSet(buf, offs);
            }
        }
        /**
         * Out-of-range indices are ignored without an error, and the method returns this so that
         * calls can be chained in slot order.
         */
        public AppParams setParam(int idx,int i)
        {
            if(idx>=0 && idx<4) intParams[idx] = new DIoInt(i);
            return this;
        }
        /**
         * Wraps the array in a DIoAb; if an int was also set for this slot, pack still emits the
         * int.
         */
        public AppParams setParam(int idx,byte buf[])
        {
            if(idx>=0 && idx<4) ptrParams[idx] = new DIoAb(Ab.clone(buf));
            return this;
        }
        /**
         * Emits exactly one TLV per slot, four in all, so the receiver sees a fixed layout. A slot
         * with an int gives tag 86 with a 4-byte value. A slot with an array gives tag 80 with
         * that array, and an empty slot gives tag 80 with no value.
         */
        byte[] pack()
        {
            byte resab[] = null;

            int idx;

            for(idx = 0; idx < 4; idx++)
            {
                if(intParams[idx] != null)
                {
                    // Int.toAb with width 4 fixes the field size whatever the magnitude, so 0 and
                    // 51966 both take four bytes.
                    resab = Ab.cat(resab, new byte[][] { Tlv.pack(null, 86, Int.toAb(intParams[idx].get(0), 4)) });
                }
                else if(ptrParams[idx] != null)
                {
                    resab = Ab.cat(resab, new byte[][] { Tlv.pack(null, 80, ptrParams[idx].get()) });
                }
                else
                {
                    // An unset slot is still written as an empty tag 80, so later slots keep their
                    // positions when the payload is parsed back by position.
                    resab = Ab.cat(resab, new byte[][] { Tlv.pack(null, 80, null) });
                }
            }

            // pad to an even length
            if(Ab.nnLen(resab) % 2 == 1) resab = Ab.cat(resab, new byte[][] { new byte[1] });

            return resab;
        }
        /**
         * Returns dflt for an index outside 0 to 3 or an unset int slot; the same dflt is also
         * handed to DIoInt.get as its fallback.
         */
        int getInt(int idx, int dflt)
        {
            int resi = dflt;

            if(idx>=0 && idx<4 && intParams[idx]!=null) resi = intParams[idx].get(dflt);

            return resi;
        }
        /**
         * Returns null for an index outside 0 to 3 or for a slot that holds no array, including a
         * slot that holds only an int.
         */
        byte[] getPtr(int idx)
        {
            byte resab[] = null;

            if(idx>=0 && idx<4 && ptrParams[idx]!=null) resab = ptrParams[idx].get();

            return resab;
        }
    }

    /**
     * Base for the responses here: both getters return the caller's default while mParams is null.
     * That happens when a subclass got a null or empty buffer and did not create an empty
     * AppParams.
     */
    public static class ScfAppReponse extends ScfResponse
    {
        protected AppParams mParams;

        public int getRespVal(int paramidx,int dflt)
        {
            return (mParams==null?dflt:mParams.getInt(paramidx,dflt));
        }
        public byte[] getRespPtr(int paramidx)
        {
            return (mParams==null?null:mParams.getPtr(paramidx));
        }
    }

    /**
     * Class 35, function 0; sends four parameters in slots 0 to 3, either all as arrays or all as
     * ints depending on the constructor used.
     */
    public static class PedDllEchoReq extends ScfRequest
    {
        public PedDllEchoReq(byte p1[],int p2,byte p3[],byte p4[])
        {
            super.setClassId(35);
            super.setFuncId(0);
            byte buf[] = new AppParams().setParam(0,p1).setParam(1,p2).setParam(2,p3).setParam(3,p4).pack();
            if((buf.length & 1)!=0)
            {
                byte buf2[] = new byte[buf.length + 1];
                System.arraycopy(buf, 0, buf2, 0, buf.length);
                buf2[buf.length] = 0;
                super.setPayload(buf2);
            }
            else
            {
                super.setPayload(buf);
            }
        }
        public PedDllEchoReq(int p1,int p2,int p3,int p4)
        {
            super.setClassId(35);
            super.setFuncId(0);
            byte buf[] = new AppParams().setParam(0,p1).setParam(1,p2).setParam(2,p3).setParam(3,p4).pack();
            if((buf.length & 1)!=0)
            {
                byte buf2[] = new byte[buf.length + 1];
                System.arraycopy(buf, 0, buf2, 0, buf.length);
                buf2[buf.length] = 0;
                super.setPayload(buf2);
            }
            else
            {
                super.setPayload(buf);
            }
        }
    }
    public static class PedDllEchoResp extends ScfAppReponse
    {
        /**
         * Leaves mParams null on a null or empty buffer, so every getter then returns its default.
         */
        public PedDllEchoResp(byte buf[])
        {
            super.setClassId(35);
            super.setFuncId(0);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
        }
    }

    /**
     * Sends p1 as an int in slot 0 and p2 as an array in slot 1; setHasResponse(false) marks that
     * no reply is awaited for this request.
     */
    public static class PedDllSetOffPinReq extends ScfRequest
    {
        public PedDllSetOffPinReq(int p1,byte p2[])
        {
            super.setClassId(35);
            super.setFuncId(1);
            AppParams params = new AppParams().setParam(0,p1).setParam(1,p2).setParam(2,null).setParam(3,null);
            super.setHasResponse(false);
            super.setPayload(params.pack());
        }
    }
    public static class PedDllSetOffPinResp extends ScfAppReponse
    {
        public PedDllSetOffPinResp(byte buf[])
        {
            super.setClassId(35);
            super.setFuncId(1);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
        }
    }

    /**
     * Function id table indexed first by enFcIcc (row 1 when true) and then by isEnable (column 0
     * when enabling); both rows hold {0, 1}, so enabling gives function 0 and disabling gives
     * function 1 on either class.
     */
    private final static int[][] _FuncIdDefsEnabled =
    {
        {0, 1},
        {0, 1}
    };

    /**
     * Example: enFcIcc true and isEnable false give class 33 and function _FuncIdDefsEnabled[1][1]
     * = 1; the payload carries 0, apptrxid, req and an empty array in slots 0 to 3.
     */
    public static class Knl_Request extends ScfRequest
    {
        public Knl_Request(boolean enFcIcc,boolean isEnable,int apptrxid,byte req[])
        {
            super.setClassId((enFcIcc?33:34));
            super.setFuncId(_FuncIdDefsEnabled[enFcIcc?1:0][isEnable?0:1]);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,req).setParam(AppCmdBase.PARAM_IDX_P3,new byte[0]).pack());
        }
    }

    public static class Knl_Response extends ScfAppReponse
    {
        /**
         * Must be built with the same two flags as the matching Knl_Request, so that its class and
         * function ids agree with the request's.
         */
        public Knl_Response(boolean enFcIcc,boolean isEnable,byte buf[])
        {
            super.setClassId((enFcIcc?33:34));
            super.setFuncId(_FuncIdDefsEnabled[enFcIcc?1:0][isEnable?0:1]);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
        }

        /**
         * Reads slot 3, which the request sent as an empty array, and returns null when the reply
         * left that slot without an array.
         */
        public byte[] getOutResp()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P3);
        }
    }

    /**
     * Class 33, function 3; the transaction id travels as an int in slot 1 and req as an array in
     * slot 2.
     */
    public static class ClWaitCard_Request extends ScfRequest
    {
        public ClWaitCard_Request(int apptrxid,byte req[])
        {
            super.setClassId(33);
            super.setFuncId(3);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,req).setParam(AppCmdBase.PARAM_IDX_P3,new byte[0]).pack());
        }
    }

    public static class ClWaitCard_Response extends ScfAppReponse
    {
        /**
         * Falls back to an empty AppParams on a null or empty buffer, so getReturn yields CL_ERR
         * instead of failing.
         */
        public ClWaitCard_Response(byte buf[])
        {
            super.setClassId(33);
            super.setFuncId(3);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
    }

    /**
     * req must not be null because its length is read directly; the command bytes go in slot 1 and
     * their length goes as an int in slot 2.
     */
    public static class ClApduCmd_Request extends ScfRequest
    {
        public ClApduCmd_Request(byte req[])
        {
            super.setClassId(33);
            super.setFuncId(5);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,req).setParam(AppCmdBase.PARAM_IDX_P2,req.length).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class ClApduCmd_Response extends ScfAppReponse
    {
        public ClApduCmd_Response(byte buf[])
        {
            super.setClassId(33);
            super.setFuncId(5);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
        /**
         * Returns -1 unless slot 3 holds exactly two bytes, which are then converted with
         * Ab.toInt.
         */
        public int getSw12()
        {
            int res = -1;
            byte sw12ab[] = getRespPtr(AppCmdBase.PARAM_IDX_P3);
            if(Ab.nnLen(sw12ab)==2) res = Ab.toInt(sw12ab);
            return res;
        }
        /**
         * Slot 1 carries the response bytes back, in the same slot that carried the command in the
         * request.
         */
        public byte[] getRspData()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P1);
        }
    }

    /**
     * Class 33, function 7, with the same slot layout as ClWaitCard_Request.
     */
    public static class ClCardTaggedCb_Request extends ScfRequest
    {
        public ClCardTaggedCb_Request(int apptrxid,byte req[])
        {
            super.setClassId(33);
            super.setFuncId(7);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,req).setParam(AppCmdBase.PARAM_IDX_P3,new byte[0]).pack());
        }
    }

    public static class ClCardTaggedCb_Response extends ScfAppReponse
    {
        public ClCardTaggedCb_Response(byte buf[])
        {
            super.setClassId(33);
            super.setFuncId(7);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
    }

    /**
     * Class 33, function 4; only apptrxid travels as a value, and slots 2 and 3 are sent as empty
     * arrays.
     */
    public static class ClClose_Request extends ScfRequest
    {
        public ClClose_Request(int apptrxid)
        {
            super.setClassId(33);
            super.setFuncId(4);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,new byte[0]).setParam(AppCmdBase.PARAM_IDX_P3,new byte[0]).pack());
        }
    }

    public static class ClClose_Response extends ScfAppReponse
    {
        public ClClose_Response(byte buf[])
        {
            super.setClassId(33);
            super.setFuncId(4);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
    }

    /**
     * Class 33, function 6; the transaction id goes in slot 1 and req in slot 2.
     */
    public static class ClSimLogCmd_Request extends ScfRequest
    {
        public ClSimLogCmd_Request(int apptrxid,byte req[])
        {
            super.setClassId(33);
            super.setFuncId(6);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,req).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class ClSimLogCmd_Response extends ScfAppReponse
    {
        public ClSimLogCmd_Response(byte buf[])
        {
            super.setClassId(33);
            super.setFuncId(6);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }

        /**
         * Reads slot 2, the same slot in which the request sent req.
         */
        public byte[] getOutData()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P2);
        }
    }

    /**
     * Class 34, function 4, with every slot after the zero return placeholder sent from a null
     * array.
     */
    public static class IccOn_Request extends ScfRequest
    {
        public IccOn_Request()
        {
            super.setClassId(34);
            super.setFuncId(4);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,null).setParam(AppCmdBase.PARAM_IDX_P2,null).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class IccOn_Response extends ScfAppReponse
    {
        public IccOn_Response(byte buf[])
        {
            super.setClassId(34);
            super.setFuncId(4);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
        /**
         * Returns the array the reply put in slot 1, or null when there is none.
         */
        public byte[] getHistory()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P1);
        }
    }

    public static class IccOff_Request extends ScfRequest
    {
        public IccOff_Request()
        {
            super.setClassId(34);
            super.setFuncId(5);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,null).setParam(AppCmdBase.PARAM_IDX_P2,null).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class IccOff_Response extends ScfAppReponse
    {
        public IccOff_Response(byte buf[])
        {
            super.setClassId(34);
            super.setFuncId(5);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
    }

    /**
     * Same slot layout as ClApduCmd_Request but on class 34, function 6; req must be non-null for
     * the same reason.
     */
    public static class IccApduCmd_Request extends ScfRequest
    {
        public IccApduCmd_Request(byte req[])
        {
            super.setClassId(34);
            super.setFuncId(6);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,req).setParam(AppCmdBase.PARAM_IDX_P2,req.length).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class IccApduCmd_Response extends ScfAppReponse
    {
        public IccApduCmd_Response(byte buf[])
        {
            super.setClassId(34);
            super.setFuncId(6);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
        public int getSw12()
        {
            int res = -1;
            byte sw12ab[] = getRespPtr(AppCmdBase.PARAM_IDX_P3);
            if(Ab.nnLen(sw12ab)==2) res = Ab.toInt(sw12ab);
            return res;
        }
        /**
         * Builds the value with byte 1 as the high byte and byte 0 as the low byte, so the bytes
         * {0x90, 0x00} give 0x0090, which is 144; returns -1 when slot 3 is not exactly two bytes.
         */
        public int getSw12WORD()
        {
            int res = -1;
            byte sw12ab[] = getRespPtr(AppCmdBase.PARAM_IDX_P3);
            if(Ab.nnLen(sw12ab)==2) res = (0xFF & (int)sw12ab[1])<<8 | (0xFF & (int)sw12ab[0]);
            return res;
        }
        public byte[] getRspData()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P1);
        }
    }

    /**
     * Class 34, function 8; the transaction id goes in slot 1 and req in slot 2, and the reply's
     * data comes back in slot 2.
     */
    public static class IccSimLogCmd_Request extends ScfRequest
    {
        public IccSimLogCmd_Request(int apptrxid,byte req[])
        {
            super.setClassId(34);
            super.setFuncId(8);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,apptrxid).setParam(AppCmdBase.PARAM_IDX_P2,req).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class IccSimLogCmd_Response extends ScfAppReponse
    {
        public IccSimLogCmd_Response(byte buf[])
        {
            super.setClassId(34);
            super.setFuncId(8);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }

        public byte[] getOutData()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P2);
        }
    }

    /**
     * The constructor sets only mScCmd, so subclasses must assign mReqEnable, mReqDisable and
     * mReqEnableCb before setEnable is called.
     */
    public static abstract class Listener
    {
        protected ScCmd mScCmd;

        /**
         * Id of the pending enable call; 0 means none is outstanding, and any value above 0 means
         * one is.
         */
        protected int mReqId = 0;

        protected ScfRequest mReqEnable;
        protected ScfRequest mReqDisable;

        protected ScfRequestCallback mReqEnableCb;

        public Listener(ScCmd scCmd)
        {
            mScCmd = scCmd;
        }

        /**
         * Synchronized so that an enable and a disable cannot interleave and either start two
         * calls or clear an id mid-cancel; returns the requested state, not whether any call was
         * made.
         */
        public synchronized boolean setEnable(boolean enable)
        {
            String msg_head = "Signal:setEnable";

            if(!enable)
            {
                Log.d(TAG,"%s:Disable(%d)",msg_head,mReqId);

                // Disabling while idle only logs. Otherwise the pending call is cancelled by its
                // id, the disable request is sent and waited for, and the id is reset to 0 so that
                // a later enable starts a new call.
                if(mReqId>0)
                {
                    mScCmd.call_cancel(mReqId);
                    mScCmd.call_wait_sent(mReqDisable);
                    mReqId = 0;
                }
            }
            else
            {
                // A second enable while one is pending is only logged, so at most one enable call
                // is outstanding per listener.
                if(mReqId>0)
                {
                    Log.d(TAG,"%s:EnableAlready(%d)",msg_head,mReqId);
                }
                else
                {
                    // Stores the id returned by call; if that id is 0 or less, the listener stays
                    // idle and a later disable skips the cancel.
                    mReqId = mScCmd.call(mReqEnable,mReqEnableCb);
                    Log.d(TAG,"%s:Enable(%d)",msg_head,mReqId);
                }
            }
            return enable;
        }
    }

    /**
     * The boolean form sends swtopen as 1 or 0 in slot 0 with the fixed value 51966 in slot 1, and
     * marks no reply when swtopen is false. The other form sends maxlenreq in slot 0 and accesskey
     * in slot 1.
     */
    public static class GetOffPinReq extends ScfRequest
    {
        public GetOffPinReq(boolean swtopen)
        {
            super.setClassId(32);
            super.setFuncId(3);
            AppParams params = new AppParams().setParam(0,(swtopen?1:0)).setParam(1,51966).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
            if(!swtopen) super.setHasResponse(false);
        }
        public GetOffPinReq(byte accesskey[],int maxlenreq)
        {
            super.setClassId(32);
            super.setFuncId(3);
            AppParams params = new AppParams().setParam(0,maxlenreq).setParam(1,accesskey).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
        }
    }
    /**
     * Class 32, function 3; creates an empty AppParams on a null or empty buffer, so its getters
     * return their defaults.
     */
    public static class GetOffPinResp extends ScfAppReponse
    {
        public GetOffPinResp(byte buf[])
        {
            super.setClassId(32);
            super.setFuncId(3);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }
    }

    /**
     * Same boolean form as GetOffPinReq on function 10; the command form puts the length of cmdab,
     * from Ab.nnLen, in slot 0 and its bytes in slot 1.
     */
    public static class PpMsgSignalOutReq extends ScfRequest
    {
        public PpMsgSignalOutReq(boolean swtopen)
        {
            super.setClassId(32);
            super.setFuncId(10);
            AppParams params = new AppParams().setParam(0,(swtopen?1:0)).setParam(1,51966).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
            if(!swtopen) super.setHasResponse(false);
        }
        public PpMsgSignalOutReq(byte cmdab[])
        {
            super.setClassId(32);
            super.setFuncId(10);
            AppParams params = new AppParams().setParam(0,Ab.nnLen(cmdab)).setParam(1,cmdab).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
        }
    }
    public static class PpMsgSignalOutResp extends ScfAppReponse
    {
        public PpMsgSignalOutResp(byte buf[])
        {
            super.setClassId(32);
            super.setFuncId(10);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }
    }

    /**
     * Class 32, function 13; the timeout form sets only slot 0, and pack still emits empty tag-80
     * TLVs for slots 1 to 3.
     */
    public static class ComOutAllReq extends ScfRequest
    {
        public ComOutAllReq(boolean swtopen)
        {
            super.setClassId(32);
            super.setFuncId(13);
            AppParams params = new AppParams().setParam(0,(swtopen?1:0)).setParam(1,51966).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
            if(!swtopen) super.setHasResponse(false);
        }
        public ComOutAllReq(int timeout)
        {
            super.setClassId(32);
            super.setFuncId(13);
            AppParams params = new AppParams().setParam(0,timeout);
            super.setPayload(params.pack());
        }
    }
    public static class ComOutAllResp extends ScfAppReponse
    {
        public ComOutAllResp(byte buf[])
        {
            super.setClassId(32);
            super.setFuncId(13);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }
    }

    /**
     * Class 32, function 14; the boolean form is the same as in GetOffPinReq, and the other form
     * sends custtag as an int in slot 0 and tipab in slot 1.
     */
    public static class ConfirmDlgReq extends ScfRequest
    {
        public ConfirmDlgReq(boolean swtopen)
        {
            super.setClassId(32);
            super.setFuncId(14);
            AppParams params = new AppParams().setParam(0,(swtopen?1:0)).setParam(1,51966).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
            if(!swtopen) super.setHasResponse(false);
        }
        public ConfirmDlgReq(byte tipab[],int custtag)
        {
            super.setClassId(32);
            super.setFuncId(14);
            AppParams params = new AppParams().setParam(0,custtag).setParam(1,tipab).setParam(2,null).setParam(3,null);
            super.setPayload(params.pack());
        }
    }
    public static class ConfirmDlgResp extends ScfAppReponse
    {
        public ConfirmDlgResp(byte buf[])
        {
            super.setClassId(32);
            super.setFuncId(14);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }
    }

    /**
     * Class 36, function 0; respos and reslen travel as ints in slots 1 and 2, with an empty array
     * in slot 3.
     */
    public static class ClLv1Loopback_Request extends ScfRequest
    {
        public ClLv1Loopback_Request(int respos,int reslen)
        {
            super.setClassId(36);
            super.setFuncId(0);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,respos).setParam(AppCmdBase.PARAM_IDX_P2,reslen).setParam(AppCmdBase.PARAM_IDX_P3,new byte[0]).pack());
        }
    }

    public static class ClLv1Loopback_Response extends ScfAppReponse
    {
        public ClLv1Loopback_Response(byte buf[])
        {
            super.setClassId(36);
            super.setFuncId(0);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,CL_ERR);
        }
    }

    /**
     * Class 37, function 6; the requested mode travels as an int in slot 1.
     */
    public static class DbRdrMode_Request extends ScfRequest
    {
        public static final int DB_MODE_GET = 0xFF;

        public DbRdrMode_Request(int mode)
        {
            super.setClassId(37);
            super.setFuncId(6);

            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,mode).setParam(AppCmdBase.PARAM_IDX_P2,null).setParam(AppCmdBase.PARAM_IDX_P3,null).pack());
        }
    }

    public static class DbRdrMode_Response extends ScfAppReponse
    {
        public DbRdrMode_Response(byte buf[])
        {
            super.setClassId(37);
            super.setFuncId(6);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
            else mParams = new AppParams();
        }

        /**
         * Reads the mode back from slot 0, the return slot, and gives -1 when that slot is absent.
         */
        public int getMode()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,-1);
        }
    }

    /**
     * Uses the same class 34 and function 4 as IccOn_Request, but slots 2 and 3 carry int 0
     * instead of arrays.
     */
    public static class EmvIccOnReq extends ScfRequest
    {
        public EmvIccOnReq()
        {
            super.setClassId(34);
            super.setFuncId(4);
            super.setPayload(new AppParams().setParam(AppCmdBase.PARAM_IDX_RET,0).setParam(AppCmdBase.PARAM_IDX_P1,null).setParam(AppCmdBase.PARAM_IDX_P2,0).setParam(AppCmdBase.PARAM_IDX_P3,0).pack());
        }
    }
    public static class EmvIccOnResp extends ScfAppReponse
    {
        /**
         * Leaves mParams null on an empty buffer, and its getReturn defaults to 0, equal to CL_OK,
         * so a missing return slot reads as success here.
         */
        public EmvIccOnResp(byte buf[])
        {
            super.setClassId(34);
            super.setFuncId(4);
            if(buf != null && buf.length > 0) mParams = new AppParams(buf);
        }
        public int getReturn()
        {
            return getRespVal(AppCmdBase.PARAM_IDX_RET,0);
        }
        public byte[] getOutResp()
        {
            return getRespPtr(AppCmdBase.PARAM_IDX_P1);
        }
    }
    /**
     * A bare AppParams still packs to four empty tag-80 TLVs, so class 34, function 5 receives the
     * usual four-slot layout.
     */
    public static class EmvIccOffReq extends ScfRequest
    {
        public EmvIccOffReq()
        {
            super.setClassId(34);
            super.setFuncId(5);
            super.setPayload((new AppParams()).pack());
        }
    }
}
