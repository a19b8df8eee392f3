/*
 * Tests two thread base classes by subclassing them and watching the worker thread through mTask.
 * Sleeper checks that ThreadBase's sleep, which waits in steps of mSleepMs, ends early when
 * cancel() is called. Counter records BClassThread's callbacks so the test can check their order:
 * init, then loop with each state the previous loop returned, then finish. It also checks how
 * stop() behaves while setStopNotAllow holds.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    static class Sleeper extends ThreadBase {
        /**
         * Volatile because the worker thread writes it and the test thread reads it.
         */
        volatile boolean done;

        @Override
        public void doThread() {
            mSleepMs = 10;
            // Without a cancel this would hold the thread for a minute. done is set only after
            // sleep returns, so a true value proves that the sleep came back early.
            sleep(60_000);
            done = true;
        }
    }

    static class Counter extends BClassThread {
        /**
         * Filled on the worker thread. The test reads it only after joining that thread, and the
         * join makes the writes visible.
         */
        final List<String> calls = new ArrayList<>();
        volatile boolean stopAt3;

        @Override protected void init() { calls.add("init"); }
        @Override protected int loop(int state) {
            calls.add("" + state);
            // The states run 0, 1, 2, 3 and then stay at 3. With stopAt3 set, returning -1 at
            // state 3 ends the loop, which gives exactly init, 0, 1, 2, 3, finish.
            return (state == 3 && stopAt3) ? -1 : Math.min(state + 1, 3);
        }
        @Override protected void finish() { calls.add("finish"); }
    }

    @Test
    public void threadBaseRunsUntilCancelled() throws Exception {
        Sleeper s = new Sleeper();
        assertFalse(s.isRunning());
        s.start();
        assertTrue(s.isRunning());
        Thread.sleep(50);
        assertTrue(s.isRunning());
        assertTrue(s.cancel());
        // The sleep notices the cancel within one 10 ms step.
        s.mTask.join(2000);
        assertTrue(s.done);
        assertFalse(s.isRunning());
        assertTrue(s.isCancelled());
    }

    @Test
    public void bClassThreadLoopsStatesUntilStop() throws Exception {
        Counter c = new Counter();
        // A Counter that was never started already counts as finished, and stop() on it gives -1.
        assertTrue(c.isFinished());
        assertEquals(-1, c.stop());
        assertEquals(10, c.setLoopSleepTime(0));
        assertEquals(1, c.setLoopSleepTime(1));
        c.stopAt3 = true;
        c.start();
        Thread t = c.mTask;
        t.join(2000);
        assertEquals(List.of("init", "0", "1", "2", "3", "finish"), c.calls);
        assertTrue(c.isFinished());

        c.calls.clear();
        c.stopAt3 = false;
        // Starting the same object again runs a new worker, so mTask is read again to join the
        // second run.
        c.start();
        t = c.mTask;
        // While stopping is disallowed, stop() is refused with -1 and records no stop request. The
        // loop stays at state 3 and is still running 50 ms later.
        assertTrue(c.setStopNotAllow(true));
        assertEquals(-1, c.stop());
        assertFalse(c.isStopRequested());
        Thread.sleep(50);
        assertFalse(c.isFinished());
        c.setStopNotAllow(false);
        // Once stopping is allowed again, stop() gives 0 and the loop ends with finish. More than
        // six entries shows that state 3 looped several times before the stop.
        assertEquals(0, c.stop());
        t.join(2000);
        assertTrue(c.isFinished());
        assertEquals("finish", c.calls.get(c.calls.size() - 1));
        assertTrue(c.calls.size() > 5);
    }
}
