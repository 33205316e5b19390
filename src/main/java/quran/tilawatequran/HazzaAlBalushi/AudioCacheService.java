/*
 * Keeps a map of downloaded audio items for the selected cache file and drives the helper services
 * that download, load, save and update it, reporting results to the app as local broadcasts.
 * Callers either bind and call the public methods directly or send action intents that
 * onStartCommand dispatches. selectFile switches the active map: it saves the old file first and,
 * when the new name has no registered map, starts a loader for it. Work is handed to the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and their
 * broadcasts come back to the four inner receivers registered in onCreate. Those receivers share
 * currentFile, loadingFile, savingFile, queuedFile, the pending-download set and a foreground
 * counter that each started download raises and its finishing broadcast lowers.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to its map. It is created on the first registration
     * with a non-empty name, and because it is static it outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name selected by selectFile, empty until then. SAVE_CACHE and LOAD_CACHE fall back to it,
     * and download broadcasts compare their AUDIO_CACHE_FILENAME tag with it.
     */
    private String currentFile = "";
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * A file whose load waits behind the running save. Every saver outcome starts its loader and
     * clears it, and startLoader clears it when it starts that same name.
     */
    private String queuedFile = "";
    /**
     * Name handed to the running AudioCacheSaver, or empty. startSaver will not start a second
     * save of this name, and saver broadcasts naming any other file are ignored.
     */
    private String savingFile;
    /**
     * Name handed to the running plain AudioCacheLoader, or empty. startLoader will not start it
     * twice, and CANCELLED, FILE_NOT_FOUND and ERROR replies for other names are ignored.
     */
    private String loadingFile;
    /**
     * Optional listener that receives the same status changes as the STATUS_CHANGE broadcast,
     * called after that broadcast is sent.
     */
    private StatusListener externalStatusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose downloads count as pending, meaning that their finish releases a foreground slot.
     * The field is null whenever the set is empty, because both removePending copies drop an empty
     * set and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground slots taken by showForegroundNotification and not yet released.
     * decrementForeground clamps it at zero and leaves the foreground state at that point.
     */
    private int foregroundCount;
    /**
     * Assigned in onCreate. Every send helper and receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to each map this service builds or adopts. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message is the unable_to_delete_file
     * text formatted with the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String from, String to, boolean successful) {
            if (successful) {
                sendDeleted(from, to);
            }
            else {
                sendErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    // this is the current cache, it is whatever was most recently selected by selectFile and loaded
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);

    /**
     * Capacity passed to every AudioCacheMap constructed in this class.
     */
    static int defaultCacheCapacity() {
        return 1024;
    }

    /**
     * ERROR broadcast that carries both a readable ERROR_MESSAGE and the FILE it concerns, unlike
     * sendError.
     */
    final void sendErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE", message);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bare ERROR broadcast with an empty FILE and no message. It is used for loader, saver and
     * download failures that come without text.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the source URI and the local path of a removed file. Both the map's delete listener
     * and deleteCached's task callback use it.
     */
    final void sendDeleted(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", from);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a loader or saver run for the awaited file is cancelled. Download cancellations
     * only change the item status and do not send it.
     */
    final void sendCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loader result has been applied, either as the current file's map or as a merge.
     */
    final void sendLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by FileDownloaderReceiver for items of the current map and by AudioCacheUpdaterReceiver
     * after another file's map was updated.
     */
    final void sendDownloaded(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", from);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to the current map in onCreate, in selectCache and by the merge branch of the
     * loader receiver. Each status change stamps lastChangeTime, which makes hasPendingChanges
     * true, so the next saveIfChanged writes the map.
     */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.STATUS", status.name());
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Read once into a local, so the null check and the call use the same reference.
            StatusListener externalListener = externalStatusListener;
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // --------------------------------------------------------------------------
    // called on the main thread only, returns a binder to the service on successful binding
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, for clients that bind
        // later. onRebind is not overridden here.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Set up first because startDownloadWithOptions and deleteCached consult
        // NetworkState.isAvailable.
        NetworkState.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id must equal the one
        // getDownloadNotification uses, and the channel has low importance and shows no lights,
        // vibration, badge or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser has already built a map. It is replaced only when it is null or
        // the shared EMPTY map, and the status listener, which the initialiser does not set, is
        // attached here.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered once, and onDestroy unregisters and nulls it
        // again. This one hears all five FileDownloader outcomes, including PROGRESS, which
        // updates the notification.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // The saver and loader receivers reset savingFile and loadingFile to empty when they
        // register, so at start no save or load counts as running.
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Hears the outcomes of AudioCacheUpdater runs, which updateCacheEntry starts for
        // downloads tagged with a cache file other than the current one.
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first. Results of work still running, including the save
        // started just below, are then no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while this.cache is still set, because startSaver registers that map under
        // currentFile before it launches the saver.
        saveIfChanged();

        // A map kept in the static registry survives the service, so its listeners are detached
        // and it no longer calls back into this destroyed instance.
        final AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running. Starting it is enough to run
        // onCreate and register the receivers.
        if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.SAVE_CACHE")) {
            // save the cache, optionally only if it has changed
            String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // is still called and startSaver ignores the empty name.
            if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                file = currentFile;
            }

            // The save always runs unless ONLY_IF_CHANGED is set, and then only when
            // hasPendingChanges holds. requestSaveCache sets this flag when it has no instance to
            // call.
            if (!intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveFile(file);
            }
        }
        else if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
            if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                file = currentFile;
            }

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(file);
        }
        else if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD")) {
            // Same entry point as the bound method. The boolean result is dropped here, so an
            // offline request ends without any broadcast.
            startDownloadWithOptions(intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI"), intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.OVERWRITE", false), intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false), intent.getParcelableExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DELETE")) {
            // The result is dropped. When a delete actually runs, its outcome reaches the app as a
            // DELETED or ERROR broadcast.
            deleteCached(intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * With a live instance the save happens directly, and only if something changed. Otherwise the
     * service is started with SAVE_CACHE and ONLY_IF_CHANGED, and its own timestamps decide.
     */
    static void requestSaveCache(Context context, AudioCacheService audioCache) {
        if (audioCache != null) {
            audioCache.saveIfChanged();
        }
        else {
            final Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the name. Registering again under
     * the same name silently replaces the entry, so the last map registered wins.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Starts a loader in merge mode for a file other than the current one, skipping files already
     * flagged as not found. The loader's LOADED reply goes to the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver. That branch takes the map registered for the file, merges the
     * current map into it, makes it current under currentFile, deletes the file and flags it, so
     * later calls skip it.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", filename);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Stores a true flag under the notfound_ prefix in private preferences. apply() writes it in
     * the background, and isMarkedNotFound reads the same key, so the flag lasts across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean ("notfound_" + String.valueOf(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     * Callers treat null as meaning that no map for the file is in memory.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Covers two cases. With no registered map, a fresh one is built, seeded from the current map
     * when load is set, registered, and its file loaded from storage. With a registered map, that
     * map is adopted, the listeners move onto it and, when load is set, the current map is merged
     * into it. In both cases currentFile ends as filename.
     */
    private void selectCache(final String filename, final boolean load) {
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            final AudioCacheMap unnamed = this.cache;
            // The old map is held in unnamed before the field is replaced, because it is the merge
            // source.
            this.cache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
            // As below, the entries collected in the unnamed current map are kept.
            if (load) {
                this.cache.mergeFrom(unnamed);
            }

            this.cache.statusListener = statusListener;

            registerCache (filename, this.cache);
            // The loader's LOADED reply for this name reaches the plain branch of the loader
            // receiver. That branch calls selectCache again with load set, so it takes whatever
            // map is then registered under the name and merges the current map into it when the
            // two differ.
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // A map is never merged into itself.
            if (load && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFile = filename;
    }

    /**
     * An empty name is ignored, and reselecting currentFile does nothing. Leaving a named file
     * saves it first and passes load as false, so its entries are not carried into the new map.
     * Example: downloads made while currentFile is empty sit in the unnamed map; selectFile("a")
     * passes load true and they are merged into a's map; a later selectFile("b") saves a, and b's
     * map does not receive them.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            boolean load = false;

            if (this.cache != null) {
                if (filename.equals(currentFile)) {
                    // nothing to do, same file
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    // save the old file before switching to the new one
                    saveAndReset();
                }
                else {
                    load = true;
                }
            }

            selectCache(filename, load);
        }
    }

    /**
     * The outgoing map is registered under its name before the save, so selecting that name again
     * finds it in memory instead of reloading it.
     */
    private final void saveAndReset() {
        registerCache(currentFile, this.cache);
        saveFile(currentFile);
    }

    /**
     * Both times come from System.currentTimeMillis. lastChangeTime is set on every status change
     * and after a load or merge. lastSaveTime is set, to the time the save started, only when the
     * saver reports SAVED for the file being saved.
     */
    private boolean hasPendingChanges() {
        // Example: a save starts at 1000 ms, a status change arrives at 1005, and SAVED arrives at
        // 1010. lastSaveTime becomes 1000, 1005 > 1000, so the map still counts as changed and is
        // written again by the next saveIfChanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called from onDestroy, from requestSaveCache and when the last foreground slot is released.
     * startSaver still ignores an empty currentFile and a file that is already being saved.
     */
    private void saveIfChanged() {
        if (!hasPendingChanges()) return;

        startSaver(currentFile, cache);
    }

    /**
     * ArraySet holds each URL once, so a URL added both at start and on the DOWNLOADING broadcast
     * is cleared by a single removePending.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add (url);
    }

    /**
     * Safe with a null set or URL. A URL already in the set makes startDownloadWithOptions return
     * true without starting a second download.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Sent in place of a download when the item is ready and its file exists on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", uri);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. Callers set the content text, and for PROGRESS the progress bar, on
     * the same builder before each build.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Each call adds one to foregroundCount and posts under the same notification id, so
     * concurrent downloads share one notification while the count tracks how many must finish
     * before stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Shorthand with no overwrite and no autoplay intent.
     */
    public final boolean startDownload(String url, boolean autoplay) {
        return startDownloadWithOptions (url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or newly handed to
     * FileDownloader. Returns false for a null or empty URL, a missing map, or no network. The
     * QUEUED status and the target path are stored in the map before the downloader starts, so
     * they are in place before any reply broadcast arrives.
     */
    public final boolean startDownloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            // A ready entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cache.isReady(url)) {
                String path = cache.getLocalPath(url);
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // With no network nothing is queued, and false is returned.
            if (NetworkState.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory for the downloader. The result is ignored because
                // mkdirs also returns false when the directory already exists.
                new File(cache.getCacheDirectory()).mkdirs();
                String downloadPath = cache.getDownloadPath(url);
                cache.setLocalPath(url, downloadPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", url);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", cache.getLocalPath(url));
                // FileDownloader is given an audio Accept header, and text/html as the only type
                // listed in UNACCEPTABLE_MIME_TYPES.
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", autoplay);
                // The current file name tags the request. FileDownloaderReceiver compares the tag
                // with currentFile to decide whether the result belongs to the current map or must
                // also go to AudioCacheUpdater.
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("quran.tilawatequran.HazzaAlBalushi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                // Only a started download takes a foreground slot, which its download broadcast
                // gives back.
                showForegroundNotification(getDownloadNotification().setContentText("").build());
                startService(intent);

                // Only a download that was actually started is marked pending. A repeat call for
                // the same URL then returns true at the top.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * CANCEL is sent only for QUEUED or DOWNLOADING items. The status changes later, when
     * FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", url);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any ready item of the current map when the network is up, even if no file
     * is removed, and false otherwise. The file is deleted by DeleteFileTask. On success the item
     * is unpinned, set to READY and DELETED is sent; on failure an ERROR with the path is sent.
     */
    public final boolean deleteCached(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cache.isReady(url)) {
                    final String path = cache.getLocalPath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            DeleteFileTask delete = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setPinned(url, false);
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                        sendDeleted(url, path);
                                    }
                                    else {
                                        sendErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delete.execute(path);
                        }
                        else {
                            // A file that is already gone only has its pin and status reset, and
                            // no DELETED broadcast is sent.
                            cache.setPinned(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has dropped the map.
     */
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        return cache != null && cache.hasItem(url);
    }

    public final boolean isReady(String url) {
        return cache != null && cache.isReady(url);
    }

    /**
     * -1 means there is no map. The getters below fall back to NONE or an empty string in the same
     * case, and the setters do nothing.
     */
    @Override
    public final int getProgress(String url) {
        if (cache != null) {
            return cache.getProgress(url);
        }
        return -1;
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String url) {
        if (cache != null) {
            return cache.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    public final String getLocalPath(String url) {
        if (cache != null) {
            return cache.getLocalPath(url);
        }
        return "";
    }

    public final String getSourceUri(String localPath) {
        if (cache != null) {
            return cache.getSourceUri(localPath);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Allows one loader per name at a time: loadingFile blocks a repeat until a loader broadcast
     * for that name clears it. Starting a different name replaces loadingFile, after which
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for the earlier name are ignored.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                // Starting the queued name here clears the queue, so the saver's completion does
                // not load it a second time.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Registers the map under the name, then starts AudioCacheSaver with only the name, so the map
     * is reachable through getRegisteredCache. ContextCompat uses startForegroundService on
     * Android O and later. saveStartTime is recorded now and becomes lastSaveTime only if SAVED
     * arrives.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                AudioCacheService.registerCache (filename, cache);

                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given, even when that name is not
     * currentFile.
     */
    private void saveFile(final String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * Handles AudioCacheLoader replies in two modes told apart by MERGE_AND_DELETE. Merge replies
     * come from loadAndMerge, and plain replies from startLoader. Merge-mode replies never clear
     * loadingFile, which loadAndMerge does not set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge reply for the current file is ignored and sends nothing.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            final AudioCacheMap cache = getRegisteredCache(file);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    // the merged cache replaces the current one under the current file name
                                    AudioCacheService.this.cache = cache;
                                    // Registering under currentFile makes the merged map the one
                                    // that later saves and selections find. It also stays
                                    // registered under file until the removal below.
                                    AudioCacheService.registerCache(currentFile, AudioCacheService.this.cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The source file is deleted in the background
                                // and the result is ignored.
                                final String path = getFileStreamPath(file).getAbsolutePath();
                                if (new File(path).exists()) {
                                    final DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // The flag makes loadAndMerge skip this file from now on, across
                                // restarts too, because it lives in preferences.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);

                                if (file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // A plain reply is applied only while its file is still current.
                        // selectCache with load set adopts the map then registered for the file
                        // and merges in the entries gathered while the load ran.
                        selectCache(file, true);

                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                // Only the load this service is waiting for is reported.
                if (file != null && file.equals(loadingFile)) {
                    sendCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                // A missing merge source is flagged so loadAndMerge stops asking for it. A missing
                // current file is reported as a bare error.
                if (intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound (AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                // Errors in merge mode send nothing.
                if (!intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes. Returns false for a null or empty name and for a name
     * never flagged.
     */
    private static boolean isMarkedNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return false;
    }

    /**
     * Each outcome counts only when it names savingFile. Each one frees the saver and starts the
     * queued loader, so a load waiting behind a save runs whether the save succeeded, was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A change made while the save ran may be missing from the file, so the save
                    // counts from its start.
                    lastSaveTime = saveStartTime;
                    sendSaved(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    sendCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sent only from the SAVED branch, after lastSaveTime has moved to the save's start time.
     */
    final void sendSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map updates, app broadcasts, notification updates and
     * foreground releases. An item is handled here when its tag matches currentFile or the current
     * map already holds the URL. DOWNLOADED results tagged with another file are also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            final String itemAudioCacheFile = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast was tagged with the cache file that is selected right
            // now; every branch below uses it to decide whether this service owns the item.
            final boolean isCurrentFile = itemAudioCacheFile != null && itemAudioCacheFile.equals(AudioCacheService.this.currentFile);

            if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A download tagged with another cache file is still tracked when the current
                    // map holds the same URL.
                    if (isCurrentFile || cache.hasItem(from)) {
                        final String path = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH");

                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URL here means the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast treats the download as pending.
                        addPendingDownload(from);

                        final Intent newIntent = new Intent();
                        newIntent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", from);
                        newIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            // Written as if, not else if, but the action tests exclude each other, so at most one
            // branch runs.
            if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (isCurrentFile || cache.hasItem(from)) {
                        final String fileName = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH");

                        cache.setPinned(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // AUTOPLAY and AUTOPLAY_INTENT are read from the broadcast. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // only downloads of the current cache file or pending downloads hold the foreground state
                        boolean modifyForegroundState = (isCurrentFile || isPendingDownload(from));
                        // Removal comes after modifyForegroundState is computed, because
                        // isPendingDownload would be false afterwards.
                        removePending(from);

                        sendDownloaded(from, fileName);

                        // DOWNLOADED is broadcast before the slot release, which may start a save
                        // and leave the foreground state.
                        if (modifyForegroundState) {
                            decrementForeground();
                        }
                    }

                    // A result tagged with another file goes to AudioCacheUpdater even when the
                    // current map took it above, and the updater's SAVED reply sends DOWNLOADED
                    // again. An untagged result fails updateCacheEntry's checks and sends nothing.
                    if (!isCurrentFile) {
                        final String path = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH");
                        updateCacheEntry(itemAudioCacheFile, from, path, intent);
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasItem(from)) {
                        // Missing byte counts default to 0.
                        final long progress = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = "";
                        }
                        else {
                            // Only the last path segment is shown, and '/' is tried before '\\'.
                            // Example: /data/cache/001.mp3 becomes 001.mp3, and a name with
                            // neither separator is shown whole.
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        Notification notification = getDownloadNotification()
                                .setContentText(fileName)
                                .setProgress((int)max, (int)progress, false)
                                .build();

                        // Posting under the foreground id replaces the notification that
                        // showForegroundNotification started instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasItem(from)) {
                        // The status changes for every handled item, but a slot is released only
                        // for current-file or pending downloads, the same rule DOWNLOADED uses.
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPendingDownload(from)) {
                            removePending(from);
                            decrementForeground();
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasItem(from)) {
                        cache.setStatus(from, CacheItem.CacheState.ERROR);
                        // The downloader's error message is forwarded in the ERROR_MESSAGE extra.
                        // Without a message, a bare error with an empty FILE is sent.
                        final String errorMessage = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        else {
                            sendError();
                        }

                        // Same release rule as CANCELLED and DOWNLOADED.
                        if (isCurrentFile || isPendingDownload(from)) {
                            removePending(from);
                            decrementForeground();
                        }
                    }
                }
            }
        }

        /**
         * Needs a non-empty cache file, URL and path, or nothing is sent. The broadcast's extras
         * are copied first and KEY, PATH and AUDIO_CACHE_FILENAME are set afterwards, so these
         * three override any copied value under the same key.
         */
        private void updateCacheEntry(String cacheFile, String url, String fileName, Intent originalIntent) {
            if (cacheFile != null && cacheFile.length() > 0 && url != null && url.length() > 0 && fileName != null && fileName.length() > 0) {
                final Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (originalIntent != null) {
                    // the extras of the original FileDownloader broadcast are copied over
                    // to the intent sent to the AudioCacheUpdater
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUDIO_CACHE_FILENAME", cacheFile);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.KEY", url);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PATH", fileName);
                // Started as a foreground service, as the saver is.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }

        /**
         * An emptied set is dropped, so pendingDownloads stays null between downloads until
         * addPendingDownload recreates it.
         */
        private void removePending(String url) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(url);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
        }

        /**
         * Releasing the last slot saves the map if it changed and removes the notification, and
         * the clamp stops extra releases from pushing the count below zero. Example: two downloads
         * raise the count to 2; the first finish leaves 1 and keeps the notification; the second
         * reaches 0, saves and calls stopForeground(true).
         */
        void decrementForeground() {
            foregroundCount--;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by KEY. Only SAVED broadcasts DOWNLOADED, and a slot
     * is released only while the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.KEY");
                if (from != null && from.length() > 0) {

                    final String localPath = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.PATH");

                    // Autoplay is triggered before DOWNLOADED is broadcast.
                    if (intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Whether the URL is pending decides only whether a slot is released.
                    // DOWNLOADED goes out in both cases.
                    if (isPendingDownload(from)) {
                        removePending(from);
                        sendDownloaded(from, localPath);
                        decrementForeground();
                    }
                    else {
                        sendDownloaded(from, localPath);
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.KEY");
                // Cancelled and failed updates send no broadcast and only free a pending slot.
                if (from != null && from.length() > 0 && isPendingDownload(from)) {
                    removePending(from);
                    decrementForeground();
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.KEY");
                if (from != null && from.length() > 0 && isPendingDownload(from)) {
                    removePending(from);
                    decrementForeground();
                }
            }
        }

        /**
         * Same as FileDownloaderReceiver.removePending, and acts on the same outer set.
         */
        void removePending(String url) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(url);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
        }

        /**
         * Same as FileDownloaderReceiver.decrementForeground, on the shared foregroundCount.
         */
        void decrementForeground() {
            foregroundCount--;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }
}
