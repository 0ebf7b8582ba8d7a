/*
 * Runs as the task's doInBackground. It opens a MediaMetadataRetriever on the byte range the asset
 * descriptor marks and turns the title metadata into a StreamInfo through fromTitle; any failure
 * gives StreamInfo.empty().
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title from a bundled asset's metadata and closes the descriptor. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only params[0] is read. try-with-resources closes the descriptor on every path,
        // including failure.
        try (AssetFileDescriptor afd = params[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
