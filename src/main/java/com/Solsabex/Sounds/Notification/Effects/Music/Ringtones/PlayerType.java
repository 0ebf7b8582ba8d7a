/*
 * Lists the ways audio is played; there is only one.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/** How audio is played: streamed (or played from assets) by AudioService. */
enum PlayerType {
    STREAM
}
