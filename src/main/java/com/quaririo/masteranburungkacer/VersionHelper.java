/*
 * A static helper that reads the app's own package info with no extra flags.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionHelper {
    private VersionHelper() {
    }

    /**
     * The versionName of the manifest, or an empty string when the package cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Callers get a String either way and need not handle the checked exception;
            // versionName itself can still be null when the manifest sets none.
            return "";
        }
    }
}
