package com.ralrero.controllers;

import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequestCallback;

/**
 * One pending function request. The payload is kept by reference, and retryCount and completed
 * always start at 0 and false.
 */
public class ScfRequest2 {
    private static final String TAG = ScfRequest2.class.getSimpleName();
    public Long requestId;
    public SCFunction function;
    public ScfRequestCallback callback;
    public int param1 = -1;
    public int param2 = -1;
    public int param3 = -1;
    public byte[] payload = null;
    public int retryCount;
    public boolean completed;
    public ScfRequest2(Long aRequestId, SCFunction aFunction, ScfRequestCallback aCallback, int aParam1, int aParam2, int aParam3, byte[] aPayload){
        this.requestId = aRequestId;
        this.function = aFunction;
        this.callback = aCallback;
        this.param1 = aParam1;
        this.param2 = aParam2;
        this.param3 = aParam3;
        this.payload = aPayload;
        this.retryCount = 0;
        this.completed = false;

    }
}
