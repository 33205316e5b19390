package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait (see ActivityTracker.runAfterAd).
 */
public class ActivityStarter implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whichever thread calls run(); ActivityTracker.runAfterAd calls it at once, on
        // the caller's thread.
        context.startActivity(intent);
    }
}
