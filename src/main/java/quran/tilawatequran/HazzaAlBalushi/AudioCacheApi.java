package quran.tilawatequran.HazzaAlBalushi;

/**
 * Read access to the stored playback progress and the cache status of a url.
 */
public interface AudioCacheApi {
    /**
     * Keyed by the track url, the same key AudioCacheMap uses.
     */
    int getProgress(String url);

    CacheItem.CacheState getStatus(String url);
}
