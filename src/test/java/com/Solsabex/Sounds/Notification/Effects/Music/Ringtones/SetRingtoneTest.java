/*
 * Exercises setting a bundled sound as the default ringtone, notification or alarm from a list
 * row's context menu, under each combination of the write-settings right, the storage permission
 * and the storage state. Each test opens the screen through open(), which sets those conditions
 * first and then records the service's RINGTONE_SET and ERROR broadcasts into one shared list. A
 * success is checked end to end: the default URI's bytes must equal the asset's bytes, and the
 * media row must carry its flag, sit in its folder and not be pending. Refusals are checked by the
 * toast text and by assertNothingSet, which requires no broadcast and no default of any type.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The prefix ends with a dot; the service's actions and extras are this prefix plus a name.
     */
    private static final String SERVICE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private Host host;
    private Audio522787 screen;
    /**
     * Filled by host.record once open() has finished; tests clear it to check a later phase on its
     * own.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Sets Settings.System.canWrite and the storage permission as the user left them. */
    private void allow(boolean canWrite, boolean storage) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Opens the screen; with load, the playlist manager has loaded the playlist. */
    private void open(boolean canWrite, boolean storage, boolean load) {
        host = new Host();
        allow(canWrite, storage);
        // Storage starts mounted; screenRefusesWithItsToast later unmounts it to test that
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio522787.class).setup().get();
        // Without the pump the playlist has not arrived, which screenRefusesWithItsToast relies on
        // for its first toast.
        if (load) {
            host.pump();
        }
        // Recording starts after loading, so only broadcasts caused by the test's own choices are
        // collected.
        host.record(broadcasts, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    /** Picks a context menu entry as onContextItemSelected gets it, for rows not on screen. */
    private void select(int group, int position) {
        // Only the id and group are set; the id is passed as the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private AudioItem item(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Nothing was set and no service ran. */
    private void assertNothingSet() {
        // Pumps first so that late service work would show up before the checks.
        host.pump();
        assertTrue(broadcasts.isEmpty());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    /** Long-presses the row and picks the entry titled by the string resource. */
    private void choose(int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).showContextMenu());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(entry);
        // Entries are matched by title, not by position, because the menu can leave entries out,
        // as the ringtone entry is without telephony.
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                shadowOf(menu).performItemClick(i);
                host.pump();
                return;
            }
        }
        // Fails the test if the screen did not offer the entry at all.
        throw new AssertionError("no menu entry " + title);
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    /** The default of that type is the row's asset, flagged for that kind in its own folder. */
    private void assertSound(int type, int row, String flag, String folder) throws IOException {
        Uri uri = sound(type);
        assertNotNull(uri);
        String file = screen.getResources().getStringArray(R.array.Audio522787_track_files)[row];
        // The asset is the row's file from the track-files array; its bytes must equal what the
        // content resolver returns for the default URI.
        assertArrayEquals(read(host.app.getAssets().open(file)),
                read(host.app.getContentResolver().openInputStream(uri)));
        // The projection order fixes the column indexes: 0 is the flag, 1 the relative path, 2
        // IS_PENDING.
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] {flag,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(folder + "/", c.getString(1));
            // IS_PENDING must be 0, meaning the media entry was published after its copy finished.
            assertEquals(0, c.getInt(2));
        }
    }

    @Test
    public void contextMenuSetsEachSoundAsItsOwnDefault() throws IOException {
        open(true, true, true);
        // Row 1 as ringtone; its RINGTONE_SET broadcast is the first one recorded.
        choose(1, R.string.audio_context_menu_ringtone);
        assertSound(RingtoneManager.TYPE_RINGTONE, 1, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                "Ringtones");
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0).getAction());

        choose(2, R.string.audio_context_menu_notification_sound);
        // Setting the other two kinds afterwards must leave the ringtone from row 1 unchanged, as
        // re-checked below.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, 2,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications");
        assertSound(RingtoneManager.TYPE_ALARM, 0, MediaStore.Audio.AudioColumns.IS_ALARM,
                "Alarms");
        assertSound(RingtoneManager.TYPE_RINGTONE, 1, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                "Ringtones");
        // Three successful choices, one broadcast each.
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void failingCopyBroadcastsErrorAndSetsNothing() {
        open(true, true, true);
        // Pointing the row at an asset that does not exist makes the copy fail.
        item(1).uri = "missing.wav";
        choose(1, R.string.audio_context_menu_ringtone);
        // A remote item whose download the test expects to fail.
        item(2).uri = "http://127.0.0.1:1/never-downloaded.mp3";
        item(2).type = AudioItem.Type.REMOTE;
        choose(2, R.string.audio_context_menu_notification_sound);
        // Each failed copy sends exactly one ERROR broadcast carrying a message extra.
        assertEquals(2, broadcasts.size());
        for (Intent error : broadcasts) {
            assertEquals(SERVICE + "ERROR", error.getAction());
            assertNotNull(error.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        }
        broadcasts.clear();
        assertNothingSet();
        // No rows in the external audio collection, so a failed copy leaves no media entry behind.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void screenRefusesWithItsToast() {
        open(true, true, false);
        // The playlist has not been delivered yet, so any choice is refused with
        // error_no_playlist.
        select(2, 0);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        // select pumps after each choice, so by now the playlist has arrived and position 4 is
        // refused with could-not-get-item instead.
        select(2, 4);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());

        // Live streams cannot be copied; the toast names the kind of sound that was asked for.
        item(0).type = AudioItem.Type.LIVE_STREAM;
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone entry is left out of the menu.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).showContextMenu();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            assertNotEquals(screen.getString(R.string.audio_context_menu_ringtone),
                    String.valueOf(menu.getItemAtPosition(i)));
        }
        // select(1, 1) skips the menu and is still refused, with the wifi toast.
        select(1, 1);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the copy is refused before it starts, and the toast names the
        // kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the refusals above set a default or started the service.
        assertNothingSet();
    }

    /** The support AlertDialog the screen shows last, answered with that button. */
    private void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button)
                .performClick();
        // Pumps so that anything the answer started runs before the test checks it.
        host.pump();
    }

    /** A write-settings result arriving now, with the right granted, sets nothing. */
    private void assertNothingPending() {
        // Grants the right and delivers a settings result; a request still pending would now be
        // carried out, so assertNothingSet proves none was kept.
        allow(true, true);
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNothingSet();
        // Restores the refused right for the next step of the test.
        allow(false, true);
    }

    @Test
    public void writeSettingsRoundTrip() throws IOException {
        open(false, true, true);
        // The dialog's cancel button, then back-press: nothing is asked and nothing is left pending.
        choose(1, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNothingPending();
        choose(1, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertNothingPending();
        // Neither the cancel button nor the back press opened the settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // The settings screen returns without the right: the request is dropped.
        choose(1, R.string.audio_context_menu_ringtone);
        // Confirming opens the system write-settings screen for this package, with request code
        // 50.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The right is still refused when the result arrives, so the request is dropped.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNothingPending();

        // Granted there: the request goes on.
        choose(1, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_POSITIVE);
        allow(true, true);
        // The result code is CANCELED here too; the request continues only because the right is
        // now granted, so the screen checks the right itself, not the result code.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // The copy runs once the result has been handled; the pump lets it finish before the sound
        // is checked.
        host.pump();
        assertSound(RingtoneManager.TYPE_RINGTONE, 1, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                "Ringtones");
    }

    /** The system's answer to the storage request, delivered as the system delivers it. */
    private void answerStorage(int requestCode, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow first makes a later permission check agree with the result
            // array.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent data = new Intent();
        // Packs the names and results the way the framework delivers a requestPermissions answer,
        // and the "@android:requestPermissions:" target routes it to the permission-result
        // callback.
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, data);
        host.pump();
    }

    @Test
    public void storagePermissionRoundTrip() throws IOException {
        open(true, false, true);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        choose(2, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        // The screen uses request code 2 for this request and 3 for the one after the rationale;
        // answerStorage must echo whichever code the screen used.
        assertEquals(2, request.requestCode);
        // A denied answer drops the request, leaving nothing set.
        answerStorage(2, PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        // With a rationale due, declining it asks nothing; confirming asks, and a grant sets it.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining the rationale leaves the last request unchanged, so nothing new was asked.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        choose(0, R.string.audio_context_menu_alarm_sound);
        answer(DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // The grant carries out the alarm request for row 0.
        answerStorage(3, PackageManager.PERMISSION_GRANTED);
        assertSound(RingtoneManager.TYPE_ALARM, 0, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms");
        // The earlier denied notification request is not revived by the later grant.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
