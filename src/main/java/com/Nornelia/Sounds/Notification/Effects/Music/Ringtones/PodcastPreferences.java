/*
 * Reads the player choice from the default shared preferences through static methods only.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {}

    /**
     * The "player_type" setting, STREAM when unset.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
