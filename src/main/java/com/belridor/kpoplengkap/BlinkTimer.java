/*
 * Repeats a task on the main looper every 500 ms: each tick runs the task, then re-posts itself.
 * start posts the first tick at once, and stop removes the pending one.
 */
package com.belridor.kpoplengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduling after the task runs makes the interval count from the end of each run.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
