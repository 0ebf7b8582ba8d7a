/*
 * Serves download and cancel requests through an IntentService, whose single worker thread handles
 * queued intents one after another. onStartCommand runs on the main thread as each intent arrives.
 * It records a cancelled uri there and then queues the intent. When a request reaches the worker,
 * onHandleIntent clears the mark for a cancel, answers CANCELLED for a marked uri, or streams the
 * body to the target file. Each outcome goes back as a reply built from the request, so receivers
 * get the original extras plus progress or an error message. The download loop checks the
 * cancelled set between reads, and any outcome other than a finished download deletes the target
 * file.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL is noted in onStartCommand,
 * so it reaches the running download and the queued requests for its uri ahead of it; it is
 * cleared when it comes up itself.
 */
public class FileDownloader extends IntentService {

    /**
     * A request with this action and a FROM_URI extra marks that uri as cancelled.
     */
    private static final String ACTION_CANCEL = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    /**
     * These reply actions are sent through AudioCacheSaver.reply with the request's extras.
     */
    private static final String BROADCAST_DOWNLOADING = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI, TO_PATH, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES come in with a request.
     * PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE are added to replies.
     */
    private static final String EXTRA_FROM_URI = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    /**
     * The set is concurrent because the main thread adds to it in onStartCommand while the worker
     * thread reads and removes entries.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        // The name is given to the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set on arrival, not when the cancel's turn comes. The running download and
        // every request for this uri already queued see it at once, and a second cancel adds
        // nothing new to the set.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel is queued as well, so it also passes through onHandleIntent in order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        // When the cancel's own turn comes, the mark is cleared. Requests for the uri that were
        // queued after the cancel then download normally.
        if (ACTION_CANCEL.equals(request.getAction())) {
            cancelled.remove(uri);
        } else if (cancelled.contains(uri)) {
            // A request queued before the cancel is answered without any network access.
            AudioCacheSaver.reply(this, BROADCAST_CANCELLED, request);
        } else {
            download(request, uri);
        }
    }

    private void download(Intent request, String uri) {
        // DOWNLOADING is sent before connecting, so receivers hear of the request even if the
        // connection then fails.
        AudioCacheSaver.reply(this, BROADCAST_DOWNLOADING, request);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // The connect timeout is 15 s and each read may wait up to 30 s. Either timeout raises
            // an IOException, which ends in an ERROR reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Integer division keeps only the status class: 200 or 206 gives 2, while 404 gives 4
            // and fails. A code of -1 gives 0 and also fails.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The media type without parameters such as "; charset=utf-8".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A rejected type gets an ERROR reply. The return leaves complete false, so the
            // finally block still disconnects and deletes the target.
            if ((unacceptable != null) && unacceptable.contains(type)) {
                sendError(request, getString(R.string.download_error_unacceptable_type, uri, type));
                return;
            }
            // An unknown length is reported as -1 and clamped to 0, so progress replies carry a
            // total of 0 when the size is not known.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long count = 0;
            // Progress is sent at most once per 500 ms of elapsed realtime, which does not jump
            // when the wall clock is changed.
            long lastReport = SystemClock.elapsedRealtime();
            // Both streams are closed before DOWNLOADED is sent, including on the cancel return.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read, so it takes effect within one read
                    // of up to 16 KiB or one read timeout. The return passes through finally,
                    // which deletes the partial file.
                    if (cancelled.contains(uri)) {
                        AudioCacheSaver.reply(this, BROADCAST_CANCELLED, request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    // For example, with reads arriving every 100 ms, about every fifth read sends
                    // a progress reply.
                    if (SystemClock.elapsedRealtime() - lastReport >= 500) {
                        lastReport = SystemClock.elapsedRealtime();
                        sendProgress(request, count, total);
                    }
                }
            }
            // The final progress sets total to count, so receivers see 100% even when the length
            // was unknown and total was 0.
            sendProgress(request, count, count);
            // This is set only after the streams have closed without error, which is the only case
            // where finally keeps the file.
            complete = true;
            AudioCacheSaver.reply(this, BROADCAST_DOWNLOADED, request);
        } catch (IOException | RuntimeException e) {
            sendError(request, getString(R.string.download_error_failed, uri, e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After an error, a cancel or a rejected type, the target is deleted so no partial
            // file stays at TO_PATH.
            if (!complete) {
                target.delete();
            }
        }
    }

    /**
     * The reply is a copy of the request, so the original extras ride along and the request itself
     * is not changed.
     */
    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        AudioCacheSaver.reply(this, BROADCAST_PROGRESS, new Intent(request)
                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
    }

    private void sendError(Intent request, String message) {
        AudioCacheSaver.reply(this, BROADCAST_ERROR, new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
