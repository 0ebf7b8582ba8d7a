/*
 * Reads the player type from a private SharedPreferences file named after this class.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Player settings kept in the app's private preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // The stored string must be an exact PlayerType constant name, because valueOf matches
        // names case-sensitively.
        return PlayerType.valueOf(context.getSharedPreferences(
                "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
