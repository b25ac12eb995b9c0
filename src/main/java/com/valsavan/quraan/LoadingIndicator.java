package com.valsavan.quraan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread, from start() until stop(). The screens
 * use it to blink the current time while playback is paused or a playlist is loading.
 */
final class LoadingIndicator {
    /** Time between two runs, in milliseconds */
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable;

    private boolean running = false;

    /** Runs the runnable and schedules the next run */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    LoadingIndicator(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts the runs; the first comes after half a second. Starting a running indicator does
     * nothing.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    /**
     * Stops the runs.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
