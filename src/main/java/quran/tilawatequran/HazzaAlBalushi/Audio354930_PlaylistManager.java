/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent action choosing the branch. LOAD reads a stored playlist through
 * PlaylistStorage, checks its age and keeps the result in the static currentPlaylist. EXPAND
 * rebuilds that playlist with tracks from four string-array resources through PlaylistBuilder and
 * can then save it; SAVE writes currentPlaylist to a file. Every status change goes to both a
 * field and SharedPreferences, so the static helpers can query it from any context. Results reach
 * other components through local broadcasts and AudioService callbacks, and a CANCEL intent is
 * caught in onStartCommand so it can stop work already running.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import quran.tilawatequran.HazzaAlBalushi.Playlist.PlaylistBuilder;
import quran.tilawatequran.HazzaAlBalushi.Playlist.PlaylistStorage;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio354930_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent. Of the four, only CANCEL is public, and
     * LOAD intents are built through createLoadIntent.
     */
    private static final String ACTION_LOAD = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.action.CANCEL";

    /**
     * Status is persisted in this preferences file under the STATUS key, so readStatus can see it
     * without a service instance.
     */
    private static final String PREFS_NAME = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Read as a long. Zero or a negative value turns the age check off in loadPlaylist, and an
     * intent that lacks this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each holds the resource id of a string array read during EXPAND. The four arrays are handed
     * together to PlaylistBuilder.addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is an empty string. A null filename still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.broadcast.ERROR";


    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread. loader and expander hold the most recent
     * storage object and builder, so a cancel can reach the one in use.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStorage loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it on
     * success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;


    public Audio354930_PlaylistManager() {
        super("Audio354930_PlaylistManager");
    }




    /**
     * Passes a maximum age of zero, so a load started through here skips the staleness check and
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio354930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the action and broadcast strings, and PREFS_NAME followed by a dot. It
     * does not match the extra keys, which lack the Audio354930 part.
     */
    public static String getPrefix() {
        return "quran.tilawatequran.HazzaAlBalushi.Audio354930.PlaylistManager.";
    }


    /**
     * Returns null on every failure and leaves the reason in status for the NOT_LOADED broadcast:
     * STALE for age, NOT_FOUND for a missing file and ERROR_LOADING for read errors. On success it
     * sets FRESH and passes the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new PlaylistStorage();
        if (loader == null) {
            return null;
        }
        PlaylistStatus loadStatus = null;
        try {
            // The clock is read before open, so time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // Open may report cancellation or failure through the loader's state instead of by
            // throwing. A failure is stored as ERROR_LOADING; the caller reports a cancellation.
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A negative age means the stored timestamp is ahead of the clock, and it is treated
            // as stale too. Example: with the one-day default of 86,400,000 ms, a file written 25
            // hours earlier has an age of 90,000,000 ms and is reported STALE.
            long fileAge = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException exc) {
            // A missing file gets its own status so receivers can tell it from a read error. This
            // catch must come before the IOException one because FileNotFoundException is its
            // subclass.
            loadStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException exc) {
            exc.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(loadStatus);

        return null;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any ContextWrapper and
     * reflects the last status committed, whether or not the service is running. A stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so setStatus must run first for the broadcast
     * to carry the matching error status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING before touching
     * storage. On success the status ends at SAVED and a PLAYLIST_SAVED broadcast carries the
     * filename; an IOException from write ends at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // loader is replaced with a writer, so a later cancel or onDestroy acts on this save
        // rather than on any earlier load.
        loader = new PlaylistStorage(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the in-memory copy used by broadcasts and the persisted copy used by readStatus
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers answer from the persisted status only, so a status left by one operation keeps
     * showing until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are only sent from the worker, which runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, an active read or write is marked CANCELLED so the storage
        // can stop. A pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = PlaylistStorage.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename fails before any storage object is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading returns, so it overrides any result, even a
            // playlist that loaded successfully.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // currentPlaylist is replaced before the broadcast, so a receiver calling
            // getCurrentPlaylist gets the new playlist.
            if (playlist != null) {
                if (playlist != null) {

                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notificationIntent.putExtra(EXTRA_FILENAME, filename);
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
                return;
            }

            // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
            // which one applies.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra(EXTRA_STATUS, status.name());
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notificationIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion needs a playlist already in currentPlaylist, normally from an earlier
            // LOAD. Without one it fails at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist sourcePlaylist = currentPlaylist;
            String playlistId;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing resource-id extra yields 0, which is passed unchanged to getStringArray.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }


            Playlist expandedPlaylist = null;
            // The cancel flag is checked once before building. A cancel that arrives during the
            // build is seen afterwards through expander.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the source playlist's id and name and copies its
                    // description, category, subtitle and image name, so only the track list comes
                    // from the resources.
                    expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descsResourceId);

                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.subtitle = sourcePlaylist.subtitle;
                        expander.imageName = sourcePlaylist.imageName;
                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }


            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }


            // The order matters. EXPANDED is stored, AudioService is told, currentPlaylist is
            // swapped and the broadcast is sent before any save; a save then moves the status on
            // to SAVING and then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
     * reaches the work already running, whereas onHandleIntent would only see it after the current
     * request finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so once cancelled, every later LOAD
                // on this instance reports CANCELLED_LOADING and every later EXPAND reports
                // CANCELLED_EXPANDING.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed on to super below, where it is queued and then
                // ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
