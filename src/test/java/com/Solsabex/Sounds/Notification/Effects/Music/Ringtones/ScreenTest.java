/*
 * Opens the screen and checks that, once the playlist has arrived, the list shows every bundled
 * title in resource order and the action bar shows the activity title.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensTheScreenWithEveryBundledSoundInTheList() {
        Host host = new Host();
        Audio522787 screen = Robolectric.buildActivity(Audio522787.class).setup().get();
        // The list fills only after the pump; without it the adapter has no playlist to show yet.
        host.pump();

        String[] titles = screen.getResources().getStringArray(R.array.Audio522787_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals(screen.getString(R.string.Audio522787_activity_title),
                screen.getSupportActionBar().getTitle());
    }
}
