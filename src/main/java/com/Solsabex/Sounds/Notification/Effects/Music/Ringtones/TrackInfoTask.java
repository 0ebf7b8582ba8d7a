package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the StreamInfo to the callback on the main
 * thread. A cancelled task does not call back. P is what the lookup is executed with.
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
        if (!isCancelled() && (callback != null)) {
            callback.onFinish((info != null) ? info : StreamInfo.empty());
        }
    }

    /** A StreamInfo with the title, or StreamInfo.empty() when there is none. */
    static StreamInfo fromTitle(String title) {
        if ((title == null) || (title.trim().length() == 0)) {
            return StreamInfo.empty();
        }
        return new StreamInfo(title.trim());
    }
}
