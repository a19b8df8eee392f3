/*
 * Writes tagged, formatted debug lines to standard output.
 */
package com.ralrero.lib.level1;

public class DBug {
    //
    //  Debug Print Out
    //
    public static void dbOut(String strTag,String strHdr,Object ... vaArg) {
        System.out.println(strTag+":"+String.format(strHdr,vaArg));
    }
}
