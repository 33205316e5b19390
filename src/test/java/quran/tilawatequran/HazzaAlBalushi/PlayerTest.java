package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The list screen plays the podcast's tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * This prefix starts every action and extra name the player sends.
     */
    private static final String X = "quran.tilawatequran.HazzaAlBalushi.";
    /**
     * Each track lasts 60 s in the shadow player, so playing for LENGTH runs one track to its end.
     */
    private static final int LENGTH = 60000;

    private final List<String> heard = new ArrayList<>();
    private ActivityController<Podcast33051> screen;
    private Podcast33051 activity;
    private String[] files;

    @Before
    public void openList() {
        // On Wi-Fi, where the cache sync keeps a cached track whose file is there.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        screen = Robolectric.buildActivity(Podcast33051.class).setup();
        activity = screen.get();
        files = activity.getResources().getStringArray(R.array.Podcast33051_track_files);
        // Each shipped track file gets its media info, so the shadow player can prepare it with a
        // 60 s length.
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        filter.addAction(X + "broadcast.TRACK_CHANGED");
        filter.addAction(X + "broadcast.ERROR");
        // A filter matches only if it lists every category the intent carries, so this keeps
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioItem item = intent.getParcelableExtra(X + "extra.CURRENT_ITEM");
                // 10 is the length of "broadcast.", so X + "broadcast.STATE_CHANGED" leaves
                // "STATE_CHANGED".
                String action = intent.getAction().substring(X.length() + 10);
                // Entries are "<state> <uri>" for a state change, the message for an error, and
                // "Track <index>" for a track change (-1 if the index is missing).
                heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(X + "extra.STATE") + " " + item.uri
                        : action.equals("ERROR") ? intent.getStringExtra(X + "extra.ERROR_MESSAGE")
                        : "Track " + intent.getIntExtra(X + "extra.TRACK_INDEX", -1));
            }
        }, filter);
        SystemHost.run();
    }

    // What a track's start sends.
    private String started(int index) {
        // A start is heard as three broadcasts in this order; started(1) gives "Track 1, Preparing
        // <files[1]>, Playing <files[1]>".
        return "Track " + index + ", Preparing " + files[index] + ", Playing " + files[index];
    }

    /**
     * This compares with the list's toString form "[a, b]", then clears the list so the next check
     * sees only later broadcasts.
     */
    private void assertHeard(String expected) {
        assertEquals("[" + expected + "]", heard.toString());
        heard.clear();
    }

    // Long-presses the row and picks the entry of its context menu.
    private void choose(int row, int entry) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu is taken to be the latest AlertDialog, and entries are matched by their
        // label text, not by position.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (activity.getString(entry).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, 0);
                SystemHost.run();
                return;
            }
        }
        // Some entries are offered only in certain states, so asking for one the row lacks fails
        // here.
        fail(activity.getString(entry) + " not offered");
    }

    private String row(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
    }

    private void click(int control) {
        activity.findViewById(control).performClick();
        SystemHost.run();
    }

    /**
     * This moves the main looper's clock forward. The tests rely on shadow playback following that
     * clock, so LENGTH reaches a track's end.
     */
    private void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        SystemHost.run();
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        AudioService service = SystemHost.service(AudioService.class);
        choose(1, R.string.audio_context_menu_stream);
        assertHeard(started(1));
        assertEquals("Playing", row(1));
        assertEquals("Track 2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        play(Duration.ofSeconds(5));
        choose(1, R.string.audio_context_menu_pause);
        assertHeard("Paused " + files[1]);
        assertEquals("Paused", row(1));
        // Rewind is offered once the track has moved past 0.
        choose(1, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getPosition());
        choose(1, R.string.audio_context_menu_stop);
        assertHeard("Stopped " + files[1]);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void controlsGoToNextAndPreviousAndPauseAndResume() {
        choose(0, R.string.audio_context_menu_stream);
        // This drops track 0's start broadcasts, so only what the controls cause is compared.
        heard.clear();
        click(R.id.next);
        assertHeard(started(1));
        click(R.id.prev);
        assertHeard(started(0));
        click(R.id.pause);
        assertHeard("Paused " + files[0]);
        click(R.id.play);
        assertHeard("Playing " + files[0]);
        click(R.id.next);
        click(R.id.stop);
        assertHeard(started(1) + ", Stopped " + files[1]);
        // No track the player left still reads Streaming or Playing
        assertEquals("||", row(0) + "|" + row(1) + "|" + row(2));
    }

    @Test
    public void repeatButtonCyclesAndRepeatAllStartsTheFirstAfterTheLast() {
        // Each press moves to the next mode: current song, then all songs, then off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The mode is kept as its enum name in shared preferences, so a renamed constant would no
        // longer match what is stored.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        choose(2, R.string.audio_context_menu_stream);
        heard.clear();
        // Row 2 is the last track, so with repeat all its end starts track 0.
        play(Duration.ofMillis(LENGTH));
        assertHeard(started(0));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, SystemHost.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void repeatOneReplaysAndRepeatOffStopsAfterTheLast() {
        // clickMenuItem goes straight to the options-menu handler without opening a menu.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        choose(1, R.string.audio_context_menu_stream);
        heard.clear();
        play(Duration.ofMillis(LENGTH));
        // With repeat one, the track's end replays it as a full new start of track 1.
        assertHeard(started(1));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        play(Duration.ofMillis(LENGTH));
        assertHeard(started(2));
        play(Duration.ofMillis(LENGTH));
        assertHeard("Stopped " + files[2]);
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackStopsAndOpensPreferences() {
        choose(0, R.string.audio_context_menu_stream);
        click(R.id.next);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        // The overflow menu must be built before its item's visibility can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33051_Episode.class.getName(), episode.getComponent().getClassName());
        // Index 1, because next moved the player on from track 0.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        heard.clear();
        toolbar.getMenu().performIdentifierAction(R.id.stop, 0);
        SystemHost.run();
        assertHeard("Stopped " + files[1]);
        toolbar.getMenu().performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowOpensItsEpisode() {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33051_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aCachedTrackPlaysFromItsLocalFileAndItsDownloadIsDeleted() throws Exception {
        // A finished download: the file and the pinned cache item.
        File local = new File(activity.getCacheDir(), "track2.mp3");
        assertTrue(local.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The remote source fails, so a start is heard only if the player opens the local file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[1]), new IOException("not fetched"));
        AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
        cache.setLocalPath(files[1], local.getPath());
        cache.setPinned(files[1], true);
        choose(1, R.string.audio_context_menu_play);
        assertHeard(started(1));
        choose(1, R.string.audio_context_menu_delete);
        // The delete finishes on another thread, so this waits for its toast before checking the
        // file.
        until(() -> activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(local.exists());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithItsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[0]), new IOException("unreachable"));
        choose(0, R.string.audio_context_menu_stream);
        String message = activity.getString(R.string.error_unable_to_play, "Track 1");
        // A start that fails to prepare is heard as Stopped, then the message; the message is
        // formatted with "Track 1" for files[0].
        assertHeard("Stopped " + files[0] + ", " + message);
        assertEquals(message, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    // Runs the main looper until a worker thread has done its part.
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; ; i++) {
            SystemHost.run();
            if (done.getAsBoolean()) {
                return;
            }
            // At most 1001 checks with 10 ms sleeps between them, about 10 s, before the test
            // fails.
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
    }

    @Test
    public void cacheSyncMarksThePlayingTrackAndStopsTheOneBefore() throws InterruptedException {
        final AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        choose(0, R.string.audio_context_menu_stream);
        // Leaving the list and coming back starts a cache sync.
        screen.pause().stop().restart().start().resume();
        until(() -> cache.getStatus(files[0]) == CacheItem.CacheState.STREAMING);
        click(R.id.next);
        screen.pause().stop().restart().start().resume();
        // Both conditions must hold: the second sync must mark track 1 as streaming and also clear
        // row 0.
        until(() -> cache.getStatus(files[1]) == CacheItem.CacheState.STREAMING && row(0).isEmpty());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(files[0]));
        assertEquals("Playing", row(1));
    }
}
