/*
 * Application subclass that, on start, stores static references to resources and the application
 * context, initialises ads and applies the saved analytics opt-out from default preferences.
 * configureTracking is shared with the settings screen, so flipping the switch there runs the same
 * opt-in or opt-out path.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

public class AndromoApplication extends AirBopApplication {
    /** Key of the settings switch that opts out of analytics. */
    static final String PREF_DISABLE_ANALYTICS = "disable_analytics";

    /**
     * Assigned in onCreate; getContext returns null before that.
     */
    private static Context context;

    private static Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        context = getApplicationContext();

        // The context is assigned above before configureTracking runs, because optIn receives it.
        AdManager.init();
        configureTracking(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREF_DISABLE_ANALYTICS, false));
    }

    public static Context getContext() {
        return context;
    }

    static void configureTracking(boolean disable) {
        if (disable) {
            AnalyticsHelper.optOut();
        }
        else {
            AnalyticsHelper.optIn(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files are loadable once
        // onCreate runs.
        MultiDex.install(this);
    }
}
