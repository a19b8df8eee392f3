package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.ScCmd.ScCmdLpt;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfCancelCallback;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassLpt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton that queues print jobs under increasing keys. One PrintWorker thread prints them
 * oldest first, one job at a time, fragment by fragment.
 */
public class LptPrintManager {

	private PrintWorker worker;
	/**
	 * Insertion order makes the first entry the oldest job. This map's own monitor guards it and
	 * is also what the worker waits on.
	 */
	private LinkedHashMap<Long, LptPrintJob> packetQueue = new LinkedHashMap<Long, LptPrintJob>();
	/**
	 * Guards lptStatus, which both the worker and the alert callback thread write.
	 */
	private Object lock;
	private Integer lptStatus; // null means no valid status
	private long nextKey;

	// ============================================ static
	private static LptPrintManager instance; // singleton instance

	private static final String logTag = LptPrintManager.class.getSimpleName();

	protected static boolean isPositive(int aValue) {
		if (aValue <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * With true, the current instance is destroyed and its worker cancelled before a new instance
	 * starts a fresh worker. With false, this is the same as getInstance.
	 */
	public static LptPrintManager renewInstance(boolean aFlagRenew) {
		if (aFlagRenew) {
			if (instance != null) {
				destroyInstance();
			}
			instance = null; // change to null
		}

		return LptPrintManager.getInstance();
	}

	/**
	 * Each new instance starts its own worker thread in initialize.
	 */
	public static LptPrintManager getInstance() {
		if (instance == null) {
			instance = new LptPrintManager();
		}

		return instance;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.onDestroy();
			instance = null;
		}
	}

	// ============================================
	private LptPrintManager() {
		initialize();
	}

	private void initialize() {
		lock = new Object();
		lptStatus = null;
		nextKey = 0;
		worker = new PrintWorker();
		worker.start();
	}

	private void onDestroy() {
		String methodName = "onDestroy";

		TraceLog.debug(LptPrintManager.logTag,
				"%s: called", methodName);
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}

	/**
	 * Only fills an empty status, so a polled value never overwrites one that the alert callback
	 * stored since the worker last cleared it.
	 */
	public void setLptStatusValueIfInvalid(int aLptStatus) {
		String methodName = "setLptStatusValueIfInvalid";
		synchronized (lock) {
			if (lptStatus == null) { // if not initialized, set the value
				lptStatus = aLptStatus;
				TraceLog.debug(LptPrintManager.logTag,
						"[%s]: mLptStatus %d(0x%04X)", methodName, lptStatus, lptStatus);
			}
		}
	}

	/**
	 * Callers treat any negative value as "no status yet".
	 */
	public int getLptStatus() {
		synchronized (lock) {
			if (lptStatus == null) {
				return -1; // invalid status
			}
			return lptStatus.intValue();
		}
	}

	public void setLptStatusValue(int aLptStatus) {
		String methodName = "setLptStatusValue";
		synchronized (lock) {
			lptStatus = aLptStatus;
		}
	}

	public long queuePrint(SCFunction aSCFunction, int aMaxBufferHeight,
			int aHeight, int aWidth, byte[] aData, ScfRequestCallback aSCFCallback) {
		// Locking on this keeps key assignment and the nextKey increment atomic across callers.
		synchronized (this) {
			String methodName = "lptPrint";
			long iKey = -1;

			if (aSCFunction == null) {
				TraceLog.debug(LptPrintManager.logTag, "%s: aSCFunction == null",
						methodName);
				return iKey;
			}

			int iDataLength = -1;
			if (aData == null) {
				iDataLength = -1;
			} else {
				iDataLength = aData.length;
			}
			TraceLog.debug(
					LptPrintManager.logTag,
					"%s: aMaxBufferHeight %d, aHeight %d, aWidth %d, data length %d",
					methodName, aMaxBufferHeight, aHeight, aWidth, iDataLength);

			iKey = addToPrintQueue(new LptPrintJob(nextKey, aSCFunction, aSCFCallback,
					aMaxBufferHeight, aHeight, aWidth, aData));

			// Returns the key (0 or more) on success, -1 for a null function and -2 for a
			// duplicate key. nextKey advances only on success, so a rejected job uses up no key.
			if (iKey > -1) {
				nextKey++; // increment nextKey if success
			}

			return iKey;
		}
	}

	/**
	 * Add one data to packet queue <br>
	 * aKey must be unique
	 * 
	 * @param aDataLptPrint
	 * @return the key on success, -1 on invalid data, -2 if the key is already queued
	 */
	private long addToPrintQueue(LptPrintJob aDataLptPrint) {
		String methodName = "addToPrintQueue";

		if (aDataLptPrint == null) {
			TraceLog.debug(LptPrintManager.logTag,
					"%s:, aDataLptPrint is NULL", methodName);
			return -1;
		}

		Long aKey = aDataLptPrint.requestId;
		if (aKey == null) {
			TraceLog.debug(LptPrintManager.logTag, "%s:, aKey is NULL",
					methodName);
			return -1;
		}

		if (aKey < 0) {
			TraceLog.debug(LptPrintManager.logTag, "%s:, aKey %d < 0",
					methodName, aKey);
			return -1;
		}

		// check if aKey exist or not
		// if not, add to queue
		synchronized (packetQueue) {
			if (packetQueue.get(aKey) != null) {
				TraceLog.debug(LptPrintManager.logTag,
						"%s: aKey %d exist in queue", methodName, aKey);
				return -2;
			}

			packetQueue.put(aKey, aDataLptPrint);
			// Wakes the worker blocked in packetQueue.wait().
			packetQueue.notifyAll(); // queue is updated, wake up the worker
		}

		return aKey;
	}

	/**
	 * Sends control request 1 (the status poll uses 0) and blocks until it is acknowledged or
	 * replied.
	 */
	private void restartLptIfError(SCFunction aSCFunction) {
		TraceLog.debug(LptPrintManager.logTag, "%s: called", "restartLptIfError");
		if (aSCFunction == null) {
			TraceLog.debug(LptPrintManager.logTag, "%s: aSCFunction == null", "restartLptIfError");
			return;
		}
		LptPrintManager.sendRequestBlocking(aSCFunction, new SysCmdClassLpt.SysFuncLptControlRequest(ScCmdLpt.CTRL_RESTART_IF_ERR));
	}

	/**
	 * Per job: subscribe to status alerts, send each fragment only once the status allows it, wait
	 * for printing to end, report through the callback, then cancel the alert.
	 */
	class PrintWorker extends CancellableThread {
		LptPrintJob currentPacket;

		public PrintWorker() {
			resetCurrentPacket();
		}

		@Override
		public void run() {
			String methodName = "run";
			synchronized (lock) {
				running = true;
			}
			try {
				while (isCancelled() == false) {
					// check if packet queue has elements
					synchronized (packetQueue) {
						// if there is no element in packet queue
						if (packetQueue.size() == 0) {
							// wait until print queue is updated by addToPrintQueue
							packetQueue.wait();
							// after wait is done, run again
							continue;
						}
					}

					// Cleared first so a packet from the previous job is never picked up again if
					// nothing is taken below.
					resetCurrentPacket();

					synchronized (packetQueue) {
						TraceLog.debug(LptPrintManager.logTag,
								"[%s]: packetsToLoad.size(): " + packetQueue.size(),
								methodName);
						if (!packetQueue.entrySet().iterator().hasNext()) {
							continue;
						}
						// get the first entry
						Map.Entry<Long, LptPrintJob> entry = packetQueue.entrySet().iterator().next();
						Long iKey = entry.getKey();
						currentPacket = entry.getValue();

						packetQueue.remove(iKey);
					}

					if (currentPacket == null) {
						TraceLog.debug(LptPrintManager.logTag, "[%s]: mCurrentPacketToLoad == null", methodName);
						continue;
					}

					// Drops the previous job's status so the checks below wait for a fresh alert
					// or poll value.
					lptStatus = null;

					int iAlertRequestId = -1;

					// alert for lpt printer status
					iAlertRequestId = startLptAlert(currentPacket.function);

					// A non-positive id only means no alert subscription. Status then comes from
					// polling, and stopLptAlert skips the cancel.
					if (iAlertRequestId <= 0) {
						TraceLog.debug(LptPrintManager.logTag, "iAlertRequestId %d < 0", iAlertRequestId);
					}

					OptionalIntData dataSCFuncRequestResponse = null;
					SysCmdClassLpt.SysFuncLptControlRequest lptControlPacket = null;
					SysCmdClassLpt.SysFuncLptPrintRequest lptPrintPacket = null;

					int countPrintSegment = 0;
					// repeat for every fragment print request of one lpt print request
					// until one status error or finish with no error
					while (isCancelled() == false) {
						// one fragment of print pic

						if (currentPacket.cancelled) {
							TraceLog.debug(
									LptPrintManager.logTag,
									"[%s]: mCurrentPacketToLoad %s mFlagCancel with index %d",
									methodName,
									currentPacket,
									currentPacket.requestId == null ? -1 : currentPacket.requestId);
							break;
						}

						lptPrintPacket = getSysFuncLptPrintRequestData(currentPacket);

						// onSendComplete() is called only once for one print request:
						// ack (6) if a packet is available, else nak (21)
						if (countPrintSegment == 0) {
							if (currentPacket.callback != null) {
								// 21 is sent when there is no first fragment, for example a height
								// of 0. Such a job later ends with reply {1, 0}.
								int onSendCompleteReturnCode = 21;

								// check if no more packet
								if (lptPrintPacket != null) { // packet available
									onSendCompleteReturnCode = 6;
								}

								try {
									currentPacket.callback
											.onSendComplete(onSendCompleteReturnCode);
								} catch (Exception ex) {
									TraceLog.debug(LptPrintManager.logTag,
											"[%s], run, ex: " + ex.toString(),
											methodName);
								}
							}
						}

						// check status if there is more fragment print request
						if (lptPrintPacket != null) {
							// start check status
							boolean flagErrorTerminate = false;
							boolean flagContinue = false;
							long timeStart = System.currentTimeMillis();
							long timeDiff = 0;
							long KSingleStatusMaxLatency = 10000;//timeout in millis
							final long KStatusCheckWaitTime = 50; //50 ms

							int iStatus = -1;
							int iStatusHighByte = 0;
							int iStatusLowByte = 0;

							// Polls every 50 ms for up to 10 s. It leaves early once the
							// buffer-high bit is clear or the low byte is 1 to 3.
							while (isCancelled() == false) {
								if (currentPacket.cancelled) {
									TraceLog.debug(LptPrintManager.logTag,
											"[%s]: mCurrentPacketToLoad %s mFlagCancel with index %d",
											methodName, currentPacket, currentPacket.requestId == null ? -1
													: currentPacket.requestId);
									break;
								}

								// check status alert first;
								// statusControl is the status of printer got from onReplyComplete function of alert
								// function
								iStatus = getLptStatus();
								// No alert value yet, so the status is polled directly.
								if (iStatus < 0) { // invalid status
									TraceLog.debug(LptPrintManager.logTag,
											"[%s]: statusControl poll mode",
											methodName);

									lptControlPacket = new SysCmdClassLpt.SysFuncLptControlRequest(ScCmdLpt.CTRL_GET_STATUS);
									dataSCFuncRequestResponse = LptPrintManager.sendRequestBlocking(currentPacket.function, lptControlPacket);

									if (dataSCFuncRequestResponse == null) {
										TraceLog.debug(LptPrintManager.logTag, "[%s]: statusControl dataSCFuncRequestResponse == null", methodName);
										break;
									}

									String responseString = Ab.toHStr(dataSCFuncRequestResponse.bytes);
									TraceLog.debug(LptPrintManager.logTag, "[%s]: statusControl poll mode, response data 0x%s", methodName, responseString);

									// get the status value
									if (dataSCFuncRequestResponse.bytes == null
											|| dataSCFuncRequestResponse.bytes.length != 4) {
										// Any response that is not exactly 4 bytes ends the wait
										// with no status. The latest-status check below then falls
										// back to 4.
										if (dataSCFuncRequestResponse.bytes == null) {
											TraceLog.debug(LptPrintManager.logTag,
													"[%s]: statusControl dataSCFuncRequestResponse.mResponseData == null",
													methodName);
										} else if (dataSCFuncRequestResponse.bytes.length != 4) {
											TraceLog.debug(
													LptPrintManager.logTag,
													"[%s]: statusControl dataSCFuncRequestResponse.mResponseData.length != 4",
													methodName);
										}
										break;
									}

									// status is little-endian in bytes 2 and 3
									iStatus = 0;
									// Example: bytes[2]=0x05 and bytes[3]=0x20 give 0x2005, which
									// has the buffer-high bit set and a low byte of 5.
									for (int i = 0; i < 2; i++) {
										iStatus |= ((int) dataSCFuncRequestResponse.bytes[2 + i] & 0xFF) << (i * 8);
									}

									// If the alert callback stored a value in the meantime, that
									// value is kept.
									setLptStatusValueIfInvalid(iStatus);
								}

								TraceLog.debug(LptPrintManager.logTag,
										"[%s]: statusControl printer status %d(0x%04X)",
										methodName, iStatus, iStatus);

								// The high byte stays unshifted, so 0x2000 tests its bit 5.
								iStatusHighByte = iStatus & 0xFF00;

								// check printer buffer high at status high byte;
								// while the buffer is high, keep polling until timeout
								if ((iStatusHighByte & ScCmdLpt.K_LptBufHigh) != 0) {
									TraceLog.debug(
											LptPrintManager.logTag,
											"[%s]: iStatusHighByte %d(0x%04X) is KLptTest.K_LptBufHigh %d(%04X)"
											,
											methodName,
											iStatusHighByte, iStatusHighByte,
											ScCmdLpt.K_LptBufHigh, ScCmdLpt.K_LptBufHigh);
								} else {
									flagContinue = true;
								}

								// check printer status low byte
								iStatusLowByte = iStatus & 0xFF;

								// Low bytes 1 to 3 end the job. Low byte 4 triggers a restart and
								// polling goes on. Other values lead to no action here.
								switch (iStatusLowByte) {
									case ScCmdLpt.K_LptErrTempHigh:
									case ScCmdLpt.K_LptErrVoltLow:
									case ScCmdLpt.K_LptErrPaperout:
									{
										TraceLog.debug(LptPrintManager.logTag,
												"%s:Error[%X]", methodName, iStatusLowByte);

										// print cannot continue
										flagErrorTerminate = true;
										flagContinue = true; // exit loop
										break;
									}

									// critical error, need restart
									case ScCmdLpt.K_LptErrPrint:
										TraceLog.debug(LptPrintManager.logTag,
												"[%s]: Error[%X]", methodName, iStatusLowByte);
										restartLptIfError(currentPacket.function);
										// Reset even when the buffer is not high, so polling goes
										// on after the restart until the status changes or the 10
										// s run out.
										flagContinue = false;
										break;

									default:
										break;
								}

								if (flagContinue) {
									break; // break while loop
								}

								// Once 10 s have passed, the loop ends with the buffer-high bit
								// possibly still set. The check below then reports an error.
								timeDiff = System.currentTimeMillis() - timeStart;
								if (timeDiff < KSingleStatusMaxLatency) {
									TraceLog.debug(LptPrintManager.logTag,
											"[%s]: wait printer status ready ...",
											methodName);
									Thread.sleep(KStatusCheckWaitTime);
								}

								// check timeout for single
								if (timeDiff >= KSingleStatusMaxLatency) {
									break;
								}
							}

							// print cannot continue
							if (flagErrorTerminate) {
								TraceLog.debug(
										LptPrintManager.logTag,
										"[%s]: error, flagErrorTerminate, iStatusHighByte 0x%04X, iStatusLowByte 0x%04X, statusControl 0x%04X"
										, methodName, iStatusHighByte, iStatusLowByte, iStatus);

								// In error, stop print immediately
								if (currentPacket.callback != null) {
									byte[] aResponseData = new byte[2];
									// The reply is {high byte, low byte}. For example, status
									// 0x2001 gives {0x20, 0x01}.
									aResponseData[0] = (byte) ((iStatusHighByte >> 8) & 0x00FF);
									aResponseData[1] = (byte) ((iStatusLowByte) & 0x00FF);

									try {
										currentPacket.callback
												.onReplyComplete(aResponseData);
									} catch (Exception ex) {
										TraceLog.debug(
												LptPrintManager.logTag,
												"[%s]: ex, : " + ex.toString(),
												methodName);
									}
								}
								// leave the fragment loop
								break;
							}

							// check last status again after check multiple status
							int iLatestStatus = -1;
							// Read again because the alert callback may have updated the status
							// during the wait.
							iLatestStatus = getLptStatus();
							if (iLatestStatus < 0) { // invalid status
								iLatestStatus = iStatus;
							} else {
								int iLatestStatusLowByte = iLatestStatus & 0xFF;

								// Restarts only when the buffer is not high and the latest low
								// byte is 4.
								if (((iStatusHighByte & ScCmdLpt.K_LptBufHigh) == 0)
										&&
										(iLatestStatusLowByte == ScCmdLpt.K_LptErrPrint))
								{
									TraceLog.debug(LptPrintManager.logTag,
											"[%s]: iLatestStatusLowByte Error[%X]",
											methodName, iLatestStatusLowByte);
									restartLptIfError(currentPacket.function);
									iLatestStatus = getLptStatus();
								}
							}

							if (iLatestStatus < 0) { // invalid status
								TraceLog.debug(LptPrintManager.logTag, "[%s]: latestStatusControl %d < 0", methodName, iLatestStatus);
								// With still no status, 4 is put in its place for the error check
								// below.
								iLatestStatus = 4;
							}

							TraceLog.debug(LptPrintManager.logTag,
									"[%s]: latest printer status %d(0x%04X)",
									methodName, iLatestStatus, iLatestStatus);

							// check printer status
							if (((iStatusHighByte & ScCmdLpt.K_LptBufHigh) != 0) // printer buffer high
									||
									(PrinterStatus.isInStatusError(iLatestStatus)) // printer error
							)
							{
								// A buffer-high bit that is still set here means the 10 s status
								// wait ran out.
								TraceLog.debug(
										LptPrintManager.logTag,
										"[%s]: error, iStatusHighByte 0x%04X, iStatusLowByte 0x%04X, latestStatusControl 0x%04X"
										, methodName, iStatusHighByte, iStatusLowByte, iLatestStatus);

								// In error, stop print immediately
								if (currentPacket.callback != null) {
									byte[] aResponseData = new byte[2];
									aResponseData[0] = (byte) ((iStatusHighByte >> 8) & 0x00FF);
									aResponseData[1] = (byte) ((iStatusLowByte) & 0x00FF);

									try {
										currentPacket.callback
												.onReplyComplete(aResponseData);
									} catch (Exception ex) {
										TraceLog.debug(LptPrintManager.logTag, "[%s]: ex, : " + ex.toString(), methodName);
									}
								}

								// leave the fragment loop
								break;
							} else { // continue print
								TraceLog.debug(LptPrintManager.logTag, "[%s]: [lptPrintRequest]", methodName);

								dataSCFuncRequestResponse = LptPrintManager.sendRequestBlocking(currentPacket.function, lptPrintPacket);

								if (dataSCFuncRequestResponse == null) {
									TraceLog.debug(LptPrintManager.logTag, "[%s]: SendSCFuncRequestBlk, print dataSCFuncRequestResponse == null", methodName);
									// check if callback available
									if (currentPacket.callback != null) {
										try {
											currentPacket.callback.onReplyComplete(null);
										} catch (Exception ex) {
											TraceLog.debug(LptPrintManager.logTag, "[%s]:, ex: " + ex.toString(), methodName);
										}
									}
									break;
								} else if (dataSCFuncRequestResponse.secondValue != null
										&& dataSCFuncRequestResponse.secondValue.intValue() != 6) {
									// Only an acknowledgement of 6 lets printing go on. A null
									// send code is accepted.
									TraceLog.debug(LptPrintManager.logTag,
											"[%s]: SendSCFuncRequestBlk, print dataSCFuncRequestResponse.mOnSendCompleteReturnCode %d != KScf.KOnSendComplete_ack %d"
											, methodName, dataSCFuncRequestResponse.secondValue, 6);
									// check if callback available
									if (currentPacket.callback != null) {
										try {
											currentPacket.callback.onReplyComplete(null);
										} catch (Exception ex) {
											TraceLog.debug(LptPrintManager.logTag, "[%s]:, ex: " + ex.toString(), methodName);
										}
									}
									break;
								}

								// Counts the fragments sent. A count of 0 at the end means nothing
								// was printed.
								countPrintSegment++;

								// get another print fragment to do loop again
								continue;
							}
						}

						// no more fragments: wait until the printer has finished
						waitPrintFinish();

						// onReplyComplete() is called once after all fragments are printed
						if (currentPacket.callback != null) {
							// Reached only when getSysFuncLptPrintRequestData has no more rows,
							// after waitPrintFinish has returned.
							try {
								if (countPrintSegment == 0) {
									TraceLog.debug(LptPrintManager.logTag, "[%s]: countPrintSegment == 0 for onReplyComplete", methodName);

									// send 1 in the 1st data, i.e. nothing printed
									currentPacket.callback.onReplyComplete(new byte[] { 1, 0 });
								} else {
									// {0, 0} reports that at least one fragment was printed.
									currentPacket.callback.onReplyComplete(new byte[] { 0, 0 });
								}
							} catch (Exception ex) {
								TraceLog.debug(LptPrintManager.logTag, "[%s]: ex: " + ex.toString(), methodName);
							}
						}

						break; // finish print for requested picture
					} // while outer

					// Runs after every exit from the fragment loop, including errors and
					// cancellation.
					stopLptAlert(currentPacket.function, iAlertRequestId);
				}
			} catch (InterruptedException ex) {
				// An interrupt during wait or sleep ends the worker for good.
				synchronized (lock) {
					interruptFlag = true;
				}
			}

			synchronized (lock) {
				running = false;
			}
		}

		private void resetCurrentPacket() {
			currentPacket = null;
		}

		private int startLptAlert(SCFunction function) {
			String methodName = "lptAlertStart";
			SysCmdClassLpt.SysFuncLptAlertRequest lptAlertPacket = null;
			ScfRequestCallback scfcallback = null;
			int iAlertRequestId;
			lptAlertPacket = new SysCmdClassLpt.SysFuncLptAlertRequest();
			// start alert and set call back
			scfcallback = new ScfRequestCallback() {
				@Override
				public void onReplyComplete(byte[] aResponseData) {
					super.onReplyComplete(aResponseData);
					String methodName = "lptAlertStart:onReplyComplete";
					// Replies shorter than 2 bytes are ignored.
					if (Ab.nnLen(aResponseData) >= 2) {
						short status = new SysCmdClassLpt.SysFuncLptAlertResponse(aResponseData).getStatus();
						TraceLog.debug(LptPrintManager.logTag, "%s:Status[0x%04X]",
								methodName, status);
						// The mask keeps the value non-negative. For example, short 0xA001
						// (-24575) becomes 40961, so getLptStatus callers do not read it as
						// invalid. Unlike polling, this always overwrites.
						LptPrintManager.this.setLptStatusValue(0x0000FFFF & status);
					}
				}
			};// end call back
			iAlertRequestId = function.SendSCFuncRequest(
					lptAlertPacket, scfcallback);
			TraceLog.debug(LptPrintManager.logTag, "[%s] %d", methodName,
					iAlertRequestId);
			return iAlertRequestId;
		}

		private void stopLptAlert(SCFunction function, int aIAlertRequestId) {
			String methodName = "lptAlertStop";
			int iAlertRequestId = aIAlertRequestId;

			TraceLog.debug(LptPrintManager.logTag, "[%s] %d", methodName,
					iAlertRequestId);

			// Ids of 0 or less were never registered, so there is nothing to cancel.
			if (iAlertRequestId > 0) {
				function.SendSCFuncCancel(
						iAlertRequestId, new ScfCancelCallback() {
							@Override
							public void onCancelComplete(int aRtRequestCancel) {
								super.onCancelComplete(aRtRequestCancel);
							}
						});
			}
		}

		/**
		 * Polls every 500 ms for up to 5000 ms (at most 10 checks). It returns on "not printing",
		 * on cancel or on timeout, and reports none of these.
		 */
		private void waitPrintFinish() {
			String methodName = "waitPrintFinish";
			long timeWaited = 0;

			long statusWaitMaxLatency = 5000;
			long statusWaitTime = 500; // 500 ms wait
			int iStatus = -1;

			TraceLog.debug(LptPrintManager.logTag, "[%s] start", methodName);

			try {
				do {
					if (isCancelled()) {
						break;
					}

					iStatus = getLptStatus();
					if (PrinterStatus.isPrinting(iStatus) == false) { // not printing
						// done
						TraceLog.debug(
								LptPrintManager.logTag,
								"[%s] is in done status %d(0x%04X)",
								methodName, iStatus, iStatus);
						break;
					} else {
						// printing need continue wait
						TraceLog.debug(LptPrintManager.logTag,
								"[%s] wait ... ", methodName);
					}

					Thread.sleep(statusWaitTime);
					timeWaited += statusWaitTime;
				} while (timeWaited < statusWaitMaxLatency);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			TraceLog.debug(LptPrintManager.logTag, "[%s] finish", methodName);
		}

	}

	// utility class
	// responsible for return data in one function call
	static class BlockingRequestHolder {
		/**
		 * The done flag lets the caller skip waiting when the callback has already finished before
		 * wait is reached.
		 */
		public Object lock = new Object();
		public boolean done = false;
		public OptionalIntData response = null;

		public BlockingRequestHolder() {
			response = new OptionalIntData();
		}
	}

	/*
	 * Sends a request and blocks until it is acknowledged or replied
	 */
	public static OptionalIntData sendRequestBlocking(SCFunction aSCFunction, ScfRequest aScfRequest) {
		// firstValue holds the request id (no wait when 0 or less), secondValue the send code and
		// bytes the reply. Returns after a send code other than 6, after an ack for a request that
		// has no response, or after the reply.
		final BlockingRequestHolder holder = new BlockingRequestHolder();

		final ScfRequest request = aScfRequest;

		ScfRequestCallback callback = new ScfRequestCallback() {
			// notifyAll before setting done is fine because the waiter cannot resume until
			// holder.lock is released.
			private void notifyDone() {
				holder.lock.notifyAll();
				holder.done = true;
			}

			@Override
			public void onSendComplete(int aOnSendCompleteReturnCode) {
				synchronized (holder.lock) {
					holder.response.secondValue = aOnSendCompleteReturnCode;
					if (aOnSendCompleteReturnCode != 6) {
						// request failed
						TraceLog.debug(LptPrintManager.logTag,
								"onSendComplete returnCode " + aOnSendCompleteReturnCode + " != " + 6);
						notifyDone();
						return;
					}
					// test for requests that need NO reply,
					// do notify here
					if (request.getHasResponse() != true) {
						// no more waiting item
						notifyDone();
					}
				}
			}

			@Override
			public void onReplyComplete(byte[] aResponseData) {
				String methodName = "onReplyComplete";
				synchronized (holder.lock) {
					// Requests without a response were already released in onSendComplete.
					if (request.getHasResponse() != true) {
						TraceLog.debug(LptPrintManager.logTag,
								"%s, aRequest.getHasResponse expects no response", methodName);
						return;
					}
					if (aResponseData == null) {
						TraceLog.debug(LptPrintManager.logTag,
								"%s, respData == null", methodName);
					}
					holder.response.bytes = aResponseData;
					notifyDone();
				}
			}
		};

		// The lock is held across the send, so a callback on another thread blocks until wait
		// releases it. A callback on this thread re-enters the lock and sets done.
		synchronized (holder.lock) {
			holder.response.firstValue = aSCFunction.SendSCFuncRequest(aScfRequest, callback);
			if (LptPrintManager.isPositive(holder.response.firstValue) && !holder.done) {
				// wait until all data is set from callback
				try {
					// An interrupt returns whatever the callbacks have filled in so far.
					holder.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (LptPrintManager.isPositive(holder.response.firstValue) == false) {
			// request failed
			TraceLog.debug(LptPrintManager.logTag,
					"SendSCFuncRequest_blocking, request NOT success " + holder.response.firstValue);
		}
		return holder.response;
	}

	/**
	 * Builds the next fragment, starting at rowOffset and taking at most maxRowsPerFragment of the
	 * totalRows rows, each widthBits wide.
	 */
	private SysCmdClassLpt.SysFuncLptPrintRequest getSysFuncLptPrintRequestData(
			LptPrintJob aDataLptPrint) {

		String methodName = "getSysFuncLptPrintRequestData";

		if (aDataLptPrint == null) {
			TraceLog.debug(LptPrintManager.logTag,
					"%s: aDataLptPrint == null", methodName);
			return null;
		}

		// Returns null once every row has been taken, and straight away when totalRows is 0.
		if (aDataLptPrint.rowOffset >= aDataLptPrint.totalRows) { // finished
			return null;
		}

		int iPrintHeightOffset = aDataLptPrint.rowOffset;
		int iPrintWidth = aDataLptPrint.widthBits; // value of aWidth
		// Example: width 384 gives 48 bytes per row. With maxRowsPerFragment 100 and totalRows 250,
		// the fragments are 100, 100 and 50 rows, and the third starts at byte 200*48=9600 with
		// length 2400. Bits beyond a multiple of 8 are dropped.
		int iBytesPerDataRow = iPrintWidth / 8; // width in bits to width in bytes;
		int iIndex = iPrintHeightOffset * iBytesPerDataRow;

		// rows in one print request, limited by the buffer height
		int iRows = aDataLptPrint.totalRows > aDataLptPrint.maxRowsPerFragment ? aDataLptPrint.maxRowsPerFragment : aDataLptPrint.totalRows;
		// iRows above is the smaller of maxRowsPerFragment and totalRows. This clips the last
		// fragment to the rows that remain.
		if (iPrintHeightOffset + iRows > aDataLptPrint.totalRows) {
			// only the remaining rows
			iRows = aDataLptPrint.totalRows - iPrintHeightOffset;
		}

		// get data;
		byte[] iArr = new byte[iRows * iBytesPerDataRow];
		Ab.copy(aDataLptPrint.payload, iIndex, iArr, 0, iArr.length);

		TraceLog.debug(
				LptPrintManager.logTag,
				"%s: mPrintHeightOffset/totalHeight %d/%d, width %d, height %d, data length %d",
				methodName, aDataLptPrint.rowOffset, aDataLptPrint.totalRows,
				iPrintWidth, iRows, iArr.length);

		// The offset is advanced after this packet is built, so the next call returns the next
		// slice.
		SysCmdClassLpt.SysFuncLptPrintRequest lptPrintPacket = new SysCmdClassLpt.SysFuncLptPrintRequest(iRows, iBytesPerDataRow, iArr);

		// after create new packet data, update row offset
		aDataLptPrint.rowOffset += iRows;

		return lptPrintPacket;
	}
}
