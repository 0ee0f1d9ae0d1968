/*
 * Static helpers that read single attributes from a context's theme through
 * obtainStyledAttributes. A themed context from getThemeStyle can be passed to the colour readers.
 */
package com.belridor.kpoplengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Returns 0 (transparent black) when the attribute is unset or not a colour.
            return values.getColor(0, 0);
        } finally {
            // Recycled in finally so the array goes back to the pool even if the read throws.
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute references, such as a style; 0 when unset.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * A context styled with the given theme.
     */
    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getContrastColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback at about 70 % alpha.
     */
    public static int blendColors(Context themed, int fallback) {
        int color = getColor(themed, android.R.attr.textColorSecondary);
        // A theme colour that really is 0 cannot be told from an unset one and also falls back.
        // For example, fallback 0xFF336699 becomes 0xB2336699, since 178/255 is about 0.70.
        return color != 0 ? color : Color.argb(178, Color.red(fallback), Color.green(fallback), Color.blue(fallback));
    }
}
