/*
 * Reuses the saver's foreground start and reply helper and overrides only the request handler. For
 * SET_DOWNLOADED it picks a map, records KEY's path, marks the entry downloaded with state
 * DOWNLOADED and writes the whole map to the named file. Like the saver, it handles one request at
 * a time on the IntentService worker thread.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's, else a new one) and writes that file. Broadcasts
 * SAVED, CANCELLED (another action) or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String ACTION_SET_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";

    private static final String BROADCAST_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    @Override
    protected void onHandleIntent(Intent request) {
        // Calling equals on the constant also covers a null action, which is answered CANCELLED.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            reply(this, BROADCAST_CANCELLED, request);
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_SAVED;
        try {
            // A registered map is changed in place, so the running cache sees the entry at once
            // and its statusListener hears of DOWNLOADED. A map read or created here has no
            // listeners and is only written, never registered.
            AudioCacheMap map = AudioCacheService.lookupCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map. A damaged file throws IOException
                    // instead and ends in ERROR without writing anything.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath creates the entry through obtain, and that insert can evict the eldest entry
            // and delete its file when the map is full.
            map.setPath(key, request.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, so other entries changed since the last save are stored as
            // well.
            AudioCacheMap.writeFile(this, filename, map);
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        reply(this, result, request);
    }
}
