/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences under "STATUS", so other components can poll it
 * through readStatus and the is... helpers without binding to the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE requests read, so those
 * requests depend on an earlier LOAD or a call to setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the running request checks after its
 * long steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Podcast33051_PlaylistManager extends IntentService
{
    /**
     * Storage used by the request in progress, replaced on each load or save. It is volatile
     * because onStartCommand and onDestroy reach it from the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Set during EXPAND. onStartCommand and onDestroy read it on the main thread to cancel an
     * expansion that is in progress.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives each service instance. It holds the last loaded or expanded playlist,
     * or whatever setCurrentPlaylist stored.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status written by setStatus. The error and not-loaded broadcasts send its
     * name, and onDestroy reads it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent. The worker thread checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Podcast33051_PlaylistManager()
    {
        super("Podcast33051_PlaylistManager");
    }

    /**
     * Creates an intent with parameters to start this service and load a playlist file.
     *
     * @param context the context
     * @param file The name of the file that contains the playlist.
     * @return An Intent with the given parameters.
     */
    static Intent createLoadIntent(final Context context, final String file)
    {
        // A MAX_AGE of 0 turns off the age check in loadPlaylist, so a load built here is never
        // reported STALE.
        Intent intent = new Intent(getPackagePrefix()+"action.LOAD", null, context, Podcast33051_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Prefix for every action and broadcast name; onHandleIntent compares the full strings. Extra
     * keys use their own fixed strings, not this prefix.
     */
    public static String getPackagePrefix()
    {
        return "quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.";
    }

    /**
     * Loads a playlist from a local file and updates the status.
     * @param fileName The filename of the file that contains the playlist to load.
     * @param maxAgeInMillisecs Playlists older than this many milliseconds will be considered stale, if 0 no
     *                          age check takes place.
     * @return The playlist or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();
        if (storage == null)
        {
            return null;
        }

        try
        {
            // Captured before the file is opened. The age below is this time minus the timestamp
            // stored in the file.
            long timeNow = System.currentTimeMillis();
            storage.open(this, fileName);

            // When storage was cancelled, this returns without setting a status; the caller
            // reports the cancellation. An error is stored as ERROR_LOADING.
            if (storage.isCancelled() || storage.hasError())
            {
                if (storage.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long age = timeNow - storage.timestamp;

            // With a max age of one day (86,400,000 ms), a file stamped 90,000,000 ms before now
            // is reported STALE. A negative age means the stored timestamp is in the future, and
            // that also counts as stale.
            if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            else
            {
                // FRESH is set only after readPlaylist returns, and AudioService is told before
                // onHandleIntent makes the playlist current and broadcasts it. If the read throws,
                // the status becomes ERROR_LOADING instead.
                playlist = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }

        }
        catch (FileNotFoundException e)
        {
            // No playlist file yet. Report the status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // FileNotFoundException is caught first because it is a subclass of IOException. Any
            // other open or read failure lands here.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null unless the read succeeded; callers tell the failure cases apart by status.
        return playlist;
    }

    /**
     * Reads the status last saved by any instance's setStatus, so it works when no service is
     * running. It returns UNKNOWN if nothing has been saved. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null)
        {
            if (sharedPref.contains("STATUS"))
            {
                String status = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retVal = PlaylistStatus.valueOf(status);
            }
        }

        return retVal;
    }

    private void broadcastPlaylistSaved(String path)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after a successful write.
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", path); // Report the path where we saved.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell which step failed or was
        // cancelled. The file and id extras are added only when they are known.
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS", status.name());

        if (file != null)
        {
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", file);
        }

        if (playlistID != null)
        {
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPref = getSharedPreferences(
                "quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes to disk before returning, so the new status is persisted before
                // the request moves on.
                editor.commit();
            }
        }
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A missing playlist, or a null or empty file name, fails before any storage is created.
        // It reports ERROR_SAVING with the file name, which may be null.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves a write in progress running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null)
        {
            return;
        }

        try
        {
            // On success the status becomes SAVED and PLAYLIST_SAVED is sent. An IOException leads
            // to ERROR_SAVING and the error broadcast instead.
            storage.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored copy are updated in that order on each step of a request.
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they report the last request's step even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Podcast33051_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Podcast33051_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Podcast33051_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All outcome broadcasts go through this in-process manager, so only receivers registered
        // inside the app get them. It must be set here, before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // Unless a save is running, a read or write still in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (storage != null && (storage.isReading() || storage.isWriting()))
            {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }

        // An expansion that is running or pending is cancelled as well.
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((getPackagePrefix()+"action.LOAD").equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the empty-name failure path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME");
                long defaultMaxAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
                // Intents without this extra get a one-day limit; createLoadIntent passes 0, which
                // turns the check off.
                long maxAgeInMillisecs = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeInMillisecs);

                // A null or empty name fails at once with ERROR_LOADING, before any storage is
                // touched.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);

                // Checked after loading, so a CANCEL that arrived mid-load replaces whatever
                // status loadPlaylist set and no playlist is published.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why loading failed, for example NOT_FOUND
                    // when the file does not exist yet or STALE when it is too old.
                    notLoadedIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ((getPackagePrefix()+"action.EXPAND").equals(action))
            {
                // EXPAND builds a new playlist from four string-array resources whose ids come in
                // the intent, copying id, name and metadata from the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four array ids must be supplied: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResID = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME");
                // A save needs SAVE_AFTER_EXPANDING set to true and a name that is not empty. A
                // null name passes this test and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The id and name go to the constructor; the other metadata is set on the
                        // builder's fields before build.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null)
                        {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL that arrived while tracks were being added shows up here through the
                // builder, and the result is dropped.
                if ((builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // EXPANDED is stored and AudioService is told before the playlist replaces the
                    // current one and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // Runs only after a successful expansion, and its status replaces EXPANDED.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }
            else if ((getPackagePrefix()+"action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME"));
            }
            else if ((getPackagePrefix()+"action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
        // Runs on the main thread as soon as an intent arrives, whereas onHandleIntent waits its
        // turn in the queue. That is why CANCEL is handled here: it can reach a request that is
        // already running.
        if (startIntent != null) {
            final String action = startIntent.getAction();
            if ((getPackagePrefix()+"action.CANCEL").equals(action)) {
                // Cancel the playlist loading or expansion.
                cancelled = true;

                if (storage != null)
                {
                    // Lets loadPlaylist and onHandleIntent see the cancel through isCancelled.
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, so CANCEL reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
