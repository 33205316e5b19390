/*
 * Robolectric checks of layout pieces: the column grid's span count chosen from the list's
 * measured width, a list that drops its adapter and rows on detach, a preference row whose title
 * may wrap, and the Glide module found through the manifest. The view tests attach the view under
 * test to an activity and drain the main looper before asserting, so layout has run.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutPartsTest {

    /**
     * Runs every task queued on the main looper; layout passes and fragment transactions are
     * posted there, so views have no size or rows until this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-mdpi")
    public void wideAdaptiveScreenGetsTheColumnCountNearestTheBaseColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // The list fills the screen, and at mdpi one dp is one pixel, so w1000dp gives it the 1000
        // px width the grid divides.
        activity.setContentView(list);
        idle();

        // base width 360 px over 2 columns aims at 180 px: at 1000 px, 6 columns (166 px) come
        // nearest (5 give 200 px, 7 give 142 px)
        assertEquals(1000, list.getWidth());
        assertEquals(6, grid.getSpanCount());

        // detached and attached again, it keeps that count
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the view runs a detach and an attach, and the next idle lays it
        // out again.
        parent.removeView(list);
        parent.addView(list);
        idle();
        assertEquals(6, grid.getSpanCount());
    }

    @Test
    public void detachedListDropsItsAdapterAndRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Three rows of plain TextViews; binding does nothing, since only the child count is
        // checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        idle();
        // All three rows fit, so each is laid out as a child before the detach.
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        // These checks follow the removal with no idle in between, so the adapter and rows must go
        // during the detach itself.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // PodcastPreferences hosts its PreferenceFragmentCompat in R.id.podcast_pref_content; the
        // idle lets that transaction and the list layout complete.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        CustomCheckboxPreference pref = new CustomCheckboxPreference(fragment.getPreferenceManager().getContext());
        pref.setTitle("A checkbox title long enough to need a second line on a narrow screen");
        fragment.getPreferenceScreen().addPreference(pref);
        idle();

        // Index 1 is taken as the added preference's row, with one row of the screen before it;
        // the title check below confirms the pick.
        View row = fragment.getListView().getChildAt(1);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(pref.getTitle(), title.getText());
        // isSingleLine false means the title is not held to one line and can wrap.
        assertFalse(title.isSingleLine());
    }

    @Test
    public void glideFindsTheModuleAndDecodesInArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        boolean found = false;
        // ManifestParser returns the GlideModule entries declared in the manifest; the loop only
        // needs one of them to be GlideConfiguration, whatever the others or their order.
        for (GlideModule module : new ManifestParser(context).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        Glide glide = Glide.get(context);
        // Glide.get builds the singleton with the manifest modules applied, and the decode format
        // it ended with is read back by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
