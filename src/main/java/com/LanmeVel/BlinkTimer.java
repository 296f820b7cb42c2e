package com.LanmeVel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between {@link #start()} and {@link #stop()};
 * the stations use it to blink their time text.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** The first tick comes one interval from now. Starting a running timer restarts it. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** No tick runs after this until the next start. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
