package quran.tilawatequran.HazzaAlBalushi;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Each runs off the UI thread on one parameter (a URL or an
 * AssetFileDescriptor) and hands a ListenerStats result, or null, to the callback.
 */
abstract class RemoteInfoTask extends AsyncTask<Object, Void, Object> {

    interface Callback {
        void gotInfo(ListenerStats stats);
    }

    private final Callback callback;

    RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A subclass that reports through a listener of its own passes null here and skips this
        // path.
        if (callback != null) {
            // Any other result, such as null after a failed lookup, reaches the callback as null.
            callback.gotInfo(result instanceof ListenerStats ? (ListenerStats) result : null);
        }
    }
}
