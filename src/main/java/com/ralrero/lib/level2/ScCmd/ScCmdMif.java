/*
 * Sends each contactless card operation to the device as one blocking request through
 * ScCmdBase.call_blk and decodes the reply with the matching SysCmdClassMif response class. Every
 * method is static and synchronized on the class, so only one of these requests is in flight at a
 * time. When Ab.nnLen of the reply is zero or less, the method returns ERR_SC_CMD. Otherwise it
 * returns a value decoded from the reply, and any extra values are written into the caller's DIoAb
 * or DIoInt holders before that return.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.DType.DIoInt;
import com.ralrero.scfmanager.SysCmdClassMif;

public class ScCmdMif extends ScCmdBase {
    private static final String logTag = ScCmdMif.class.getSimpleName();
    /**
     * The constructor is private, so this is the only instance; all methods are static and keep no
     * state in it.
     */
    private static final ScCmdMif instance = new ScCmdMif();

    public static ScCmdMif getInstance() {
        return instance;
    }

    private ScCmdMif() {
    }

    /**
     * mode_data goes into the open request unchanged, and the reply's status is returned as is.
     */
    public static synchronized int open(final byte[] mode_data) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifOpenRequest(mode_data));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifOpenResponse(result).getStatus();
        return ret;
    }

    public static synchronized int close() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifCloseRequest());
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifCloseResponse(result).getStatus();
        return ret;
    }

    public static synchronized int cancel() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifCancelRequest());
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifCancelResponse(result).getStatus();
        return ret;
    }

    public static synchronized int halt(final byte[] mode) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifHaltRequest(mode));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifHaltResponse(result).getStatus();
        return ret;
    }

    /**
     * Returns the decoded card type rather than a status; ERR_SC_CMD still marks a missing reply.
     */
    public static synchronized int type() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifTypeRequest());
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifTypeResponse(result).getCardType();
        return ret;
    }

    /**
     * sno is written only when a reply arrives, so on ERR_SC_CMD the holder keeps whatever it held
     * before; callers should test the return value before reading it, and a null sno with a reply
     * throws NullPointerException.
     */
    public static synchronized int getSno(final DIoAb sno) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifGetSnoRequest());
        int ret = ERR_SC_CMD;
        // The empty branch leaves ret at ERR_SC_CMD; the same shape repeats in the other methods
        // that fill holders.
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifGetSnoResponse dResult = new SysCmdClassMif.SysFuncMifGetSnoResponse(result);
            sno.set(dResult.getSno());
            ret = dResult.getStatus();
        }
        return ret;
    }

    /**
     * Same pattern as getSno, with the ATQB bytes written into atqb before the status is returned.
     */
    public static synchronized int getAtqb(final DIoAb atqb) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifAtqbRequest());
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifAtqbResponse dResult = new SysCmdClassMif.SysFuncMifAtqbResponse(result);
            atqb.set(dResult.getAtqb());
            ret = dResult.getStatus();
        }
        return ret;
    }

    /**
     * Any non-empty reply returns 1 and no status is read from it; the tag holder gets the decoded
     * tag type.
     */
    public static synchronized int getTag(final DIoAb tag) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifGetTagRequest());
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifGetTagResponse dResult = new SysCmdClassMif.SysFuncMifGetTagResponse(result);
            tag.set(dResult.getTagType());
            ret = 1;
        }
        return ret;
    }

    public static synchronized int antiColl() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifAnticollRequest());
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifAnticollResponse(result).getStatus();
        return ret;
    }

    /**
     * Both cid and sak are filled from the same reply before its status is returned, so on a
     * missing reply neither holder changes.
     */
    public static synchronized int select(final byte[] serial_no, final DIoInt cid, final DIoInt sak) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifSelectRequest(serial_no));
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifSelectResponse dResult = new SysCmdClassMif.SysFuncMifSelectResponse(result);
            cid.set(dResult.getCid());
            sak.set(dResult.getSak());
            ret = dResult.getStatus();
        }
        return ret;
    }

    public static synchronized int loadKey(final byte[] key) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifLoadKeyRequest(key));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifLoadKeyResponse(result).getStatus();
        return ret;
    }

    /**
     * auth_mode, sector_address and key travel together in one request, and the reply's status is
     * returned.
     */
    public static synchronized int auth1(final byte auth_mode, final byte sector_address, final byte[] key) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifAuth1Request(auth_mode, sector_address, key));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifAuth1Response(result).getStatus();
        return ret;
    }

    public static synchronized int auth2() {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifAuth2Request());
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifAuth2Response(result).getStatus();
        return ret;
    }

    /**
     * block_address is passed as a short; data receives the bytes from getDataRead only when a
     * reply exists.
     */
    public static synchronized int read(final short block_address, final DIoAb data) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifReadRequest(block_address));
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifReadResponse dResult = new SysCmdClassMif.SysFuncMifReadResponse(result);
            data.set(dResult.getDataRead());
            ret = dResult.getStatus();
        }
        return ret;
    }

    public static synchronized int write(final short block_address, final byte[] data) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifWriteRequest(block_address, data));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifWriteResponse(result).getStatus();
        return ret;
    }

    public static synchronized int inc(final short block_address, final byte[] inc_value) {
        // The whole inc_value array is turned into an int by Ab.toIntLn before the request is
        // built. A null inc_value throws NullPointerException at .length, so no request is sent.
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifIncRequest(block_address, Ab.toIntLn(inc_value,0, inc_value.length)));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifIncResponse(result).getStatus();
        return ret;
    }

    public static synchronized int dec(final short block_address, final byte[] dec_value) {
        // Same conversion as inc, applied to dec_value.
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifDecRequest(block_address, Ab.toIntLn(dec_value,0, dec_value.length)));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifDecResponse(result).getStatus();
        return ret;
    }

    public static synchronized int restore(final short block_address) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifRestoreRequest(block_address));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifReadResponse(result).getStatus();
        return ret;
    }

    public static synchronized int transfer(final short block_address) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifTransferRequest(block_address));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifTransferResponse(result).getStatus();
        return ret;
    }

    public static synchronized int decTransfer(final short block_address, final byte[] dec_value) {
        // Uses the same Ab.toIntLn conversion of dec_value as dec, sent as a single combined
        // request.
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifDecTransferRequest(block_address, Ab.toIntLn(dec_value,0, dec_value.length)));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifDecTransferResponse(result).getStatus();
        return ret;
    }

    /**
     * The apdu bytes are forwarded unchanged. response receives getCmdResponse only when a reply
     * exists.
     */
    public static synchronized int cmd(final byte[] apdu, final DIoAb response) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifSendCmdRequest(apdu));
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final SysCmdClassMif.SysFuncMifSendCmdResponse dResult = new SysCmdClassMif.SysFuncMifSendCmdResponse(result);
            response.set(dResult.getCmdResponse());
            ret = dResult.getStatus();
        }
        return ret;
    }

    public static synchronized int setInfo(final byte[] rfcfg) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifSetInfoRequest(rfcfg));
        int ret = (Ab.nnLen(result)<=0)?ERR_SC_CMD:new SysCmdClassMif.SysFuncMifSetInfoResponse(result).getStatus();
        return ret;
    }

    /**
     * Returns 1 only when the reply holds exactly 32 configuration bytes, 0 for any other length,
     * and ERR_SC_CMD when there is no reply. rfcfg is set even when the length is wrong: a 16-byte
     * config leaves 16 bytes in rfcfg and returns 0.
     */
    public static synchronized int getInfo(final DIoAb rfcfg) {
        final byte[] result = ScCmdBase.call_blk(new SysCmdClassMif.SysFuncMifGetInfoRequest());
        int ret = ERR_SC_CMD;
        if (Ab.nnLen(result)<=0) {
            ;
        } else {
            final byte[] config = new SysCmdClassMif.SysFuncMifGetInfoResponse(result).getConfig();
            rfcfg.set(config);
            ret = (config.length == 32)?1:0;
        }
        return ret;
    }
}
