package com.ralrero.lib.level2;

/**
 * B-Class Thread Implementaion.
 *
 * Application usage:<ol>
 *  <li>Sub class this class
 *  <li>Override init(), loop(), and finish()
 *  <li>loop() period can be customized by calling setLoopSleepTime(). Default is 10ms.
 * </ol>
 *
 * Start/Stop:<ol>
 *  <li>start() --- To start the thread.
 *  <li>stop() ---- To request the thread to stop.
 *  <li>isFinished() To see execution finish.
 *  <li>isStopRequested() returns true if stop() has been called.
 *  <li>finish() is only called once when either stop() is called or loop() returns <0.
 * </ol>
 */
public abstract class BClassThread implements Runnable {
    /** Loop period in mil-seconds */
    protected int mLoopSleep = 10;

    /** Code reflecting what is the present state. The application can keep a number of states to utilize. */
    protected int mState;

    /** Flag indicating if stop() has been called. */
    protected volatile boolean mIsStopRequested;

    /** Flag indicating stopping is not allowed. isStopRequested will not be true. User must determine when to come out of the loop() cycle. */
    protected boolean mIsStopNotAllow;

    /** Thread object to hold the running Thread. */
    protected Thread mTask;

    /**
     * Initialization routine to prepare for the normal operational loop.
     */
    protected abstract void init();

    /**
     * Normal operational loop.
     *
     * Look at "state" to see what actions need to be performed. Recommend the similar operations be
     * grouped under the same state. For example, send 3 out of 5 messages under state 1 and
     * send the remaining 2 under state 2.
     *
     * @param state Indicates which state the caller is currently in.
     * @return A new state that the application wants to transition to. This will get
     *  fed back to the next call. To stop, return a value < 0.
     */
    protected abstract int loop(int state);

    /**
     * Transient resource clean/free up routine.
     */
    protected abstract void finish();

    /**
     * Change the loop() period.
     * @param loopSleepTime Loop transition period between loop() in mil-seconds.
     * @return Loop sleep in mil-seconds
     */
    protected int setLoopSleepTime(int loopSleepTime) {
        // Zero or negative values are ignored, and the current period is returned unchanged.
        if (loopSleepTime > 0)
            mLoopSleep = loopSleepTime;
        return mLoopSleep;
    }

    /**
     * Start the main operation in a new thread.
     */
    public void start() {
        // Resets state and flags on every call, but a thread is created only when none is running.
        // Calling start() during a run restarts the state at 0 on the same thread.
        mState = 0;
        mIsStopRequested = false;
        mIsStopNotAllow = false;
        if (mTask == null) {
            mTask = new Thread(this);
            mTask.start();
        }
    }

    /**
     * Request the main operation to stop. Has no effect while stopping is not allowed.
     * @return 0 if a stop has been requested, -1 otherwise.
     */
    public int stop() {
        // Only sets a flag, which the loop sees after the current loop() and its sleep. The result
        // also reflects any earlier request, so 0 can come back while stopping is not allowed.
        if (mTask != null && !mIsStopNotAllow)
            mIsStopRequested = true;
        return (mIsStopRequested)? 0 : -1;
    }

    /**
     * Has stop() been requested?
     * @return True if a stop has been requested.
     */
    public boolean isStopRequested() {
        return mIsStopRequested;
    }

    /**
     * Set whether stopping is allowed.
     * @param doNotStop True if stopping is not allowed, false if stopping is allowed.
     * @return New stop status
     */
    public boolean setStopNotAllow(boolean doNotStop) {
        mIsStopNotAllow = doNotStop;
        return mIsStopNotAllow;
    }

    /**
     * Is the Thread finished?
     * @return Completion status.
     */
    public boolean isFinished() {
        // Also true before start(), since mTask is set only there.
        return (mTask == null) ? true : false;
    }

    /**
     * Sleep with no Exception generating.
     * @param time2sleep Hold for time2sleep mil-seconds.
     */
    protected void sleep(long time2sleep) {
        // An interrupt is swallowed, so the sleep can end early.
        try {
            Thread.sleep(time2sleep);
        } catch (Exception e) {
        }
    }

    /**
     * Thread body: init(), then loop() until stopped or a negative state, then finish().
     */
    @Override
    public void run() {
        // init() runs on the new thread, before the first loop() call.
        this.init();
        // Checked only between iterations, so a stop takes effect at most one loop() plus one
        // sleep later. A negative state ends the run the same way.
        while (!isFinished() && !isStopRequested() && mState >= 0) {
            mState = loop(mState);
            this.sleep(mLoopSleep);
        }
        // finish() runs once here. mTask is then cleared, so isFinished() turns true and start()
        // may create a new thread.
        if (!isFinished()) {
            finish();
            mTask = null;
        }
    }

}
