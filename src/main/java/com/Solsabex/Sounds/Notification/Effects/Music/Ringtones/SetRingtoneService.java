/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and ringtone type, openSource opens the track, and store writes it into shared storage
 * and the MediaStore. The returned row URI then becomes the default for that type. Every failure,
 * thrown or a null row, ends in the single catch, which logs and sends BROADCAST_ERROR;
 * BROADCAST_RINGTONE_SET goes out only after the whole chain succeeded. Both broadcasts stay
 * inside the app's process.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or the downloaded copy of a remote one) into the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore as that kind of sound and
 * makes it the default with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with nothing set.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras a caller fills: the AudioItem parcelable, the optional asset folder and a
     * RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Actions of the two result broadcasts; the error one carries EXTRA_ERROR_MESSAGE.
     */
    static final String BROADCAST_RINGTONE_SET = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as TYPE_RINGTONE, and store likewise treats any type other than
        // notification or alarm as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The source is opened first, so a missing track leaves storage and settings untouched.
        try (InputStream in = openSource(item, folder)) {
            Uri uri = store(in, item, type);
            if (uri == null) {
                // A null row is turned into an exception, so it takes the same error path as a
                // failed write.
                throw new IOException("The MediaStore refused " + item.uri);
            }
            // Writing the system default can throw SecurityException without the permission to
            // write settings; being a RuntimeException, it is caught below and reported as an
            // error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", e);
            // The message is built from the track title through a string resource.
            broadcastError(getString(R.string.set_ringtone_error, item.title));
            return;
        }
        // Reached only when the try completed, since the catch returns.
        broadcastRingtoneSet();
    }

    /**
     * Assets are found under the playlist folder when one is set ("sounds" + "a.wav" gives
     * "sounds/a.wav"); remote tracks need their downloaded copy in the screen's audio cache.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.uri : item.uri);
        }
        // The cache is found by the name it is registered under; null when nothing is registered,
        // which counts as not downloaded.
        AudioCacheMap cache = AudioCacheService.lookupCache("audio_cache.dat");
        if ((cache == null) || !cache.isCached(item.uri)) {
            // FileNotFoundException is an IOException, so this ends in onHandleIntent's error
            // broadcast.
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cache.getPath(item.uri));
    }

    /** Writes the copy and returns its MediaStore row, flagged as the kind of sound. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        ContentValues values = new ContentValues();
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                break;
        }
        // The file name is the URI's last segment: a remote ".../tones/bell.mp3" gives "bell.mp3",
        // and an asset "a.wav" stays "a.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the extension; for an unknown extension the guess is null and the column is
        // given null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore makes the file, hidden while pending, and it is written through its
            // URI, which needs no storage permission.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 keeps the new item out of other apps' queries until it has been
            // written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                // The MediaStore made no row, so nothing was written; onHandleIntent turns the
                // null into an error.
                return null;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            // Cleared so the update changes only IS_PENDING and does not write the other columns
            // again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing comes last, so a copy that throws leaves the row pending instead of
            // visible.
            resolver.update(uri, values, null, null);
            return uri;
        }

        // Before Android 10 the file is written by path, with the storage permission the screen
        // asks for, and added by that path.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // FileOutputStream failing.
        dir.mkdirs();
        File file = new File(dir, name);
        // A file of the same name in that folder is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The row points at the written file through DATA; a null result reaches onHandleIntent as
        // an error.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Copies in 8 KB chunks until read reports end of stream (-1); it closes neither stream, since
     * the callers' try-with-resources do.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcastRingtoneSet() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_RINGTONE_SET);
        // LocalBroadcastManager requires every category on the intent to be in the receiver's
        // filter, so the filter must list CATEGORY_DEFAULT as well as the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Same category rule as in broadcastRingtoneSet.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
