package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.lookupCache) to that app-private
 * file, in AudioCacheMap's file format. Started with startForegroundService, so every request
 * puts it in the foreground at once; it leaves the foreground when no request is left.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String BROADCAST_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    /** The channel of the saver's and the updater's foreground notifications. */
    private static final String CHANNEL_ID = "audio_cache_files";
    // Apart from R.id.audio_download_notification, so leaving the foreground here does not
    // remove AudioCacheService's download notification.
    private static final int NOTIFICATION_ID = 0x0CAC5A7E;

    private final Object foregroundLock = new Object();
    private int pendingRequests;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (foregroundLock) {
            pendingRequests++;
            startForeground(NOTIFICATION_ID, foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
            AudioCacheMap map = AudioCacheService.lookupCache(filename);
            if (map == null) {
                broadcast(BROADCAST_CANCELLED, filename, null);
                return;
            }
            try {
                AudioCacheMap.writeFile(this, filename, map);
                broadcast(BROADCAST_SAVED, filename, null);
            } catch (IOException e) {
                broadcast(BROADCAST_ERROR, filename, e.getMessage());
            }
        } finally {
            requestDone();
        }
    }

    private void requestDone() {
        synchronized (foregroundLock) {
            pendingRequests--;
            if (pendingRequests <= 0) {
                pendingRequests = 0;
                stopForeground(true);
            }
        }
    }

    private void broadcast(String action, String filename, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The quiet notification the saver and the updater show while writing a cache file; creates
     * its channel on API 26 and later.
     */
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if ((manager != null) && (manager.getNotificationChannel(CHANNEL_ID) == null)) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_cache_files_notification_channel),
                        NotificationManager.IMPORTANCE_MIN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
