package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05".
     */
    public static String format(int ms) {
        // Truncates to whole seconds: 1999 ms gives "0:01".
        int s = ms / 1000;
        // 3725000 ms gives 3725 s, shown as "1:02:05".
        return (s >= 3600) ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String formatDuration(int seconds) {
        // seconds must stay below 2147484 (about 24.8 days) for the product to fit an int.
        return format(seconds * 1000);
    }

    /**
     * fmt takes the two sizes as %1$s (done) and %2$s (total).
     */
    public static String formatProgressMessage(Context context, long progressBytes, long totalBytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * fmt takes the size as %1$s.
     */
    public static String formatBytesMessage(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    // Whole kilobytes, so byte counts fit a ProgressBar's int range.
    public static int toKilobytes(long bytes) {
        // 1536 bytes gives 1; the int holds sizes up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}
