/*
 * Base for a worker thread: start marks it running and runs this object on a new Thread, whose run
 * calls the subclass's doThread and then clears the running flag. Stopping is cooperative: cancel
 * only sets a volatile flag, which doThread must poll itself or notice through the sleep helpers,
 * and start never clears that flag.
 */
package com.ralrero.lib.level2;

public abstract class ThreadBase implements Runnable {
    private static final String TAG = ThreadBase.class.getSimpleName();
    protected Thread mTask;
    protected int mSleepMs;
    protected volatile boolean mIsCancelled;
    protected boolean mIsRunning;

    public ThreadBase() {
        mSleepMs = 300;
        mIsCancelled = false;
        setIsRunning(false);
    }

    private static final int DIV_MS = 1000;

    public abstract void doThread();

    public void run() {
        final String FUNC = "run";

        doThread();
        setIsRunning(false);
    }


    protected void sleep() { try {Thread.sleep(mSleepMs);} catch (Exception ex) { }}

    protected void sleep(long ms, boolean isChkCancel) {
        if (ms <= 0) { return;}
        // Sleeps in whole slices of mSleepMs, checking for cancel before each slice; e.g. 1000 ms
        // at 300 ms per slice gives 3 slices, 900 ms, and anything under 300 ms does not sleep at
        // all.
        long loopCnt = ms / mSleepMs;
        for (long i = 0; i < loopCnt;i++){
            if (!(isChkCancel) || !isCancelled()) {
                sleep();
            } else {
                break;
            }
        }
    }

    protected void sleepSec(int sec, boolean isChkCancel) { sleep(sec * DIV_MS, isChkCancel); }

    protected void sleep(long ms) { sleep(ms, true); }

    protected void sleepSec(int sec) { sleepSec(sec, true); }

    public synchronized void start() {
        setIsRunning(true);
        mTask = new Thread(this);
        mTask.start();
    }

    protected synchronized boolean setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
        return mIsRunning;
    }

    public boolean isRunning() { return mIsRunning;}

    public synchronized boolean cancel() {
        mIsCancelled = true;
        return mIsCancelled;
    }

    public boolean isCancelled() { return mIsCancelled; }
}
