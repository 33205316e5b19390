/*
 * Parameterized Robolectric tests that run the same track-info and playback checks on both
 * Audioplayer screens. Each run receives the screen class, its manager's setCurrentPlaylist and
 * whether the description slot shows the item's address. open starts the screen and feeds it a
 * playlist built from groups of four strings. longPress and trackInfo drive the context menu and
 * wait for the info dialog, and text and ok read and close it. Live tracks are answered by an
 * HttpServer stats page, on-demand tracks by metadata registered with
 * ShadowMediaMetadataRetriever, and playback by ShadowMediaPlayer.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info in both Audioplayer screens: long press a row, choose Track info, read the dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTrackInfoTest {
    private static final String PREFIX = "quran.tilawatequran.HazzaAlBalushi.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen, the setter that installs its current playlist, and showsUri.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1605463386_4ca6313be3.class, (Consumer<Playlist>) Audioplayer_1605463386_4ca6313be3_PlaylistManager::setCurrentPlaylist, false},
            {Audioplayer_1605463402_b3e7ea5cb9.class, (Consumer<Playlist>) Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager::setCurrentPlaylist, true},
        });
    }

    private final Class<? extends Activity> screen;
    private final Consumer<Playlist> setCurrent;
    private final boolean showsUri; // the description slot holds the item's address, not its description
    /**
     * requests is an atomic count because the server's handler threads increment it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity activity;

    public AudioplayerTrackInfoTest(Class<? extends Activity> screen, Consumer<Playlist> setCurrent, boolean showsUri) {
        this.screen = screen;
        this.setCurrent = setCurrent;
        this.showsUri = showsUri;
    }

    @After
    public void stopServer() {
        // server is only created by tests that call serve.
        if (server != null) server.stop(0);
    }

    @Test
    public void liveTrackShowsItsListeners() throws Exception {
        // "/live" is appended so the stream URL's path differs from the stats path the task
        // derives from it.
        String uri = serve("<SHOUTCASTSERVER><CURRENTLISTENERS>3</CURRENTLISTENERS><PEAKLISTENERS>7</PEAKLISTENERS>"
                + "<MAXLISTENERS>100</MAXLISTENERS><UNIQUELISTENERS>2</UNIQUELISTENERS><SERVERTITLE>Radio</SERVERTITLE>"
                + "<STREAMSTATUS>1</STREAMSTATUS><BITRATE>128</BITRATE></SHOUTCASTSERVER>") + "/live";
        // Each track is four strings passed to addTracks: address, title, description, and
        // "stream" or "file".
        open(uri, "Live", "On air", "stream");

        Dialog info = trackInfo(0);
        // The title slot joins the track title and SERVERTITLE with a blank line between them.
        assertEquals("Live\n\nRadio", text(info, R.id.title_text));
        // Each count lands on its own line; STREAMSTATUS 1 reads "Online" and BITRATE 128 reads
        // "128 kbps".
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals(showsUri ? uri : "On air", text(info, R.id.description_text));
    }

    @Test
    public void unreachableOrUnreadableServerShowsTheTitleOnly() throws Exception {
        String closed;
        // The socket only reserves a free port; once the try block closes it, nothing listens
        // there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        }
        // An HTML page fails the SHOUTCASTSERVER root check, so that lookup fails as unreadable.
        String unreadable = serve("<html>not a stats page</html>") + "/live";
        open(closed, "Gone", "Off air", "stream", unreadable, "Odd", "Odd server", "stream");

        // Row 1 is asked twice, and requests staying at 1 shows that the second ask did not reach
        // the server.
        for (int row : new int[] {0, 1, 1}) {
            Dialog info = trackInfo(row);
            assertEquals(row == 0 ? "Gone" : "Odd", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The screen's private lastFailedUri field is read by reflection to see which stream
            // failed last.
            assertEquals(row == 0 ? closed : unreadable, ReflectionHelpers.getField(activity, "lastFailedUri"));
            ok(info);
        }
        // The server that failed is not asked again
        assertEquals(1, requests.get());
    }

    @Test
    public void onDemandTrackShowsArtistAlbumAndYear() throws Exception {
        // Under the host MediaMetadataRetriever is a shadow: it answers with the metadata registered
        // for an address and reads nothing there, so no file is served.
        String uri = "http://127.0.0.1/recitation.mp3", broken = "http://127.0.0.1/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitations");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The exception makes the lookup for the broken address fail, yet the dialog still opens
        // with its title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        open(uri, "Surah", "A recitation", "file", broken, "Broken", "Unreadable", "file");

        Dialog info = trackInfo(0);
        assertEquals("Surah", text(info, R.id.title_text));
        assertEquals("Reciter", text(info, R.id.artist_text));
        assertEquals("Recitations", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(showsUri ? uri : "A recitation", text(info, R.id.description_text));
        ok(info);

        info = trackInfo(1);
        assertEquals("Broken", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void missingAssetSaysUnableToGetTrackInfo() {
        // A relative name is treated as an asset, and no such asset exists.
        open("missing.mp3", "Missing", "Not in the assets", "file");

        Dialog progress = longPress(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Instead of an info dialog, a toast appears and the progress dialog is dismissed.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        String uri = "http://127.0.0.1/second.mp3";
        // Registering a 60 s duration with no preparation delay lets the shadow player prepare the
        // second track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        open("http://127.0.0.1/first.mp3", "First", "", "file", uri, "Second", "", "file");

        ListView list = activity.findViewById(R.id.audioplayer_list);
        // Tapping row 1 must make that row's item the service's current item and start playing it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        SystemHost.run();
        AudioService service = SystemHost.service(AudioService.class);
        assertEquals("Second", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    /** Serves the stats page at /stats?sid=1 on 127.0.0.1, counting requests, and gives the server's address. */
    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stats", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // Only the exact "/stats?sid=1" gets 200 and any other path gets 404, so a wrongly
            // derived stats URL fails the test.
            exchange.sendResponseHeaders("/stats?sid=1".equals(exchange.getRequestURI().toString()) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the screen, then hands its own manager a playlist of the given tracks as an expansion does. */
    private void open(String... tracks) {
        activity = Robolectric.buildActivity(screen).setup().get();
        SystemHost.run();
        // Strings fill columns in groups of four: with 8 strings, tracks[5] goes to columns[1][1],
        // the second track's title.
        int n = tracks.length / 4;
        String[][] columns = new String[4][n];
        for (int i = 0; i < tracks.length; i++) columns[i % 4][i / 4] = tracks[i];
        setCurrent.accept(new Playlist.PlaylistBuilder("test", "Test").addTracks(columns[0], columns[1], columns[2], columns[3]).build());
        // The action embeds the screen's simple name, so each screen receives its own manager's
        // broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PREFIX + screen.getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on a row, then Track info in its context menu: gives the progress dialog shown. */
    private Dialog longPress(int row) {
        ListView list = activity.findViewById(R.id.audioplayer_list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // Item 0 of the context menu is the Track info entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A showing ProgressDialog confirms that a lookup started.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Asks for a row's track info and waits (bounded) for the progress dialog to give way to the info dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        Dialog progress = longPress(row);
        // The wait is bounded at 500 polls of 10 ms, about 5 s, idling the main looper so the
        // result can arrive.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        // The latest dialog must be a new, showing dialog, not the dismissed progress one.
        assertTrue(!progress.isShowing() && info != progress && info.isShowing());
        return info;
    }

    private static void ok(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's dismissal run before the next row is asked for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        // The view must be a TextView in the dialog; a hidden one still has text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
