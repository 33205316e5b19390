package quran.tilawatequran.HazzaAlBalushi;

/**
 * Told of every status set on an AudioCacheMap, with the url as key.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
