/*
 * Sends a request through ScfRequestHelper.sendRequestBlocking and returns its response once the
 * exchange ends.
 */
package com.ralrero.controllers.hsm;

import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;

public class ScfCall
{
    public static ScfResponse send(SCFunction function, ScfRequest request)
    {
        return ScfRequestHelper.sendRequestBlocking(function, request);
    }
}
