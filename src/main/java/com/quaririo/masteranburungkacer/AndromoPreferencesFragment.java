package com.quaririo.masteranburungkacer;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Final, so subclasses cannot add setup to this empty override.
 */
@SuppressWarnings("WeakerAccess")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    // Nothing to set up here
    @Override
    public final void a() {
    }
}
