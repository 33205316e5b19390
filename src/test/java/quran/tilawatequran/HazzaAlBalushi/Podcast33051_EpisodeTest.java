/*
 * Robolectric tests of the episode screen working with AudioService and AudioCacheService. The
 * helpers put a playlist in Podcast33051_PlaylistManager and launch the screen at a TRACK_INDEX,
 * and each user action is followed by SystemHost.run so the services handle their intents before
 * views are checked. The tests cover track details, play, pause and seeking across tracks. They
 * also cover the menu items and a download played from the cache, served by a local HttpServer.
 * Sources to be played are first registered with ShadowMediaPlayer.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Podcast33051_EpisodeTest {

    private static String text(Podcast33051_Episode a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void media(String source) {
        // Registers the source with the shadow player as one minute (60000 ms) of media with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void click(Podcast33051_Episode episode, int id) {
        episode.findViewById(id).performClick();
        SystemHost.run();
    }

    private static ActivityController<Podcast33051_Episode> open(Playlist playlist, int index) {
        // The screen takes its track from the manager's current playlist, so the list is set
        // before the launch.
        Podcast33051_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast33051_Episode.class).putExtra("TRACK_INDEX", index);
        ActivityController<Podcast33051_Episode> controller = Robolectric.buildActivity(Podcast33051_Episode.class, intent).setup();
        SystemHost.run();
        return controller;
    }

    private static Playlist playlist(String... uris) {
        // The description array is left full of nulls; the details test shows such a track as "No
        // description".
        String[] titles = new String[uris.length], types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Episode " + (i + 1);
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("test", "Test").addTracks(uris, titles, new String[uris.length], types).build();
    }

    @Test
    public void secondTrackOfTheListShowsThenPlaysAndPauses() {
        Podcast33051 list = Robolectric.buildActivity(Podcast33051.class).setup().get();
        SystemHost.run();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        media(list.getResources().getStringArray(R.array.Podcast33051_track_files)[1]);
        Podcast33051_Episode episode = Robolectric.buildActivity(Podcast33051_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        SystemHost.run();
        assertEquals("Track 2", text(episode, R.id.title_text));
        // Index 1 shows as 2, out of the three shipped tracks.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The shipped track has no date, so the date line is hidden.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("The second recitation.", text(episode, R.id.description_text));

        click(episode, R.id.play);
        AudioService service = SystemHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        click(episode, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
        // While paused, the current time blinks; after 500 ms it is in its hidden phase.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        // A resume no longer reads Paused, and the time stops blinking
        click(episode, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void detailsOfATrackWithADateAndADurationButNoDescription() {
        Playlist playlist = playlist("https://example.com/a.mp3", "https://example.com/b.mp3");
        AudioItem item = playlist.itemAt(1);
        // Two hours back (2 × 3600000 ms) in that date pattern, which the screen shows as "2 hr.
        // ago".
        item.date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(new Date().getTime() - 2 * 3600000L));
        // 245 s is 4 min 5 s, shown as "4:05", and the seek bar counts it in milliseconds, 245000.
        item.duration = 245;
        Podcast33051_Episode episode = open(playlist, 1).get();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("2 hr. ago", text(episode, R.id.date_text));
        assertEquals("No description", text(episode, R.id.description_text));
        assertEquals("4:05", text(episode, R.id.time_total));
        assertEquals(245000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        // Text on the header and controls takes the toolbar theme's colour
        assertEquals(0xFFFFFFFF, ((TextView) episode.findViewById(R.id.track_text)).getCurrentTextColor());
    }

    @Test
    public void userSeekMovesThePlayerOnItsTrackAndIsKeptForAnother() {
        String a = "https://example.com/a.mp3", b = "https://example.com/b.mp3";
        media(a);
        media(b);
        ActivityController<Podcast33051_Episode> controller = open(playlist(a, b), 0);
        Podcast33051_Episode episode = controller.get();
        click(episode, R.id.play);
        click(episode, R.id.pause);
        AudioService service = SystemHost.service(AudioService.class);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Play and an immediate pause leave the position at 0, so one step lands on 0:03.
        int at = bar.getProgress();
        // One DPAD_RIGHT step moves the bar by 3000 ms here; the service position and the time
        // text follow.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        SystemHost.run();
        assertEquals(at + 3000, service.getPosition());
        assertEquals("0:03", text(episode, R.id.time_current));

        // The list opens the other track in this screen; a seek there waits for its Play
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        SystemHost.run();
        assertEquals(0, service.trackIndex);
        // A seek on a track that is not playing leaves the player where it was.
        assertEquals(at + 3000, service.getPosition());
        // Each frame moves the host's clock and a playing track with it: with none, it is read where Play starts it
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        click(episode, R.id.play);
        assertEquals(1, service.trackIndex);
        // The bar still stood at 3000 from the first seek, so this step reached 6000; that
        // position was held and applied when Play started track 1.
        assertEquals(at + 6000, service.getPosition());
    }

    @Test
    public void menuGoesToTheCurrentTrackRewindsStopsAndOpensPreferences() {
        String a = "https://example.com/a.mp3";
        media(a);
        ActivityController<Podcast33051_Episode> controller = open(playlist(a, "https://example.com/b.mp3"), 0);
        Podcast33051_Episode episode = controller.get();
        click(episode, R.id.play);
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        // The menu item switches the screen back to the track that is playing, track 0.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1", text(episode, R.id.title_text));

        AudioService service = SystemHost.service(AudioService.class);
        episode.findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        SystemHost.run();
        // The rewind brings the position back to 0 after the forward step.
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.stop);
        SystemHost.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // A stop clears the status text and brings back the Play button.
        assertEquals("", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFirstPlayShowsProgressThenPlaysFromTheCache() throws Exception {
        // 300000 bytes, of which the handler sends 100000 and then the rest.
        final byte[] body = new byte[300000];
        // Single-element arrays let the handler and test code share values.
        final String[] localPath = new String[1];
        final int[] asked = new int[1];
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked[0]++;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The body length is declared up front, so the download knows the total size for
                // its progress.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 100000);
                out.flush();
                // The rest follows once the app has written the first part, so it reads twice at least
                File file = new File(localPath[0]);
                // At most 1000 waits of 10 ms, about 10 s, then the rest is sent whatever the file
                // size.
                for (int i = 0; i < 1000 && file.length() < 100000; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                out.write(body, 100000, body.length - 100000);
                out.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A mounted external store and the DOWNLOAD play mode make Play fetch the file before
            // playing it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            // Another episode plays, from a local file, while this one is fetched
            String other = "file:///sdcard/other.mp3";
            media(other);
            ActivityController<Podcast33051_Episode> controller = open(playlist(other, uri), 0);
            final Podcast33051_Episode episode = controller.get();
            click(episode, R.id.play);
            // The screen moves to track 1, the served episode, while track 0 keeps playing.
            controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
            SeekBar bar = episode.findViewById(R.id.seekbar);
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            // This seek is made before the download starts, and it is checked later as the resume
            // position.
            int seek = bar.getProgress();
            final List<String> seen = new ArrayList<>();
            IntentFilter progress = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS");
            progress.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long bytes = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.PROGRESS_BYTES", 0);
                    ProgressBar bar = episode.findViewById(R.id.download_progress);
                    // Each progress broadcast records the status text, the bar's visibility,
                    // progress and maximum, the short file size of the bytes, and the bytes in
                    // KiB.
                    seen.add(text(episode, R.id.status_text) + "|" + bar.getVisibility() + "|" + bar.getProgress() + "|" + bar.getMax()
                            + "|" + Formatter.formatShortFileSize(context, bytes) + "|" + bytes / 1024);
                }
            }, progress);

            // Clicked without running the host, so the local path is known and registered before
            // any download runs.
            episode.findViewById(R.id.play).performClick();
            AudioCacheService cache = SystemHost.service(AudioCacheService.class);
            // The server handler waits on this path to see the first part written.
            localPath[0] = cache.getLocalPath(uri);
            media(localPath[0]);
            SystemHost.run();
            String[] first = seen.get(0).split("\\|");
            assertEquals("Downloading " + first[4] + " of " + Formatter.formatShortFileSize(episode, body.length), first[0]);
            // The bar counts KiB: its progress is the broadcast bytes / 1024, and its maximum is
            // 300000 / 1024 = 292.
            assertEquals(View.VISIBLE + "|" + first[5] + "|" + body.length / 1024, first[1] + "|" + first[2] + "|" + first[3]);
            assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
            // The whole body reached the cache file.
            assertEquals(body.length, new File(localPath[0]).length());
            AudioService service = SystemHost.service(AudioService.class);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            MediaPlayer player = ReflectionHelpers.getField(service, "player");
            // The player's source is the cached file, not the remote uri.
            assertEquals(DataSource.toDataSource(localPath[0]), shadowOf(player).getDataSource());
            assertEquals("Playing", text(episode, R.id.status_text));
            // A single request: playing from the cache did not fetch the file again.
            assertEquals(1, asked[0]);
            // the seek made on this episode is its resume position, not where the other one was
            assertEquals(seek, cache.getProgress(uri));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
