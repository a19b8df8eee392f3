package com.ralrero.controllers.hsm;

// Result of a blocking SCFunction request
public class ScfResponse
{
    private static final String LOG_TAG = ScfResponse.class.getSimpleName();

    public Integer returnCode;  //return value of SendSCFuncRequest
    public Integer sendStatus;  //send status reported when the request was not transferred
    public byte[]  respData;    //reply data

    /**
     * Every field starts null, so a field left null means that step never reported a value.
     */
    public ScfResponse() {reset();}

    private void reset()
    {
        returnCode     = null;
        sendStatus     = null;
        respData       = null;
    }
}//public class ScfResponse...
