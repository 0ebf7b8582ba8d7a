/*
 * Handles load requests one at a time on the IntentService worker thread. It reads the named cache
 * file into a map with the default capacity, registers that map with AudioCacheService, and
 * answers through the saver's shared reply helper. Listeners therefore get a local broadcast that
 * carries the request's own extras back.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no filename)
 * or ERROR, with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_LOADED;
        // A missing or empty name is answered CANCELLED without touching storage.
        if ((filename == null) || filename.isEmpty()) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                // The map is registered only when the read succeeds, so a failed load leaves the
                // registered caches unchanged.
                AudioCacheService.registerCache(filename,
                        AudioCacheMap.readFile(this, filename, AudioCacheService.defaultCacheSize()));
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass. A malformed file reaches the second catch, since readFile wraps
                // parse errors in IOException.
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        // Every path reaches this line, so each request is answered exactly once.
        AudioCacheSaver.reply(this, result, request);
    }
}
