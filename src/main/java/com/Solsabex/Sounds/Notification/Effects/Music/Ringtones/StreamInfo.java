package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info lookup found: a SHOUTcast server's status and listener counts, and the song
 * title (from the server or the track's metadata). empty() is one shared instance that stands
 * for "nothing found"; the screen compares against it by identity.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero when the server reports its source as connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
