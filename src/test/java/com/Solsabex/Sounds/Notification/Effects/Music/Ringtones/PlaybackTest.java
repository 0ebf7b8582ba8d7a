/*
 * Robolectric tests that drive the Audio522787 screen and AudioService through Host, then check
 * the state of both. open builds the Host on first use, so a second open in one test reuses the
 * same services. JUnit makes a fresh instance per test, so each test starts with a new Host. Every
 * helper that acts on the screen pumps afterwards, so service starts, binds and posted updates
 * settle before the asserts; pumpFor lets tone time pass.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // every row on screen
public class PlaybackTest {

    /**
     * Prefix of the extra keys on the play intent; TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT are appended to it.
     */
    private static final String EXTRA = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.";

    private Host host;
    private ActivityController<Audio522787> controller;
    private Audio522787 screen;
    private AudioService service;

    private void open() {
        open(null);
    }

    private void open(Intent intent) {
        if (host == null) {
            host = new Host();
        }
        // setup() runs create, start and resume and makes the screen visible; the pump after it
        // runs the service starts and binds the screen triggers.
        controller = Robolectric.buildActivity(Audio522787.class, intent).setup();
        screen = controller.get();
        host.pump();
        // Read after every open, because host.destroy puts a new AudioService instance in place.
        service = host.service(AudioService.class);
    }

    /** The decoder's view of a bundled sound. */
    private void media(String asset, ShadowMediaPlayer.MediaInfo info) throws IOException {
        // Overrides the info Host gave the asset; call it before that track is played.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(asset)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
        }
    }

    private void contextItem(int group, int row) {
        // RoboMenu.add sets group as the item's group id and row as its item id, which is all
        // onContextItemSelected is given here.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, "item"));
        host.pump();
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Child index equals row only while every row is laid out and the list is unscrolled,
        // which the h800dp qualifier provides.
        list.getChildAt(row).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPlaysTheRowThenPauseResumeAndStop() {
        open();
        // Row 2 is Tone E.
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(2).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("Tone E", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals(Host.TONE_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // TONE_MILLIS is 1000 ms, which shows as 0:01; no time has passed yet, so the current time
        // is 0:00.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());

        // 300 ms of playback before the pause.
        host.pumpFor(300);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the current time blinks: hidden within 600 ms, visible again within the
        // next 500.
        host.pumpFor(600);
        assertFalse(shown(R.id.time_current));
        host.pumpFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        // Resumed where it was paused, not started anew.
        assertTrue(service.getCurrentPosition() >= 300);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly as a user drag (fromUser true) to 700 of the 1000 ms;
        // the service must seek there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        host.pump();
        assertTrue(service.getCurrentPosition() >= 700);

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void aLaunchWhoseBindEndsAfterTheListLeavesRunningPlaybackAlone() {
        open();
        tap(2);
        host.pumpFor(300);
        controller.pause().stop().destroy();
        // The next screen's bind has not completed when the user leaves it; on return the
        // service connects to a screen that already shows the list.
        shadowOf(host.app).declareActionUnbindable(
                "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START");
        // Its bindService for the START action fails, so this screen never connects before it is
        // stopped.
        open();
        controller.pause().stop();
        ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation()))
                .getUnbindableActions().clear();
        // With the action bindable again, restart and resume bind the screen; the service, never
        // destroyed, is still playing Tone E from past 300 ms.
        controller.restart().resume();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 300);
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void nextPrevAndTrackEndFollowTheRepeatAndShuffleModes() {
        open();
        // The first sound plays by itself; next and previous go through the service.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // OFF: the next track, then the end after the last.
        tap(2);
        // One tone's length: Tone E ends and the next row, Tone G at index 3, starts.
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone G", text(R.id.track_title));
        // Tone G is the last row, so with repeat off playback stops there.
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Captured before the first click, so the colour can be compared once the mode cycles
        // through current, all and back to off.
        ColorFilter off = ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        tap(1);
        // Repeating the current song: Tone C at index 1 plays again.
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(3);
        // Repeating all: the last row wraps to index 0.
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

        ColorFilter sequential = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // shuffleOrder lists the play order. Tapping its third entry, the next to play is its
        // fourth; after that one, the last with repeat off, playback stops.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(2));
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(order.get(3).intValue(), service.getPlaylist().getCurrentIndex());
        host.pumpFor(Host.TONE_MILLIS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void menusSetTheModesShowThemCheckedAndTheyHoldAfterARestart() {
        open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        // Both the screen and the service are destroyed, so the modes asserted below must come
        // back from outside the old instances.
        host.destroy(AudioService.class);
        open();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    private void assertChecked(int... ids) {
        // The pump lets the rebuild that invalidateOptionsMenu asks for run before checked states
        // are read.
        screen.invalidateOptionsMenu();
        host.pump();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int id : ids) {
            assertTrue(menu.findItem(id).isChecked());
        }
    }

    @Test
    public void contextMenuAndStopActOnTheServiceAndTheScreenFollowsPreparing() throws IOException {
        open();
        // Tone C now takes 500 ms to prepare, so the context item on row 1 leaves the service in
        // Preparing until time passes.
        media("tone_c.wav", new ShadowMediaPlayer.MediaInfo(Host.TONE_MILLIS, 500));
        contextItem(15, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        // Pause while preparing: the prepared track stays paused.
        contextItem(16, 0);
        contextItem(16, 1);
        // 600 ms outlasts the 500 ms preparation, so the track is prepared by then.
        host.pumpFor(600);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        contextItem(14, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The same group on row 0, not the current track, changes nothing; on row 1 it stops
        // playback and clears the title.
        contextItem(17, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        contextItem(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void anUnplayableSourceShowsTheErrorAsTheTitle() throws IOException {
        open();
        // Appended straight to the service's playlist; notifyDataSetChanged and a pump lay it out
        // as a fifth row, index 4, that the test can tap.
        service.getPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        host.pump();
        tap(4);
        // The source fails before playing, so the service stops and leaves the foreground.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.audio_playback_error, "Missing"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A decoder error while playing: reported, and no next track follows.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TONE_MILLIS, 0);
        // The shadow player raises an error 300 ms into Tone E's playback.
        info.scheduleErrorAtOffset(300, 1, 0);
        media("tone_e.wav", info);
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 1500 ms covers the error and the whole tone, so a following track would already have
        // started.
        host.pumpFor(Host.TONE_MILLIS + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.audio_playback_error, "Tone E"), text(R.id.track_title));
    }

    @Test
    public void theNotificationOpensTheScreenWhichStartsNothingByItself() {
        open();
        tap(2);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent gives the intent the PendingIntent wraps, which is what tapping the
        // notification would launch.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio522787.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Opened while the service is stopped: the first-start auto-play must not run.
        click(R.id.stop);
        // A second screen opened with that intent while the service is already stopped.
        open(intent);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        open();
        Playlist own = service.getPlaylist();
        Resources res = host.app.getResources();
        // Built from the same resource arrays as the screen's list, but under the id other.
        Playlist.Builder builder = new Playlist.Builder("other", "Other").setTracks(
                res.getStringArray(R.array.Audio522787_track_files),
                res.getStringArray(R.array.Audio522787_track_titles),
                res.getStringArray(R.array.Audio522787_track_descriptions),
                res.getStringArray(R.array.Audio522787_track_types));
        Intent load = new Intent("test.LOAD_OTHER");
        // Asks to play track 2 of playlist other, which the service does not hold; the
        // PendingIntent is how the service requests its load.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.pump();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The service fired the load broadcast and keeps its own playlist while it waits.
        assertEquals("test.LOAD_OTHER", sent.get(sent.size() - 1).getAction());
        assertSame(own, service.getPlaylist());

        Playlist other = builder.build();
        // The loaded playlist replaces the old one, and the pending request plays its index 2.
        AudioService.onPlaylistLoaded(other);
        host.pump();
        assertSame(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Only the repeat mode differs; the service takes the expanded playlist and its mode,
        // keeping index 2.
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist expanded = builder.build();
        AudioService.onPlaylistExpanded(expanded);
        host.pump();
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Another playlist plays: next only moves this screen's selection.
        RecyclerView list = screen.findViewById(R.id.recycler);
        click(R.id.next);
        assertTrue(list.getChildAt(1).isActivated());
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
    }

}
