/*
 * Keeps the map of cached audio items for one cache filename and runs every job on it through
 * other services, both as a started service and as a bound CacheControl. Commands arrive through
 * onStartCommand or the CacheControl methods. Downloads, saves, loads and updates of other cache
 * files are started by intent in FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update the map and re-broadcast outcomes to clients. A static registry maps filenames to maps so
 * the saver and loader can share them. The lastWriteTime/lastSaveTime pair decides whether a save
 * is needed, and the activeDownloads counter with the pendingDownloads set decides when the
 * service leaves the foreground and saves.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the CacheControl methods through the ServiceBinder returned by onBind. Each
 * of those methods returns an empty or false result, or does nothing, while cache is null, as it
 * is after onDestroy or releaseCache.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Cache filename the current map belongs to; empty when there is none. It is the default
     * target of save and load commands, and every download started here is tagged with it so the
     * downloader receiver can tell whether a result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Filename to load once the save in flight ends; the saver receiver starts it on any outcome,
     * and loadFile clears it when it starts that same file.
     */
    private String queuedFilename = "";
    /**
     * Map currently served. switchCache and merge-and-delete loads replace it, and onDestroy and
     * releaseCache set it to null.
     */
    AudioCacheMap cache;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every message between this service and its worker services is an in-process local
        // broadcast, so this manager must be set before any receiver is registered below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used by getNotificationBuilder. Low importance, hidden on the lock screen, and no badge,
        // lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map already set to something other than the AudioCacheMap.EMPTY sentinel is kept.
        // Otherwise a fresh map is built with defaultCacheSize() and the delete listener.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Set on every create, so any status change in the map stamps lastWriteTime and is
        // re-broadcast to clients.
        cache.statusListener = statusChangeListener;

        // Each null check stops a receiver from being registered twice. Each filter lists exactly
        // the actions its receiver's onReceive handles, and adds CATEGORY_DEFAULT, which the
        // incoming intents carry.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(FILE_DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(FILE_DOWNLOADER_PROGRESS);
            downloaderFilter.addAction(FILE_DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(FILE_DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED);
            saverFilter.addAction(SAVER_CANCELLED);
            saverFilter.addAction(SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset together with the receiver so a stale name cannot block startSaving, which
            // skips a filename equal to savingFile.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_CANCELLED);
            loaderFilter.addAction(LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Reset for the same reason as savingFile: loadFile skips a filename equal to
            // loadingFile.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED);
            updaterFilter.addAction(UPDATER_CANCELLED);
            updaterFilter.addAction(UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. Every other action reads its
        // extras and calls the matching CacheControl-style method.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do at now
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSaving ignores the call, so nothing is saved.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) &&
                (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, a save runs only when hasPendingChanges is true. Example:
            // lastWriteTime 5000 and lastSaveTime 4000 save; equal stamps skip the save.
            if ((! onlyIfChanged) || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. loadFile then ignores an empty name or a file already
            // being loaded.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) &&
                (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do at now
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download is dropped here; the outcome reaches clients only
            // through the broadcasts.
            download(uri, overwrite, play, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(uri);
        }
        // START_NOT_STICKY tells the system not to recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no worker broadcast can reach the map while it is being
        // torn down below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must start while cache and currentFilename are still set. startSaving registers
        // the map, so it stays reachable after cache is nulled.
        saveCurrent();

        if (cache != null) {
            // The map can outlive the service in the static registry, so both listeners are
            // detached to stop it calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Bridges map status changes to the outside. Each change stamps lastWriteTime, which makes
     * hasPendingChanges true. It then broadcasts STATUS_CHANGE with the state's enum name and
     * forwards the change to statusListener when one is set.
     */
    private CacheControl.CacheStatusListener statusChangeListener = new CacheControl.CacheStatusListener() {
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastWriteTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status.name());
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };


    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts. Each branch acts only for a non-empty uri whose broadcast
     * was tagged with currentFilename, or whose uri the current map already holds. A branch that
     * ends a download lowers the foreground counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename;
            cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download started while another cache file was current carries that file's name, so
            // this is false for it even after a later switch.
            boolean isActiveCache = (cacheFilename != null) && cacheFilename.equals(currentFilename);
            if (FILE_DOWNLOADER_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) &&
                        (isActiveCache || cache.contains(uri)))
                {
                    String dest = intent.getStringExtra(EXTRA_TO_PATH);
                    // A DOWNLOADING broadcast also adds the uri to pendingDownloads, so a later
                    // finish for it counts against activeDownloads even if this instance did not
                    // start it.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, dest);
                }

            }
            if (FILE_DOWNLOADER_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) &&
                    (isActiveCache || cache.contains(uri)))
                {
                    String dest = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status change, so listeners told of
                    // DOWNLOADED already see the flag.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is sent only when the autoplay extra is true. A
                    // PendingIntent that was cancelled meanwhile is skipped silently.
                    if (play) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Computed before the uri leaves pendingDownloads, because isPending would be
                    // false afterwards.
                    boolean cancelForeground = isActiveCache || isPending(uri);

                    // An emptied set is dropped to null. isPending and addPendingDownload both
                    // handle null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, dest);

                    // Example: two downloads started make activeDownloads 2. The first finish
                    // leaves 1 and stays in the foreground. The second reaches 0, saves any
                    // pending changes and calls stopForeground(true), which also removes the
                    // notification. The clamp keeps the counter from going below zero.
                    if (cancelForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                //
                // A download made for another cache file is handed to
                // AudioCacheUpdater, together with all extras of the broadcast.
                //
                if (! isActiveCache) {
                    // The handoff needs a non-empty cache filename, uri and destination. Any of
                    // them missing drops the result for the other cache.
                    String dest = intent.getStringExtra(EXTRA_TO_PATH);
                    if ((cacheFilename != null) && (! cacheFilename.isEmpty()) &&
                            (uri != null) && (! uri.isEmpty()) &&
                            (dest != null) && (! dest.isEmpty())) {
                        Intent update = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, such as the autoplay flag and intent, are
                            // copied first. The three puts below then set the keys
                            // AudioCacheUpdater reads.
                            update.putExtras(intent.getExtras());
                        }
                        update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                        update.putExtra(EXTRA_KEY, uri);
                        update.putExtra(EXTRA_PATH, dest);
                        // ContextCompat uses startForegroundService on Android O and later, and
                        // startService before.
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }
            if (FILE_DOWNLOADER_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) &&
                        (isActiveCache || cache.contains(uri)))
                {
                    // Byte counts arrive as longs and are cast to int for setProgress. A missing
                    // extra gives 0 and so an empty bar.
                    long currentBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String dest = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = (dest != null) ? dest : "";
                    // Keeps only the last path segment for the notification text. Example:
                    // "/data/cache/a1.mp3" shows "a1.mp3". A path with no slash is tried with
                    // backslashes, and a path with neither is shown whole.
                    int i = filename.lastIndexOf('/');
                    if (i < 0) {
                        i = filename.lastIndexOf('\\');
                    }
                    if (i >= 0) {
                        filename = filename.substring(i + 1);
                    }

                    // The shared builder is changed in place, so this content text stays on it
                    // until download clears it for the next download.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)currentBytes, false)
                            .build();
                    // Posting under the same id as startForeground replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if (FILE_DOWNLOADER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) &&
                        (isActiveCache || cache.contains(uri)))
                {
                    // Cancellation reaches clients only through the STATUS_CHANGE broadcast raised
                    // by this status change.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    boolean cancelForeground = isActiveCache || isPending(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (cancelForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (FILE_DOWNLOADER_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) &&
                        (isActiveCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With no message from the downloader, a bare ERROR broadcast with an empty
                    // FILE extra is sent. Otherwise the message is passed on.
                    if ((errorMessage == null) || (errorMessage.length() == 0)) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(errorMessage);
                    }

                    boolean cancelForeground = isActiveCache || isPending(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (cancelForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater results for downloads that were handed off for other cache files.
     * Only a key still in pendingDownloads lowers activeDownloads. SAVED always re-broadcasts
     * DOWNLOADED, while CANCELLED and ERROR are not re-broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Same autoplay rule as in the downloader receiver: the intent is sent only if
                    // the flag extra copied from the download is true.
                    if (play) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Clears the pending entry before broadcasting, then lowers the counter and
                    // leaves the foreground at zero, in the same order as a direct download
                    // finish.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Filename of the save in flight, or "" when none. Saver results for any other name are
     * ignored.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each saver outcome for the in-flight file clears savingFile and then starts the queued load.
     * A cancel or error leaves lastSaveTime unchanged, so the changes still count as pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. Later writes must be newer than
                    // this stamp to count as pending again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // A queued load starts only after the save has ended in some way. loadFile
                    // itself clears queuedFilename too, so the reset here covers a load loadFile
                    // skipped.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Filename of the load in flight, or "" when none. Cancel and error results for other names
     * are ignored.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results in two modes. In merge-and-delete mode another cache file
     * is folded into the current map. Otherwise a load of the current filename is switched in.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete mode does not check loadingFile and never clears it. It
                    // applies only to a filename other than currentFilename.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if ((filename != null) && (filename.length() > 0) &&
                            (! filename.equals(currentFilename))) {
                            // A null lookup means no map is registered under that name. Nothing
                            // changes and no LOADED broadcast is sent.
                            AudioCacheMap otherCache = lookupCache(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusChangeListener;
                                if ((otherCache != cache) && (cache != null)) {
                                    // The current map is merged into the other one, and the other
                                    // one then becomes current.
                                    otherCache.merge(cache);
                                }
                                cache = otherCache;
                                // The merged map is registered under the current filename.
                                // registerCache ignores an empty name, so with no current file it
                                // is not registered.
                                registerCache(currentFilename, cache);

                                File otherFile = getFileStreamPath(filename);
                                String otherFilePath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    // The other cache file is deleted in the background, and the
                                    // result of that delete is not checked.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    })
                                            .execute(otherFilePath);
                                }

                                // Flags the merged file so isNotFound reports it from now on. The
                                // registry entry is then dropped so lookupCache no longer returns
                                // that map for it.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }

                                loaded = true;
                            }
                        }
                        if (loaded) {
                            lastWriteTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for any filename other than the current one are ignored here.
                        // loadingFile still equals filename during switchCache, so if no map is
                        // registered under it, switchCache makes an empty map and its loadFile
                        // call is skipped.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastWriteTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled, and its slot is freed so the
                // file can be loaded again.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only flagged, with no error to clients.
                // Otherwise an error is broadcast if it was the load in flight.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if (LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge mode are not reported and do not clear loadingFile.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Reports deletions made by the map itself. A success broadcasts DELETED with key and path. A
     * failure broadcasts ERROR with a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String itemKey, String itemPath, boolean success) {
            if (success) {
                broadcastDeleted(itemKey, itemPath);
            } else {
                broadcastError(itemKey, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };


    /**
     * Both stamps are System.currentTimeMillis values. Changes are pending while the last write is
     * newer than the last successful save.
     */
    private long lastWriteTime;
    private long lastSaveTime;
    /**
     * Number of downloads that entered the foreground and have not finished. At zero the service
     * saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs requested and not yet finished, or null when empty. download uses it to ignore repeated
     * requests.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Shared by the initial foreground notification and every progress update. It is built once,
     * so its settings persist between downloads.
     */
    private NotificationCompat.Builder notificationBuilder;
    private void showForegroundNotification(Notification notification) {
        // The counter rises before entering the foreground. Each call must be matched by exactly
        // one finish event that lowers it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Only-alert-once keeps progress
            // updates from alerting again, and ongoing stops the user from dismissing it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static int defaultCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap built here.
        return 1024;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" + filename in the private
     * "AudioCacheService" preferences. Example: "a.cache" reads "notfound_a.cache". An empty name
     * gives false, and filename must not be null because its length is read.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Stores true under the same key isNotFound reads. apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance and outlives the service. It is created on first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * ConcurrentHashMap accepts no null values, so a null map removes the entry instead of storing
     * it. An empty or null filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap lookupCache(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when writes are newer than the last
     * successful save.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private boolean hasPendingChanges() {
        return lastWriteTime > lastSaveTime;
    }

    /**
     * Skips an empty filename, a null map, or a filename already being saved. A save for a
     * different filename overwrites savingFile, so the saver receiver then matches only that newer
     * save's result.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) &&
            (map != null) && (! filename.equals(savingFile)))
        {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver is given only the filename, so the map is registered under it first.
            registerCache(filename, map);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Saves the current map under any given filename, not only currentFilename.
     */
    final void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map of filename stops being the current one and its listeners are detached, as in
     * onDestroy. The registry keeps it, so a saver started for it can still write it.
     */
    final void releaseCache(String filename) {
        // Does nothing unless filename is the current one and a map is set, so releasing another
        // name leaves the current map alone.
        if ((filename != null) && filename.equals(currentFilename) && (cache != null)) {
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
            currentFilename = "";
        }
    }

    /**
     * Makes the map registered under filename current. If none exists, an empty map is registered
     * and a load is requested for it. If one exists, it gets this service's listeners and, when
     * merge is set, absorbs the old map unless both are the same object. currentFilename changes
     * in both cases.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap oldCache = cache;
        AudioCacheMap newCache = lookupCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            newCache.statusListener = statusChangeListener;
            cache = newCache;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if ((merge) && (oldCache != null) && (newCache != oldCache)) {
                newCache.merge(oldCache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader as a plain started service, with the filename as its only extra. The
     * same name is never requested twice while its load is in flight.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
            (! filename.equals(loadingFile)))
        {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loader);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Creates the set lazily because it is set back to null whenever it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-tolerant, so callers need no guards for an empty set or a null uri.
     */
    final boolean isPending(String uri) {
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Outside listener that statusChangeListener forwards every map status change to when it is
     * non-null.
     */
    private CacheControl.CacheStatusListener statusListener;
    //
    // Implementation of the CacheControl interface
    //
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final CacheItem getItem(String url) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean containsItem(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(url);
        }
        return result;
    }

    public final boolean isCached(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(url);
        }
        return result;
    }

    public final String getItemFileName(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(url);
        }
        return result;
    }

    public final String getItemPath(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(url);
        }
        return result;
    }

    /**
     * Only the downloaded flag changes here. As with the other setters, a null cache makes it a
     * no-op.
     */
    public final void setItemFlag(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setItemState(String url, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    /**
     * Plain download: keeps an existing cached file, with no autoplay.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true for an already pending URL, for a cached file that still exists, and for a
     * newly started download. It returns false when cache is null, url is empty, or no connection
     * is available. In that last case the status is left unchanged.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(url)) {
            result = true;  // Already requested and not finished yet.
                            // Return "true" with no error.
        } else {

            if ((cache != null) &&
                    (url != null) && (url.length() > 0)) {

                boolean isAlreadyCached = false;
                String dest = null;
                // overwrite skips this check, so a new download replaces the cached file. A cached
                // entry whose file is gone falls through to download again.
                if ((! overwrite) && cache.isCached(url)) {
                    dest = cache.getPath(url);
                    File cached = new File(dest);
                    isAlreadyCached = cached.exists();
                }
                if (isAlreadyCached) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    result = true;
                    broadcastAlreadyInCache(url, dest);
                } else if (ConnectionCheck.isAvailable()) {
                    cache.setStatus(url, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if missing. A fresh path from newPath is
                    // stored before the downloader is given it.
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    String path = cache.newPath(url);
                    cache.setPath(url, path);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra(EXTRA_FROM_URI, url);
                    downloader.putExtra(EXTRA_TO_PATH, cache.getPath(url));
                    downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the cache file current now, so a result that arrives
                    // after a switch is handed to AudioCacheUpdater instead of the new map.
                    downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // Always false because the target path was just generated. Overwriting an old
                    // file is handled by the check above.
                    downloader.putExtra(EXTRA_OVERWRITE, false);
                    // The downloader is told to reject HTML responses.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                            unacceptable);
                    // Enters the foreground and raises the counter only for a download that is
                    // started, whose finish event lowers it again. The text is cleared because the
                    // builder is shared and may still show an earlier file name.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The URL is marked pending only after the downloader starts, so repeated
                    // requests from then on return true without a second download.
                    startService(downloader);
                    addPendingDownload(url);
                    result = true;
                }

            }
        }
        return result;
    }

    /**
     * Returns true only when a map is set, url is non-empty, a connection is available and the
     * item is marked cached. With an empty stored path it still returns true but changes nothing.
     */
    public final boolean deleteFile(String url) {
        boolean result = false;
        if ((cache != null) &&
                (url != null) && (url.length() > 0) &&
                ConnectionCheck.isAvailable() &&
                cache.isCached(url)) {
            result = true;
            // Kept final so the delete callback below can read it.
            final String path = cache.getPath(url);
            if ((path != null) && (path.length() > 0)) {
                File target = new File(path);
                if (target.exists()) {
                    // The callback marks the map that was current when the delete started, which
                    // stays valid after this service is destroyed.
                    final AudioCacheMap deleteCache = cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                // On success the item keeps its entry but is marked not downloaded
                                // and READY, and DELETED is broadcast with the path.
                                deleteCache.setDownloaded(url, false);
                                deleteCache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })
                            .execute(path);
                } else {
                    // A file already gone needs no delete task, so the flags are reset directly
                    // and no DELETED broadcast is sent.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }


    //
    // Intent actions, extras and broadcasts used by this service.
    //
    private static final String ACTION_START = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
    /**
     * Actions onStartCommand handles. Callers match them by exact string equality.
     */
    private static final String ACTION_SAVE_CACHE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";

    /**
     * Extras read from command intents and put on worker intents.
     */
    private static final String EXTRA_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";

    /**
     * Broadcasts this service sends to its clients through the local broadcast manager.
     */
    private static final String BROADCAST_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADING = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DELETED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";

    /**
     * Extras shared with the worker services' broadcasts; STATUS and FILE are also used on
     * STATUS_CHANGE and ERROR.
     */
    private static final String EXTRA_TO_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
    private static final String EXTRA_FILE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
    private static final String EXTRA_KEY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    /**
     * FileDownloader broadcasts matched by the downloader receiver's filter.
     */
    private static final String FILE_DOWNLOADER_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_DOWNLOADING = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_PROGRESS = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    /**
     * AudioCacheSaver results matched by the saver receiver.
     */
    private static final String SAVER_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    /**
     * AudioCacheLoader results matched by the loader receiver.
     */
    private static final String LOADER_LOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    /**
     * AudioCacheUpdater results matched by the updater receiver.
     */
    private static final String UPDATER_SAVED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action of the intent that hands a download for another cache file to AudioCacheUpdater.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Every broadcast helper below builds a new intent with CATEGORY_DEFAULT and sends it only
     * within the app's process through broadcastManager.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a merge-and-delete load or a switch to the loaded current file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a cached file already exists, with the existing path as the
     * destination.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key goes in the FILE extra next to the status name.
     */
    private void broadcastStatusChange(String key, String status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by the deleteFile callback.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra and no message, used when no item or text is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the item key in FILE, with a readable message.
     */
    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    // The downloader's error message is sent in the ERROR_MESSAGE extra.
    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

}
