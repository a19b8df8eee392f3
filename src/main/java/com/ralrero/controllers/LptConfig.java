/*
 * Holds a four-byte open data block and a dot-mode control value. Both start from defaults and
 * take the caller's values only when all of them pass validation.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.ScCmdLpt;

public class LptConfig
{
    private static final String TAG = LptConfig.class.getSimpleName();
    public  byte[] openData;
    public  int    control;
    /**
     * Any rejected argument leaves both fields at their defaults. Valid data is copied, so later
     * changes to the caller's array do not reach this object.
     */
    public LptConfig(byte[] aLptConfigOpenData, int aLptConfigControl)
    {
        // This must run first, because the length check below compares against the freshly
        // allocated four-byte openData.
        resetFields();
        if (aLptConfigOpenData == null)
        {
            TraceLog.debug(TAG, "[DataLptConfig] aLptConfigOpenData == null");
            return;
        }
        if (aLptConfigOpenData.length != openData.length)
        {
            TraceLog.debug(TAG, "[DataLptConfig] aLptConfigOpenData.length " + aLptConfigOpenData.length + " != mLptConfigOpenData.length " + openData.length);
            return;
        }
        if ((aLptConfigControl != ScCmdLpt.CTRL_HALF_DOT_MODE) && (aLptConfigControl != ScCmdLpt.CTRL_FULL_DOT_MODE))
        {
            TraceLog.debug(TAG, "[DataLptConfig] aLptConfigControl " + aLptConfigControl + " != LPTCONTROL_HALFDOTMODE or LPTCONTROL_FULLDOTMODE");
            return;
        }
        System.arraycopy(aLptConfigOpenData, 0, this.openData, 0, this.openData.length);
        this.control = aLptConfigControl;
    }

    public LptConfig() {
        resetFields();

    }
    private void resetFields(){
        this.openData = new byte[4];
        System.arraycopy(Defaults.ZERO4, 0, this.openData, 0, this.openData.length);
        this.control = ScCmdLpt.CTRL_HALF_DOT_MODE;
    }

}
