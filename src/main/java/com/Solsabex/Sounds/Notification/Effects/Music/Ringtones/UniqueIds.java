/*
 * Hands out increasing ints from a static counter.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/** Ids that differ on every call, such as PendingIntent request codes (main thread only). */
final class UniqueIds {

    private static int last;

    private UniqueIds() {
    }

    static int next() {
        // The pre-increment makes the first id 1.
        return ++last;
    }
}
