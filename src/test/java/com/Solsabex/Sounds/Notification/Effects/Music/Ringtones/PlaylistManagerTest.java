/*
 * Drives the playlist manager service and the screen through Robolectric, checking the order of
 * broadcasts they send and the JSON file they save. The Broadcasts receiver records each broadcast
 * together with the expand status stored at the moment it arrives, so each test compares one
 * string list against a literal sequence. Tests start the activity, or call the service directly,
 * and then call host.pump() before asserting, because loading, expanding and saving complete after
 * the starting call returns. The saved file in the app's files directory is the state shared
 * between saving and loading, and between a first start and a later one.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787_PlaylistManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file the manager saves and loads; tests read it and rewrite it under
     * getFilesDir().
     */
    private static final String FILE = "Audio522787_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to age savedAt past a one-day
     * EXTRA_MAX_AGE_MILLIS.
     */
    private static final long DAY = 86400000L;

    /** Records each manager broadcast as "ACTION:STATUS extra/stored status at receipt". */
    private static final class Broadcasts extends BroadcastReceiver {
        /**
         * Entries in arrival order; tests compare its toString() with a literal and clear it
         * before each new phase.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Kept so onReceive reads the status from the application, not from whichever context
         * delivered the broadcast.
         */
        private final Application app;

        Broadcasts(Application context) {
            app = context;
            // Every manager action the tests expect must be listed here, or its broadcast never
            // reaches seen.
            IntentFilter filter = new IntentFilter();
            for (String a : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                    BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
                filter.addAction(a);
            }
            // A filter rejects any intent carrying a category it does not list, so adding the
            // default category lets broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot of the action; for example, a PLAYLIST_SAVED
            // broadcast with no status extra while SAVED is stored is recorded as
            // "PLAYLIST_SAVED:null/SAVED".
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ":"
                    + intent.getStringExtra(EXTRA_STATUS) + "/" + readStatus(app));
        }
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsTheFile() throws Exception {
        Host host = new Host();
        Broadcasts broadcasts = new Broadcasts(host.app);
        // First start with no saved file, so loading must fail before expanding can run.
        ActivityController<Audio522787> first = Robolectric.buildActivity(Audio522787.class).setup();
        host.pump();

        // The load reports NOT_FOUND, then the bundled tracks are expanded and saved; the stored
        // status already reads SAVED by the time the EXPANDED broadcast arrives.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND/NOT_FOUND, PLAYLIST_EXPANDED:null/SAVED, PLAYLIST_SAVED:null/SAVED]",
                broadcasts.seen.toString());
        // The resource arrays give the expected URIs and titles in playlist order.
        String[] files = first.get().getResources().getStringArray(R.array.Audio522787_track_files);
        String[] titles = first.get().getResources().getStringArray(R.array.Audio522787_track_titles);
        assertTitles(first.get(), titles);

        File saved = new File(host.app.getFilesDir(), FILE);
        JSONObject json = read(saved);
        JSONArray items = json.getJSONArray("items");
        assertEquals(files.length, items.length());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], items.getJSONObject(i).getString("uri"));
        }
        // A freshly expanded playlist saves sequential order, repeat off and no current track
        // (-1).
        assertEquals("SEQUENTIAL", json.getString("shuffleMode"));
        assertEquals("OFF", json.getString("repeatMode"));
        assertEquals(-1, json.getInt("currentTrack"));

        // The stop saves the playlist again, with the track that has started playing.
        assertTrue(host.service(AudioService.class).isPlaying());
        first.pause().stop().destroy();
        host.pump();
        assertEquals(0, read(saved).getInt("currentTrack"));
        // Cleared so that only the second start's broadcasts are compared below.
        broadcasts.seen.clear();
        Audio522787 second = Robolectric.buildActivity(Audio522787.class).setup().get();
        host.pump();

        // The second start finds the file fresh and loads it without expanding, then saves once.
        assertEquals("[PLAYLIST_LOADED:null/FRESH, PLAYLIST_SAVED:null/SAVED]", broadcasts.seen.toString());
        assertTitles(second, titles);
    }

    @Test
    public void loadRejectsStaleMissingAndCorruptFiles() throws Exception {
        Host host = new Host();
        Broadcasts broadcasts = new Broadcasts(host.app);
        // Two tracks; the null arguments leave the other per-track arrays unset.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(new Playlist.Builder("p", "n")
                .setTracks(new String[] {"a.wav", "b.wav"}, null, null, null).build());
        // Saving sets loader.savedAt, which the next lines push back in time.
        loader.save(host.app, FILE);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = read(file);
        // The file now looks two days old, which is older than the one-day limit used next.
        json.put("savedAt", loader.savedAt - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // Max age of one day: the two-day-old file is refused with STALE.
        load(host, FILE, DAY);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE/STALE]", broadcasts.seen.toString());

        broadcasts.seen.clear();
        // The same two-day-old file loads as FRESH with max age 0, so 0 applies no age limit.
        load(host, FILE, 0L);
        assertEquals("[PLAYLIST_LOADED:null/FRESH]", broadcasts.seen.toString());
        assertEquals(2, getCurrentPlaylist().size());

        broadcasts.seen.clear();
        // A null filename is reported as an ERROR broadcast rather than a NOT_LOADED one.
        load(host, null, 0L);
        assertEquals("[ERROR:ERROR_LOADING/ERROR_LOADING]", broadcasts.seen.toString());

        broadcasts.seen.clear();
        // Truncated JSON gives NOT_LOADED with ERROR_LOADING, unlike the missing-filename case
        // above.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        load(host, FILE, 0L);
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING/ERROR_LOADING]", broadcasts.seen.toString());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Host host = new Host();
        Broadcasts broadcasts = new Broadcasts(host.app);
        // Current playlist before any cancel; the assertSame checks prove that cancelled work
        // never replaces it.
        Playlist seed = new Playlist.Builder("Audio522787/playlist_0", null).build();
        // A valid file exists, so only the cancel can stop the load that follows.
        new Playlist.PlaylistLoader(new Playlist.Builder("p", null)
                .setTracks(new String[] {"a.wav"}, null, null, null).build()).save(host.app, FILE);
        setCurrentPlaylist(seed);

        // CANCEL reaches onStartCommand while the LOAD waits for the worker thread.
        Audio522787_PlaylistManager manager = Robolectric.buildService(Audio522787_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        // onHandleIntent is called directly, and idling the main looper delivers the resulting
        // broadcast before the assertion.
        manager.onHandleIntent(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR:CANCELLED_LOADING/CANCELLED_LOADING]", broadcasts.seen.toString());
        assertSame(seed, getCurrentPlaylist());

        // A cancel that reaches the builder or loader before it starts is not lost.
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.cancel();
        // Expanding after cancel adds no tracks, so the build below is empty.
        builder.expand(new String[] {"a.wav"}, null, null, null);
        assertTrue(builder.isCancelled());
        assertEquals(0, builder.build().size());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before load runs, and load must keep it rather than reset
        // it.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(host.app, FILE);
        assertTrue(loader.isCancelled());

        broadcasts.seen.clear();
        // Deleting the file lets the last assertion prove that the cancelled expand did not save,
        // even though EXTRA_SAVE_AFTER_EXPANDING was set.
        new File(host.app.getFilesDir(), FILE).delete();
        manager = Robolectric.buildService(Audio522787_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(new Intent(ACTION_EXPAND).putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR:CANCELLED_EXPANDING/CANCELLED_EXPANDING]", broadcasts.seen.toString());
        assertSame(seed, getCurrentPlaylist());
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void refreshShowsProgressKeepsModesAndPlayingTrackAndRestartReloads() {
        Host host = new Host();
        ActivityController<Audio522787> controller = Robolectric.buildActivity(Audio522787.class).setup();
        Audio522787 screen = controller.get();
        host.pump();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // No action view on refresh means no progress indicator is shown while idle.
        assertNull(MenuItemCompat.getActionView(refresh));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicking row 2 starts playback of the third track; this test then checks that a refresh
        // keeps it.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The progress view appears as soon as refresh is chosen and is gone once the work has
        // finished.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.pump();
        assertNull(MenuItemCompat.getActionView(refresh));

        // The rebuilt playlist keeps repeat ALL_TRACKS and current index 2, and the service holds
        // that same object and item.
        Playlist after = getCurrentPlaylist();
        assertTitles(screen, screen.getResources().getStringArray(R.array.Audio522787_track_titles));
        assertSame(after, service.getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
        assertEquals(2, after.getCurrentIndex());
        assertSame(after.getItem(2), service.getCurrentItem());

        // Restart: SAVED reloads the file, EXPANDED expands again.
        Broadcasts broadcasts = new Broadcasts(host.app);
        controller.pause().stop();
        host.pump();
        // Stopping saved the playlist, so the next start should load the file.
        assertEquals(ExpandStatus.SAVED, readStatus(screen));
        broadcasts.seen.clear();
        controller.restart().resume();
        host.pump();
        assertEquals("PLAYLIST_LOADED:null/FRESH", broadcasts.seen.get(0));

        controller.pause().stop();
        host.pump();
        // Writes EXPANDED into the preferences file named by getPrefix() without its last
        // character; commit() writes before returning, so the restart reads it and expands again.
        host.app.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        broadcasts.seen.clear();
        controller.restart().resume();
        // Expanding on restart shows the progress view until the work finishes.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.pump();
        assertEquals("PLAYLIST_EXPANDED:null/SAVED", broadcasts.seen.get(0));
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    private static void assertTitles(Audio522787 screen, String[] titles) {
        // Compares adapter item titles one by one, in order, with the expected array.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
    }

    private static void load(Host host, String filename, long maxAge) {
        // Starts the manager as the app would, with the filename and maximum age as extras, then
        // pumps until the result broadcast has been sent.
        host.app.startService(new Intent(ACTION_LOAD, null, host.app, Audio522787_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLIS, maxAge));
        host.pump();
    }

    private static JSONObject read(File file) throws Exception {
        // Reads the whole file as UTF-8; a truncated file makes the JSONObject constructor throw.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
