/*
 * Reports analytics consent as a constant: isEnabled always returns false.
 */
package com.mivorio.dev524178.app497720;

/**
 * Whether the user has agreed to analytics. The app sends no analytics, so consent is never
 * given.
 */
public class AnalyticsConsent {

    public static boolean isEnabled() {
        return false;
    }
}
