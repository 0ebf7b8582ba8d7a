package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme and from theme overlays.
 */
final class ThemeUtils {

    // Indexes into the array getThemeAttributes returns; the ids must stay in ascending order.
    private static final int[] THEME_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary,
    };
    private static final int INDEX_PRIMARY = 0;
    private static final int INDEX_SECONDARY = 1;

    // Used when an overlay lacks the colour the screen's own defaults assume.
    private static final int DEFAULT_MENU_ITEM_COLOR = 0xdfffffff;
    private static final int DEFAULT_INACTIVE_ALPHA = 0x61;

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points to (such as a style), 0 when it is not set.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text colours of the theme overlay themeResId laid over the context's theme. The caller
     * recycles the array.
     */
    static TypedArray getThemeAttributes(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(THEME_COLORS);
    }

    /**
     * The colour of toolbar items: the overlay's primary text colour.
     */
    static int getMenuItemColor(TypedArray attributes) {
        return attributes.getColor(INDEX_PRIMARY, DEFAULT_MENU_ITEM_COLOR);
    }

    /**
     * The colour of a control that is switched off: activeColor dimmed to half the alpha of the
     * overlay's secondary text colour.
     */
    static int getInactiveColor(TypedArray attributes, int activeColor) {
        int alpha = DEFAULT_INACTIVE_ALPHA;
        if (attributes.hasValue(INDEX_SECONDARY)) {
            alpha = Color.alpha(attributes.getColor(INDEX_SECONDARY, 0)) / 2;
        }
        return Color.argb(alpha, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }

    /**
     * The colour a theme attribute holds or points to, 0 when it is not set.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }
}
