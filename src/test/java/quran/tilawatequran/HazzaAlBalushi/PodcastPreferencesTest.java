/*
 * Drives the podcast preferences screen under Robolectric and checks the play mode setting end to
 * end. The first test reads the starting mode, clicks the first row of the preference list to open
 * its choice dialog and picks the second entry. It then checks that the row summary and
 * PodcastPreferences.getDefaultPlayMode both change, and that a freshly built activity shows the
 * stored choice. The second test checks the toolbar title and that the toolbar's up button
 * finishes the activity. Each step ends with idle(), because fragment commits, dialog shows and
 * click results are queued on the main looper.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * Runs every task already queued on the main looper, so the work a click or setup posted has
     * happened before the next assertion reads the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingDownloadShowsItAndMakesItThePlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        idle();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // Assumes the play mode preference is the first row of the fragment's list; a reordered
        // preference screen would make the test read a different row.
        View row = fragment.getListView().getChildAt(0);
        TextView summary = row.findViewById(android.R.id.summary);
        // The summary shows the label of the current entry, so "Stream" here agrees with the
        // default checked just above.
        assertEquals("Stream", summary.getText().toString());

        // Play mode, then the Download entry of its dialog
        row.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // Index 1 is the Download entry, as the two assertions after the click confirm.
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(1);
        idle();

        assertEquals("Download", summary.getText().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // shown again when the screen comes back
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        idle();
        PreferenceFragmentCompat reopened = (PreferenceFragmentCompat) again.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        assertEquals("Download", ((TextView) reopened.getListView().getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void toolbarShowsTheTitleAndItsUpArrowClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());

        // Keeps the last ImageButton among the toolbar's children; if there is none, up stays null
        // and performClick fails the test with a NullPointerException.
        ImageButton up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        up.performClick();
        idle();
        // isFinishing is true only if the up click led the activity to finish.
        assertTrue(activity.isFinishing());
    }
}
