/*
 * Static helpers that forward each call to the ScCmd held by ScCmdManager, so subclasses send
 * requests without keeping an instance.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;

public class ScCmdBase {
	private static final String logTag = ScCmdBase.class.getSimpleName();

	public final static int ERR_SC_CMD = 0xDEAD0000;

	/**
	 * Looked up on every call, so a ScCmd set later in ScCmdManager is used by the next request.
	 */
	protected static ScCmd getScCmd() {
		final String methodName = "getScCmd";

		ScCmd scCmd = ScCmdManager.getScCmd();
		if (scCmd == null) {
			Log.e(logTag, "%s:ScCmd=null", methodName);
		}

		return scCmd;
	}

	public static int call(ScfRequest request, ScfRequestCallback callback) {
        return getScCmd().call(request, callback);
	}

	public static int call_cancel(int reqId) {
		return getScCmd().call_cancel(reqId);
	}

	public static int call_null(ScfRequest request) {
        return getScCmd().call_null(request);
	}

	public static byte[] call_blk(ScfRequest request) {
		return getScCmd().call_blk(request);
	}

	public static int call_wait_sent(ScfRequest request) {
		return getScCmd().call_wait_sent(request);
	}

}
