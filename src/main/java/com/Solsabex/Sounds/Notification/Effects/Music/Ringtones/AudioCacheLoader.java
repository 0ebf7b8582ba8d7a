package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND, CANCELLED (no filename) or
 * ERROR, each with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String BROADCAST_LOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete, null);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename, AudioCacheService.defaultCacheSize());
            AudioCacheService.registerCache(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete, null);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete, e.getMessage());
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
