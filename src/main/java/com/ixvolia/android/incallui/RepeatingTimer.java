/*
 * Keeps the task repeating by having each tick post itself again after the interval, with the
 * running flag and removeCallbacks together ending the chain on cancel.
 */
package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval until cancelled (the call duration clock).
 */
public class RepeatingTimer {

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    public void start(long intervalMillis) {
        // Cancelling first stops a restart from leaving two chains of ticks.
        cancel();
        this.intervalMillis = intervalMillis;
        running = true;
        // The first run is immediate; example: start(1000) runs the task now, then about once a
        // second, each gap counted from the end of the previous run.
        handler.post(tick);
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
