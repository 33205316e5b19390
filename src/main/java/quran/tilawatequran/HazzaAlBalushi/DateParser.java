package quran.tilawatequran.HazzaAlBalushi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 (RSS, "Tue, 10 Jun 2003 04:00:00 GMT") and ISO 8601 (Atom,
 * "2003-06-10T04:00:00Z", "2003-06-10").
 */
public final class DateParser {
    /**
     * Tried in order, and only a match that takes the whole text counts, e.g. "2003-06-10" only
     * fits the last pattern.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * Returns null when the text fits none of the forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // Only ISO date-times have 'T' at index 10, e.g. "2003-06-10T04:00:00.5+02:00" becomes
        // "2003-06-10T04:00:00+0200"; RFC 822 text is left as it is.
        if (s.length() > 10 && s.charAt(10) == 'T') {
            // ISO: fractions of a second are dropped, and "Z" or "+hh:mm" become "+0000" or
            // "+hhmm" for the Z pattern letter.
            s = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // A new SimpleDateFormat per try, since one instance must not be shared across
            // threads; Locale.US keeps English day and month names on any device.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(s, position);
            // Only a pattern that takes the whole text counts.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
