/*
 * Checks TOutTimer on Robolectric's paused main looper, where idleFor moves the looper's clock
 * forward and runs whatever falls due. The task helper counts its runs and records isTaskWaiting()
 * as seen from inside the task. The tests pin down the return codes: 0 for an accepted call and -1
 * for a refused one.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TOutTimerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh timer and runs
     * at 0.
     */
    private final TOutTimer timer = new TOutTimer();
    private int runs;
    /**
     * Sampled inside the task. The first test expects it to be true there, although the timer
     * reports false once the task has returned.
     */
    private boolean waitingInTask;

    private void task() {
        runs++;
        waitingInTask = timer.isTaskWaiting();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firesOnceAfterDelay() {
        // Nothing has been scheduled yet, so the no-argument restart has no task to reschedule and
        // gives -1.
        assertEquals(-1, timer.restart());
        assertEquals(0, timer.restart(1000, this::task));
        assertTrue(timer.isTaskWaiting());
        idleFor(999);
        assertEquals(0, runs);
        // 999 + 1 = 1000 ms: the task runs on exactly the millisecond it was due, and not one
        // earlier.
        idleFor(1);
        assertEquals(1, runs);
        assertTrue(waitingInTask);
        assertFalse(timer.isTaskWaiting());
        // A further 5000 ms adds no runs: the task fires once and does not repeat.
        idleFor(5000);
        assertEquals(1, runs);
    }

    @Test
    public void restartAndCancelDropPendingTask() {
        assertEquals(0, timer.restart(1000, this::task));
        idleFor(600);
        // A restart at 600 ms moves the due time to 600 + 1000 = 1600 ms. So at 1200 ms nothing
        // has run, and by 1600 ms the task has run once.
        assertEquals(0, timer.restart());
        idleFor(600);
        assertEquals(0, runs);
        idleFor(400);
        assertEquals(1, runs);
        // After the task has fired, a restart still gives 0. The cancel that follows leaves
        // nothing waiting, and 2000 more ms bring no further run.
        assertEquals(0, timer.restart());
        assertEquals(0, timer.cancel());
        assertFalse(timer.isTaskWaiting());
        idleFor(2000);
        assertEquals(1, runs);
        // A negative delay and a null task are both refused with -1.
        assertEquals(-1, timer.restart(-1, this::task));
        assertEquals(-1, timer.restart(10, null));
        assertFalse(timer.isTaskWaiting());
        // A refused restart leaves the pending task as it was.
        timer.restart(1000, this::task);
        assertEquals(-1, timer.restart(10, null));
        idleFor(1000);
        assertEquals(2, runs);
    }
}
