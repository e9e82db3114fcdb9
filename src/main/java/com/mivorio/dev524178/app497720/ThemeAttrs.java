package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values from the current theme's attributes.
 */
public class ThemeAttrs {

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The colour that the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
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
        return value == null ? 0
                : (int) value.getDimension(context.getResources().getDisplayMetrics());
    }
}
