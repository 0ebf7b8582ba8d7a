/*
 * Runs MediaMetadataRetriever on the background thread TrackInfoTask provides and passes the title
 * through fromTitle.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title from the metadata of a track given by URI. */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; a source that cannot be read throws a RuntimeException and
            // gives empty().
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on both paths, so the retriever is released whether or not a title was found.
            release(retriever);
        }
    }
}
