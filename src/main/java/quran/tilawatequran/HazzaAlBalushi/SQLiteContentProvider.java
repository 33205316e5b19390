/*
 * Abstract content provider base with a private flag kept separately for each thread.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
