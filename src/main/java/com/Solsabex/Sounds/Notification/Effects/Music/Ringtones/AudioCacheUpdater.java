package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one in the file, else a new one) and writes it to that
 * file. Replies SAVED, CANCELLED (nothing to do) or ERROR with all the request's extras, KEY and
 * PATH. Started with startForegroundService, so every request puts it in the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String BROADCAST_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    // Apart from the saver's id, so each service removes only its own notification.
    private static final int NOTIFICATION_ID = 0x0CAC0DA7;

    private final Object foregroundLock = new Object();
    private int pendingRequests;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (foregroundLock) {
            pendingRequests++;
            startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                update(intent);
            }
        } finally {
            requestDone();
        }
    }

    private void update(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())
                || (filename == null) || (filename.length() == 0)
                || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0)) {
            reply(BROADCAST_CANCELLED, request, key, path, null);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.lookupCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheMap.writeFile(this, filename, map);
            reply(BROADCAST_SAVED, request, key, path, null);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, request, key, path, e.getMessage());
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

    private void reply(String action, Intent request, String key, String path, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
