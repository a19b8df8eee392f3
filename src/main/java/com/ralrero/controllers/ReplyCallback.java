/*
 * Request callback that counts send and reply notifications and keeps validity flags, which
 * isValidForOnReplyComplete combines before a reply is acted on. Subclasses overriding either
 * callback must call super, as @CallSuper marks, or the counts and validity tracking stop.
 */
package com.ralrero.controllers;

import android.support.annotation.CallSuper;

import com.ralrero.scfmanager.ScfRequestCallback;

public class ReplyCallback extends ScfRequestCallback {

	//----------
	
	private static final String logTag = ReplyCallback.class.getSimpleName();
	
	//----------
	
	public Object lock;
	private boolean valid;
	private boolean cancelled;
	private boolean sendFailed;
	
	private int sendCompleteCount;
	private int replyCompleteCount;
	
	private Integer requestId;
	
	public ReplyCallback() {
		this.lock = new Object();
		
		this.valid = true;
		this.cancelled = false;
		this.sendFailed = false;
		
		this.sendCompleteCount = 0;
		this.replyCompleteCount = 0;
		
		this.requestId = null;
	}
	
	@CallSuper
	@Override
	public void onSendComplete(int result) {
		// The counter stops at Integer.MAX_VALUE instead of wrapping. A repeated call is only
		// logged.
		if (this.sendCompleteCount < Integer.MAX_VALUE) {
			++this.sendCompleteCount;
		}
		
		// Any send result other than 6 marks the callback invalid, and nothing in this class sets
		// it valid again.
		if (result != 6) {
			this.valid = false;
		}
		
		if (this.sendCompleteCount > 1) {
			TraceLog.debug(logTag, "mCountOnSendCompleteCall " + this.sendCompleteCount + " > 1");
		}
	}
	
	@CallSuper
	@Override
	public void onReplyComplete(byte[] reply) {
		if (this.replyCompleteCount < Integer.MAX_VALUE) {
			++this.replyCompleteCount;
		}
		
		if (this.replyCompleteCount > 1) {
			TraceLog.debug(logTag, "mCountOnReplyCompleteCall " + this.replyCompleteCount + " > 1");
		}
	}
	
	public boolean isValidForOnReplyComplete() {
		// True only when valid, not send-failed and not cancelled. On false, each failing
		// condition is logged, with requestId shown as NULL when unset.
		boolean flagRet = this.isValid2() && !this.isSendFail() && !this.isCancel2();
		
		if (!flagRet) {
			TraceLog.debug(logTag, "isValidForOnReplyComplete FALSE");
			
			if (!this.isValid2()) {
				TraceLog.debug(logTag, "isValidForOnReplyComplete, !isValid()");
			}
			
			if (this.isSendFail()) {
				TraceLog.debug(logTag, "isValidForOnReplyComplete, isSendSCFuncRequestFail(), id " + (null == this.requestId ? "NULL" : this.requestId));
			}
			
			if (this.isCancel2()) {
				TraceLog.debug(logTag, "isValidForOnReplyComplete, isCancel()");
			}
		}
		
		return flagRet;
	}
	
	public boolean isValid2() {
		return this.valid;
	}
	
	public boolean isCancel2() {
		return this.cancelled;
	}
	
	public boolean isSendFail() {
		return this.sendFailed;
	}
	
}
