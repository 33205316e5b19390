package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY into PATH as DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME (its registered map when there is one, else the file's contents) and saves
 * the file. Answers SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    /** Set when the service is destroyed while an update runs. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2, apart from AudioCacheSaver's 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                // With no registered map, the file is read into a temporary one and written back;
                // nothing is registered.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
                try {
                    cache.readFrom(this, filename);
                }
                catch (FileNotFoundException e) {
                    // a file not written yet starts empty
                }
            }
            // Path and pin are set before the status, so a status listener already sees both.
            // These are three separate locked calls.
            cache.setLocalPath(key, intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the change in memory: a cancelled update on a registered map still
            // changes that map, and only the write is skipped.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                cache.writeTo(this, filename);
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // putExtras echoes every extra, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
