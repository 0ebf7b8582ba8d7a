package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
import java.util.Locale;

/**
 * Copies a track (a bundled asset, a downloaded copy from the audio cache or a local file) into
 * the public Ringtones, Notifications or Alarms folder, adds it to the MediaStore as that kind of
 * sound and makes it the default with RingtoneManager. Broadcasts RINGTONE_SET on success or
 * ERROR with a message; a track that cannot be read sets nothing.
 *
 * From Android 10 on the MediaStore creates the file (RELATIVE_PATH, IS_PENDING) and it is
 * written through its content URI, which needs no storage permission; an earlier copy this app
 * owns is rewritten rather than duplicated. Before Android 10 the file is written by path (with
 * the storage permission the screen asks for) and its row found by or inserted with that path.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR_MESSAGE";

    static final String BROADCAST_RINGTONE_SET = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    // The cache the screen loads; remote tracks are copied from their downloaded file in it.
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** A failure with the message the ERROR broadcast carries. */
    private static class SetSoundException extends Exception {
        SetSoundException(String message) {
            super(message);
        }
    }

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            setSound(item, folder, type);
            broadcastRingtoneSet();
        } catch (SetSoundException e) {
            Log.w(TAG, e.getMessage());
            broadcastError(e.getMessage());
        }
    }

    private void setSound(AudioItem item, String folder, int type) throws SetSoundException {
        String directory = getDirectoryName(type);
        if (directory == null) {
            throw new SetSoundException(getString(R.string.set_ringtone_error_type));
        }
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0)
                || item.type.isLiveStream()) {
            throw new SetSoundException(getString(R.string.set_ringtone_error_no_track));
        }
        String name = getDisplayName(item);
        String title = ((item.title != null) && (item.title.trim().length() > 0))
                ? item.title.trim() : stripExtension(name);
        String mimeType = getMimeType(name);

        // The source is opened first, so a missing track leaves storage and settings untouched.
        InputStream in = openSource(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = writeThroughMediaStore(in, directory, name, title, mimeType, type);
            } else {
                uri = copyToPublicFolder(in, directory, name, title, mimeType, type);
            }
        } finally {
            closeQuietly(in);
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // Without the write-settings permission (API 23+) a SecurityException is thrown.
            throw new SetSoundException(getString(R.string.set_ringtone_error_not_allowed));
        }
    }

    /**
     * Assets are found under the playlist folder when one is set ("sounds" + "a.wav" gives
     * "sounds/a.wav"); remote tracks need their downloaded copy in the audio cache.
     */
    private InputStream openSource(AudioItem item, String folder) throws SetSoundException {
        if (item.isAsset()) {
            String path = ((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.uri : item.uri;
            try {
                return getAssets().open(path);
            } catch (IOException e) {
                throw new SetSoundException(getString(R.string.set_ringtone_error_not_found, path));
            }
        }
        String path;
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.lookupCache(AUDIO_CACHE_FILENAME);
            if ((cache == null) || !cache.isCached(item.uri)) {
                throw new SetSoundException(getString(R.string.set_ringtone_error_not_cached,
                        getDisplayName(item)));
            }
            path = cache.getPath(item.uri);
        } else {
            // A local file, given as a path or a file: URI.
            Uri fileUri = Uri.parse(item.uri);
            path = "file".equals(fileUri.getScheme()) ? fileUri.getPath() : item.uri;
        }
        try {
            return new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            throw new SetSoundException(getString(R.string.set_ringtone_error_not_found, path));
        }
    }

    /**
     * Before Android 10: writes the file into the public folder of the sound type and registers
     * it by its path, updating the row of an earlier copy or inserting one.
     */
    private Uri copyToPublicFolder(InputStream in, String directory, String name, String title,
            String mimeType, int type) throws SetSoundException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if ((dir == null) || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new SetSoundException(getString(R.string.set_ringtone_error_no_storage));
        }
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
            out.close();
            out = null;
        } catch (IOException e) {
            closeQuietly(out);
            file.delete();
            throw new SetSoundException(getString(R.string.set_ringtone_error_copy, e.getMessage()));
        }

        ContentResolver resolver = getContentResolver();
        Uri collection = getCollectionUri();
        ContentValues values = getSoundValues(title, type);
        Uri uri = null;
        try {
            uri = findMedia(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            if (uri != null) {
                resolver.update(uri, values, null, null);
            } else {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = resolver.insert(collection, values);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "MediaStore refused " + file, e);
            uri = null;
        }
        if (uri == null) {
            file.delete();
            throw new SetSoundException(getString(R.string.set_ringtone_error_media_store));
        }
        return uri;
    }

    /**
     * Android 10 and later: the MediaStore makes the file in RELATIVE_PATH (hidden while
     * IS_PENDING), it is written through the content URI and then published. A copy of the same
     * name in that folder that this app owns is rewritten instead. From Android 11 the system
     * flags the sound kind by the folder and ignores IS_RINGTONE and the like from apps.
     */
    private Uri writeThroughMediaStore(InputStream in, String directory, String name,
            String title, String mimeType, int type) throws SetSoundException {
        ContentResolver resolver = getContentResolver();
        Uri collection = getCollectionUri();
        String relativePath = directory + "/";
        Uri uri = null;
        try {
            uri = findMedia(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=?",
                    new String[] {relativePath, name, getPackageName()});
        } catch (RuntimeException e) {
            Log.w(TAG, "MediaStore query failed for " + name, e);
        }
        boolean inserted = false;
        if (uri == null) {
            ContentValues values = getSoundValues(title, type);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            try {
                uri = resolver.insert(collection, values);
            } catch (RuntimeException e) {
                Log.w(TAG, "MediaStore refused " + name, e);
            }
            if (uri == null) {
                throw new SetSoundException(getString(R.string.set_ringtone_error_media_store));
            }
            inserted = true;
        }
        OutputStream out = null;
        try {
            // "wt" truncates an earlier, longer copy.
            out = resolver.openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException(uri.toString());
            }
            copy(in, out);
            out.close();
            out = null;
            ContentValues published = getSoundValues(title, type);
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, published, null, null);
        } catch (IOException | RuntimeException e) {
            closeQuietly(out);
            if (inserted) {
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException ignored) {
                    // Nothing more to undo.
                }
            }
            throw new SetSoundException(getString(R.string.set_ringtone_error_copy, e.getMessage()));
        }
        return uri;
    }

    /** The first row of the collection matching the selection, or null. */
    private Uri findMedia(Uri collection, String selection, String[] selectionArgs) {
        Cursor cursor = getContentResolver().query(collection,
                new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(collection, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static Uri getCollectionUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    private static ContentValues getSoundValues(String title, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                break;
            default:
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                break;
        }
        return values;
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The file name of the copy: the last segment of the track's URI without query, with
     * characters that file systems refuse replaced. For example "sounds/bell.wav" gives
     * "bell.wav" and "http://host/a%20b.mp3?x=1" gives "a b.mp3".
     */
    private static String getDisplayName(AudioItem item) {
        String name = item.uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        name = name.substring(0, end);
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (item.isRemote()) {
            name = Uri.decode(name);
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return (name.length() > 0) ? name : "sound";
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            default:
                return "audio/mpeg";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Already failed or done.
            }
        }
    }

    private void broadcastRingtoneSet() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_RINGTONE_SET);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
