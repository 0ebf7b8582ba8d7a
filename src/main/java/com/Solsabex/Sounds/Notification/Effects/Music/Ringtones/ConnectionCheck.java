package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. It keeps the application context handed to it at start.
 */
final class ConnectionCheck {

    private static volatile Context appContext;

    private ConnectionCheck() {
    }

    static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
    }

    /**
     * True when the active network is connected; false before init.
     */
    static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
