/*
 * Calls the given step every 500 ms on the main looper's thread. Each run reposts itself, so the
 * loop keeps going until stop() removes the pending post.
 */
package com.mivorio.dev524178.app497720;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread twice a second from start() until stop(), to make a view blink.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable step) {
        loop = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() does not leave two loops running side by side.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
