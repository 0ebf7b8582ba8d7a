/*
 * Static helpers. getThemeAttributes reads an overlay's two text colours into a TypedArray, which
 * getMenuItemColor and getInactiveColor then read by index, while the two resolve methods read
 * single attributes of the context's own theme.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme and from theme overlays.
 */
final class ThemeUtils {

    // What getThemeAttributes reads, in ascending id order: index 0 primary, 1 secondary.
    private static final int[] THEME_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary,
    };

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to (such as a style), 0 when it is not set. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** The text colours of the overlay themeResId laid over the context's theme. */
    static TypedArray getThemeAttributes(Context context, int themeResId) {
        // The caller owns the returned TypedArray and should recycle it once both colours are
        // read.
        return new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(THEME_COLORS);
    }

    /** The colour of toolbar items: the overlay's primary text colour. */
    static int getMenuItemColor(TypedArray attributes) {
        // Index 0 is textColorPrimary, following THEME_COLORS' order; 0 (transparent) when it is
        // unset.
        return attributes.getColor(0, 0);
    }

    /** A switched-off control: activeColor at half the alpha of the overlay's secondary text. */
    static int getInactiveColor(TypedArray attributes, int activeColor) {
        int alpha = Color.alpha(attributes.getColor(1, 0)) / 2;
        // The halved alpha replaces activeColor's own: a secondary alpha of 200 gives 100, so
        // 0xFF336699 becomes 0x64336699. A halved value is at most 127, so the shift never sets
        // the sign bit.
        return (alpha << 24) | (activeColor & 0xffffff);
    }

    /** The colour a theme attribute holds (colorPrimary here), 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute pointing at a colour resource still
        // yields the colour in data.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
