/*
 * Reports whether the device has a connected network. It holds a static application context, so
 * init must run before isAvailable can return true.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected, with the application context handed to it at start.
 */
final class ConnectionCheck {

    private static Context appContext;

    static void init(Context context) {
        // Only the application context is kept, so the static field never holds the context passed
        // in, such as an activity.
        appContext = context.getApplicationContext();
    }

    /** False before init. */
    static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, like a network that exists
        // but is not connected.
        return (info != null) && info.isConnected();
    }
}
