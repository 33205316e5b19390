package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;

/**
 * Screen settings read from resources (res/values/screen.xml).
 */
public class ScreenUtils {
    /**
     * Whether grids add columns on screens wider than the base layout.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The screen width, in pixels, the layouts are designed for.
     */
    public static int getBaseLayoutWidth(Context context) {
        // Converted from the resource's unit to whole pixels for this device's density.
        return context.getResources().getDimensionPixelSize(R.dimen.base_layout_width);
    }
}
