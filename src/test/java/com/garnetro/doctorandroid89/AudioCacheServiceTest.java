/*
 * Tests AudioCacheService's downloads, deletes, binder queries and size limit against the local
 * HTTP server of AudioCacheHost. setUp gives each test a fresh host and server. Requests go in as
 * start intents or binder calls, and the FileDownloader they start is run with runNext or runAll.
 * The test then checks item status, files on disk, recorded broadcasts, notifications and the
 * server's fetch count. The downloaded helper supplies a key whose file is already cached, with
 * the broadcasts cleared.
 */
package com.garnetro.doctorandroid89;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService started and bound as the host does it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AudioCacheHost host;
    /**
     * The server's base URL with its chosen port; keys are built as base plus a path.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AudioCacheHost();
        base = host.serve();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Downloads the name fully, asserts that it arrived and clears the broadcasts, so later checks
     * see only their own step.
     */
    private String downloaded(String name) throws Exception {
        final String key = base + "/audio/" + name;
        host.start("DOWNLOAD", "FROM_URI", key);
        host.runAll();
        assertTrue(host.service.isDownloaded(key));
        host.broadcasts.clear();
        return key;
    }

    @Test
    public void downloadFetchesFileIntoCache() throws Exception {
        final String key = base + "/audio/c1.mp3";
        final List<Notification> progress = new ArrayList<>();
        // On each downloader PROGRESS broadcast, stores the download notification as it stands at
        // that moment, so its maximum can be checked.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, AudioCacheHost.filter("com.example.doctorandroid89.FileDownloader.broadcast.PROGRESS"));
        // Passed as AUTOPLAY_INTENT, and expected to be sent once the download ends, which shows
        // up as a test.PLAY broadcast.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        host.start("DOWNLOAD", "FROM_URI", key, "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
        // Right after the start, before the downloader runs, the item is already QUEUED.
        assertEquals(CacheItem.ItemStatus.QUEUED, host.service.getItem(key).status);
        assertEquals(FileDownloader.class.getName(), host.runNext().getComponent().getClassName());

        final CacheItem item = host.service.getItem(key);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertArrayEquals(AudioCacheHost.AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // The expected order is two STATUS_CHANGE, DOWNLOADING, a third STATUS_CHANGE, then
        // DOWNLOADED, so index 4 is the DOWNLOADED broadcast that carries the key.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
        assertEquals(key, host.broadcasts.get(4).getStringExtra(AudioCacheHost.EXTRA + "FROM_URI"));
        // The progress maximum must equal the body length, which is 20 bytes here.
        assertEquals(AudioCacheHost.AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service must leave the foreground once no download is running.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
        final String key = downloaded("c2.mp3");

        // A second plain DOWNLOAD of a cached key starts no downloader, sets the item to READY and
        // reports ALREADY_IN_CACHE.
        host.start("DOWNLOAD", "FROM_URI", key);
        assertNull(host.runNext());
        assertEquals(CacheItem.ItemStatus.READY, host.service.getItem(key).status);
        assertTrue(host.actions().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // OVERWRITE forces a new fetch, so the server has now answered twice.
        host.start("DOWNLOAD", "FROM_URI", key, "OVERWRITE", true);
        host.runAll();
        assertEquals(2, host.fetches.get());
        assertTrue(host.service.isDownloaded(key));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        // One key is answered 404 and one is served as text/html. Both must end in ERROR, leaving
        // neither the file nor a .part file behind.
        for (String key : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            host.broadcasts.clear();
            host.start("DOWNLOAD", "FROM_URI", key);
            host.runAll();
            assertEquals(key, CacheItem.ItemStatus.ERROR, host.service.getItem(key).status);
            assertTrue(key, host.actions().contains("ERROR"));
            assertFalse(key, new File(host.service.getPath(key)).exists());
            assertFalse(key, new File(host.service.getPath(key) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesFileAndUnpins() throws Exception {
        final String key = downloaded("c4.mp3");
        final File file = new File(host.service.getPath(key));

        // No downloader is involved, and the deleter's work runs at once, so the idle in start is
        // enough for the file to be gone.
        host.start("DELETE", "FROM_URI", key);
        assertFalse(file.exists());
        assertFalse(host.service.getItem(key).pinned);
        assertEquals(CacheItem.ItemStatus.READY, host.service.getItem(key).status);
        assertEquals("DELETED", host.actions().get(host.actions().size() - 1));

        // A key whose file is gone is unpinned and READY at once.
        final String gone = downloaded("c4b.mp3");
        // The file is removed behind the service's back. delete still returns true, unpins the
        // item and marks it READY, but sends no DELETED.
        assertTrue(new File(host.service.getPath(gone)).delete());
        assertTrue(host.service.delete(gone));
        assertFalse(host.service.getItem(gone).pinned);
        assertEquals(CacheItem.ItemStatus.READY, host.service.getItem(gone).status);
        assertFalse(host.actions().contains("DELETED"));
    }

    @Test
    public void binderReachesItemsOfCurrentMap() throws Exception {
        final String key = downloaded("c5.mp3");
        final AudioCacheService service = host.service;

        assertTrue(service.isCached(key));
        assertFalse(service.isCached(base + "/audio/other.mp3"));
        // The file name is the last segment of the key's path, and the path is that name inside
        // the cache directory.
        assertEquals("c5.mp3", service.getFileName(key));
        assertEquals(new File(service.getCacheDirectory(), "c5.mp3").getPath(), service.getPath(key));
        // setStatus sends STATUS_CHANGE carrying the status name and the key, and a CANCELLED key
        // no longer counts as downloaded.
        service.setStatus(key, CacheItem.ItemStatus.CANCELLED);
        // LocalBroadcastManager delivers on the main looper, so the looper must idle before the
        // broadcasts are read.
        host.idle();
        final Intent change = host.broadcasts.get(0);
        assertEquals(AudioCacheHost.BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("CANCELLED", change.getStringExtra(AudioCacheHost.EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(AudioCacheHost.EXTRA + "FILE"));
        assertFalse(service.isDownloaded(key));
    }

    @Test
    public void eldestItemPastLimitGoesWithItsFile() throws Exception {
        final String eldest = downloaded("c10.mp3");
        final File file = new File(host.service.getPath(eldest));

        // Adding defaultCacheSize new keys after the downloaded one pushes it out as the eldest.
        // Its file goes with it and DELETED is sent, while the first new key stays.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++)
            host.service.setStatus(base + "/audio/" + i + ".mp3", CacheItem.ItemStatus.READY);
        host.idle();
        assertFalse(host.service.isCached(eldest));
        assertTrue(host.service.isCached(base + "/audio/1.mp3"));
        assertFalse(file.exists());
        assertTrue(host.actions().contains("DELETED"));
    }

    @Test
    public void offlineRequestsDoNothing() throws Exception {
        final String key = downloaded("offline.mp3");
        final ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service treats requests as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Offline, enqueueDownload returns false and adds nothing, and delete returns false and
        // keeps the file.
        assertFalse(host.service.enqueueDownload(base + "/audio/new.mp3", false, false, null));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertFalse(host.service.delete(key));
        assertNull(host.runNext());
        assertFalse(host.service.isCached(base + "/audio/new.mp3"));
        assertTrue(new File(host.service.getPath(key)).exists());
    }

    @Test
    public void emptyOrRepeatedRequestStartsNoSecondDownload() throws Exception {
        // An empty FROM_URI starts no downloader.
        host.start("DOWNLOAD", "FROM_URI", "");
        assertNull(host.runNext());

        final String key = base + "/audio/repeat.mp3";
        // Both calls return true, but only one downloader is started and the server is fetched
        // only once.
        assertTrue(host.service.download(key));
        assertTrue(host.service.download(key));
        assertNotNull(host.runNext());
        assertNull(host.runNext());
        assertEquals(1, host.fetches.get());
    }
}
