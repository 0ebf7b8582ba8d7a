package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cached tracks, keyed by uri, in access order (eldest first). Adding past the capacity drops
 * the eldest entries and deletes their files. Loaders and savers use it on worker threads, so
 * every access is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The cache directory given to each new map; set at the app's start by AndromoActivity.
     */
    static String defaultDirectory;

    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    // Set by the service on the main thread, read by whichever thread changes the map.
    volatile CacheControl.CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final int capacity;
    private String directory;
    private final LinkedHashMap<String, CacheItem> items;
    /** Entries dropped by the last put, whose files are deleted after the lock is left. */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.directory = (defaultDirectory != null) ? defaultDirectory : "";
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if ((AudioCacheMap.this.capacity > 0) && (size() > AudioCacheMap.this.capacity)) {
                    evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized boolean contains(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when absent.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * True when the entry is marked downloaded and has a path.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) && item.downloaded && (item.path != null) && (item.path.length() > 0);
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return ((item != null) && (item.filename != null)) ? item.filename : "";
    }

    public synchronized String getPath(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return ((item != null) && (item.state != null)) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The cache directory; a map made before the default was set takes it up later.
     */
    public synchronized String getDirectory() {
        if ((directory.length() == 0) && (defaultDirectory != null)) {
            directory = defaultDirectory;
        }
        return directory;
    }

    /**
     * Sets the path and, from its last segment, the file name.
     */
    public void setPath(String uri, String path) {
        if (uri == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.path = (path != null) ? path : "";
            item.filename = lastSegment(item.path);
        }
        deleteEvicted();
    }

    /**
     * A path inside the directory that no file and no entry uses yet, with the uri's extension.
     * The file is not created.
     */
    public synchronized String newPath(String uri) {
        String uriPath = stripQueryAndFragment(uri != null ? uri : "");
        int scheme = uriPath.indexOf("://");
        if (scheme >= 0) {
            // Only the path counts: "http://host.com/" has no name and no extension.
            int slash = uriPath.indexOf('/', scheme + 3);
            uriPath = (slash >= 0) ? uriPath.substring(slash) : "";
        }
        String name = lastSegment(uriPath);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String ext = name.substring(dot + 1);
            if ((ext.length() > 0) && (ext.length() <= 8) && ext.matches("[A-Za-z0-9]+")) {
                extension = "." + ext.toLowerCase(Locale.US);
            }
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        String base = name + "_" + Long.toHexString(System.currentTimeMillis());
        String dir = getDirectory();
        for (int n = 0; ; n++) {
            String candidate = new File(dir, (n == 0 ? base : base + "_" + n) + extension).getPath();
            if (!new File(candidate).exists() && !isPathUsed(candidate)) {
                return candidate;
            }
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (uri == null) {
            return;
        }
        synchronized (this) {
            obtain(uri).downloaded = downloaded;
        }
        deleteEvicted();
    }

    /**
     * Sets the state and tells statusListener.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        if (uri == null) {
            return;
        }
        CacheItem.CacheState newState = (state != null) ? state : CacheItem.CacheState.NONE;
        synchronized (this) {
            obtain(uri).state = newState;
        }
        deleteEvicted();
        notifyStatus(uri, newState);
    }

    public void setProgress(String uri, int progress) {
        if (uri == null) {
            return;
        }
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        deleteEvicted();
    }

    /**
     * Sets progress and state together and tells statusListener.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        if (uri == null) {
            return;
        }
        CacheItem.CacheState newState = (state != null) ? state : CacheItem.CacheState.NONE;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = newState;
        }
        deleteEvicted();
        notifyStatus(uri, newState);
    }

    /**
     * Adds copies of the other map's entries that this map lacks, in the other map's order.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        deleteEvicted();
    }

    // Callers hold the lock.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    // Callers hold the lock.
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies of all entries, eldest first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> result = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return result;
    }

    /**
     * Deletes the files of the entries dropped past the capacity and reports each file.
     */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        CacheDeleteListener listener;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            dropped = new ArrayList<>(evicted);
            evicted.clear();
            listener = deleteListener;
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().path;
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (listener != null) {
                        listener.onDeleted(entry.getKey(), path, success);
                    }
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private static String stripQueryAndFragment(String uri) {
        int end = uri.length();
        int q = uri.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = uri.indexOf('#');
        if ((h >= 0) && (h < end)) {
            end = h;
        }
        String result = uri.substring(0, end);
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String lastSegment(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (i >= 0) ? path.substring(i + 1) : path;
    }

    //
    // The cache file: app-private JSON, shared by AudioCacheLoader, AudioCacheSaver and
    // AudioCacheUpdater.
    //   {"format":1, "directory":"...", "capacity":1024,
    //    "entries":[{"key":uri, "filename":..., "path":..., "downloaded":bool, "state":"NONE",
    //                "progress":int}, ...]}          (eldest entry first)
    //

    private static final int FORMAT_VERSION = 1;
    /** One lock for all reads and writes of cache files, since saver and updater run apart. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Reads the app-private file into a new map of the given capacity. The stored directory is
     * used only when no default directory is set. FileNotFoundException when the file is absent,
     * IOException when it cannot be read or parsed.
     */
    static AudioCacheMap readFile(Context context, String filename, int capacity) throws IOException {
        String text;
        synchronized (FILE_LOCK) {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONObject root = new JSONObject(text);
            String dir = root.optString("directory", "");
            if ((map.directory.length() == 0) && (dir.length() > 0)) {
                map.directory = dir;
            }
            JSONArray entries = root.optJSONArray("entries");
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.getJSONObject(i);
                    String key = e.optString("key", "");
                    if (key.length() == 0) {
                        continue;
                    }
                    CacheItem item = new CacheItem();
                    item.path = e.optString("path", "");
                    item.filename = e.optString("filename", lastSegment(item.path));
                    item.downloaded = e.optBoolean("downloaded", false);
                    item.progress = e.optInt("progress", 0);
                    try {
                        item.state = CacheItem.CacheState.valueOf(e.optString("state", "NONE"));
                    } catch (IllegalArgumentException ex) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                    synchronized (map) {
                        map.items.put(key, item);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        map.deleteEvicted();
        return map;
    }

    /**
     * Writes the map to the app-private file, through a temporary file renamed over it.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        String text;
        try {
            JSONObject root = new JSONObject();
            root.put("format", FORMAT_VERSION);
            root.put("directory", map.getDirectory());
            root.put("capacity", map.capacity);
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : map.snapshot()) {
                CacheItem item = entry.getValue();
                JSONObject e = new JSONObject();
                e.put("key", entry.getKey());
                e.put("filename", item.filename != null ? item.filename : "");
                e.put("path", item.path != null ? item.path : "");
                e.put("downloaded", item.downloaded);
                e.put("state", (item.state != null ? item.state : CacheItem.CacheState.NONE).name());
                e.put("progress", item.progress);
                entries.put(e);
            }
            root.put("entries", entries);
            text = root.toString();
        } catch (JSONException e) {
            throw new IOException("Cannot encode cache file " + filename, e);
        }
        synchronized (FILE_LOCK) {
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                temp.delete();
                throw new IOException("Cannot write cache file " + filename);
            }
        }
    }
}
