package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a play position or duration for the player's time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Zero and negative values give "0:00".
     */
    static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
