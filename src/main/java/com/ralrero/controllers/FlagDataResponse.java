package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.ScCmd.KnlCmd;

/**
 * Uses tag 10, as KeyIndexResponse does. The request value is tagCode followed by the payload.
 */
public class FlagDataResponse extends DataTlv
{
    private static final String TAG = FlagDataResponse.class.getSimpleName();
    private int responseCode = 00;
    private int tagCode = 0;
    private byte[] payload = null;
    private DataCAPublicKey flags = null;
    public  FlagDataResponse(boolean  constructed, int responseCode, int code, byte[] payload) {
        resetFields();
        this.responseCode = responseCode;
        this.tagCode = code;
        this.payload = Ab.clone(payload);
        this.constructed = constructed;
    }
    private void resetFields(){
        this.tag = KnlCmd.CLCMD_READ_KEY;
        this.responseCode = 00;
        this.tagCode = 0;
        this.payload = null;
        this.flags = null;
    }

    /**
     * Returns the response code given at construction.
     */
    public int reset() {
        return this.responseCode;
    }
    public DataCAPublicKey getFlags(){
        return this.flags;
    }
    @Override
    public int getLength(){
        // Fixed at 278, whatever the payload.
        return 278;
    }
    @Override
    public byte[] getValue(){
        return Ab.cat(Int.toAb(this.tagCode), new byte[][]{this.payload});
    }
    @Override
    public void setValue(byte[] aValue ) {
        String  FN = "setResponse";
        super.setValue(aValue);
        this.flags = new DataCAPublicKey();

        // A failed load sets flags back to null, so getFlags reports null.
        if (!flags.loadReversed(aValue)) {
            TraceLog.debug(TAG, "%s: flagLoad FALSE", FN);
            this.flags = null;
            return;
        }
    }
}
