/*
 * Holds the one SCFunction used for module requests and sends through it, returning only the reply
 * bytes. setSCFunction must run before sendRequest; until then sendRequest logs and returns null.
 * A separate active flag is kept under the class lock and does not affect sending.
 */
package com.ralrero.controllers.hsm;

import com.ralrero.controllers.TraceLog;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;

public class ScfSender
{
    private static final String LOG_TAG = ScfSender.class.getSimpleName();
    private static SCFunction scfFunction = null;
    /**
     * Holds 0 or 1 and is only read or written under the class lock.
     */
    private static Integer activeFlag = 0;

    public static void setSCFunction(SCFunction aFunction)
    {
        scfFunction = aFunction;
    }

    // Sends the request and blocks until the reply data is available
    public static byte[] sendRequest(ScfRequest aScfRequest)
    {
        byte[] respData = null;

        if(scfFunction == null)
        {
            TraceLog.debug(LOG_TAG, "SendSCFuncRequestBlk, mSCFunction == null");
        } 
        else
        {
            ScfResponse dataSCFuncRequestResponse = ScfCall.send(scfFunction, aScfRequest);

            if(dataSCFuncRequestResponse == null)
            {
                TraceLog.debug(LOG_TAG, "SendSCFuncRequestBlk, dataSCFuncRequestResponse == null");
            } 
            else
            {
                // respData stays null both when the send failed and when no reply arrived, so
                // callers get null in either case.
                respData = dataSCFuncRequestResponse.respData;
            }
        }//if(scfFunction == null)...else

        return respData;
    }

    public static boolean isActive()
    {
        synchronized(ScfSender.class)
        {
            return activeFlag == 1;
        }
    }
    public static void setActive(boolean value)
    {
        synchronized(ScfSender.class)
        {
            activeFlag = value ? 1 : 0;
        }
    }
}//public class ScfSender...
