/*
 * A mutable record of one cached track: its file name, path, downloaded flag, CacheState and
 * progress. It starts empty with state NONE, and all fields are public so the cache can update
 * them in place.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the downloaded copy of a track and the track's state.
 */
public class CacheItem {

    /** The cache service sets the download states, the screen's sync task the playback states. */
    public enum CacheState {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filename = "";
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so a later change to the copy's fields never alters the original.
     */
    CacheItem(CacheItem other) {
        filename = other.filename;
        path = other.path;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
