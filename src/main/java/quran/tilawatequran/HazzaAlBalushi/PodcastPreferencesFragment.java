package quran.tilawatequran.HazzaAlBalushi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePref;

    @Override
    public final void a()
    {
        // The preference manager exists only after super.onCreate, so calling this any earlier is
        // an error.
        if (this.a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        boolean xml = false;
        PreferenceManager preferenceManager = this.a;

        if (preferenceScreen != preferenceManager.c)
        {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            xml = true;
        }
        if (xml && preferenceScreen != null)
        {
            b = true;
            if (c && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // playModePref is looked up here and used without a null check in onResume, so the key
        // "DEFAULT_PLAY_MODE" has to exist in the screen.
        playModePref = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * The listener is unregistered in onPause, pairing with the registration in onResume, so it is
     * never notified while the fragment is in the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null)
        {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null)
        {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * When a list preference changes, its value is copied into its shown text so the screen shows
     * the current choice.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = a(key);
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
