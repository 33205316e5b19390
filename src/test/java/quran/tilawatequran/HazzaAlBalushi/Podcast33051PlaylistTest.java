/*
 * Each test starts the Podcast33051 list screen and runs SystemHost so
 * Podcast33051_PlaylistManager finishes what the start asked of it, then compares the broadcasts
 * heard, the stored status, the saved file or the rows shown. The listener is shared with
 * PlaylistManagersTest, so entries read like "PLAYLIST_NOT_LOADED:NOT_FOUND".
 */
package quran.tilawatequran.HazzaAlBalushi;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The list screen's playlist: expanded and saved on the first start, loaded from the file after. */
@RunWith(RobolectricTestRunner.class)
public class Podcast33051PlaylistTest {
    private static final String FILE = "Podcast33051_playlist.json";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Registered when the test instance is built, before any activity starts, so the very first
     * broadcast is caught.
     */
    private final List<String> heard = PlaylistManagersTest.listen(app, Podcast33051_PlaylistManager.getPackagePrefix());
    /**
     * The titles shipped in resources, in the order the rows must show them.
     */
    private final List<String> shipped = asList(app.getResources().getStringArray(R.array.Podcast33051_track_titles));

    private static ActivityController<Podcast33051> start() {
        ActivityController<Podcast33051> controller = Robolectric.buildActivity(Podcast33051.class).setup();
        // setup alone leaves the manager's work pending; run completes it before the controller is
        // returned.
        SystemHost.run();
        return controller;
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
        Podcast33051 activity = start().get();
        // The first start finds no file, expands the arrays, then saves.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(PlaylistStatus.SAVED, Podcast33051_PlaylistManager.readStatus(activity));
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(activity, FILE); // from the app's files
        assertEquals(shipped, PlaylistManagersTest.titles(storage.readPlaylist(activity)));
    }

    @Test
    public void restartWithinADayShowsTheListReadFromTheSavedFile() {
        // The first instance runs its whole lifecycle and the host finishes any work its stop
        // started, so the file exists for the second start.
        start().pause().stop().destroy();
        SystemHost.run();
        heard.clear();
        RecyclerView list = start().get().findViewById(R.id.recycler);
        // The second start reads the file instead of expanding, and a save follows the load.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertEquals(shipped, rows);
    }

    @Test
    public void refreshExpandsAgainShowingProgressOnItsItem() {
        Toolbar toolbar = start().get().findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        heard.clear();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // While the expansion runs, the refresh item shows a ProgressBar as its action view; it is
        // cleared again once the work is done.
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        SystemHost.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void onStopSavesUnlessAnExpansionIsUnderWay() {
        // Set up without running the host, so the manager has not yet handled what the start asked
        // for.
        ActivityController<Podcast33051> first = Robolectric.buildActivity(Podcast33051.class).setup();
        SharedPreferences status = app.getSharedPreferences("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager", 0);
        // The user leaves while the manager expands the list
        SharedPreferences.OnSharedPreferenceChangeListener leave = (prefs, key) -> {
            // Reacts as the stored status turns EXPANDING, pausing and stopping the activity while
            // the expansion is under way.
            if ("EXPANDING".equals(prefs.getString(key, null))) first.pause().stop();
        };
        status.registerOnSharedPreferenceChangeListener(leave);
        SystemHost.run();
        status.unregisterOnSharedPreferenceChangeListener(leave);
        // The stop during the expansion adds no save of its own: the only SAVED is the one that
        // follows the expansion.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());

        ActivityController<Podcast33051> second = start();
        heard.clear();
        second.pause().stop();
        SystemHost.run();
        // With no expansion running, a stop produces exactly one save.
        assertEquals("[PLAYLIST_SAVED]", heard.toString());
    }
}
