/*
 * Holds one lookup's result; the TrackInfoTask subclasses build it.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info lookup found: a SHOUTcast server's status and listener counts, and the song
 * title. empty() is one shared instance for "nothing found"; the screen compares by identity.
 */
public class StreamInfo {

    /**
     * Every count stays 0 here; parse fills only new instances, so the shown code never changes
     * this shared object.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero when the server's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
