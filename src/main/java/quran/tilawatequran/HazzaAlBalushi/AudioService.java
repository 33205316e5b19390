package quran.tilawatequran.HazzaAlBalushi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it for its state and start it
 * with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR). A track the
 * audio cache holds plays from its local file, any other from its uri. It runs in the foreground
 * while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "quran.tilawatequran.HazzaAlBalushi.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY", ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP", ACTION_NEXT = PREFIX + "audio.action.NEXT",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 33051;
    // The cache file the screens select in the AudioCacheService registry.
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running instance, for the playlist hooks that the playlist managers call.
    private static volatile AudioService running;

    // Index of the loaded track in the playlist.
    public int trackIndex = -1;
    // The kind of screen that drives the player; it goes out with STATE_CHANGED.
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem current;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * autoPlay starts true, so a loaded track plays once prepared until setAutoPlay(false).
     */
    private boolean prepared, streaming, autoPlay = true;
    /**
     * Milliseconds to seek to once prepared; 0 means none.
     */
    private int pendingSeek;
    private String title;
    // A PLAY that waits for its playlist to be loaded (PLAYLIST_LOAD_INTENT).
    private Intent waiting;

    static void onPlaylistLoaded(Playlist playlist) {
        follow(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        follow(playlist);
    }

    // Called from worker threads; the playlist is taken over on the main thread.
    private static void follow(final Playlist playlist) {
        // Read once, so the null check and the post see the same instance.
        final AudioService service = running;
        if ((service != null) && (playlist != null)) {
            // Posting keeps every change to the service's fields on the main thread, where
            // onStartCommand and the MediaPlayer callbacks run too.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /**
     * A newer copy of the service's playlist (same id) replaces it when it holds the loaded track,
     * and takes over the current index and playback state. A PLAY waiting for this playlist runs.
     */
    private void adopt(Playlist newPlaylist) {
        // A waiting PLAY takes any playlist with its id, even one without the loaded track.
        if ((waiting != null) && (newPlaylist.id != null) && newPlaylist.id.equals(waiting.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            // Cleared before handle(), so the replayed PLAY finds its playlist held and plays
            // instead of waiting again.
            Intent intent = waiting;
            waiting = null;
            playlist = newPlaylist;
            handle(intent);
        } else if ((current != null) && (newPlaylist != playlist) && newPlaylist.isSameAs(playlist)) {
            int index = newPlaylist.indexOfUri(current.uri);
            // When the newer copy lacks the loaded track, the old playlist stays.
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                newPlaylist.playbackState = state;
                playlist = newPlaylist;
                trackIndex = index;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlist hooks no longer reach a service that is going away.
        running = null;
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handle(intent);
        // Not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        // Keeps the previous type when the intent has none.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Waits only when both extras are given and a different or no playlist is held. A
            // second waiting PLAY replaces the first.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || ! playlistId.equals(playlist.id))) {
                // Started without its playlist: the manager loads it, then onPlaylistLoaded plays.
                waiting = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A failed send drops the wait, and this PLAY does nothing.
                    waiting = null;
                }
            } else if (playlist != null) {
                title = intent.getStringExtra(EXTRA + "TITLE");
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused; Preparing also turns Paused, which onPrepared then
            // keeps.
            if (state == PlaybackState.Playing) {
                player.pause();
                sendPosition(player.getCurrentPosition());
            }
            if (state != PlaybackState.Stopped) {
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((playlist != null) && ACTION_NEXT.equals(action)) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            loadCurrent();
        } else if ((playlist != null) && ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            loadCurrent();
        }
    }

    /**
     * Resumes the loaded track when it is the one asked for, else loads it. A negative index
     * means the playlist's current track, or the first.
     */
    private void play(int index, int seekTo) {
        if (index < 0) {
            // A current index of -1 becomes the first track.
            index = Math.max(playlist.currentIndex(), 0);
        }
        AudioItem item = playlist.itemAt(index);
        // An index with no item leaves the player as it was.
        if (item == null) {
            return;
        }
        // Same track and not stopped: Playing and Preparing are left alone, and Paused resumes.
        if (AudioItem.areSame(item, current) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                // Paused while still preparing: onPrepared starts it.
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        load(index, seekTo);
    }

    // -1 after advance or previous means the playlist ran off its end.
    private void loadCurrent() {
        // A TITLE given with PLAY named only that track.
        title = null;
        int index = playlist.currentIndex();
        if (index == -1) {
            stop();
        } else {
            load(index, 0);
        }
    }

    private void load(int index, int seekTo) {
        AudioItem item = playlist.itemAt(index);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        // The track the player leaves reads Stopped, as the list's cache sync gives it.
        if ((cache != null) && (current != null) && ! AudioItem.areSame(item, current)) {
            cache.setStatus(current.uri, CacheItem.CacheState.STOPPED);
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        current = item;
        prepared = false;
        pendingSeek = seekTo;
        // isReady reads only the pinned flag. A pinned item whose file has gone ends in fail().
        boolean cached = (cache != null) && cache.isReady(item.uri);
        // Only a remote track not taken from the cache counts as streaming; assets and local files
        // never do.
        streaming = ! cached && item.isRemote();
        // Creates the player on first use; later loads reuse it.
        prepare(true);
        try {
            // reset() returns the player to idle, which setDataSource needs after a previous
            // track.
            player.reset();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder when it has one: folder
                // "audio" and uri "1.mp3" open "audio/1.mp3".
                AssetFileDescriptor fd = getAssets().openFd(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can close once
                // setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(cached ? cache.getLocalPath(item.uri) : item.uri);
            }
            // Prepares in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            // Ends Stopped with an ERROR broadcast; no TRACK_CHANGED goes out.
            fail();
            return;
        }
        send(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        // Preparing keeps the service in the foreground between tracks.
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        if (player != null) {
            // reset(), not release(): the player is reused by the next load until onDestroy.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
        // Still bound clients keep the service until they unbind.
        stopSelf();
    }

    private void fail() {
        stop();
        // current is set here, since fail() is reached only after load() has run.
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, current.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            // Applied before playback starts, so the track begins at the position asked for.
            seekTo(pendingSeek);
        }
        // A pause that came while preparing keeps the track paused.
        if ((state == PlaybackState.Preparing) && autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // Also reached when autoPlay is false: the track waits paused at its seek position.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At the end of a track the playlist advances by its repeat mode: ONE_TRACK plays it again,
     * ALL_TRACKS wraps, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Same path as NEXT: loadCurrent() stops when the playlist returns -1.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        loadCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion does not follow it.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The track's cache status follows the player, for the screens that show it (a resume
        // after the episode screen's PAUSED would otherwise still read Paused).
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        // Preparing changes no status, so the last one stays until playback starts or fails.
        if ((cache != null) && (current != null) && (newState != PlaybackState.Preparing)) {
            // Paused gives PAUSED and Stopped gives STOPPED. Playing gives STREAMING for a network
            // track, else PLAYING.
            cache.setStatus(current.uri, (newState == PlaybackState.Paused) ? CacheItem.CacheState.PAUSED : (newState == PlaybackState.Stopped)
                    ? CacheItem.CacheState.STOPPED : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        // Preparing keeps the notification, so the next track may start in the background.
        if ((newState == PlaybackState.Playing) || (newState == PlaybackState.Preparing)) {
            // Runs on every Playing or Preparing; the same id updates the one notification.
            // current is set whenever this state is reached.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle((title != null) ? title : current.title)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, Podcast33051.class).putExtra("fromNotification", true),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true)
                    .build());
        } else {
            // true removes the notification as well.
            stopForeground(true);
        }
        // CURRENT_ITEM is null when a STOP comes before any track was loaded.
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", current));
    }

    private void sendPosition(int ms) {
        send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms).putExtra(EXTRA + "FILE", current.uri));
    }

    private static Intent broadcast(String name) {
        // For example, "STATE_CHANGED" gives the action
        // "quran.tilawatequran.HazzaAlBalushi.broadcast.STATE_CHANGED".
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Makes sure a media player exists (when create is true), so the commands that follow act on
     * it.
     */
    public void prepare(boolean create) {
        // With create false, nothing happens.
        if (create && (player == null)) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
    }

    public void setPlaylist(Playlist playlist) {
        // Does not load anything; the loaded track and trackIndex stay until the next load.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The loaded track; an empty item when there is none.
    public AudioItem getCurrentItem() {
        return (current != null) ? current : AudioItem.empty();
    }

    public boolean hasTrack() {
        return current != null;
    }

    public String getTrackTitle() {
        return (current != null) ? current.title : getString(R.string.no_track);
    }

    // Milliseconds into the track, -1 when no track is prepared.
    public int getPosition() {
        // prepared is false while preparing and after stop(), so the player is asked only when it
        // can answer.
        return prepared ? player.getCurrentPosition() : -1;
    }

    // Milliseconds, -1 when no track is prepared.
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            sendPosition(ms);
        } else {
            // Kept until onPrepared; it replaces any SEEK_TO given with PLAY.
            pendingSeek = ms;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    // The loaded track comes from the network, not from a local or cached file.
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingLocally() {
        return isPlaying() && ! streaming;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored while no playlist is held.
            playlist.repeatMode = mode;
        }
    }

    // Whether a loaded track starts once prepared.
    public void setAutoPlay(boolean autoPlay) {
        // Read in onPrepared, so a change also affects a track still preparing.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
