package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How audio is played; this app streams (or plays from assets) through the audio service.
 */
enum PlayerType {
    STREAM
}
