package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio522787 screen;
    private AudioService service;

    private void open() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio522787.class).setup().get();
        host.pump();
        service = host.service(AudioService.class);
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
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
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPlaysTheRowThenPauseResumeAndStop() {
        open();
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(2).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("Tone E", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals(Host.TONE_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertNotNull(n);
        assertFalse(shadow.isForegroundStopped());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio522787.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        host.pumpFor(600);
        assertFalse(shown(R.id.time_current));
        host.pumpFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue(shadow.isForegroundStopped());
    }
}
