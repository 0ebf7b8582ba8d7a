package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its status page, scheme://host:port/7.html. The page
 * body is "current listeners,status,peak,max,unique,bitrate,song title"; the title may itself
 * hold commas. StreamInfo.empty() when the server cannot be reached or the page does not parse.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    // SHOUTcast v1 servers send the page only to browsers; other clients get the stream.
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private static final int TIMEOUT_MILLIS = 5000;
    // The page is a line of text; a server answering with the stream is not read further.
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\\s;\"]+)",
            Pattern.CASE_INSENSITIVE);

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((uri == null) || (uri.length() == 0)) {
            return StreamInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri.trim());
            int port = (streamUrl.getPort() != -1) ? streamUrl.getPort() : streamUrl.getDefaultPort();
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            String page = readPage(connection);
            return isCancelled() ? StreamInfo.empty() : parse(page);
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        String contentType = connection.getContentType();
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) {
                try {
                    charset = Charset.forName(m.group(1));
                } catch (IllegalArgumentException ignored) {
                    // Unknown charset: UTF-8.
                }
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            return new String(page.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /**
     * For example "<html><body>5,1,12,100,4,128,Artist - Song, live</body></html>" gives 5
     * current, status 1, peak 12, max 100, 4 unique, 128 kbps and "Artist - Song, live".
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return StreamInfo.empty();
        }
        String text = page;
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            text = body.group(1);
        }
        String[] fields = text.trim().split(",", -1);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StringBuilder title = new StringBuilder(fields[6]);
        for (int i = 7; i < fields.length; i++) {
            title.append(',').append(fields[i]);
        }
        StreamInfo info = new StreamInfo(title.toString().trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        return info;
    }
}
