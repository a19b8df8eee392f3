package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.ScCmd.KnlCmd;

/**
 * Uses tag 10, as KeyIndexResponse does. The request value is ridIndex followed by the payload.
 */
public class FlagDataResponse extends DataTlv
{
    private static final String TAG = FlagDataResponse.class.getSimpleName();
    private int keyIndex = 00;
    private int ridIndex = 0;
    private byte[] payload = null;
    private DataCAPublicKey keyData = null;
    public  FlagDataResponse(boolean  constructed, int keyIndex, int ridIndex, byte[] payload) {
        resetFields();
        this.keyIndex = keyIndex;
        this.ridIndex = ridIndex;
        this.payload = Ab.clone(payload);
        this.constructed = constructed;
    }
    private void resetFields(){
        this.tag = KnlCmd.CLCMD_READ_KEY;
        this.keyIndex = 00;
        this.ridIndex = 0;
        this.payload = null;
        this.keyData = null;
    }

    /**
     * Returns the key index given at construction.
     */
    public int getKeyIndex() {
        return this.keyIndex;
    }
    public DataCAPublicKey getKeyData(){
        return this.keyData;
    }
    @Override
    public int getLength(){
        // Fixed at 278, whatever the payload.
        return 278;
    }
    @Override
    public byte[] getValue(){
        return Ab.cat(Int.toAb(this.ridIndex), new byte[][]{this.payload});
    }
    @Override
    public void setValue(byte[] aValue ) {
        String  FN = "setResponse";
        super.setValue(aValue);
        this.keyData = new DataCAPublicKey();

        // A failed load sets keyData back to null, so getKeyData reports null.
        if (!keyData.loadReversed(aValue)) {
            TraceLog.debug(TAG, "%s: flagLoad FALSE", FN);
            this.keyData = null;
            return;
        }
    }
}
