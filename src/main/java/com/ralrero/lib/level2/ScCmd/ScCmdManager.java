/*
 * Holds one ScCmd for the library, stored by init and returned by getScCmd. Until init runs,
 * getScCmd returns null, and init always reports 0.
 */
package com.ralrero.lib.level2.ScCmd;

public class ScCmdManager
{

    private static final ScCmdManager INSTANCE = new ScCmdManager();
    public static ScCmdManager getInstance() {
        return INSTANCE;
    }
    private ScCmdManager() {
        ScCmdManager.cmd = null;
    }


    private static ScCmd cmd;

    public static int init(ScCmd scCmd)
    {
        ScCmdManager.cmd = scCmd;
        return 0;
    }

    public static ScCmd getScCmd()
    {
        return cmd;
    }

}
