/*
 * Holds static helpers for comparing objects that may be null.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equals. */
    static boolean equal(Object a, Object b) {
        // Two nulls are equal, and null never equals a non-null value.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
