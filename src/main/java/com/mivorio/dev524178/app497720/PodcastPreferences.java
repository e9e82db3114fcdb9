/*
 * Reads the player type from the default shared preferences and maps it back to its enum.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        // An unset preference gives STREAM; a stored string that is not a constant name makes
        // valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
