/*
 * Starts the list screen, runs SystemHost so the playlist is ready, and expects one row per
 * shipped title in the array's order.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33051Test {

    @Test
    public void listShowsTheShippedTracks() {
        Podcast33051 activity = Robolectric.buildActivity(Podcast33051.class).setup().get();
        SystemHost.run();

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Podcast33051_track_titles);
        // Comparing the child count with the title count assumes every row fits on screen and is
        // laid out.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
