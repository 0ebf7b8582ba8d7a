/*
 * Holds the tracks, the current index, the shuffle order and the repeat and shuffle modes, and
 * moves through them. Builder fills the item list from parallel string arrays; its work can be
 * cancelled from another thread through a volatile state. PlaylistLoader turns a playlist to JSON
 * in an app-private file and back, stamping savedAt. Its load marks a missing or broken file as
 * FAILED and can also be cancelled. advance and previous walk a play order, which is either the
 * indexes in turn or shuffleOrder, and apply the repeat mode at the ends. Call ensureInitialized,
 * or let shuffle do it, before using random.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, shuffle order and modes. Builder makes one from the
 * resource arrays, PlaylistLoader reads and writes it as a JSON file in the app's files folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a skip asked for by the user, COMPLETED the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * This single Random is shared by every playlist and created lazily.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * This is a permutation of item indexes. It stays null until shuffled or loaded, and it is
     * only trusted while its size matches the items.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String activityClassName;
    /**
     * It is not written by toJson and not copied from a loader, so a loaded playlist starts as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. The setters turn any out-of-range index into -1.
     */
    public int currentTrack = -1;
    /**
     * Ratings are not written to the JSON, so they do not survive a save and load.
     */
    public List<Integer> ratings;

    Playlist() {
    }

    /**
     * Takes the playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, either loaded or given to it, or p is null and this
        // throws a NullPointerException. The item, order and rating lists are shared with the
        // loader's playlist, not copied.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        folder = p.folder;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        activityClassName = p.activityClassName;
        currentTrack = p.currentTrack;
        ratings = p.ratings;
    }

    /**
     * Synchronized, so threads making their first call at the same moment still create only one
     * Random.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public AudioItem getItem(int i) {
        // Out-of-range indexes give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int i) {
        // For example, 5 on a list of 3 items stores -1, and so does any negative index.
        currentTrack = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && (i == currentTrack);
    }

    /**
     * Same playlist: same id.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order of all indexes.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        // Builds 0..n-1 and shuffles it in place, so each index appears exactly once. An empty
        // list gives an empty order.
        for (int i = 0, n = items.size(); i < n; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode (made anew when it does not fit the
     * items), else the indexes in turn.
     */
    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order is replaced: with 4 items and a saved order of 3 entries, the playlist
            // is reshuffled. Only the size is compared, not the entries.
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh list is made on each call, so changing it never affects the playlist.
        List<Integer> order = new ArrayList<>();
        for (int i = 0, n = items.size(); i < n; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A completed track is played again with
     * ONE_TRACK. After the last track ALL_TRACKS (and ONE_TRACK for a manual skip) wraps to the
     * first; OFF returns false and keeps the index. Without a current track the first one is taken.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // The index is left as it is and true is returned, so the caller plays the same track
        // again. A manual skip goes on to the next track even in ONE_TRACK.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentTrack)) {
            return true;
        }
        List<Integer> order = getOrder();
        // This is the position of the current track within the play order; it is -1 when
        // currentTrack is -1.
        int pos = order.indexOf(currentTrack);
        if (pos < 0) {
            currentTrack = order.get(0);
        } else if (pos + 1 < n) {
            currentTrack = order.get(pos + 1);
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // Both ALL_TRACKS and ONE_TRACK on a manual skip wrap to the first entry of the order.
            currentTrack = order.get(0);
        }
        return true;
    }

    /**
     * Moves to the track before the current one in the play order, by the same rules as advance.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        List<Integer> order = getOrder();
        int pos = order.indexOf(currentTrack);
        // With no current track, previous also starts at the first entry of the order, not the
        // last.
        if (pos < 0) {
            currentTrack = order.get(0);
        } else if (pos > 0) {
            currentTrack = order.get(pos - 1);
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // Example with order [2,0,1] and current 2 at position 0: the wrap goes to order[2],
            // which is track 1.
            currentTrack = order.get(n - 1);
        }
        return true;
    }

    /**
     * Makes a playlist from the four track arrays, index by index.
     */
    public static class Builder {

        /**
         * BUNDLED is never set by the Builder code; the other states follow the cancel and expand
         * calls.
         */
        public enum ExpandState { BUNDLED, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        /**
         * volatile lets a cancel() made on another thread be seen by the running addTracks loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public int currentTrack = -1;
        public List<Integer> ratings;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The playlist's title is the app's label.
         */
        public Builder(Context context) {
            // Only the title is set here; id and name stay null until assigned.
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
            title = name;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * Like setTracks, but stops at once when cancelled; DONE when all tracks are in.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before the call keeps CANCELLED rather than being overwritten by
            // RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // The state becomes DONE only when every track is in and no cancel arrived, so it
            // stays CANCELLED even if the cancel came after the last item.
            if (addTracks(files, titles, descriptions, types)) {
                state = ExpandState.DONE;
            }
            return this;
        }

        private boolean addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call replaces the earlier tracks. A cancel partway through leaves only the
            // tracks added so far.
            items.clear();
            // The files array sets the track count. Shorter or null title, description and type
            // arrays give null for the missing entries.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return false;
                }
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            return !isCancelled();
        }

        private static String at(String[] values, int i) {
            // For example, with a titles array of length 2 and i = 3, the result is null instead
            // of an index error.
            return ((values != null) && (i < values.length)) ? values[i] : null;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            // Copying the items means a later setTracks on the builder does not change a playlist
            // that was already built.
            p.items = new ArrayList<>(items);
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            p.ratings = ratings;
            // The index is set after the items, so it is checked against them; a -1 or
            // out-of-range currentTrack gives -1.
            p.setCurrentIndex(currentTrack);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A builder in SHUFFLE mode gives a playlist that already has a fresh order.
                p.shuffle();
            }
            return p;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set from another thread is seen by load's checks.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** ms since the epoch when the file was saved */
        public long savedAt;
        /**
         * The playlist is filled by load or given to the constructor; save needs it to be present.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it cannot be
         * read or parsed; the state is then FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before loading keeps CANCELLED, but the file is still read.
            if (!isCancelled()) {
                state = LoadState.RUNNING;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // A missing file raises FileNotFoundException, an IOException, which the second
                // catch marks FAILED and rethrows.
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel that arrives during the read skips parsing, so savedAt and playlist
                // keep their old values and the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing savedAt throws JSONException, so the file is reported as corrupt.
                savedAt = json.getLong("savedAt");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // The state becomes DONE only if no cancel arrived while parsing.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * The playlist is written as UTF-8 JSON, replacing any earlier file with the same name.
         * The state field is not changed.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                savedAt = System.currentTimeMillis();
                json.put("savedAt", savedAt);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // A JSON failure is wrapped, so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // In org.json, putting a null value drops the key. text() then reads the absent key
            // back as null, so null fields survive the round trip.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("activityClassName", p.activityClassName);
            json.put("currentTrack", p.currentTrack);
            // The shuffle order is written only when present; otherwise load leaves it null and
            // SHUFFLE mode rebuilds it.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                // Types are stored by name() and read back with valueOf, so renaming a Type
                // constant breaks existing files.
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.title = text(json, "title");
            p.folder = text(json, "folder");
            // A missing mode throws JSONException, and an unknown name throws
            // IllegalArgumentException; load reports both as corrupt.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.activityClassName = text(json, "activityClassName");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                        text(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                p.items.add(item);
            }
            // optJSONArray gives null for a missing key, so no order is set.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // The index is read after the items, so it is checked against them: a saved 7 with 5
            // items becomes -1.
            p.setCurrentIndex(json.getInt("currentTrack"));
            return p;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, so neither comes back as
            // the text "null".
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
