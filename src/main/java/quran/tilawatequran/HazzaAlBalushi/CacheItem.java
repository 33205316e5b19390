package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;

/**
 * One url in the audio cache: its local file, state, playback progress (ms) and the pinned flag,
 * which is set while the file is stored locally.
 */
public class CacheItem {

    /**
     * Each state holds a string resource id, not the text, so the label is resolved only when
     * shown.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /**
         * Resolved through the given Context, so the text follows the current language of the
         * resources.
         */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    public String uri;
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /**
     * Empty, never null, while no local file exists, so callers can test its length without a null
     * check.
     */
    public String localPath = "";
    /**
     * Starts at 0 for a new item.
     */
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /** A new item with no url, state NONE and no local file. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
