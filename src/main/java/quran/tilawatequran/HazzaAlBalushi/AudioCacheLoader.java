package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the files folder into a new map, registers the map
 * under that name with AudioCacheService, and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /** Set when the service is destroyed while a load runs. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() so a load still running sees it and leaves the registry
        // alone.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
        String result = "LOADED";
        try {
            // No delete listener: an item dropped past capacity while reading still has its file
            // deleted, but no one hears of it.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
            cache.readFrom(this, filename);
            // Checked only after the whole read; a cancelled load still reads the file but
            // registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(filename, cache);
            }
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, or a missing file would read as ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get FILENAME and
        // MERGE_AND_DELETE back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
