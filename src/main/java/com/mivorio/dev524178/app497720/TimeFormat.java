/*
 * Turns a millisecond count into a clock-style string with Locale.US digits, treating negative
 * counts as zero.
 */
package com.mivorio.dev524178.app497720;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public class TimeFormat {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // The division truncates to whole seconds: 3725000 gives 3725, hours 1, minutes 3725 / 60
        // % 60 = 2 and seconds 5, so the result is "1:02:05"; 59999 gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
