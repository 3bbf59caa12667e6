/*
 * Makes a view blink with a runnable that reschedules itself on the main looper. start schedules
 * the first tick half a second later, each tick runs the toggle and posts itself again, and stop
 * removes the pending tick.
 */
package com.velroria.lagucinta;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every half second while started, to make a view blink. */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Removing first means repeated start calls never run two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
