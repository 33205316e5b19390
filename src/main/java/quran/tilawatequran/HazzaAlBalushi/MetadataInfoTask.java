package quran.tilawatequran.HazzaAlBalushi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from an on-demand track's own metadata (its http(s) or file URL).
 * A TrackInfoListener gets the TrackInfo, or null when the track can't be read. A
 * RemoteInfoTask.Callback gets null: a file has no listener statistics.
 */
class MetadataInfoTask extends RemoteInfoTask {
    /**
     * Null when built with a Callback; onPostExecute then hands the result to RemoteInfoTask.
     */
    private final TrackInfoListener listener;

    MetadataInfoTask(RemoteInfoTask.Callback callback) {
        super(callback);
        listener = null;
    }

    MetadataInfoTask(TrackInfoListener listener) {
        // No callback in this mode: results go only to the listener.
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad or unreadable source throws a RuntimeException, e.g. IllegalArgumentException;
            // the catch turns it into a null result.
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a tag the file lacks, so any field may be null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Always released, even after a failure; an error here is dropped because the
                // result is already decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Expects a String URL; anything else throws ClassCastException, which doInBackground turns
     * into null.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(Object result) {
        // Exactly one receiver gets the result: the listener if set, otherwise the callback.
        if (listener != null) {
            listener.onTrackInfo((TrackInfo) result);
        } else {
            super.onPostExecute(result);
        }
    }
}
