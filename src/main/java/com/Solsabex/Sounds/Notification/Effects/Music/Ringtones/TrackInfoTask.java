/*
 * Base of the track info lookups. Subclasses implement doInBackground, and this class delivers the
 * result and offers shared helpers for titles and MediaMetadataRetriever.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands the StreamInfo to the callback on the main
 * thread; a cancelled task does not call back. P is what the lookup is executed with.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Callback {
        void onFinish(StreamInfo info);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Runs on the main thread, so the callback may touch views.
        callback.onFinish(info);
    }

    /** A StreamInfo with the title, or StreamInfo.empty() when there is none. */
    static StreamInfo fromTitle(String title) {
        // Both null and "" map to the one shared empty instance, so the screen's identity test
        // catches either.
        return ((title == null) || (title.length() == 0)) ? StreamInfo.empty() : new StreamInfo(title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is swallowed, so a finally block calling this cannot
            // replace the task's result.
            retriever.release();
        } catch (IOException ignored) {
            // Nothing left to free.
        }
    }
}
