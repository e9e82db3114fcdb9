/*
 * Supplies the app name from its string resource and the theme colour, which ThemeAttrs resolves
 * from the colorPrimary attribute.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;

/**
 * The app's name and theme colour for the screens.
 */
public class AppInfo {

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, for texts that the screen themes with the colour. */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
