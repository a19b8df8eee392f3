/*
 * Thread subclass with a lock-guarded cancel flag that the running code polls through isCancelled.
 * cancel also interrupts the thread to wake it from blocking calls.
 */
package com.ralrero.controllers;

import android.util.Log;

public class CancellableThread extends Thread {

	//----------
	
	private static final String logTag = CancellableThread.class.getSimpleName();

	//----------
	
	protected Object lock;
	protected boolean cancelFlag;
	protected boolean interruptFlag;
	protected boolean running;
	
	public CancellableThread() {
		this.lock = new Object();
		this.cancelFlag = false;
		this.interruptFlag = false;
		this.running = true;
	}

	public boolean isCancelled() {
		boolean retFlag = false;
		
		synchronized(this.lock) {
			if (this.cancelFlag) {
				Log.i(logTag, "mFlagCancel TRUE");
				
				retFlag = true;
			}
			
			if (this.interruptFlag) {
				Log.i(logTag, "mFlagInterrupt TRUE");
				
				retFlag = true;
			}
		}
		
		return retFlag;
	}
	
	public void cancel() {
		synchronized(this.lock) {
			this.markCancelled();
		}
	}
	
	/**
	 * Runs while cancel holds lock. The flag is set before the interrupt, so a woken thread that
	 * polls isCancelled sees the cancel.
	 */
	protected void markCancelled() {
		this.cancelFlag = true;
		this.interrupt();
	}
	
}
