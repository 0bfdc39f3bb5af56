package com.E.L.I.lab.dev3939.andapps070;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens blink
 * the current time with it while playback is paused.
 */
public class BlinkTimer {
    /**
     * In milliseconds, the unit postDelayed takes.
     */
    private static final int INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            // The task is reposted only after it has run, so runs stay one interval apart however
            // long the task takes.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again restarts the interval rather than adding a second run.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
