/*
 * Returns this app's own versionName from the package manager, or an empty string when the package
 * lookup fails.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
public class AppVersions {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
