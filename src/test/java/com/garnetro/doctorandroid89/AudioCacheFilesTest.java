/*
 * Tests how AudioCacheService saves, loads, merges and selects its cache files by driving it
 * through AudioCacheHost. Each test starts intents or calls binder methods on the service, then
 * runs the started AudioCacheSaver or AudioCacheLoader by hand with runNext or runAll. It then
 * checks the broadcast actions, the service's current map and the files read back through a
 * separate AudioCacheMap. The files sit in the app's files directory and are named through
 * getFileStreamPath.
 */
package com.garnetro.doctorandroid89;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The cache files, through AudioCacheService and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String K1 = "http://127.0.0.1/audio/k1.mp3";
    private static final String K2 = "http://127.0.0.1/audio/k2.mp3";
    /**
     * A new host is made per test, so each test has a fresh service and broadcast list, and
     * tearDown stops the HTTP server if a test started one.
     */
    private AudioCacheHost host;

    @Before
    public void setUp() {
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private File file(String filename) {
        return host.app.getFileStreamPath(filename);
    }

    /**
     * Reads the file into a separate map of the default size, with null as the second argument, so
     * the check sees what is on disk and not the service's map in memory.
     */
    private AudioCacheMap read(String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.read(file(filename));
        return map;
    }

    /** A cache file left by an earlier run of the app: K1 downloaded. */
    private void savedEarlier(String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setPath(K1, "/music/k1.mp3");
        map.setStatus(K1, CacheItem.ItemStatus.DOWNLOADED);
        // Writes the file directly instead of through AudioCacheSaver, so making it sends no
        // broadcast.
        map.write(file(filename));
    }

    @Test
    public void saveCacheWritesCurrentMap() throws Exception {
        // Marking K1 READY puts it in the current map, so the save that follows must write it.
        host.service.setStatus(K1, CacheItem.ItemStatus.READY);
        host.start("SAVE_CACHE", "FILENAME", "c6.cache");
        // runNext returns the intent it ran, and its component shows that SAVE_CACHE was handed to
        // AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), host.runNext().getComponent().getClassName());
        assertTrue(host.actions().contains("SAVED"));
        assertTrue(read("c6.cache").isCached(K1));

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started at all.
        host.start("SAVE_CACHE", "FILENAME", "c6.cache", "ONLY_IF_CHANGED", true);
        assertNull(host.runNext());

        // A change after the save is saved when the service is destroyed.
        host.service.selectFile("c6.cache", false);
        // Keeps the next change at least 5 ms after the save.
        Thread.sleep(5);
        host.service.setStatus(K2, CacheItem.ItemStatus.READY);
        // Destroying the service is expected to start a final save, which runAll then carries out.
        host.controller.destroy();
        host.runAll();
        assertTrue(read("c6.cache").isCached(K2));
    }

    @Test
    public void secondSaveOfFileBeingSavedIsDropped() throws Exception {
        host.start("SAVE_CACHE", "FILENAME", "twice.cache");
        // Both starts come before either saver runs, and only one AudioCacheSaver intent is queued
        // for the same file.
        host.start("SAVE_CACHE", "FILENAME", "twice.cache");
        assertNotNull(host.runNext());
        assertNull(host.runNext());
    }

    @Test
    public void selectFileLoadsItIntoCurrentMap() throws Exception {
        savedEarlier("c7.cache");
        // The loader started here has not run yet when K2 is set, so K1 from the file and K2, set
        // in the meantime, must both end up in the map.
        host.service.selectFile("c7.cache", true);
        host.service.setStatus(K2, CacheItem.ItemStatus.QUEUED);
        assertEquals(AudioCacheLoader.class.getName(), host.runNext().getComponent().getClassName());
        assertTrue(host.actions().contains("LOADED"));
        assertTrue(host.service.isDownloaded(K1));
        assertTrue(host.service.isCached(K2));

        // Clearing first makes LOADED the first recorded action of the LOAD_CACHE run on its own.
        host.broadcasts.clear();
        host.start("LOAD_CACHE");
        assertEquals(AudioCacheLoader.class.getName(), host.runNext().getComponent().getClassName());
        assertEquals("LOADED", host.actions().get(0));

        // Selecting a file that does not exist reports ERROR and leaves the current map without
        // K1, so the earlier load does not carry over.
        host.service.selectFile("missing.cache", true);
        host.runAll();
        assertTrue(host.actions().contains("ERROR"));
        assertFalse(host.service.isCached(K1));
    }

    @Test
    public void loaderErrorsAndResultsForOtherFilesChangeNothing() throws Exception {
        // Text that is not a cache makes the loader fail.
        try (FileOutputStream out = new FileOutputStream(file("bad.cache"))) {
            out.write("not a cache".getBytes());
        }
        host.service.selectFile("bad.cache", false);
        host.runAll();
        assertEquals("ERROR", host.actions().get(0));

        host.broadcasts.clear();
        savedEarlier("other.cache");
        // This loader is started directly for a file that is not the selected one, and its result
        // is expected to be ignored: no broadcast is sent and K1 does not enter the map.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheHost.EXTRA + "FILENAME", "other.cache"));
        host.runAll();
        assertTrue(host.actions().isEmpty());
        assertFalse(host.service.isCached(K1));
    }

    @Test
    public void mergeAndDeleteTakesInOldFile() throws Exception {
        // c8.cache becomes current before K2 is added, so the merge must keep K2 next to K1 from
        // old.cache.
        host.service.selectFile("c8.cache", false);
        host.runAll();
        host.service.setStatus(K2, CacheItem.ItemStatus.READY);
        savedEarlier("old.cache");

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheHost.EXTRA + "FILENAME", "old.cache")
                .putExtra(AudioCacheHost.EXTRA + "MERGE_AND_DELETE", true));
        host.runAll();
        assertTrue(host.actions().contains("LOADED"));
        assertTrue(host.service.isDownloaded(K1));
        assertTrue(host.service.isCached(K2));
        // After the merge the old file is gone, the service no longer holds a map for it, and a
        // notfound_ flag for it is stored in the service's shared preferences.
        assertFalse(file("old.cache").exists());
        assertNull(AudioCacheService.getMap("old.cache"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadForEarlierFileIsRecordedInIt() throws Exception {
        // This is the only test in the class that fetches over HTTP, so it starts the host's
        // server itself.
        final String key = host.serve() + "/audio/c9.mp3";
        host.service.selectFile("a9.cache", false);
        host.runAll();
        // The download is requested while a9.cache is current, but b9.cache is selected before the
        // downloader runs.
        host.start("DOWNLOAD", "FROM_URI", key);
        host.service.selectFile("b9.cache", false);
        host.broadcasts.clear();
        host.runAll();

        // The finished download is recorded in a9.cache, pinned and with its file on disk, while
        // the now current map does not hold the key.
        final AudioCacheMap earlier = read("a9.cache");
        assertTrue(earlier.isDownloaded(key));
        assertTrue(earlier.getItem(key).pinned);
        assertTrue(new File(earlier.getPath(key)).exists());
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertFalse(host.service.isCached(key));
    }
}
