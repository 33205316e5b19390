package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the files
 * folder, and answers SAVED, CANCELLED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /** Set when the service is destroyed while a save runs. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.cache_saving))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the request is queued. Id 1 differs from
        // AudioCacheUpdater's 2, so their notifications do not replace each other.
        startForeground(1, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() so a save still queued sees it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
        // Looked up when the request's turn comes, so the map saved is the one registered at that
        // moment.
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "SAVED";
        // A cancelled save leaves the file as it was.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cache == null) {
            result = "ERROR";
        }
        else {
            try {
                cache.writeTo(this, filename);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        // Only FILENAME goes back, whereas the loader and the updater echo all of the request's
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", filename));
    }
}
