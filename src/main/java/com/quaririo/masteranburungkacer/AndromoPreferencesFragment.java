/*
 * Settings screen inflated from the preferences XML. Its analytics switch forwards each new value
 * to AndromoApplication.configureTracking.
 */
package com.quaririo.masteranburungkacer;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Final, so subclasses cannot add setup to this override.
 */
@SuppressWarnings("WeakerAccess")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    // The analytics switch takes effect at once
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The XML must contain a preference with this key, or findPreference yields null and this
        // call throws. The cast to Boolean needs a two-state preference. Returning true lets the
        // new value be stored.
        findPreference(AndromoApplication.PREF_DISABLE_ANALYTICS).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AndromoApplication.configureTracking((Boolean) newValue);
                        return true;
                    }
                });
    }
}
