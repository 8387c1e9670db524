/*
 * Hosts the preferences fragment as the screen's whole content, adding it only on first creation
 * because the fragment manager restores it after a configuration change.
 */
package com.quaririo.masteranburungkacer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows AndromoPreferencesFragment.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
