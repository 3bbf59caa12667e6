/*
 * Reads the player type from the default shared preferences and falls back to STREAM when none is
 * stored.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
