/*
 * Looks up theme attributes for the app's screens. Most readers go through resolve, which asks the
 * context's theme with references followed, and they turn an attribute the theme lacks into 0 or
 * false. resolveResourceId instead stops at the reference so that it gets a resource id. The text
 * colours go through obtainStyledAttributes, so a colour state list still yields one colour.
 * getThemedContext wraps a context in another theme, after which the same readers see that theme's
 * values; nothing is kept between calls.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme's attributes.
 */
public class ThemeAttrs {

    /**
     * Passing true follows references to their final value, so data holds a colour or dimension
     * rather than a resource id; null tells the callers that the theme lacks the attribute.
     */
    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The colour that the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        // The 0 returned for a missing attribute is the same int as a fully transparent black
        // colour.
        return value == null ? 0 : value.data;
    }

    /** Whether grids pick their column count from the width. */
    public static boolean autoFitColumns(Context context) {
        TypedValue value = resolve(context, R.attr.autoFitColumns);
        return value != null && value.data != 0;
    }

    /** The width in pixels that a grid row would like. */
    public static int getPreferredGridWidth(Context context) {
        TypedValue value = resolve(context, R.attr.preferredGridWidth);
        // getDimension scales the stored unit by the display metrics, so 100dp at density 2 gives
        // 200.0; the cast then drops any fraction.
        return value == null ? 0
                : (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    /** The resource that a reference attribute points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With false the reference is not followed, so data is the resource id itself; a colour or
        // other inline value is not TYPE_REFERENCE and gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return themeColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        // The attribute array has one entry, so the value sits at index 0; recycle runs in finally
        // so the array is given back even when getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
