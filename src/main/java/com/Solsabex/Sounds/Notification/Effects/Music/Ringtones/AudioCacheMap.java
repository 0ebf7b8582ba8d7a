/*
 * Keeps cache entries in a LinkedHashMap in access order, so reads and writes alike move an entry
 * to the newest end, and each insertion past the capacity evicts the eldest entry and deletes its
 * file. Setters go through obtain, which creates entries on demand. Getters go through find, which
 * returns an empty item without storing it. readFile and writeFile convert between a map and the
 * app-private JSON file. They lock the class first and the map second, so the saver and the
 * updater write one at a time.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks, keyed by uri, in access order (eldest first). Adding past the capacity drops
 * the eldest entries and deletes their files. Loaders and savers use it on worker threads, so
 * every access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** The cache directory; set at the app's start by AndromoActivity. */
    static String defaultDirectory;

    /**
     * A single shared map with no delete listener; every user of EMPTY sees the same entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    // Set by the service on the main thread, read by whichever thread changes the map.
    volatile CacheControl.CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    /**
     * Guarded by this object's lock. Only readFile and writeFile reach into another map's items,
     * and writeFile holds that map's lock while doing so.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order: get and put both move the key to the end.
        // Because even the find calls in the getters reorder the map, the getters are synchronized
        // too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. Example with capacity 2: putting a, then b, then c gives
                // size 3 > 2, so a is dropped and its file deleted. Had a been read after b was
                // added, b would be dropped instead.
                boolean drop = size() > capacity;
                String path = eldest.getValue().path;
                // When the file is already gone, the entry is dropped silently. The listener hears
                // only of deletes that were tried, with success false when delete failed.
                if (drop && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    // The volatile field is read once into a local, so the null test and the call
                    // see the same listener.
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return drop;
            }
        };
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or an empty item when absent. */
    public synchronized CacheItem getItem(String uri) {
        return new CacheItem(find(uri));
    }

    public synchronized boolean isCached(String uri) {
        return find(uri).downloaded;
    }

    public synchronized String getFileName(String uri) {
        return find(uri).filename;
    }

    public synchronized String getPath(String uri) {
        return find(uri).path;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return find(uri).state;
    }

    /**
     * Not synchronized, since it reads only the static. It gives "" until the base activity sets
     * the directory, which makes newPath return a relative path.
     */
    public String getDirectory() {
        return (defaultDirectory != null) ? defaultDirectory : "";
    }

    public synchronized void setPath(String uri, String path) {
        // The file name is derived from the path, so "/c/audio/x.mp3" stores filename "x.mp3".
        CacheItem item = obtain(uri);
        item.path = path;
        item.filename = new File(path).getName();
    }

    /** A new, unique path in the cache directory, with the uri's extension. */
    public String newPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(getDirectory(), UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /** Sets the state and tells statusListener. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        // The lock is released before the listener is called, so the callback never runs while
        // holding the map.
        synchronized (this) {
            obtain(uri).state = state;
        }
        CacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * The two setters take the lock separately, and only the state change is reported to
     * statusListener.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    /** Adds copies of the other map's entries that this map lacks. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks are taken in the order this, then other. Keys already present keep this map's
        // values, and added copies go to the newest end in other's order.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), new CacheItem(entry.getValue()));
                }
            }
        }
    }

    private CacheItem find(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is never stored, so looking up an unknown uri adds nothing and evicts
        // nothing.
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new entry goes in at the newest end, and the put can evict the eldest entry and
            // delete its file through removeEldestEntry.
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    //
    // The cache file, app-private JSON, eldest entry first:
    //   [{"key":uri, "path":..., "downloaded":bool, "state":"NONE", "progress":int}, ...]
    // Static and synchronized, since the saver and the updater may write one file at once.
    //

    /** FileNotFoundException when the file is absent. */
    static synchronized AudioCacheMap readFile(Context context, String filename, int capacity) throws IOException {
        // AtomicFile throws FileNotFoundException when the file is absent, which callers use to
        // tell "no cache yet" from a damaged file.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        // The map is returned without listeners; the caller decides whether to register it or
        // attach them.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.filename = new File(item.path).getName();
                item.downloaded = entry.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                // Entries are put in file order, eldest first, which rebuilds the access order. A
                // file holding more entries than capacity evicts its eldest entries here and
                // deletes their files.
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown state name (valueOf throws
            // IllegalArgumentException) all become IOException, so callers handle a single type.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    static synchronized void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The map's lock is held only while building the JSON, not during the disk write.
            // Iterating entrySet does not change the access order.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("downloaded", item.downloaded).put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite keeps the old file as a backup. finishWrite commits the new contents, and
        // failWrite restores the backup, so a failed write leaves the previous contents in place.
        FileOutputStream out = file.startWrite();
        try {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }
}
