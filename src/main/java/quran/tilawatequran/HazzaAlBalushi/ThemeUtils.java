package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads styles out of the current theme.
 */
public final class ThemeUtils {

    /**
     * The style or resource the theme attribute points to, 0 when the theme lacks it.
     */
    public static int getThemeAttr(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // Resolves references; an attribute holding a plain value rather than a resource yields
        // resourceId 0.
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /**
     * The text color of a (toolbar) theme style, for colorFromStyle.
     */
    public static TypedArray getThemeStyle(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
    }

    // White when the style sets no text color.
    public static int colorFromStyle(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        // Recycles the array, so each array from getThemeStyle may be passed here only once and
        // not used afterwards.
        style.recycle();
        return color;
    }
}
