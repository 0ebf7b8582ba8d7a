/*
 * Drives Audio522787 and AudioCacheService through context menu items and service intents, then
 * checks the files, cache maps and local broadcasts that result. Broadcasts of the recorded
 * actions collect in a shared list that await polls and consumes, so each await takes the earliest
 * matching one still unclaimed. Each test calls start before menu or restart, since both use the
 * controller it sets. Tests that seed a cache map or file do so before start, so the screen finds
 * it on creation.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The audio cache as the screen and AudioCacheService run it; a loopback HTTP server is the remote host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every action and extra name the app's components use.
     */
    private static final String P = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String TO_PATH = P + "extra.TO_PATH";
    /**
     * The name the screen's service keeps as its current cache, and the one SetRingtoneService
     * looks up.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * A cache file of the screen's own, merged into CACHE once.
     */
    private static final String OWN_CACHE = "Audio522787_cache.dat";
    /**
     * Bytes in every server response, sent in two halves.
     */
    private static final int SIZE = 40000;

    /**
     * Filled through host.record, which start sets up, and emptied by await.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private ActivityController<Audio522787> controller;

    @Before
    public void startServer() throws IOException {
        // "/x.html" answers text/html; "/slow..." stalls halfway, so a CANCEL meets a running download.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system pick a free port, which remote reads back when it builds
        // URLs.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.startsWith("/slow")) {
                    Thread.sleep(500);
                }
                out.write(new byte[SIZE / 2]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheAnswersFromItAndDeletes() throws Exception {
        start();
        String url = remote(0, "tone.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);

        menu(12, 0);
        await("FileDownloader.broadcast.DOWNLOADING");
        // The reported progress must equal the full SIZE the server sent.
        assertEquals(SIZE, await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        File file = new File(await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        await("AudioCache.broadcast.DOWNLOADED");
        // Both halves arrived, and the file lies directly in the service's cache directory.
        assertEquals(SIZE, file.length());
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertTrue(cache.isCached(url));
        assertEquals(file.getPath(), cache.getItemPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the existing path.
        startCache("DOWNLOAD", url);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());

        menu(19, 0);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        // Deleting removes both the file and the map entry.
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillMarksItsMap() throws Exception {
        start();
        String url = remote(0, "tone.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The map is kept by reference, so the later checks see what the delete task did to it
        // after the service is gone.
        AudioCacheMap map = cache.cache;
        new File(cache.getCacheDirectory()).mkdirs();
        File file = touch(new File(cache.getCacheDirectory(), "tone.mp3"));
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);

        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held instead of run, so the delete task starts only after the service
        // is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu(19, 0);
        host.destroy(AudioCacheService.class);
        // Running the held tasks now shows that the delete still sends DELETED, removes the file
        // and unmarks the map it captured.
        held.forEach(Runnable::run);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(map.isCached(url));
    }

    @Test
    public void savesLoadsAndKeepsTheCacheAcrossServiceInstances() throws Exception {
        start();
        String first = remote(0, "first.mp3");
        String second = remote(1, "second.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        menu(12, 0);
        await("AudioCache.broadcast.DOWNLOADED");

        startCache("SAVE_CACHE", null);
        // SAVE_CACHE writes under CACHE; LOAD_CACHE then replaces the in-memory map with a new
        // object read back from disk that still holds the first download.
        assertEquals(CACHE, await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap before = cache.cache;
        startCache("LOAD_CACHE", null);
        await("AudioCache.broadcast.LOADED");
        assertNotSame(before, cache.cache);
        assertTrue(cache.isCached(first));

        // The screen leaves and the service goes while the second download runs: the next
        // instance does not hold audio_cache.dat, so the updater writes the download into it.
        menu(12, 1);
        // The screen stops and the service is destroyed while the second download runs.
        controller.pause().stop();
        host.destroy(AudioCacheService.class);
        assertEquals(CACHE, await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));

        // A new process: no map is left in memory, only the file.
        AudioCacheService.registerCache(CACHE, null);
        // Restarting the screen brings a new service instance that loads both downloads from the
        // file, and the second file is still on disk.
        controller.restart().resume();
        await("AudioCache.broadcast.LOADED");
        AudioCacheService again = host.service(AudioCacheService.class);
        assertNotSame(cache, again);
        assertTrue(again.isCached(first));
        assertTrue(again.isCached(second));
        assertTrue(new File(again.getItemPath(second)).exists());
    }

    @Test
    public void mergesTheScreensOwnCacheFileOnce() throws Exception {
        Context app = host.app;
        // Never fetched: only its map entry and its empty file matter.
        String url = "http://127.0.0.1:9/old.mp3";
        writeOwnCache(app, url);
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The first load reports OWN_CACHE, yet the service keeps CACHE as its current name and
        // deletes the merged file.
        assertEquals(OWN_CACHE, await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CACHE, cache.currentFilename);
        assertTrue(cache.isCached(url));
        assertFalse(app.getFileStreamPath(OWN_CACHE).exists());

        startCache("SAVE_CACHE", null);
        await("AudioCache.broadcast.SAVED");
        // Reading CACHE back from disk proves the merged entry was saved under the shared name.
        assertTrue(AudioCacheMap.readFile(app, CACHE, 10).isCached(url));

        // Merged once: a file of that name showing up again is left alone.
        String later = "http://127.0.0.1:9/later.mp3";
        writeOwnCache(app, later);
        restart();
        // After a restart the reappearing OWN_CACHE is neither merged nor deleted.
        assertFalse(cache.containsItem(later));
        assertTrue(app.getFileStreamPath(OWN_CACHE).exists());
    }

    @Test
    public void refusesHtmlCancelledAndOfflineDownloads() throws Exception {
        start();
        String page = remote(0, "page.html");
        String slow = remote(1, "slow.mp3");
        String offline = remote(2, "offline.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);

        menu(12, 0);
        // The text/html answer is refused: the error names the content type, the item ends in
        // ERROR, and the partial file is gone.
        Intent error = await("FileDownloader.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        await("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        assertFalse(new File(error.getStringExtra(TO_PATH)).exists());

        menu(12, 1);
        // Sent while the server is still stalled; the partial file named by CANCELLED must be
        // removed and the item marked CANCELLED.
        menu(13, 1);
        File part = new File(await("FileDownloader.broadcast.CANCELLED").getStringExtra(TO_PATH));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(part.exists());
        assertFalse(cache.isCached(slow));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no item and no broadcast for that URL may appear.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu(12, 2);
        host.pump();
        assertFalse(cache.containsItem(offline));
        assertTrue(noneFor(offline));   // no downloader was started for it
    }

    @Test
    public void dropsTheOldestEntriesAndTheirFilesPastItsCapacity() throws Exception {
        Context app = host.app;
        File older = touch(new File(app.getCacheDir(), "older.mp3"));
        File old = touch(new File(app.getCacheDir(), "old.mp3"));
        // A map of two entries, as a loader registers it, becomes the screen's cache.
        AudioCacheMap small = new AudioCacheMap(2, null);
        // These entries are never fetched; their files exist so that eviction can be seen deleting
        // one.
        small.setPath("http://127.0.0.1:9/older.mp3", older.getPath());
        small.setPath("http://127.0.0.1:9/old.mp3", old.getPath());
        AudioCacheService.registerCache(CACHE, small);
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.getItem("http://127.0.0.1:9/older.mp3");   // used last: "old" is now the oldest

        remote(0, "new.mp3");
        // A third entry exceeds the capacity of 2, so the least recently used one, "old", is
        // evicted with its file and a DELETED broadcast naming its URI.
        menu(12, 0);
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals("http://127.0.0.1:9/old.mp3", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(old.exists());
        assertTrue(older.exists());
        assertFalse(cache.containsItem("http://127.0.0.1:9/old.mp3"));
        assertTrue(cache.containsItem("http://127.0.0.1:9/older.mp3"));
    }

    @Test
    public void screenSyncsCacheStatesAndRunsItsCacheItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the cache folder's storage
        start();
        String played = remote(0, "played.mp3");
        String queued = remote(1, "queued.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        // Gives ShadowMediaPlayer a duration for the played URL, so the player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(Host.TONE_MILLIS, 0));

        menu(11, 0);   // download, then play
        await("AudioCache.broadcast.DOWNLOADED");
        host.pump();
        assertEquals(played, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());

        // A file gone behind the cache's back, a download left queued, a bundled track playing.
        assertTrue(new File(cache.getItemPath(played)).delete());
        cache.setItemStatus(queued, CacheItem.CacheState.QUEUED);
        // Item 2 was not made remote, so it is still a bundled track.
        controller.get().onItemClick(2);
        host.pump();
        String bundled = player.getCurrentItem().uri;
        restart();   // binding again runs CacheSyncTask
        // The sync finds the played file gone and clears its downloaded flag, marks the bundled
        // track PLAYING and finishes the queued download.
        assertFalse(cache.getItem(played).downloaded);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(bundled).state);
        await("FileDownloader.broadcast.DOWNLOADED");
        assertTrue(cache.isCached(queued));

        // The player's own pause action pauses the bundled track, and the next sync records
        // PAUSED.
        host.app.startService(new Intent(player.getPauseAction(), null, host.app, AudioService.class));
        host.pump();
        restart();
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(bundled).state);

        cache.setItemProgress(queued, 40);
        // This menu action resets the queued item's progress from 40 to 0.
        menu(18, 1);
        assertEquals(0, cache.getItem(queued).progress);
    }

    /**
     * Registers the broadcast actions to record, then builds and resumes the screen; an action not
     * listed here never reaches await.
     */
    private void start() {
        String d = P + "FileDownloader.broadcast.";
        String c = P + "AudioCache.broadcast.";
        host.record(broadcasts, d + "DOWNLOADING", d + "PROGRESS", d + "DOWNLOADED", d + "CANCELLED", d + "ERROR",
                c + "SAVED", c + "LOADED", c + "DOWNLOADED", c + "ALREADY_IN_CACHE", c + "DELETED", c + "ERROR",
                P + "AudioCacheUpdater.broadcast.SAVED");
        controller = Robolectric.buildActivity(Audio522787.class).setup();
        host.pump();
    }

    /** The screen goes to the background and comes back. */
    private void restart() {
        // Runs the full stop and restart cycle, then pumps so the work that cycle triggers
        // completes.
        controller.pause().stop();
        controller.restart().resume();
        host.pump();
    }

    /** Makes item i of the screen's playlist a remote track on the local server. */
    private String remote(int i, String name) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        // Replaces item i of the current playlist in place; items not replaced keep their bundled
        // tracks.
        Audio522787_PlaylistManager.getCurrentPlaylist().items.set(i, new AudioItem(url, name, "", AudioItem.Type.REMOTE));
        return url;
    }

    private void menu(int group, int position) {
        // The position becomes the item id and the group becomes the group id; the screen must
        // report the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(controller.get().onContextItemSelected(item));
    }

    private void startCache(String action, String uri) {
        // FROM_URI is null for SAVE_CACHE and LOAD_CACHE, which act on the whole cache.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        host.app.startService(intent);
    }

    /** Pumps until a broadcast of that action arrives and takes it (downloads run on real threads). */
    private Intent await(String action) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, pumping before each scan.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + action)) {
                    // Removing the match and returning at once keeps the for-each from going on
                    // over a changed list, and lets a later await of the same action find the next
                    // match.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        // The message lists the broadcasts still unclaimed.
        throw new AssertionError("no broadcast " + action + " in " + broadcasts);
    }

    /**
     * True when no recorded broadcast carries uri as its FROM_URI.
     */
    private boolean noneFor(String uri) {
        for (Intent intent : broadcasts) {
            if (uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a map holding one downloaded entry under OWN_CACHE, backed by an empty file named
     * after the URL's last segment.
     */
    private static void writeOwnCache(Context app, String url) throws IOException {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPath(url, touch(new File(app.getCacheDir(), url.substring(url.lastIndexOf('/') + 1))).getPath());
        own.setDownloaded(url, true);
        AudioCacheMap.writeFile(app, OWN_CACHE, own);
    }

    /**
     * Creates the file empty, or truncates an existing one to zero bytes.
     */
    private static File touch(File file) throws IOException {
        new FileOutputStream(file).close();
        return file;
    }
}
