/*
 * Supplies the theme's colorAccent value through ThemeUtils.getColor, which gives 0 when the theme
 * sets none, and the application label loaded through the package manager.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;

/**
 * The app's accent colour and the name shared posts give it.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /**
     * Reads colorAccent from the context's current theme, so a themed wrapper context can give a
     * different colour than the application context.
     */
    public static int resolve(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, for a post that has no track to name.
     */
    public static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
