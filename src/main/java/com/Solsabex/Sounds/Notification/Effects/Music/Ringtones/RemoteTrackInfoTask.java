/*
 * Fetches a SHOUTcast status page for a stream URL on a background thread and turns its first line
 * into a StreamInfo, which TrackInfoTask then delivers. doInBackground opens the connection and
 * reads one line, and parse splits that line into the seven fields.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks a live stream's SHOUTcast server for its status page, /7.html on the stream's host and
 * port. Its body is "current listeners,status,peak,max,unique,bitrate,song title" (the title may
 * hold commas). StreamInfo.empty() when the server cannot be reached or the page does not parse.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            URLConnection connection = new URL(new URL(params[0]), "/7.html").openConnection();
            // Both waits are capped at five seconds, so an unresponsive server ends the task
            // instead of holding it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The page is one line; reading no further also stops at a stream sent instead.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                return parse(in.readLine());
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * For example "<html><body>5,1,12,100,4,128,Artist - Song, live</body></html>" gives 5
     * current, status 1, peak 12, max 100, 4 unique, 128 kbps and "Artist - Song, live".
     */
    private static StreamInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 leaves every comma after the
        // sixth inside the title; "5,1,12" gives only three fields and so empty().
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(fields[6]);
        info.currentListeners = Integer.parseInt(fields[0]);
        info.status = Integer.parseInt(fields[1]);
        info.peakListeners = Integer.parseInt(fields[2]);
        info.maxListeners = Integer.parseInt(fields[3]);
        info.uniqueListeners = Integer.parseInt(fields[4]);
        info.bitrate = Integer.parseInt(fields[5]);
        return info;
    }
}
