/*
 * Each lookup builds a one-attribute TypedArray from the context's current theme, reads index 0
 * with 0 as the fallback, and recycles the array. A colour attribute the theme leaves unset
 * therefore comes back as 0, which is fully transparent. createThemedContext returns a wrapper
 * that can be passed to these methods to resolve attributes against another theme.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource an attribute refers to, 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour the theme gives icons in their normal state.
     */
    static int getIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /**
     * The colour with the theme's disabled alpha applied.
     */
    static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // disabledAlpha is read as a float, and a theme without it falls back to 0.5. For example,
        // opaque black 0xFF000000 with alpha 0.3 gets alpha round(255 × 0.3) = 77 and keeps its
        // RGB.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ?
                value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
