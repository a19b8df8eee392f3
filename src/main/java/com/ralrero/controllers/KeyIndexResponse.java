/*
 * Builds the tag and value that select one CA key by index, and parses the bytes later passed to
 * setValue into a DataCAKeyIdentifier that getKeyData returns.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.ScCmd.KnlCmd;

public class KeyIndexResponse extends DataTlv
{
    private static final String TAG = KeyIndexResponse.class.getSimpleName();

    private int keyIndex = 0;

    private DataCAKeyIdentifier keyData = null;

    public KeyIndexResponse(){
        resetFields();
    }

    private void resetFields(){
        this.tag = KnlCmd.CLCMD_READ_KEY;
        this.keyIndex = 0;

    }

    public KeyIndexResponse(boolean isCl, int keyIndex) {
        resetFields();
        this.keyIndex = keyIndex;
        this.keyData = null;
        this.constructed = isCl;
    }

    public int getKeyIndex() {
       return this.keyIndex;
    }
    public DataCAKeyIdentifier getKeyData(){
        return this.keyData;
    }
    @Override
    public int getLength(){

        return  10;
    }
    /**
     * Sets the top bit of the index, so key index 5 is sent as 0x85; an index that already has bit
     * 0x80 set is unchanged.
     */
    @Override
    public byte[] getValue() {
        return Int.toAb(0x80|this.keyIndex);
    }
    /**
     * keyData is kept only when DataCAKeyIdentifier.load succeeds; otherwise it becomes null.
     */
    @Override
    public void setValue(byte[] aValue ) {
        String  FN = "setResponse";
        super.setValue(aValue);
        this.keyData = new DataCAKeyIdentifier();

        if (!this.keyData.load(aValue))
        {
            TraceLog.debug(TAG, "%s: flagLoad FALSE", FN);
            this.keyData = null;
            return;
        }
    }


}
