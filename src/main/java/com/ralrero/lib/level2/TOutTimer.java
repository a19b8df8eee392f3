/*
 * Runs a task once after a delay on the main thread, through a Handler bound to the main looper,
 * whichever thread calls restart. restart cancels anything pending and posts the task anew, so
 * repeated calls push the deadline back. waiting is true from posting until the task has run or
 * cancel is called.
 */
package com.ralrero.lib.level2;

import android.os.Handler;
import android.os.Looper;

public class TOutTimer {
    private static final String TAG = TOutTimer.class.getSimpleName();
    private boolean waiting;
    private Handler handler;
    private Runnable task;
    private long delayMs;

    public TOutTimer() {
        this(-1, null);
    }

    public TOutTimer(long delayMs, Runnable task) {
        this.handler = new Handler(Looper.getMainLooper());
        this.task = task;
        this.delayMs = delayMs;
        this.waiting = false;
    }


    public synchronized int restart() {
        final String FUNC = "restart";

        // A zero delay is allowed; a negative delay or a null task returns -1 and leaves a task
        // already pending in place.
        if (this.delayMs >= 0 && this.task != null) {
            // タイマーキャンセル
            cancel();

            // 定刻のタスクを終了した後にisTaskWaitingをfalseに変更する処理
            // The task as scheduled now; a later restart(delay, null) does not change what runs.
            final Runnable scheduled = this.task;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    scheduled.run();
                    waiting = false;
                }
            };

            // 最後の定刻タスクを再登録
            this.waiting = true;
            this.handler.postDelayed(runnable, this.delayMs);

            return 0;
        } else {
            // invalid delay or no task
            Log.e(TAG, "%s:Invalid Param", FUNC);
            return -1;
        }
    }

    public synchronized int restart(long delayMs, Runnable task) {
        this.delayMs = delayMs;
        this.task = task;
        return restart();
    }

    public synchronized int cancel() {
        // A null token removes every callback on this instance's own handler, and only this timer
        // posts to that handler.
        this.handler.removeCallbacksAndMessages(null);
        this.waiting = false;
        return 0;
    }

    public boolean isTaskWaiting() {
        return waiting;
    }
}
