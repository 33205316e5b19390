/*
 * Each run takes one manager's prefix, finds its class from that prefix, and drives it only
 * through intents: LOAD, SAVE, EXPAND and CANCEL are started as services, SystemHost.run lets them
 * finish, and the test compares three results. These are the broadcasts recorded by a receiver
 * registered on the prefix, the STATUS string the manager stores in shared preferences, and the
 * current playlist read through the class's static getter. Every request names the same file,
 * list.json, in the app's files directory.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The five playlist managers answer the same intents alike, each under its own prefix. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * EXTRA prefixes the keys of every extra a manager reads or broadcasts; FILE is the playlist
     * file each request names.
     */
    private static final String EXTRA = "quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.", FILE = "list.json";
    /**
     * X prefixes the extras that AudioService reads.
     */
    private static final String X = "quran.tilawatequran.HazzaAlBalushi.extra.";

    /**
     * Each run is labelled with its prefix, so a failure names the manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object> managers() {
        // The five classes expose their prefix under three different getter names.
        return asList(Podcast33051_PlaylistManager.getPackagePrefix(), Audio354930_PlaylistManager.getPrefix(),
                Audioplayer_1605463371_c4255ad78c_PlaylistManager.getActionPrefix(),
                Audioplayer_1605463386_4ca6313be3_PlaylistManager.getActionPrefix(),
                Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.getActionPrefix());
    }

    private final String prefix;
    private final Class<?> manager;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard;

    public PlaylistManagersTest(String prefix) throws Exception {
        this.prefix = prefix;
        // Replacing ".PlaylistManager." also drops the trailing dot:
        // quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager. becomes the class name
        // quran.tilawatequran.HazzaAlBalushi.Podcast33051_PlaylistManager.
        manager = Class.forName(prefix.replace(".PlaylistManager.", "_PlaylistManager"));
        // The receiver is registered once per test instance, so each test hears only its own
        // manager's broadcasts.
        heard = listen(app, prefix);
    }

    /** The manager's broadcasts as heard: "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", ... */
    static List<String> listen(Context context, String prefix) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Each of the five names becomes an action of the form prefix + "broadcast." + name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent carrying a category only matches a filter that lists it, so DEFAULT is added
        // for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The cut skips the prefix and the 10 characters of "broadcast.", so an ERROR
                // broadcast whose STATUS extra is ERROR_SAVING is recorded as
                // "ERROR:ERROR_SAVING".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
        // The returned list is the one the receiver keeps appending to, so callers see every later
        // broadcast.
        return heard;
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) titles.add(playlist.itemAt(i).title);
        return titles;
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class; its action is prefix + "action." + the name,
        // and every request names FILE.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        // Every manager is expanded from the same four Podcast33051 arrays: files, titles,
        // descriptions and track types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast33051_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast33051_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast33051_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast33051_track_types);
    }

    private String send(Intent intent) {
        // Clearing first leaves only the broadcasts caused by this intent in the returned string.
        heard.clear();
        app.startService(intent);
        // The list is read only after SystemHost.run returns, so every broadcast the request leads
        // to is counted.
        SystemHost.run();
        return heard.toString();
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot, and the status is
        // kept under the key STATUS.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private Playlist current() {
        // The manager class differs per run, so its static accessors are called by reflection.
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private void writeFile(String text) throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void expandSavesAndALaterLoadReadsItBack() {
        // The current list starts with an id and no tracks; expanding fills its tracks, and the id
        // list-1 is what the later load must read back from the file.
        setCurrent(new Playlist.PlaylistBuilder("list-1", "A list").build());
        // SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, the expansion first.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("SAVED", status());
        Playlist expanded = current();
        List<String> shipped = asList(app.getResources().getStringArray(R.array.Podcast33051_track_titles));
        assertEquals(shipped, titles(expanded));

        assertEquals("[PLAYLIST_LOADED]", send(intent("LOAD")));
        assertEquals("FRESH", status());
        // A load replaces the current playlist with a new object read from the file, not the one
        // that was saved.
        assertNotSame(expanded, current());
        assertEquals("list-1", current().id);
        assertEquals(shipped, titles(current()));
    }

    @Test
    public void thePlayerGoesOnWithTheExpandedTracks() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Podcast33051_track_files);
        for (String file : files) {
            // Each shipped file is given to the shadow player as one minute (60000 ms) of media
            // with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The player plays the saved list, which holds the first track only
        writeFile("{\"timestamp\":1,\"id\":\"list-1\",\"tracks\":[{\"uri\":\"" + files[0] + "\"}]}");
        String audio = "quran.tilawatequran.HazzaAlBalushi.audio.action.";
        // The PLAY request names the playlist and carries a pending LOAD with a max age of 0,
        // which accepts the file whatever its old timestamp.
        app.startService(new Intent(audio + "PLAY", null, app, AudioService.class).putExtra(X + "PLAYLIST_ID", "list-1")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), PendingIntent.FLAG_IMMUTABLE)));
        SystemHost.run();
        AudioService player = SystemHost.service(AudioService.class);
        // The saved list has only one track, so the player starts at index 0.
        assertEquals(0, player.trackIndex);

        // Without SAVE_AFTER_EXPANDING the expansion is broadcast and nothing is saved.
        assertEquals("[PLAYLIST_EXPANDED]", send(expand()));
        app.startService(new Intent(audio + "NEXT", null, app, AudioService.class));
        SystemHost.run();
        // Index 1 exists only in the expanded list, so NEXT reaching it shows the player took up
        // the expanded tracks.
        assertEquals(1, player.trackIndex);
        assertEquals(files[1], player.getCurrentItem().uri);
    }

    @Test
    public void loadSaysWhyNothingLoaded() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", send(intent("LOAD")));
        // A timestamp of 1 ms since the epoch makes the file older than any limit except 0.
        writeFile("{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
        // Older than the default day, and than a given max age; 0 takes any age
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send(intent("LOAD")));
        // A max age of 60000 ms is one minute, still far shorter than the file's age.
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("[PLAYLIST_LOADED]", send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        // Cut-off JSON: the file is found but cannot be parsed.
        writeFile("{\"timestamp\":");
        // A parse failure is a NOT_LOADED broadcast with ERROR_LOADING, and that status is also
        // stored.
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", send(intent("LOAD")));
        assertEquals("ERROR_LOADING", status());
        assertEquals("[ERROR:ERROR_LOADING]", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        // The failed loads leave the list from the one successful load as current.
        assertEquals("old", current().id);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(PlaylistTest.three("list-2"));
        assertEquals("[PLAYLIST_SAVED]", send(intent("SAVE")));
        assertEquals("SAVED", status());
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(app, FILE);
        // The file is read back with PlaylistStorage directly, apart from the manager.
        assertEquals(asList("One", "Two", "Live"), titles(storage.readPlaylist(app)));

        setCurrent(null);
        // With no current playlist, SAVE ends in an ERROR broadcast with ERROR_SAVING.
        assertEquals("[ERROR:ERROR_SAVING]", send(intent("SAVE")));
    }

    @Test
    public void cancelEndsTheLoadAsCancelled() throws Exception {
        // An empty playlist used only as a marker, so assertSame can show the cancelled requests
        // never replaced it.
        Playlist before = new Playlist();
        setCurrent(before);
        // A fresh timestamp means an age check cannot stop this load; only the cancel can.
        writeFile("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"new\",\"tracks\":[]}");
        // CANCEL is started without running the host; its effect still reaches the LOAD that
        // follows and, below, the later EXPAND.
        app.startService(intent("CANCEL"));
        assertEquals("[ERROR:CANCELLED_LOADING]", send(intent("LOAD")));
        assertEquals("CANCELLED_LOADING", status());
        assertSame(before, current());
        assertEquals("[ERROR:CANCELLED_EXPANDING]", send(expand()));
        assertEquals("CANCELLED_EXPANDING", status());
        assertSame(before, current());
    }
}
