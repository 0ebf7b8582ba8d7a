/*
 * Defines the contract the audio cache service exposes for cached tracks, all keyed by track uri:
 * lookups, file names and paths, setters for the flag, state and progress, and requests to
 * download or delete a track's file.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients about the cached tracks, keyed by track uri.
 */
public interface CacheControl {

    /**
     * Called with the uri and its new CacheState whenever a track's state changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    CacheItem getItem(String url);

    boolean containsItem(String url);

    boolean isCached(String url);

    String getItemFileName(String url);

    String getItemPath(String url);

    void setItemFlag(String url, boolean downloaded);

    void setItemStatus(String url, CacheItem.CacheState status);

    void setItemState(String url, int progress, CacheItem.CacheState status);

    void setItemProgress(String url, int progress);

    boolean downloadFile(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String url);
}
