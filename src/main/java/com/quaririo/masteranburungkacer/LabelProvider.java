/*
 * Reads the label and theme from the application info of the given context.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;

/**
 * The application's label and theme as the manifest declares them.
 */
final class LabelProvider {
    private LabelProvider() {
    }

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        // labelRes is 0 when the manifest gives the label as plain text, and then the package
        // manager supplies the text.
        return labelId > 0 ? context.getString(labelId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
