/*
 * Runs as an IntentService that loads a playlist from a local file under an age limit, rebuilds
 * the current playlist with tracks from string-array resources, and writes playlists to file,
 * reporting each outcome as a local broadcast. Load, expand and save intents run one at a time on
 * the worker thread in onHandleIntent, while onStartCommand sees a cancel intent first and at once
 * flags the running storage and builder objects held in volatile fields. Each status change after
 * construction goes through setStatus, which keeps it in a field and in shared preferences, so the
 * static queries can read it through any context. The loaded or expanded playlist sits in a static
 * field that expand reads and save writes out, so expand needs a prior load or setCurrentPlaylist.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a playlist, e.g. loads/expands/stores a playlist from/to file.
 */
public class Audioplayer_1605463371_c4255ad78c_PlaylistManager extends IntentService {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic. It is used only
     * when a load intent carries no max-age extra.
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    private static final String ACTION_PREFIX = "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463371_c4255ad78c.PlaylistManager.";
    /**
     * Name of the private shared-preferences file where setStatus keeps the status under
     * KEY_STATUS for the static status queries.
     */
    static final String PREF_NAME = "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463371_c4255ad78c.PlaylistManager";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILES_RES_ID
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and survives between intents; it is
     * replaced after a successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * send its name, and onDestroy reads it to decide whether to cancel the store.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set to true only in onStartCommand and never reset here, so once cancelled, later load and
     * expand intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1605463371_c4255ad78c_PlaylistManager() {
        super("Audioplayer_1605463371_c4255ad78c_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit, so the one-day default only
     * applies to load intents built without that extra.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1605463371_c4255ad78c_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Stores a new storage object in the field before opening so a cancel on the main thread can
     * mark it. Returns null whenever no playlist is read: stale, not found, read error, or
     * cancelled, and in the cancelled case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMilliseconds) {
        this.playlistStore = new Playlist.PlaylistStorage();
        Playlist result = null;

        if (this.playlistStore != null) {
            try {
                // The time is taken before open, so time spent opening the file is not counted
                // toward the playlist's age.
                long loadInvocationTime = System.currentTimeMillis();
                this.playlistStore.open(this, playlistFilename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasError()) {
                    // Age is the load time minus the timestamp read by open; for example, a
                    // timestamp 1,000 ms before the call gives an age of 1,000 ms.
                    final long playlistAge = loadInvocationTime - this.playlistStore.timestamp;

                    // A max age of zero or less accepts any file. Otherwise the age must be in the
                    // range 0 to the max age, so a timestamp in the future gives a negative age
                    // and the file counts as STALE. Example: max 86,400,000 and age 90,000,000
                    // gives STALE.
                    if ((maxPlaylistAgeMilliseconds <= 0) ||
                            ((playlistAge >= 0) && (playlistAge <= maxPlaylistAgeMilliseconds))) {
                        result = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistStore.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets status of playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the field, so callers need no service instance. It
        // returns UNKNOWN when nothing has been saved yet; valueOf throws if the stored string is
        // not a constant name, but saveStatus only ever stores name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        final Intent serviceResponse = new Intent();
        serviceResponse.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        serviceResponse.addCategory(Intent.CATEGORY_DEFAULT);
        serviceResponse.putExtra(EXTRA_FILENAME, playlistFilename);
        this.broadcastManager.sendBroadcast(serviceResponse);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent serviceResponse = new Intent();
        serviceResponse.setAction(ACTION_BROADCAST_ERROR);
        serviceResponse.addCategory(Intent.CATEGORY_DEFAULT);
        serviceResponse.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFilename) {
            serviceResponse.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (null != playlistId) {
            serviceResponse.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(serviceResponse);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();

            if (null != edit) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the new status is in the preferences before the
                // next step, and getStatus called on another thread sees it.
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1605463371_c4255ad78c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // An empty or null filename or a null playlist fails at once with ERROR_SAVING, with no
        // file access.
        if ((null == playlist) || (null == playlistFilename) || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStorage(playlist);

        if (null == this.playlistStore) {
            return;
        }

        try {
            // A write failure is reported as ERROR_SAVING plus an error broadcast instead of SAVED
            // plus the saved broadcast.
            this.playlistStore.write(this, playlistFilename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, so a broadcast sent right after uses the new value
        // even while the preference write is in progress.
        this.status = status;
        this.saveStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the playlist manager is currently expanding a playlist.
     *
     * @param context Context (for example activity)
     * @return {@code true} if the playlist manager is expanding a playlist; {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Checks whether the playlist manager is currently loading a playlist.
     *
     * @param context Context (for example activity)
     * @return {@code true} if the playlist manager is loading a playlist; {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // Counts EXPANDING as loading too, so a caller checking isLoading also waits for an
        // expansion.
        return (PlaylistStatus.LOADING == currentStatus) ||
                (PlaylistStatus.EXPANDING == currentStatus);
    }

    /**
     * Checks whether the playlist manager is currently saving or expanding a playlist.
     *
     * @param context Context (for example activity)
     * @return {@code true} if the playlist manager is saving or expanding a playlist;
     * {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return (PlaylistStatus.SAVING == currentStatus) ||
                (PlaylistStatus.EXPANDING == currentStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, and every broadcast method
        // relies on this field being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel running store and expander work before the service goes away.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
            if (this.playlistStore.isReading() || this.playlistStore.isWriting()) {
                this.playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }

        // The builder is cancelled only while it is pending or running; a finished builder is left
        // as it is.
        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so a load,
        // expand and save never overlap within one service.
        if (null != intent) {
            final String action = intent.getAction();

            /**
             * Load the playlist from local file if it's not too old. The intent must provide the
             * playlist file name and may provide the allowed playlist age in milliseconds.
             */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoading is already true while
                // the intent is being checked.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                    return;
                }

                final Playlist playlistFromLocalFile = this.loadPlaylist(playlistFilename,
                        maxPlaylistAgeMilliseconds);

                // Any of three cancel sources wins over the result: the service flag, the store's
                // state, or a builder left from an earlier expand. A cancelled load ends as
                // CANCELLED_LOADING with an error broadcast, not a loaded or not-loaded one.
                if (!this.cancelled && ((this.playlistStore == null) ||
                        !this.playlistStore.isCancelled()) && ((this.playlistExpander == null) ||
                        !this.playlistExpander.isCancelled())) {

                    // The not-loaded broadcast carries the status set by loadPlaylist, for example
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                    if (null == playlistFromLocalFile) {
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                        this.broadcastManager.sendBroadcast(intentNotLoaded);
                    } else {
                        if (null != playlistFromLocalFile) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlistFromLocalFile;
                            intentLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                    playlistFromLocalFile.id);
                            this.broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }

                    return;
                }

                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFilename, null);
            } else
                /**
                 * Expand the playlist from RES file. The intent must provide the resource IDs of
                 * all array resources and the playlist file name (if the new playlist shall be
                 * saved after expanding it) and flag whether the file shall be saved
                 */
                if (ACTION_EXPAND.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Reads the static field once, so the whole expansion uses one playlist even
                    // if setCurrentPlaylist runs during it.
                    final Playlist oldPlaylist = currentPlaylist;
                    if (null == oldPlaylist) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String oldPlaylistId = oldPlaylist.id;
                    String[] playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes;
                    final int playlistFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test because "".equals(null) is false, and savePlaylist then
                    // rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean savePlaylistAfterExpansion = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (null != oldPlaylist) {
                        final Resources resources = this.getResources();

                        if (resources == null) {
                            newPlaylist = null;
                        } else {
                            // Kept in the field so onStartCommand and onDestroy can cancel it. The
                            // new playlist is built with the old playlist's id and name, and its
                            // description, genre, author and language are copied over, so only the
                            // tracks come from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (null != playlistExpander) {
                                playlistFiles = resources.getStringArray(playlistFileResId);
                                playlistTitles = resources.getStringArray(playlistTitlesResId);
                                playlistDescriptions = resources.getStringArray(
                                        playlistDescriptionsResId);
                                playlistTrackTypes = resources.getStringArray(
                                        playlistTrackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.language = oldPlaylist.language;
                                newPlaylist = playlistExpander.addTracks(
                                        playlistFiles, playlistTitles, playlistDescriptions,
                                        playlistTrackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        }
                    }

                    // Checked after build, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist, and that playlist
                    // is dropped.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (null != newPlaylist) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and before the expanded broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(intentExpanded);
                        }

                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then either the saved broadcast or an error.
                        if (savePlaylistAfterExpansion) {
                            this.savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                } else
                    /**
                     * Save the current playlist. The intent must provide the local file name.
                     */
                    if (ACTION_SAVE.equals(action)) {
                        // If the current playlist is null or the filename is missing, savePlaylist
                        // changes this to ERROR_SAVING and broadcasts an error.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                    } else
                        /**
                         * Cancelling is handled in onStartCommand().
                         */
                        if (ACTION_CANCEL.equals(action)) {
                        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so a cancel reaches
        // work already running on the worker thread instead of waiting behind it.
        if (null != intent) {
            final String action = intent.getAction();
            if (Audioplayer_1605463371_c4255ad78c_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (null != this.playlistStore) {
                    this.playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }

                if (null != this.playlistExpander) {
                    this.playlistExpander.cancel();
                }

                // The cancel intent is still passed to super below and queued, reaching
                // onHandleIntent where it does nothing; stopping also leads to onDestroy, which
                // cancels the store and builder again.
                this.stopSelf();
            }
        }

        // IntentService's own implementation queues the intent for the worker thread and decides
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
