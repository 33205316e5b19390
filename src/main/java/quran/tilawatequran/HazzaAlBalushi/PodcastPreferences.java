/*
 * Hosts the podcast settings screen. It inflates its layout, places PodcastPreferencesFragment in
 * the content container, and makes the toolbar the action bar, with an up button that closes the
 * screen. getDefaultPlayMode reads the play mode chosen on that screen from the default shared
 * preferences and falls back to STREAM.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * An activity to set podcast prefs.
 */
public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key that the preference screen writes, and returns STREAM when
     * the key is unset. The stored string must be a PlayMode constant name, or valueOf throws
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(final Context context)
    {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null)
        {
            String playModeName = sharedPref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(playModeName);
        }
        return playMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace, rather than add, swaps out any fragment already in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the theme's own action bar, if there is one, is set up
        // below.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
            // Up closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Reports the stop to ActivityTracker after the superclass has handled it.
        ActivityTracker.activityStopped(this);
    }
}
