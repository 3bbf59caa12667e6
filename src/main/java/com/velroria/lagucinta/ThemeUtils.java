/*
 * Each lookup resolves one attribute against the context's theme through a TypedArray, which is
 * recycled right after it is read.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Colours and styles looked up in a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, or 0 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute refers to, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * Wraps the context so that lookups made through the result use the given theme.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour: what reads on its background. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and replaces the alpha byte. With alpha 0.5, 0.5 × 255 = 127.5 rounds
        // to 128, so 0xFF112233 becomes 0x80112233. The alpha falls back to 0.5 when the theme
        // does not set the attribute.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
