package quran.tilawatequran.HazzaAlBalushi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop().
 */
public class BlinkScheduler {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkScheduler(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Posting again from inside run keeps it repeating; stop removes the pending post,
                // so a run already under way still finishes.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // A second start does not run the action twice as often.
        handler.removeCallbacks(tick);
        // The first run comes one period (500 ms) after start, not at once.
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
