/*
 * Robolectric tests drive the Audio522787 screen through its context and options menus and check
 * three things: the track-info dialog, the text handed to a share intent, and the live-stream
 * lookup against a local HttpServer. Every test starts with open(), which builds a fresh Host and
 * sets the activity up. The helpers add() and select() then rely on the host, controller and
 * screen fields it fills. Each user action is followed by host.pump() before any assertion, and
 * dialogs are found afterwards through ShadowDialog, as the latest one or among all shown ones.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    /**
     * Kept so a test can recreate the activity; after that, screen must be read again from
     * controller.get().
     */
    private ActivityController<Audio522787> controller;
    private Audio522787 screen;

    /**
     * Must be called first in each test, because every other helper reads the fields set here; a
     * null intent is a plain launch.
     */
    private void open(Intent intent) {
        host = new Host();
        controller = Robolectric.buildActivity(Audio522787.class, intent).setup();
        screen = controller.get();
        host.pump();
    }

    /** Puts an item into the screen's playlist (the service shares it) and returns its index. */
    private int add(AudioItem item) {
        // Items are appended at the end, so the result is the last position: with 5 items already
        // there, size becomes 6 and 5 is returned.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    /**
     * Simulates a context-menu choice: the RoboMenuItem id carries the playlist index and the
     * group id picks the action; in these tests group 4 shares and group 6 asks for track info.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    /**
     * Takes the next started activity off the queue, so each call consumes one intent; a second
     * call after a single share gets null and fails.
     */
    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Compares against VISIBLE exactly, so both GONE and INVISIBLE count as hidden.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Requires the support-library AlertDialog, which the android.app.AlertDialog of the context
     * menu is not, so a menu left on top fails here.
     */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Port 0 lets the system pick a free port, which callers read from getAddress(); each request
     * path is logged in asked and answered with page[0] as it stands at request time, so a test
     * can swap the page between lookups.
     */
    private static HttpServer server(final String[] page, final List<String> asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Giving the exact length makes the response fixed-length, so the client sees the body
            // end once it is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void trackInfoFromTheContextMenuShowsTheSoundAndComesBackAfterRotation() {
        open(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Child 1 is the second row, which the checks below expect to be Tone C.
        list.getChildAt(1).showContextMenu();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // The menu order is not assumed: the entry is found by comparing each title with the
        // track-info string.
        int info = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info)
                    .equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                info = i;
            }
        }
        shadowOf(menu).clickOnItem(info);
        host.pump();

        Dialog dialog = infoDialog();
        // Exactly one wait dialog must have been shown, and it must be closed again once the info
        // dialog is up.
        int waits = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                waits++;
                assertFalse(shown.isShowing());
            }
        }
        assertEquals(1, waits);
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("A one-second tone at 523 Hz.", text(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.description_heading));
        // A built-in asset has no artist, album, year or shoutcast data, so those rows must stay
        // hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading,
                R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertFalse(shown(dialog, id));
        }

        // Recreating replaces the activity, so screen is read again and the dialog must come back
        // owned by the new instance with the same text.
        controller.recreate();
        screen = controller.get();
        host.pump();
        dialog = infoDialog();
        assertSame(screen, dialog.getOwnerActivity());
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("A one-second tone at 523 Hz.", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void shareTextsOfTheContextMenuAndTheOptionsMenu() {
        // Not started from the notification would auto-play the first sound.
        open(new Intent().putExtra("fromNotification", true));
        String label = screen.getString(R.string.Audio522787_activity_title);

        // With nothing playing, the options-menu share falls back to the activity title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + label, shared());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Each item sets a different mix of artist, album and year; the expected texts show a name
        // followed by the year in brackets, the year alone when neither name is set, and a remote
        // item's URL after the brackets.
        AudioItem albumYear = new AudioItem("s.wav", "Song", "", AudioItem.Type.ASSET);
        albumYear.album = "Al";
        albumYear.year = "1999";
        AudioItem artistYear = new AudioItem("s.wav", "Song", "", AudioItem.Type.ASSET);
        artistYear.artist = "B";
        artistYear.year = "1999";
        AudioItem yearOnly = new AudioItem("s.wav", "Song", "", AudioItem.Type.ASSET);
        yearOnly.year = "1999";
        AudioItem remote = new AudioItem("http://example.com/n.mp3", "Net", "", AudioItem.Type.REMOTE);
        remote.artist = "B";
        // An empty title makes the share fall back to the file name.
        AudioItem untitled = new AudioItem("x.wav", "", "", AudioItem.Type.ASSET);
        // Index 0 is the first built-in sound, Tone A.
        select(4, 0);
        assertEquals("Listening to Tone A", shared());
        select(4, add(albumYear));
        assertEquals("Listening to Song (Al, 1999)", shared());
        select(4, add(artistYear));
        assertEquals("Listening to Song (B, 1999)", shared());
        select(4, add(yearOnly));
        assertEquals("Listening to Song (1999)", shared());
        select(4, add(remote));
        assertEquals("Listening to Net (B) http://example.com/n.mp3", shared());
        select(4, add(untitled));
        assertEquals("Listening to x.wav", shared());

        // What plays, then the current item once stopped.
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", shared());
        // After stop the share must still name Tone E rather than fall back to the activity title.
        screen.findViewById(R.id.stop).performClick();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void liveStreamInfoComesFromThe7HtmlPageAndABadPageShowsTheTitleAlone() throws Exception {
        open(null);
        // Traced against the expected text: the first field gives 5 listeners, the third the peak
        // 12, the fourth the maximum 100, the fifth the unique 4 and the sixth the bitrate 128,
        // and everything after the sixth comma is the song, including its own comma.
        String[] page = {"<html><body>5,1,12,100,4,128,Artist - Song, live</body></html>"};
        List<String> asked = new ArrayList<>();
        HttpServer server = server(page, asked);
        int port = server.getAddress().getPort();
        int radio = add(new AudioItem("http://127.0.0.1:" + port + "/stream", "Radio", "",
                AudioItem.Type.LIVE_STREAM));
        try {
            select(6, radio);
            Dialog dialog = infoDialog();
            // The dialog joins lines with the platform separator, so the expectation is built the
            // same way.
            String sep = System.getProperty("line.separator");
            assertEquals("Radio" + sep + sep + "Artist - Song, live", text(dialog, R.id.title_text));
            assertEquals("Server is online" + sep + "Listeners: 5 (4 unique)" + sep
                    + "Peak listeners: 12" + sep + "Maximum listeners: 100" + sep
                    + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertTrue(shown(dialog, R.id.shoutcast_heading));
            assertFalse(shown(dialog, R.id.description_text));
            // The lookup asks for /7.html at the server root, not the /stream path of the item.
            assertEquals("/7.html", asked.get(0));

            // A page without the comma fields, and one with a non-number in the maximum slot, must
            // both fall back to the plain title with the shoutcast text hidden.
            for (String bad : new String[] {"<html><body>Server busy</body></html>",
                    "<html><body>5,1,12,many,4,128,Song</body></html>"}) {
                page[0] = bad;
                // Dismissing first means infoDialog() passes only if the new lookup really shows a
                // fresh dialog, since the dismissed one fails isShowing().
                dialog.dismiss();
                select(6, radio);
                dialog = infoDialog();
                assertEquals(bad, "Radio", text(dialog, R.id.title_text));
                assertFalse(bad, shown(dialog, R.id.shoutcast_text));
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
        // Nothing listens on the port any more.
        infoDialog().dismiss();
        // With the connection refused, the dialog must still open, showing the title alone.
        select(6, radio);
        assertEquals("Radio", text(infoDialog(), R.id.title_text));
        assertFalse(shown(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheWaitStopsTheLookup() throws Exception {
        open(null);
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are held in queued instead of being run, so the wait dialog can be
        // cancelled before any request goes out.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        String[] page = {"<html><body>5,1,12,100,4,128,Song</body></html>"};
        List<String> asked = new ArrayList<>();
        HttpServer server = server(page, asked);
        try {
            select(6, add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    "Radio", "", AudioItem.Type.LIVE_STREAM)));
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof ProgressDialog);
            assertTrue(wait.isShowing());
            wait.cancel();
            host.pump();
            // The held work runs only after the cancel, which checks that a cancelled lookup never
            // reaches the server and never shows the info dialog.
            for (Runnable task : queued) {
                task.run();
            }
            host.pump();
            assertTrue(asked.isEmpty());
            assertFalse(wait.isShowing());
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof AlertDialog);
            }
            // The cancel must also clear the item the screen was looking up.
            assertNull(screen.gettingTrackInfoItem);
        } finally {
            server.stop(0);
        }
    }
}
