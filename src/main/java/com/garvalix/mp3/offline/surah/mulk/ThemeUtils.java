/*
 * Looks up values in a context's theme. Each public colour getter names one theme attribute and a
 * fallback and passes them to the private resolveColor, which accepts a literal colour or a colour
 * resource and returns the fallback for anything else. getColorName instead compares a colour with
 * a fixed table of sixteen named colours. All methods are static and read the theme at call time,
 * so a themedContext result yields the wrapped theme's values.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    /** Colour names for getColorName, with their RGB values. */
    private static final String[] COLOR_NAMES = {
            "black", "white", "grey", "red", "green", "blue", "yellow", "orange",
            "purple", "pink", "brown", "teal", "cyan", "magenta", "navy", "maroon" };
    /**
     * Must stay index-aligned with COLOR_NAMES: entry i here is the RGB value of name i, with no
     * alpha byte.
     */
    private static final int[] COLOR_VALUES = {
            0x000000, 0xFFFFFF, 0x808080, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0xFFA500,
            0x800080, 0xFFC0CB, 0xA52A2A, 0x008080, 0x00FFFF, 0xFF00FF, 0x000080, 0x800000 };

    private ThemeUtils() {
    }

    /** The theme's colorAccent, or -1 when the theme has none. */
    public static int getAccentColor(Context context) {
        return resolveColor(context, android.support.v7.appcompat.R.attr.colorAccent, -1);
    }

    /** The theme's window background when it is a colour, or -1 (e.g. for a drawable). */
    public static int getWindowColor(Context context) {
        return resolveColor(context, android.R.attr.windowBackground, -1);
    }

    /**
     * The English name of the named colour nearest to color (by RGB distance, alpha ignored),
     * e.g. "orange" for #FFB300.
     */
    public static String getColorName(Context context, int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLOR_VALUES.length; i++) {
            long dr = Color.red(color) - Color.red(COLOR_VALUES[i]);
            long dg = Color.green(color) - Color.green(COLOR_VALUES[i]);
            long db = Color.blue(color) - Color.blue(COLOR_VALUES[i]);
            // Squared distance is enough for comparing and needs no square root; #7F7F7F is 1 away
            // from grey (#808080) in each channel, so its distance is 3.
            long distance = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the earlier table entry on a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return COLOR_NAMES[best];
    }

    /** The colour a theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** The resource id a theme attribute refers to (e.g. a style), or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their end. resourceId is then the last
        // resource followed, and it stays 0 when the attribute holds a literal value such as a
        // colour int.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the given theme applied on top of its own. */
    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, or 0 when it has none. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of a theme attribute: a colour value, or a colour (state list) resource, whose
     * default colour is taken. Anything else (a drawable, no value) gives fallback.
     */
    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A plain colour, or a reference to one, has already been turned into a colour int by the
        // lookup above and ends here.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list file stays a reference with resourceId set, and getColor returns its
        // default colour.
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColor(context, value.resourceId);
            } catch (RuntimeException e) {
                // not a colour resource (Resources.NotFoundException, or a drawable file)
                return fallback;
            }
        }
        return fallback;
    }
}
