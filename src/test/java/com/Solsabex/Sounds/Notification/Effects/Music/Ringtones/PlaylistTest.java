/*
 * Unit checks of Playlist bounds, repeat and shuffle navigation, and of AudioItem parceling and
 * URI comparison, with no service or screen involved. The playlist helper builds n tracks named
 * t0.wav upward under one id, so a test can vary only the id or the size.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
        }
        // The null arguments leave titles and the other per-track arrays unset.
        return new Playlist.Builder(id, "name").setTracks(files, null, null, null).build();
    }

    @Test
    public void matchesByIdAndRejectsIndexesOutOfRange() {
        Playlist p = playlist("a", 3);
        // Matching compares ids only; a one-track playlist with the same id matches a three-track
        // one.
        assertTrue(p.matches(playlist("a", 1)));
        assertFalse(p.matches(playlist("b", 3)));
        assertFalse(p.matches(null));

        assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(3));
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(3));
        // An out-of-range index clears the current track to -1 rather than keeping the old one.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // OFF: from none to the first, stops at either end keeping the index.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat OFF, completing the last track returns false and leaves the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays a completed track; a skip moves on and wraps.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // A completed track under ONE_TRACK is replayed: the index stays 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // A manual skip from the last track wraps to 0 even under ONE_TRACK.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleIsAPermutationThatAdvanceAndPreviousFollow() {
        Playlist p = playlist("a", 6);
        // shuffle() builds shuffleOrder; sorting a copy proves it holds every index exactly once.
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        // advance and previous follow shuffleOrder only once the mode is SHUFFLE.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        for (int i = 0; i < 6; i++) {
            // Starting from no current track, six advances visit order[0] through order[5].
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(order.get(i), Integer.valueOf(p.getCurrentIndex()));
        }
        // Past the end of the order with repeat OFF, advance returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        // previous steps back one place in the order, from order[5] to order[4].
        assertTrue(p.previous());
        assertEquals(order.get(4), Integer.valueOf(p.getCurrentIndex()));

        // An order that no longer fits the items is made anew.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.setCurrentIndex(-1);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        // A one-entry order no longer fits six items, so advance rebuilds it at full size and
        // plays its first entry.
        assertEquals(6, p.shuffleOrder.size());
        assertEquals(p.shuffleOrder.get(0), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByNormalizedUri() {
        AudioItem item = new AudioItem("http://host/live/", "Title", "Desc", AudioItem.Type.LIVE_STREAM);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first field written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Every field, including album, artist, year and type, must survive the round trip for
        // equals to hold.
        assertEquals(item, copy);

        // A null URI normalizes to an empty string rather than throwing.
        assertEquals("", AudioItem.normalizeUri(null));
        // Normalizing trims surrounding spaces and drops a trailing slash.
        assertEquals("http://host/a.mp3", AudioItem.normalizeUri(" http://host/a.mp3/ "));
        assertTrue(AudioItem.isSame(item, new AudioItem(" HTTP://Host/Live", null, null, null)));
        assertFalse(AudioItem.isSame(item, new AudioItem("http://host/other", null, null, null)));
        assertFalse(AudioItem.isSame(item, null));
    }
}
