// Stand-in for the outside analytics service. It sends nothing; it only keeps the opt-in state
// that AndromoApplication.configureTracking sets and the about screen reads.
package com.quaririo.masteranburungkacer;

import android.content.Context;

public final class AnalyticsHelper {
    private static boolean optedIn;

    private AnalyticsHelper() {
    }

    static void optIn(Context context) {
        optedIn = context != null;
    }

    static void optOut() {
        optedIn = false;
    }

    static boolean isOptedIn() {
        return optedIn;
    }
}
