package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * that carry the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
 * back. The data goes to TO_PATH + ".part" first and is renamed once complete, so no partial file
 * is ever left under TO_PATH.
 *
 * CANCEL (with FROM_URI) is handled in onStartCommand, since queued intents run one at a time and
 * a CANCEL would otherwise wait behind the download it should stop. Each intent gets a sequence
 * number there; a CANCEL stops every request for its uri that came before it: the running one
 * leaves its copy loop, queued ones are skipped, all with a CANCELLED broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    /** Internal: the order in which onStartCommand saw the intent. */
    private static final String EXTRA_SEQUENCE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.extra.SEQUENCE";

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Only touched in onStartCommand, on the main thread. */
    private int sequence;
    /** uri -> sequence number of the latest CANCEL for it; requests seen before it are cancelled. */
    private final ConcurrentHashMap<String, Integer> cancelledBefore = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int seq = ++sequence;
            intent.putExtra(EXTRA_SEQUENCE, seq);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    cancelledBefore.put(uri, seq);
                }
            }
        }
        // The CANCEL is still queued: once it comes up, every request it covers has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int seq = intent.getIntExtra(EXTRA_SEQUENCE, 0);
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelledBefore.remove(fromUri, seq);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            sendError(intent, getString(R.string.download_error_no_source));
            return;
        }
        if (isCancelled(fromUri, seq)) {
            send(reply(BROADCAST_CANCELLED, intent));
            return;
        }
        download(intent, fromUri, toPath, seq);
    }

    private boolean isCancelled(String uri, int seq) {
        Integer cancel = cancelledBefore.get(uri);
        return (cancel != null) && (cancel > seq);
    }

    private void download(Intent request, String fromUri, String toPath, int seq) {
        send(reply(BROADCAST_DOWNLOADING, request));

        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = open(fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                sendError(request, getString(R.string.download_error_http, fromUri, code));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sendError(request, getString(R.string.download_error_unacceptable_type, fromUri, contentType));
                return;
            }
            if (isCancelled(fromUri, seq)) {
                send(reply(BROADCAST_CANCELLED, request));
                return;
            }
            // 0 when the server gives no length.
            long total = Math.max(connection.getContentLengthLong(), 0);

            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long count = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    long lastReport = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled(fromUri, seq)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        count += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            sendProgress(request, count, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                send(reply(BROADCAST_CANCELLED, request));
                return;
            }
            sendProgress(request, count, (total > 0) ? total : count);
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException(toPath);
            }
            complete = true;
            send(reply(BROADCAST_DOWNLOADED, request));
        } catch (IOException | RuntimeException e) {
            // A cancelled download may end in a read error: it still counts as cancelled.
            if (isCancelled(fromUri, seq)) {
                send(reply(BROADCAST_CANCELLED, request));
            } else {
                String reason = e.getMessage();
                String message = getString(R.string.download_error_failed, fromUri);
                if ((reason != null) && (reason.length() > 0)) {
                    message = message + ": " + reason;
                }
                sendError(request, message);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete && partial.exists()) {
                partial.delete();
            }
        }
    }

    /**
     * Connects, following up to MAX_REDIRECTS redirects, also between http and https.
     */
    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IOException("Unsupported protocol " + protocol);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            boolean redirect = (code == HttpURLConnection.HTTP_MOVED_PERM)
                    || (code == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (code == HttpURLConnection.HTTP_SEE_OTHER)
                    || (code == 307) || (code == 308);
            String location = redirect ? connection.getHeaderField("Location") : null;
            if ((location == null) || (redirects >= MAX_REDIRECTS)) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * True when the response's media type equals an entry, or falls under an entry like "text/*".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if ((contentType == null) || (unacceptable == null)) {
            return false;
        }
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String entry : unacceptable) {
            if (entry == null) {
                continue;
            }
            String e = entry.trim().toLowerCase(Locale.US);
            if (e.endsWith("/*") ? type.startsWith(e.substring(0, e.length() - 1)) : type.equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A broadcast carrying back the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
     * and AUTOPLAY_INTENT.
     */
    private static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = reply(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
