/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling queued
 * intents one at a time. LOAD reads a stored playlist and keeps it only if it is young enough.
 * EXPAND rebuilds the current playlist with tracks from four string-array resources and can save
 * it straight after. SAVE writes whatever is current. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static queries can read it without the service running,
 * and reports its result as a local broadcast. CANCEL is acted on in onStartCommand on the main
 * thread by flagging the loader and expander that the worker thread is using.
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

public class Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it;
     * the extra keys use a shorter prefix and cannot be derived from it.
     */
    private static final String ACTION_PREFIX = "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String SHARED_PREFERENCES_NAME = "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager";
    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty; LOAD and EXPAND replace it on success and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile PlaylistStorage playlistLoader = null;
    private volatile PlaylistBuilder playlistExpander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The field is what error and NOT_LOADED broadcasts report, so it must be set through
     * setStatus before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    public Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager() {
        super(Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started this way
     * reads the file however old it is; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can ask while no
     * service instance exists; returns UNKNOWN when nothing has been stored yet, and the stored
     * string must be a PlaylistStatus name, as setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns the playlist only when the file opens without error and passes the age test, and
     * leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status; the do-while(false) is a
     * block that break leaves early. For example, with the one-day limit of 86,400,000 ms, a file
     * written two hours ago has an age of 7,200,000 ms and is read, while one written two days ago
     * is marked STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Stored in the field before opening so that a CANCEL arriving mid-read can mark this
        // loader as cancelled.
        playlistLoader = new PlaylistStorage();
        do {
            if (playlistLoader == null) {
                break;
            }

            try {
                // Taken before open, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long lastModificationAgeMillisecs = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the limit is switched off with a value of 0 or less.
                    if (maxAgeMillisecs <= 0 || (lastModificationAgeMillisecs >= 0 && lastModificationAgeMillisecs <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent makes it
                        // current and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                // Reached on success, stale or cancelled loads alike, so only an IOException or a
                // failure the loader reports falls through to ERROR_LOADING.
                if (!playlistLoader.hasError()) {
                    break;
                }
            } catch (FileNotFoundException e) {
                // A missing file ends the load here without reaching ERROR_LOADING, so the
                // NOT_LOADED broadcast reports NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                break;
            } catch (IOException e) {
                // Falls through to the ERROR_LOADING status below.
                e.printStackTrace();

            }

            setStatus(PlaylistStatus.ERROR_LOADING);
        } while (false);

        return loadedPlaylist;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only inside this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so every caller sets the failure status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is already updated when the
                // following broadcast is sent and a receiver calls getStatus.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips storage and reports ERROR_SAVING. A
     * successful write leaves SAVED and sends the saved broadcast, and an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean valid = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            valid = false;
        }
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so stopping the
            // service does not mark a write in progress as cancelled.
            playlistLoader = new PlaylistStorage(playlist);
        }
        do {
            if (!valid) {
                break;
            }
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Status changes go through here so the field and the stored copy are updated together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Like getStatus, these check the persisted status, so they work from any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active read or write as cancelled, except during a save, and cancels an
        // expander that is running or pending.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.state = PlaylistStorage.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so getStatus reports the load as in progress while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Stays true only when the filename is null or empty; any call to loadPlaylist,
                // even one returning null, ends with a LOADED or NOT_LOADED broadcast instead.
                boolean error = true;
                do {
                    if (filename == null || "".equals(filename)) {
                        break;
                    }

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal wins over the load result: the service flag, the loader's
                    // state, or an expander left cancelled by an earlier EXPAND in this instance.
                    // A playlist that was already read is then discarded with CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }

                    Intent broadcast = null;
                    if (loadedPlaylist != null) {
                        error = false;
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only when a load returns a playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left behind, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                    }

                    if (broadcast != null) {
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    error = false;
                } while (false);

                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; with none, the loop breaks at once and the
                // second block reports ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String filename = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                boolean saveAfterExpanding = false;
                do {
                    if (sourcePlaylist == null) {
                        break;
                    }

                    playlistId = sourcePlaylist.id;
                    // A missing extra yields 0, which is not a valid resource id for
                    // getStringArray, so callers must supply all four array ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename with the flag set still
                    // asks for a save, which savePlaylist then rejects with ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    }

                    Resources res = getResources();
                    if (res == null) {
                        break;
                    }

                    if (sourcePlaylist != null) {
                        // Kept in the field so that onStartCommand or onDestroy can cancel it
                        // while addTracks runs.
                        playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // The expanded playlist keeps the source's id, name, author, images
                            // and description and differs only in its tracks.
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.thumbnailUrl = sourcePlaylist.thumbnailUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }

                } while (false);

                Intent broadcast = null;
                do {
                    // Checked after building because onStartCommand can cancel the expander from
                    // another thread while addTracks runs.
                    if (sourcePlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        break;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notified before currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and later EXPAND intents work from the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast, moving the status through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } while (false);

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point; with none loaded, this ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistStorage.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }


                // After the flags are set, the service is stopped, and onDestroy cancels anything
                // still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
