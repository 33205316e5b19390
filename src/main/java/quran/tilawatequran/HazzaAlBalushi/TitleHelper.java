package quran.tilawatequran.HazzaAlBalushi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes (class names
 * relative to the package).
 */
public final class TitleHelper {

    /**
     * The manifest label of the activity at index, or the app's label when index is not in the
     * list.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        // An index outside the list, including the -1 from activityIndex, goes straight to the
        // app's label.
        if (index >= 0 && index < classes.length) {
            try {
                String pkg = context.getPackageName();
                // Each entry is joined to the package with a dot, so it must not repeat the
                // package name.
                return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /**
     * The index of the context's own activity in the list, -1 when it is not listed. The list
     * screen keeps it (in its activityIndex field) for getTitle.
     */
    public static int activityIndex(Context context) {
        // Compares simple names only, so an entry with a sub-package never matches here.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getSimpleName());
    }
}
