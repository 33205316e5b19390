package quran.tilawatequran.HazzaAlBalushi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad and analytics hook. No ad network exists here: no ad is ever shown,
 * the ad layout stays empty and nothing is tracked.
 */
public final class ActivityTracker {
    // With no ad to show first, the action runs at once.
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    /**
     * Leaves adLayout untouched, so it keeps whatever the screen's layout put in it.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    /**
     * Nothing is held per screen, so there is nothing to release when one stops.
     */
    public static void activityStopped(Activity activity) {
    }
}
