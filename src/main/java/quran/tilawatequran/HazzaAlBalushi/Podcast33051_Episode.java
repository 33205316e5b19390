/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel, delete and share it. On start it binds to AudioService for
 * playback and AudioCacheService for cached files and saved positions, and registers three local
 * broadcast receivers; on stop it asks the cache to save, unbinds both services and unregisters
 * the receivers. User actions go out as service calls or service intents. The status text, seek
 * bar, play/pause buttons and menu items are then refreshed both by reading the bound services and
 * by the broadcasts those services send back. The episode shown is trackIndex within playlist, and
 * playlist comes from the playlist manager, the launching intent, or the audio service's own
 * playlist.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33051_Episode extends AndromoActivity {

    /**
     * Position of this screen's parent entry in the activity_000_classes array, or -1 until
     * onCreate finds a match; loadTrack passes it to TitleHelper.
     */
    int parentIndex = -1;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();
    /**
     * Gates the download entries: while false, the context menu offers no download items and
     * onPrepareOptionsMenu hides download, cancel download and delete.
     */
    private static boolean downloadsEnabled;


    /**
     * Index of the episode shown within playlist, with -1 meaning none is loaded yet. loadTrack
     * changes it only when the playlist has an item at the new index, and onSaveInstanceState
     * stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Can be swapped for the audio service's own Playlist instance once the service connects and
     * reports the same playlist, so currentIndex and playbackState are read from the object the
     * service updates.
     */
    private Playlist playlist;

    private int toolbarColor;

    /**
     * Mode used by the play button and the context Play item; onStart overwrites it from
     * PodcastPreferences each time the screen becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is built,
     * so every method that changes their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields are looked up lazily on first use; onStop nulls statusText and seekBar so
     * the next use looks them up again.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Visibility that the next blink tick applies to the current-time text; blinkRunnable flips it
     * after each tick.
     */
    private boolean blinkVisible;
    /**
     * Built in the constructor around blinkRunnable; started while the track is paused and stopped
     * for every other state.
     */
    private BlinkScheduler blinker;

    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each service has a bound flag and a binding-started flag. The bound flag turns true in
     * onServiceConnected. The started flag turns true as soon as bindService is called, so onStart
     * does not bind a second time while a connection is still pending. onStop clears both flags.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioBindingStarted;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheServiceBound;
    private boolean cacheBindingStarted;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33051_activity_title);

        // The controls stub is filled with episode_controls. Passing NO_ID as the inflated id
        // keeps the id from that layout, and if inflation yields nothing the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play button, the pause button and the buttons row each register for the context
        // menu, so a long press on any of them opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds parentIndex by prefixing each class entry with the package name and comparing the
        // result to one fixed class name. The outer loop runs once because the array holds one
        // resource id. For example, a match on the third entry sets parentIndex to 2 and stops the
        // search.
        final int[] mainAndAlternateRes = new int[]{ R.array.activity_000_classes };
        if (parentIndex == -1) {
            for (int main=0; parentIndex == -1 && main <= 0; ++main) {
                String[] myActivities = getResources().getStringArray(mainAndAlternateRes[main]);
                String appPrefix = getPackageName() + ".";
                for (int i = 0, len = myActivities.length; i < len; ++i) {
                    if ((appPrefix + myActivities[i]).equals("quran.tilawatequran.HazzaAlBalushi.Podcast33051")) {
                        parentIndex = i;
                        break;
                    }
                }
            }
        }

        // The restored index stays in trackIndex even when no track can be loaded here; onStart
        // calls loadTrack with it once the playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // If savedInstanceState did not provide a track index, take it from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33051_PlaylistManager.getCurrentPlaylist();
                loadTrack(i);
            }
        }

        // Loads an ad into the content ad container; onDelayedAdLoad repeats this when the
        // superclass asks for it later.
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, linearLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the text color from the toolbar theme
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // The header is set before the service check, so the menu keeps its title even when the
        // services are not bound and no items are added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every item below depends on the cache status of the current file, so nothing more is
        // added until the cache service is bound and a playlist is set.
        if (cacheService == null || playlist == null) {
            return;
        }

        // Chooses between two sets of items. When the item is missing, not downloadable, or
        // already in the cache, only playback items are offered. Otherwise the download, cancel
        // and stream items are offered as well.
        AudioItem audioItem = playlist.itemAt(trackIndex);
        if (audioItem == null || !audioItem.isDownloadable() || cacheService.isReady(getCurrentFile())) {
            // With no audio service, isPlayingThisTrack returns false, so the condition ends
            // before the service is touched and Play is always added.
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Example: with this track playing the menu gets Pause and Stop; with it paused it
                // gets Play and Stop; while the service is on another track only Play appears.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and play, and plain download, appear only when downloads are enabled and
            // canDownload allows the current status, for example NONE, CANCELLED or ERROR.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is offered for both QUEUED and DOWNLOADING, so a download that is still
            // waiting can be dropped too.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. A NONE or QUEUED status shows it, and so does a
            // missing cache service.
            boolean showStreaming = false;
            String currentFile = getCurrentFile();
            CacheItem.CacheState cs;
            if (cacheService != null) {
                cs = cacheService.getStatus(currentFile);
                showStreaming = cs != CacheItem.CacheState.STREAMING && cs != CacheItem.CacheState.DOWNLOADING &&
                        cs != CacheItem.CacheState.DOWNLOADED && cs != CacheItem.CacheState.PLAYING && cs != CacheItem.CacheState.PAUSED;
            }
            if (showStreaming) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // These checks mirror the playback branch: Pause while this track plays, and Stop
            // while it plays or is paused.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered only once the seek bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the current file is ready in the cache, in either branch
        // above.
        if (cacheService.isReady(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so the same id is never added twice.
     * The ids 11 to 19 are matched by onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id  = item.getItemId();
        // Cases 14 and 15, and case 11 when it finds an item, break out to the shared tail below
        // the switch. Every other case returns true directly.
        switch (id) {
            case 14: { // stream
                // Stream forces STREAM mode no matter what the preferred playMode is; plain Play
                // uses the preference.
                playEpisode(PlayMode.STREAM);
                break;
            }
            case 15: { // play
                playEpisode(playMode);
                break;
            }
            case 16: { // pause
                // Pause is sent only when the service is on this playlist and this track, so a
                // long press here never pauses a different episode.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: { // stop
                // Stop needs only the same playlist, so it stops the service even when it is
                // playing a different episode of this playlist.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // rewind
                // Rewind seeks the service to zero and clears the saved progress of the playlist's
                // current item. That item can differ from the one shown, so the seek bar here is
                // reset only when the service is on this track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.currentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 11: { // download and play
                // Each PendingIntent gets a new request code from IdGenerator, so intents built
                // for different downloads stay separate. A bound cache service receives it
                // directly; otherwise a DOWNLOAD intent with autoplay extras starts the service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast33051.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownloadWithOptions(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", true);
                            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // The break is reached only when an item was found; a missing playlist or
                        // item falls through to return true without starting anything.
                        break;
                    }
                }
                return true;
            }
            case 12: { // download
                // Plain download asks for no autoplay, either through the bound service or through
                // a DOWNLOAD intent carrying AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // cancel download
                // Cancelling needs the bound service; with no binding the item does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 19: { // delete
                // Delete goes through the bound service when there is one, and otherwise through a
                // DELETE intent that starts the cache service.
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default: {
                // Any id outside 11 to 19 is passed to the superclass.
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Receives playback broadcasts from AudioService. State changes update the screen only when
     * they concern this screen's player type and the track shown. Position updates are matched by
     * file URI. Track changes reload the screen at the new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.broadcast.STATE_CHANGED".equals(action)) {
                // state is either "Playing", "Paused", "Stopped" or "Preparing"
                String state = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.STATE");
                // A player type of 2 is the value playEpisode sends with PLAYER_TYPE and sets on
                // the service. Any other player type takes the reset branch below.
                int playerType = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("quran.tilawatequran.HazzaAlBalushi.extra.CURRENT_ITEM");
                // Only react to the podcast player when it is playing the track shown here
                if (playerType == 2 && Podcast33051_Episode.this.playlist != null &&
                        currentItem != null && Podcast33051_Episode.this.playlist.currentIndex() == Podcast33051_Episode.this.trackIndex &&
                        currentItem.matches(Podcast33051_Episode.this.playlist.currentItem())) {
                    // The state extra must name a PlaybackState constant exactly, because valueOf
                    // throws for any other string.
                    updateControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // resolveCacheStatus keeps a cache state the file already has, such as
                        // DOWNLOADED or STREAMING, and shows PLAYING only when the cache reports
                        // NONE.
                        setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                        updateGotoTrackItem();
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        // While paused the current time blinks, and the status is fixed to PAUSED
                        // whatever the cache holds.
                        startBlinking();
                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // Show "Buffering..." while preparing a downloadable track that isn't cached yet
                        boolean showBuffering = false;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isReady(audioItem.uri)) {
                                    showBuffering = true;
                                }
                            }
                        }
                        if (showBuffering) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else {
                    // A state broadcast for another player type, another playlist or another track
                    // returns this screen to idle: the seek bar at zero, the play button shown and
                    // no blinking.
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI rather than by index. Each update moves
                // the seek bar and is saved to the cache, so reopening the episode restores the
                // last position.
                String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILE");
                if (isCurrentFile(file)) {
                    int msec = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, msec);
                    }
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this screen
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track. loadTrack does nothing if
                // the playlist has no item at the broadcast index.
                int trackIndex = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast33051_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusFromCache(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives download progress, cancellation and error broadcasts. Each one is ignored unless
     * its FROM_URI matches the file of the track shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads as downloaded of total and the progress
                    // bar is updated. With a total of zero, only the bytes received so far are
                    // shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // ProgressBar takes int values, so both byte counts go through
                            // toKilobytes. The bar hides itself once the kilobyte progress is no
                            // longer below the kilobyte total.
                            downloadProgress.setMax(TimeFormatter.toKilobytes(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.toKilobytes(progressBytes));
                            downloadProgress.setVisibility(TimeFormatter.toKilobytes(progressBytes) < TimeFormatter.toKilobytes(totalBytes) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A download in progress changes which of download, cancel and delete should
                    // be visible.
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown inside the error_message
                    // format; without one, the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts for loading, downloading, finished downloads, deletion,
     * cancellation, errors and status changes. Apart from LOADED, each one applies only when its
     * URI matches the file shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                // LOADED matters only for the two cache files this screen selects and merges when
                // the cache service connects; the menu is refreshed once either has loaded.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33051_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
                    saveProgressAndStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. After that it is replaced by PLAYING
                    // or PAUSED when the service reports them, and otherwise by the cache status.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable calls getCurrentFile when it runs, not when it is posted,
                        // so if another track was loaded in the meantime it shows that track's
                        // status.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusFromCache(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusFromCache(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown immediately, in addition to the status text.
                    Toast.makeText(Podcast33051_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws if the STATUS extra names no CacheState constant.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays using the preferred playMode; installed on the play button and, while not playing, on
     * the buttons row.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends a pause only when the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances, so updateControls can switch the buttons row between them on every state
     * change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The offset is the audio service's current position when it holds this url. Without a bound
     * service, or while it holds another track, only the status is stored.
     */
    private void saveProgressAndStatus(String url, CacheItem.CacheState status) {
        // A missing URL, cache service or playlist saves nothing at all.
        if (url == null || cacheService == null || playlist == null) {
            return;
        }
        // -1 marks that no position is known, which selects the status-only call below.
        int offset = -1;
        if (audioService != null && url.equals(audioService.getCurrentItem().uri)) {
            offset = audioService.getPosition();
        }
        if (offset != -1) {
            cacheService.setProgressAndStatus(url, offset, status);
        } else {
            cacheService.setStatus(url, status);
        }
    }

    private void playEpisode(PlayMode playType) {
        // Nothing happens without a playlist or when trackIndex is outside it, as checked by
        // hasIndex.
        if (playlist == null || !playlist.hasIndex(trackIndex)) {
            return;
        }

        // The service receives this playlist and player type 2 before any PLAY intent is sent.
        // That way TRACK_INDEX refers to this playlist, and the state broadcasts that follow pass
        // the receiver's player-type check.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        int currentIndex = trackIndex;
        AudioItem currentAudio = playlist.itemAt(currentIndex);
        if (currentAudio == null) {
            return;
        }

        // Local files and live streams play straight away with no cache checks, and the status is
        // set to PLAYING before the service is started.
        if (currentAudio.isLocal() || currentAudio.stream.isLive()) {
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
            // The start position is taken from the seek bar in milliseconds and also saved to the
            // cache for this URI.
            int seekTo = getSeekPosition();
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(currentAudio.uri, seekTo);
            }
            setStatusFromCache(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Offline items, and items that cannot be downloaded, are not played past this point.
        if (currentAudio.isOffline() || !currentAudio.isDownloadable()) {
            return;
        }

        // Every remaining path needs cache status, so without a bound cache service the user sees
        // an error toast.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A cached file plays at once. Its status is PLAYING unless the service is already
        // streaming this same file, in which case STREAMING is kept.
        if (cacheService.isReady(currentAudio.uri)) {
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_TO", seekTo);
            cacheService.setProgress(currentAudio.uri, seekTo);
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            if (audioService != null) {
                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                }
            }
            setStatusFromCache(status);
            startAudioService(intent);
            return;
        } else {
            // A file that is not cached is streamed in STREAM mode. Its status is STREAMING unless
            // the service is already playing this file locally.
            if (playType == PlayMode.STREAM) {
                Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_TO", seekTo);
                cacheService.setProgress(currentAudio.uri, seekTo);
                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                if (audioService != null) {
                    if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocally()) {
                        status = CacheItem.CacheState.PLAYING;
                    }
                }
                setStatusFromCache(status);
                startAudioService(intent);
                return;
            } else if (canDownload(currentAudio.uri)) {
                String urlToDownload = currentAudio.uri;
                if (urlToDownload == null || urlToDownload.length() <= 0) {
                    return;
                }
                if (!NetworkState.isStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
                int seekTo = getSeekPosition();
                // The seek bar position is saved for this URI before the download starts.
                cacheService.setProgress(currentAudio.uri, seekTo);
                // As in download and play, the PendingIntent plays the track once it is cached.
                if (!cacheService.startDownloadWithOptions(urlToDownload, false, true, Podcast33051.createPlayPendingIntent(this, playlist, currentIndex, currentAudio.title, IdGenerator.nextId()))) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * False without a cache service. Otherwise true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so CANCELLED, ERROR and NONE allow a new attempt.
     */
    private boolean canDownload(String url) { // File is okay to download
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(url);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&  status != CacheItem.CacheState.PLAYING);
    }

    /**
     * True whenever the service holds the same playlist, whether or not anything is playing and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void loadTrack(int trackIndex) {
        // With no playlist, or no item at the index, the call returns before changing trackIndex
        // or any view.
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.itemAt(trackIndex);
        if (audioItem == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String name = audioItem.title;
        String description = audioItem.description;
        // artistName stays empty in this method, so the artist heading, line and text are set to
        // GONE below.
        String artistName = "";
        String dateText = "";
        // A parsable date becomes an abbreviated relative span measured from now in minute steps,
        // such as a few days ago. An unparsable date is shown as its raw string.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date mediaDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (mediaDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(mediaDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = audioItem.date;
            }
        }

        // Show the track/episode name
        TextView text = findViewById(R.id.title_text);
        if (text != null) {
            text.setText(name);
        }

        // Display the item number in the playlist, i.e. Item 5 of 47
        text = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(positionText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Show the date, formatted as xxx days/hours/minutes ago
        text = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (text != null) {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Show the episode description
        text = findViewById(R.id.description_text);
        if (text != null) {
            // A null description shows the no_description string; an empty description is shown as
            // is.
            text.setText(description == null ? getString(R.string.no_description) : description);
        }

        // Show the artist name, if available
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        text = findViewById(R.id.artist_text);
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(artistName);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        String currentFile = audioItem.uri;
        // The status text comes from the cache. The download bar stays visible only when the file
        // is still DOWNLOADING, and the seek bar is moved to the saved position.
        refreshCacheStatus(currentFile);
        if (getCacheStatus(currentFile) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSeekProgress(currentFile);

        // Duration is in seconds while the seek bar works in milliseconds: a 125 second episode
        // gets a maximum of 125000. A duration of zero leaves the total time and maximum
        // unchanged.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // The goto item, the menu and the playback controls are refreshed after the text, so they
        // reflect the newly loaded track.
        updateGotoTrackItem();

        updateMenuItems();

        refreshPlaybackState();

        getActivityTitleForAnalytics();
        String specificTitle = "Podcast (" + TitleHelper.getTitle(this, parentIndex) + ")";
    }

    /**
     * Reads the service's current state directly and applies the same mapping as the STATE_CHANGED
     * handler: Playing, Paused, Stopped or Preparing. Without a bound service it changes nothing.
     */
    private void refreshPlaybackState() {
        if (audioService == null) {
            return;
        }
        updateControls(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusFromCache(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isReady(audioItem.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The goto item should show while the service holds this playlist and its current index
     * differs from the one shown. The menu is invalidated only when that visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }
        boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isAtCurrentTrack());
        boolean isCurrentlyVisible = gotoTrackItem.isVisible();
        if (isCurrentlyVisible != shouldBeVisible) {
            gotoTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isAtCurrentTrack() {
        return (playlist != null && playlist.currentIndex() == trackIndex);
    }

    /**
     * Sets download, cancel and delete visibility from the cache status and collects any change
     * into one menu invalidation. onPrepareOptionsMenu then recomputes the items with its own
     * rules, including downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean menuInvalidated = false;
        String currentFile = null;
        AudioItem audioItem = null;
        if (cacheService != null && playlist != null) {
            currentFile = getCurrentFile();
            audioItem = playlist.itemAt(trackIndex);
            // The item is downloadable and not yet in the cache.
            boolean downloadableNotCached = (audioItem != null && audioItem.isDownloadable() && !cacheService.isReady(currentFile));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visibleTarget = downloadableNotCached && canDownload(currentFile);
                if (visible != visibleTarget) {
                    downloadItem.setVisible(downloadableNotCached && canDownload(currentFile));
                    menuInvalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING shows cancel here, while onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean visibleTarget = downloadableNotCached && isDownloading(currentFile);
                if (visible != visibleTarget) {
                    cancelDownloadItem.setVisible(visibleTarget);
                    menuInvalidated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visibleTarget = downloadableNotCached && cacheService.isReady(getCurrentFile());
                if (visible != visibleTarget) {
                    deleteItem.setVisible(visibleTarget);
                    menuInvalidated = true;
                }
            }
        } else {
            boolean shouldInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (shouldInvalidate) {
                menuInvalidated = true;
            }
        }
        if (menuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False without a cache service; otherwise true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = cacheService.getStatus(url);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * False without a cache service; otherwise true only for DOWNLOADING.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = cacheService.getStatus(url);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Reports NONE when the cache service is not bound, so callers treat the file as unknown.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Only a positive saved position moves the seek bar, so a saved 0 leaves the bar where it is.
     */
    private void restoreSeekProgress(String url) {
        if (cacheService != null) {
            final int seekTo = cacheService.getProgress(url);
            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                setCurrentTimeText(TimeFormatter.format(seekTo));
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Tint for the play and pause icons and the time, status, track and date texts until
     * applyToolbarColor replaces it.
     */
    private int iconColor = 0xdfffffff;

    /**
     * A textColor of -1 takes the color from the toolbar_theme style. If the theme attribute
     * resolves to 0, the earlier iconColor is kept. Any other value is used as the tint directly.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int color = ThemeUtils.colorFromStyle(ThemeUtils.getThemeStyle(this, themeRes));
                textColor = color;
                iconColor = color;
            }
        } else {
            iconColor = textColor;
        }

        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.currentIndex();
                gotoTrackItem.setVisible((same && currentIndex != -1 && currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.itemAt(trackIndex);
            // Downloadable and not yet cached: download shows when canDownload allows it, cancel
            // shows for QUEUED or DOWNLOADING, and delete shows only for a downloadable item that
            // is already cached.
            boolean downloadableNotCached = (item != null && item.isDownloadable() && !cacheService.isReady(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadableNotCached && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadableNotCached && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isReady(currentFile));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Shows the episode the service considers current. If the playlist has no
                    // current index or there is no playlist, the user gets a toast and nothing is
                    // loaded.
                    int currentIndex = playlist.currentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.rewind: {
                // As with the context Rewind, the saved progress of the playlist's current item is
                // cleared, and the seek bar resets only when the service is on the track shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.currentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Builds the text to share as the title, optional parenthesised details, and the
                // URI. For example, with author A, no subtitle and a parsable date D it becomes
                // title (A, D) uri. Details are joined by commas, an unparsable date is skipped,
                // and with no details there are no parentheses.
                String shareDetails = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(trackIndex);
                    if (item != null) {
                        String shareText = item.title;
                        String mediaAuthor = item.author;
                        String mediaSubtitle = item.subtitle;
                        String mediaDate = item.date;

                        boolean hasAuthor = (mediaAuthor != null && mediaAuthor.length() > 0);
                        boolean hasSubtitle = (mediaSubtitle != null && mediaSubtitle.length() > 0);
                        boolean hasDate = (mediaDate != null && mediaDate.length() > 0);

                        if (hasAuthor || hasSubtitle || hasDate) {
                            shareText += " (";
                            if (hasAuthor) {
                                shareText += mediaAuthor;
                                if (hasSubtitle) {
                                    shareText += ", " + mediaSubtitle;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(mediaDate);
                                    if (date != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                                    }
                                }
                            } else if (hasSubtitle) {
                                shareText += mediaSubtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(mediaDate);
                                    if (date != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(mediaDate);
                                if (date != null) {
                                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), flags);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += item.uri;
                        shareDetails = shareText;
                    }
                    // With a playlist, the title is always replaced by shareDetails, which stays
                    // empty when there is no item at trackIndex. Without a playlist the screen's
                    // own title is shared.
                    title = shareDetails;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The final text is placed in the listening_to format and sent as plain text
                // through the system chooser for ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                break;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * True when the service holds the same playlist and sits on the same index, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty file never matches, so broadcasts without a file are ignored even when no
     * track is loaded and getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Starts the service so it keeps running on its own, then binds if not yet bound. When already
     * bound, the seek bar is refreshed at once; otherwise onServiceConnected refreshes it.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindingStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the ServiceBinder's reference. If that reference is
            // empty, the connection stays unbound and nothing else is updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();
            // Syncs playlists. An empty service playlist receives this one. A matching service
            // playlist replaces the local reference. A different one is replaced only when it is
            // not preparing, playing or paused, so a busy service keeps what it plays.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;  // Replace the local reference with the shared reference
                    } else {
                        // If it's not the same playlist and nothing is playing, replace the service's playlist with this one
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The goto item depends on the service's playlist, so the menu is rebuilt now that
                // the service is known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the item this screen shows, the current time
                // starts blinking just as a Paused broadcast would make it.
                if (audioService != null && playlist.currentIndex() == Podcast33051_Episode.this.trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.currentItem();
                    if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // A screen opened without a playlist takes the service's playlist when the service
                // was last driven with player type 2 and its class name equals the playlist's
                // activityClassName or contains its hint. It then shows the service's current
                // track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String classNameString = Podcast33051_Episode.this.getClass().getName();
                    if (classNameString.equals(servicePlaylist.activityClassName) || classNameString.contains(servicePlaylist.activityClassHint)) {
                        playlist = servicePlaylist; // Use the playlist from the audio service
                        loadTrack(playlist.currentIndex());
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the service reference is dropped, while
            // audioBindingStarted stays set.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the shared cache file audio_cache.dat is selected and this screen's
            // Podcast33051_cache.dat is merged into it before any status is read.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast33051_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.itemAt(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // The saved position is restored only when the service is not on this
                        // track; when it is, updateSeekBar shows the live position instead.
                        if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Does nothing without a cache service, so the status text keeps whatever it last showed.
     */
    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(url);
            setStatusFromCache(status);
        }
    }

    /**
     * Returns the cache status for url, or defaultStatus when the status is NONE or the cache
     * service is unbound. For example, NONE with default PLAYING gives PLAYING, while DOWNLOADED
     * stays DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(url);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from getLabel.
     */
    private void setStatusFromCache(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String message = status.getLabel(this);
                statusText.setText(message);
            }
        }
    }

    /**
     * Shows raw text, such as an error or the download progress, until the next status update
     * overwrites it.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item. The URI checks in the receivers never match an empty string.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.itemAt(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Looks the seek bar up only when the field is null, which happens after onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * Uses the same test as isPlayingThisTrack. The cache is marked PAUSED before the PAUSE intent
     * goes out, so the status is already stored when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The view lookup is cached in downloadProgress, which the progress receiver also uses.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starting repeatedly is left to BlinkScheduler; nothing happens before the blinker exists.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, because the last blink may have left it
     * INVISIBLE. Both steps are skipped until currentTimeText has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Playlist newPodcastPlaylist = Podcast33051_PlaylistManager.getCurrentPlaylist();
        if (newPodcastPlaylist != null) {
            playlist = newPodcastPlaylist;
        }

        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (newTrackIndex != -1) {
            loadTrack(newTrackIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager supplies the playlist on the first start. A restored or already
        // loaded trackIndex takes precedence over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast33051_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int newTrackIndex = -1;
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                loadTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with a START intent. The cache service is also
        // started, so it keeps running after unbinding, and its binding is marked important. An
        // existing cache binding just reselects and merges the cache files again.
        if (!audioServiceBound && !audioBindingStarted) {
            audioBindingStarted = true;
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindingStarted) {
            cacheBindingStarted = true;
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast33051_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so every start registers exactly one instance.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar from the service if it is already bound; otherwise the connection
        // callbacks update it later.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save request is made before unbinding, while cacheService still refers to the bound
        // service.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Clearing both flags lets the next onStart bind again, and nulling the references stops
        // the receivers and runnables from calling services that are no longer bound.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindingStarted = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindingStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the same class-name array that onCreate searches for parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under "Track", which onCreate reads back into trackIndex.
        outState.putInt("Track", trackIndex);
    }


    /**
     * Polls the service once per second while it plays this track, moving the seek bar and time
     * text. It reposts itself only while playing, so a pause ends the loop after one more update,
     * and a null seek bar after onStop ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && ((audioService.trackIndex == trackIndex));
                if (sameTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void updateSeekBar() {
        // Always looks the seek bar up again. Without the view or a bound service, nothing
        // changes, not even the controls.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        // sameTrack is true only when the service holds this playlist and its trackIndex equals
        // the one shown.
        boolean sameTrack = (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ? false : true);
        sameTrack = sameTrack && (audioService.trackIndex == trackIndex);
        // A prepared service on this track supplies the maximum, position and total time in
        // milliseconds and starts the polling loop while playing. Otherwise the saved cache
        // progress is shown, or zero without a cache service or item.
        if (audioService.isPrepared() && sameTrack) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            String currentTime = "0:00";
            if (pos > 0) {
                seekBar.setProgress(pos);
                currentTime = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            String totalTime = duration > 0 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(totalTime);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            AudioItem item = playlist != null ? playlist.itemAt(trackIndex) : null;
            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.uri);
                String currentTime = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is installed on every call. Only user drags act: they seek the service when
        // it is on this track and save the position to the cache, and nothing happens while no
        // audio service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (audioService != null) {
                    boolean currentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                    if (currentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
        });
        // The pause button shows only while the service is playing this exact track.
        boolean playing = audioService.isPlaying() && sameTrack;
        updateControls(playing);
    }

    /**
     * Shows the pause button while playing and the play button otherwise, and points the buttons
     * row's click at the matching listener.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Toggles the current time between visible and invisible on each tick
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each tick makes consecutive ticks alternate between visible and
                // invisible.
                blinkVisible = !blinkVisible;
            }
        }
    };

    public Podcast33051_Episode() {
        // Field initializers run before the constructor body, so blinkRunnable already exists when
        // the blinker is built around it.
        blinker = new BlinkScheduler(blinkRunnable);
    }
}
