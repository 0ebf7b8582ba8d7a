package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the title from the metadata of a track given by URI (a remote file or a local path).
 * StreamInfo.empty() when there is no title or it cannot be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((uri == null) || (uri.length() == 0)) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", RemoteTrackInfoTask.USER_AGENT);
            retriever.setDataSource(uri, headers);
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing to release.
            }
        }
    }
}
