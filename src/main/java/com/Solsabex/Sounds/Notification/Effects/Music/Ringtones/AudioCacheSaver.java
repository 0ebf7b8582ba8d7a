/*
 * Save requests are queued by IntentService and handled one at a time on its worker thread. Each
 * start first passes through onStartCommand on the main thread, which puts the service in the
 * foreground before the request is queued. The handler looks up the registered map, writes it with
 * AudioCacheMap.writeFile and answers through reply. AudioCacheLoader and AudioCacheUpdater use
 * the same reply helper, so all three send local broadcasts that echo the request's extras.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.lookupCache) to that app-private
 * file and broadcasts SAVED, CANCELLED (no such map) or ERROR with FILENAME. Started with
 * startForegroundService, like AudioCacheUpdater, which shares its foreground part.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the channel AudioCacheService creates; the system removes the notification when the
        // service stops after its last request.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // This runs on every start, before the request is queued, so a service started with
        // startForegroundService reaches the foreground in time. The saver and the updater use one
        // notification id, so repeated calls replace the notification.
        startForeground(R.id.audio_cache_file_notification, notification);
        // The super call is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        String result = BROADCAST_SAVED;
        // With no map registered under the name there is nothing to write, and the file is left
        // untouched.
        if (map == null) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheMap.writeFile(this, filename, map);
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        reply(this, result, request);
    }

    /** Broadcasts the action locally with all of the request's extras. */
    static void reply(Context context, String action, Intent request) {
        // putExtras copies every extra of the request, so a receiver can match the reply to its
        // request by FILENAME or by any other key it sent.
        Intent intent = new Intent(action).putExtras(request);
        // Intent filter matching requires each category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
