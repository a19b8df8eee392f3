/*
 * Sends requests to the SCFunction service in three styles: call returns the request id and leaves
 * results to the caller's callback, call_blk waits for the reply bytes, and call_wait_sent waits
 * only until the service reports the send. Both waiting styles pair a local lock with the
 * callback, check the state under the lock before waiting so an early callback is not missed, and
 * cancel the request by id when the wait times out or is interrupted.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.USys;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.DType.DIoInt;
import com.ralrero.lib.level2.Log;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfCancelCallback;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;

public class ScCmd {
	private static final String logTag = ScCmd.class.getSimpleName();

	private SCFunction scFunction;

	public ScCmd(SCFunction scFunction) {
		this.scFunction = scFunction;
	}

	/**
	 * Request ids at or below this value are treated as failure: call_blk returns null and
	 * call_wait_sent returns the id itself.
	 */
	public final static int REQ_ID_INVALID = 0;

	public int call(ScfRequest request, ScfRequestCallback callback) {
		final String methodName = "call";
		Log.d(logTag, "%s[%02X%02X]:payload=%s", methodName, request.getClassId(), request.getFuncId(), 
			Ab.toHStr(request.getPayload(), "null"));

		return scFunction.SendSCFuncRequest(request, callback);
	}

	/**
	 * The cancel callback only forwards to its base class, so the outcome of the cancel is not
	 * seen here; the return value is that of SendSCFuncCancel.
	 */
	public int call_cancel(int reqId) {
		final String methodName = "call_cancel";
		Log.d(logTag, "%s:ReqId=(%d)", methodName, reqId);

		ScfCancelCallback callback = new ScfCancelCallback(){
			@Override
			public void onCancelComplete(int cancelResult) {
				super.onCancelComplete(cancelResult);
			}
		};

		return scFunction.SendSCFuncCancel(reqId, callback);
	}

	public int call_null(ScfRequest request) {
        return call(request, null);
	}

	public byte[] call_blk(int timeout, ScfRequest request) {
		final long tick = USys.getTick();
		final String label = String.format("call_blk(%d)[%02X%02X]", tick, request.getClassId(), request.getFuncId());

		final int waitMilliSec = timeout;
		final Object lock = new Object();
		final DIoAb reply = new DIoAb(null);

		int reqId = call(request, new ScfRequestCallback(){
			@Override
			public void onReplyComplete(byte[] reply_param) {
				super.onReplyComplete(reply_param);

				Log.d(logTag, "%s:onReplyComplete(%d)=%s", label, Ab.nnLen(reply_param), Ab.toHStr(reply_param, "null"));

				synchronized (lock) {
					// A null reply is stored as an empty array so it differs from a timeout, which
					// leaves reply null and makes call_blk return null.
					if (reply_param != null) {
						reply.set(Ab.clone(reply_param));
					}
					else {
						reply.set(new byte[0]);
					}

					lock.notify();
				}
			}
		});

		Log.d(logTag, "%s:ReqId=%d", label, reqId);

		if (reqId <= REQ_ID_INVALID) {
			return null;
		}

		synchronized (lock) {
			if (reply.get() == null) {
				try {
					lock.wait(waitMilliSec);
				} catch (InterruptedException e) {
					Log.e(logTag, "%s:Exception:%s", label, e);
					call_cancel(reqId);
					return null;
				}
			}
		}

		// Still null after the single timed wait means no reply came within timeout milliseconds.
		if (reply.get() == null) {
			call_cancel(reqId);
			Log.e(logTag, "%s:timeout", label);
			return null;
		}

		return reply.get();
	}

	public byte[] call_blk(ScfRequest request) {
		return call_blk(15 * 1000, request);
	}

	public int call_wait_sent(int timeout, ScfRequest request) {
		final long tick = USys.getTick();
		final String label = String.format("call_wait_sent(%d)[%02X%02X]", tick, request.getClassId(), request.getFuncId());

		final int waitMilliSec = timeout;
		final Object lock = new Object();
		// 0 = pending, 1 = sent, 2 = send error
		final DIoInt status = new DIoInt(0);

		int reqId = call(request, new ScfRequestCallback(){
			@Override
			public void onSendComplete(int sendResult) {
				super.onSendComplete(sendResult);

				synchronized (lock) {
					// Only a send result of 6 counts as sent; any other value marks a send error.
					if (sendResult == 6) {
						Log.d(logTag, "%s:onSendComplete(%d)", label, sendResult);
						status.set(1);
					}
					else {
						Log.e(logTag, "%s:onSendCompleteErr(%d)", label, sendResult);
						status.set(2);
					}

					lock.notify();
				}
			}

			@Override
			public void onReplyComplete(byte[] reply_param) {
				super.onReplyComplete(reply_param);

				Log.d(logTag, "%s:onReplyComplete(%d)=%s", label, Ab.nnLen(reply_param), Ab.toHStr(reply_param, "null"));

				// A reply arriving while status is still 0 also ends the wait, and the check below
				// then counts it as a failure, cancelling and returning -1.
				synchronized (lock) {
					lock.notify();
				}
			}
		});

		Log.d(logTag, "%s:ReqId=%d", label, reqId);

		if (reqId <= REQ_ID_INVALID) {
			return reqId;
		}

		synchronized (lock) {
			if (status.get() == 0) {
				try {
					lock.wait(waitMilliSec);
				} catch (InterruptedException e) {
					Log.e(logTag, "%s:Exception:%s", label, e);
					call_cancel(reqId);
					return -1;
				}
			}
		}

		if (status.get() != 1) {
			call_cancel(reqId);
			Log.e(logTag, "%s:timeout or error(%d)", label, status.get());
			return -1;
		}

		return reqId;
	}

	public int call_wait_sent(ScfRequest request) {
		return call_wait_sent(15*1000, request);
	}
}
