/*
 * Reads colours and resource ids out of a context's theme. Colour reads go through
 * obtainStyledAttributes on a one-entry array, so index 0 is always the requested attribute. Each
 * TypedArray is recycled in a finally block. The text-colour methods share one private reader and
 * differ only in the attribute and the fallback they pass.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, or 0 when it holds none.
     */
    public static int getColor(Context context, int attr) {
        // The single-element array makes the requested attribute index 0 of the returned
        // TypedArray.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws, for example
            // on a value that is not a colour.
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute points at, or 0 when it points at none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute pointing at another attribute yields
        // the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColor(Context context) {
        // The fallback is opaque black, used when the theme defines no primary text colour.
        return getTextColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Backs both public text-colour methods; only the attribute and the fallback differ.
     */
    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
