package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's private preferences.
 */
final class PodcastPreferences {

    private static final String PREFERENCES_NAME =
            "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none or an unknown one is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: the default below.
            }
        }
        return PlayerType.STREAM;
    }
}
