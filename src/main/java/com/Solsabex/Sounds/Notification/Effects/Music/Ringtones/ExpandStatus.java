/*
 * Lists the playlist manager's load, expand and save states, each with running, finished, error
 * and cancelled outcomes.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Status of the playlist manager, stored by name in its shared preferences.
 */
public enum ExpandStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
