package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: where the downloaded copy of a track lives and what state the
 * track is in. The map hands out copies, so changing one does not change the map.
 */
public class CacheItem {

    /**
     * An item's state in the cache. The cache service sets the download states, the screen's
     * sync task the playback states.
     */
    public enum CacheState {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file's name inside the cache directory ("" when none). */
    public String filename = "";
    /** The file's full path ("" when none). */
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        filename = other.filename;
        path = other.path;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A new item with nothing set, for uris the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
