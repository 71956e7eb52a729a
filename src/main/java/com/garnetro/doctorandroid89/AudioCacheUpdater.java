/*
 * Marks one key downloaded and pinned in a named cache whether or not that cache is loaded. It
 * changes the map AudioCacheService has registered, so memory and file agree; otherwise it builds
 * a map from the file, or an empty one, and writes the whole map back.
 */
package com.garnetro.doctorandroid89;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: KEY is marked downloaded
 * and pinned at PATH in the file named AUDIO_CACHE_FILENAME, then SAVED or ERROR is broadcast with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.doctorandroid89.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.doctorandroid89.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The registered map, else the file's, else an empty one.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Checked first because read throws FileNotFoundException for a missing file, so a
                // missing file starts an empty cache instead of ending in ERROR.
                if (file.exists())
                    map.read(file);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setPinned(key, true);
            // For a registered map this also notifies its status listener if one is set; a map
            // built here has none.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // Written once, after all three changes; a read failure throws before this point and
            // leaves the file as it was.
            map.write(file);
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
