/*
 * Turns milliseconds into the player's time labels.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /** A position or duration for the time labels: "m:ss", from one hour on "h:mm:ss". */
    static String format(int millis) {
        // Fractions of a second are dropped: 3723000 ms is 3723 s, giving "1:02:03", and 75999 ms
        // is 75 s, giving "1:15".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
