/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves a playlist to a file, each handled on the IntentService worker thread in
 * onHandleIntent. Every step goes through updateStatus, which keeps a volatile field and a private
 * SharedPreferences entry in step, so static helpers such as isLoading can read the state from any
 * ContextWrapper. A playlist that loads or expands successfully becomes the static
 * currentPlaylist, which a later save request writes out. Results go out as local broadcasts, and
 * AudioService is told of loaded and expanded playlists. Cancel requests are caught in
 * onStartCommand on the main thread, before queueing, and set flags that the worker checks after
 * loading or expanding.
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
 * Service that is responsible for loading and saving the current active
 * playlist.
 */
public class Audioplayer_1605463386_4ca6313be3_PlaylistManager extends IntentService {
    // Constants ----------------------------------------------------
    
    public static final String PREFERENCES_KEY =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager";
    
    /**
     * onHandleIntent dispatches on these actions, except ACTION_CANCEL, which takes effect in
     * onStartCommand. Each action begins with the string getActionPrefix returns.
     */
    public static final String ACTION_EXPAND =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.action.CANCEL";
    
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * The extra keys use a shorter prefix than the actions, without the player segment, so
     * receivers must use these constants rather than build keys from getActionPrefix.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The load action reads this value with a 24-hour default when the extra is absent, while
     * createLoadIntent sets 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The key under which updateStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    
    // Internal fields -----------------------------------------------
    
    private static Playlist currentPlaylist = null;
    
    /**
     * This field is volatile because onStartCommand on the main thread sets its state while the
     * worker thread may be using it. Each load and each save replaces it with a new storage
     * object.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    
    /**
     * This field is set only by an expand request. onStartCommand and onDestroy cancel it through
     * this reference.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    // Flag used to cancel the operation.
    
    private volatile boolean cancelled;
    
    /**
     * This is the in-memory copy of the persisted status, and broadcastError and the not-loaded
     * broadcast both read it.
     */
    private volatile PlaylistStatus status            = PlaylistStatus.UNKNOWN;
    
    // Methods -------------------------------------------------------
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Broadcasts an error message carrying the current status.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set status through updateStatus before calling this, so the extra carries the
        // reason, for example ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when non-null, so receivers must check that
        // an extra is present before using it.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // broadcastManager is assigned in onCreate, so this relies on the service having been
        // created.
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Method used to broadcast the 'save operation was successfully completed'
     * message.
     * 
     * @param filename
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; receivers read the saved playlist through getCurrentPlaylist.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * This is the main method used to load the playlist.
     * 
     * Attempts to, in order:
     * <ol>
     * <li>Load the stored file
     * <li>If required, discard it, if it's 'too old'.
     * <li>Get the the playlist out of the {@link Playlist.PlaylistStorage} object
     * <li>Store the status
     * <li>Let the {@link AudioService} know what the current playlist is.
     * </ol>
     * 
     * If anything goes bad, we store the status and return null.
     * 
     * @param filename
     * @param maxAgeMillis
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // This stays null on every path except a fresh, successful read, and that null is how
        // onHandleIntent chooses the not-loaded broadcast.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the playlist's age.
                final long now = java.lang.System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // This is the timestamp that open leaves on the storage object, compared with
                    // the time taken just before opening.
                    final long age = (now - playlistLoader.timestamp);
                    // If maxAgeMillis is zero or negative, any age is accepted. With 86,400,000
                    // and an age of 90,000,000 the result is STALE and null is returned. A
                    // negative age, meaning a timestamp later than now, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Too old; discard it.
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Load succeeded, we have what we came for.
                        playlist = playlistLoader.readPlaylist(this);
                        // AudioService is notified here, before onHandleIntent assigns
                        // currentPlaylist.
                        updateStatus(PlaylistStatus.FRESH);
                        
                        // Let the AudioService know about the playlist we've
                        // loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    // If the loader was cancelled without an error, no status is written here and
                    // it stays LOADING. onHandleIntent then reports the load as cancelled.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // or it would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * This is static so other components can ask for the state without a service instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final android.content.ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    // Convenience methods -------------------------------------------
    /**
     * Writes (to preferences) the status of the service.
     * 
     * @param key
     * @param status
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        // MODE_PRIVATE restricts the file to this app, and the same PREFERENCES_KEY file is read
        // by readStatus.
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after updateStatus
                // returns sees the new value.
                ed.commit();
            }
        }
    }
    
    /**
     * Setter for the class field
     * 
     * @param playlist
     *            to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // currentPlaylist is a static field shared by the whole process, and it is written both
        // here and by the worker thread.
        Audioplayer_1605463386_4ca6313be3_PlaylistManager.currentPlaylist = playlist;
    }
    
    // ---------------------------------------------------------------
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     * 
     * If anything goes bad, we store status and broadcast an error message.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. The error
        // broadcast may then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            
            // Replacing playlistLoader means a later cancel targets this save object. onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            
            if (playlistLoader != null) {
                
                try {
                    // The write runs on the worker thread, so it may block until it completes.
                    playlistLoader.write(this, filename);
                    
                    // Got away with it.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the failure path below, which is reached only when
                    // write throws.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If execution got here, we've failed.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename so a receiver can tell which save failed.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the instance variable and persists the status.
     * 
     * @param newStatus
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        // The field is set before the value is persisted, so a broadcast sent right after this
        // carries the new status even if the preference write fails.
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }
    
    /**
     * Getter for the class field
     * 
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This reads the persisted status, not the field, so it answers from any context in the
     * process.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final boolean result;
        final PlaylistStatus status = readStatus(context);
        if (status != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * This is true for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final boolean result;
        final PlaylistStatus status = readStatus(context);
        if (status != PlaylistStatus.LOADING
                && status != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * This is true for SAVING and also for EXPANDING, whether or not the expansion goes on to
     * save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final boolean result;
        final PlaylistStatus status = readStatus(context);
        if (status != PlaylistStatus.SAVING
                && status != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    // ---------------------------------------------------------------
    public Audioplayer_1605463386_4ca6313be3_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audioplayer_1605463386_4ca6313be3_PlaylistManager");
    }
    
    /**
     * This prefix matches the ACTION_ and BROADCAST_ACTION_ constants but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463386_4ca6313be3.PlaylistManager.";
    }
    
    /**
     * Static helper method to populate an {@link Intent} for loading a playlist
     * with some basic defaults. Returns the updated {@link Intent}.
     * 
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result;
        
        // The intent is explicit, aimed at this service class, with no data URI.
        result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605463386_4ca6313be3_PlaylistManager.class);
        
        result.putExtra(EXTRA_FILENAME, filename);
        // A value of 0L makes loadPlaylist accept a file of any age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }
    
    /**
     * Handles a cancel request as soon as it arrives: flags the service as
     * cancelled, cancels any running load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // onStartCommand runs on the main thread when each intent arrives, so a cancel is seen
        // even while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never cleared in this class, so any later intent handled by the
                // same instance sees it set.
                cancelled = true;
                if (playlistLoader != null) {
                    // Setting the state field marks the storage object as cancelled, which its
                    // isCancelled reports afterward.
                    playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // stopSelf with no start id asks the system to stop the service regardless of any
                // queued requests.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handles the load, expand and save requests on the worker thread, storing
     * the status and broadcasting the result of each.
     * 
     * @param intent
     *            The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
                Playlist playlist = null;
                
                // A null or empty filename fails without touching the storage object.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    // After this returns, status holds the outcome: FRESH, STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the load was cancelled.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // playlistExpander may still hold a cancelled builder from an earlier expand
                    // handled by this instance, and that also marks this load as cancelled.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                                    .isCancelled())
                            || (playlistExpander != null && playlistExpander
                                    .isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (playlist == null) {
                        // Nothing usable was loaded.
                        final Intent notLoadedIntent = new Intent();
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        
                    } else {
                        //
                        // All is good and the playlist is loaded. Broadcast it!
                        //
                        
                        // Build the broadcast message
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Only a successful load replaces currentPlaylist, so a failed load keeps
                        // the previous playlist.
                        Audioplayer_1605463386_4ca6313be3_PlaylistManager.currentPlaylist = playlist;
                        
                        if (playlist != null) {
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // The broadcast carries only the id and filename, so receivers read
                            // the playlist itself through getCurrentPlaylist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes currentPlaylist, so a save before any successful load or expand
                // ends with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from currentPlaylist rather than from anything carried
                // in the intent.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                } else {
                    final String playlistId = playlist.id;
                    final Playlist expandedPlaylist;
                    // Each of the four resource ids defaults to 0 and is passed to getStringArray,
                    // so the intent must name a real string-array resource for every one.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // With the flag true, an empty filename disables saving but a null one does
                    // not. In that case savePlaylist runs and broadcasts ERROR_SAVING after the
                    // expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    final Resources resources;
                    
                    // A cancel that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // Returning here skips the result checks below, which already sent the
                        // cancelled status above.
                        return;
                        
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                        
                    } else if ((resources = getResources()) == null) {
                        expandedPlaylist = null;
                        
                    } else {
                        
                        // The builder takes the current playlist's id and name, so the expanded
                        // playlist keeps the same id.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name);
                        
                        if (playlistExpander == null) {
                            expandedPlaylist = null;
                            
                        } else {
                            final String[] sources = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descs = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            
                            // These playlist-level fields are copied onto the builder before the
                            // tracks are added.
                            playlistExpander.workingDirectory = playlist.workingDirectory;
                            playlistExpander.artists = playlist.artists;
                            playlistExpander.albumTitle = playlist.albumTitle;
                            playlistExpander.thumbnailAlbumArt = playlist.thumbnailAlbumArt;
                            
                            // addTracks receives the four arrays read from the resources, and
                            // build produces the playlist that replaces the current one.
                            expandedPlaylist = playlistExpander
                                    .addTracks(sources,
                                            titles, descs, trackTypes)
                                    .build();
                        }
                    }
                    
                    // Cancellation of the builder is checked first, so a cancelled build is
                    // reported as cancelled even if build returned a playlist.
                    if (playlistExpander != null
                            && playlistExpander
                                    .isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    } else {
                        
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told of the expanded playlist before the broadcast is
                        // sent and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // From here on, save requests write the expanded playlist rather than
                            // the one loaded earlier.
                            Audioplayer_1605463386_4ca6313be3_PlaylistManager.currentPlaylist = expandedPlaylist;
                            if (expandedPlaylist != null) {
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                        }
                        
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before either PLAYLIST_SAVED or the error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here -- the cancel request is handled in
                // onStartCommand().
                
            }
        }
    }
    
    /**
     * Called by the system when the service is first created. Do not call this
     * method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, so it must be assigned before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels any load or expansion that is still running when the service is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the storage object is not cancelled, so a write in progress is not marked
        // cancelled during shutdown.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading()
                        || playlistLoader.isWriting()) {
                    // Only a loader that is still reading or writing is marked cancelled.
                    playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning()
                    || playlistExpander.isPending()) {
                // Only a builder that is still running or pending is cancelled.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
}
