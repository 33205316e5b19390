package quran.tilawatequran.HazzaAlBalushi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's own layout and its toolbar, with an up arrow when
 * a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: detail screens do, list screens are the
     * top. The navigation style (only "material" here) does not change that.
     */
    public static class ParentNavigationHelper {
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // A screen that is not an AndromoActivity never counts as having a parent, whatever
            // the style.
            return (activity instanceof AndromoActivity) && ((AndromoActivity) activity).isDetailActivity();
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled().
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every screen before its layout is set; AudioCacheMap.getCacheDirectory reads
        // NetworkState.context.
        NetworkState.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            // Must follow setContentView(), since the toolbar lives in the layout that call sets.
            setSupportActionBar(findViewById(R.id.toolbar));
            // Its tap arrives in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Subclasses call this last from onCreateOptionsMenu(Menu) with their inflated menu; show says
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returning false keeps the menu from showing.
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back to the parent screen.
        if (item.getItemId() == android.R.id.home) {
            // Finishing, rather than starting the parent, shows again the screen below this one on
            // the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int stringRes) {
        // Takes a string resource id, not text.
        setTitle(stringRes);
    }

    /**
     * Called with a color taken from the screen's art (-1 when none); no art is analysed here.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    // Called when an ad may load late; with no ad network there is nothing to load.
    public void onDelayedAdLoad() {
    }
}
