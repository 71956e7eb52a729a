/*
 * Persists a map that AudioCacheService has registered, one request at a time, inside a short
 * foreground period. With no registered map the file is not touched and ERROR is broadcast.
 */
package com.garnetro.doctorandroid89;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.doctorandroid89.AudioCacheSaver.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.doctorandroid89.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        // FILENAME names both the registered map and the private file, so each registered map is
        // saved under its own name.
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, so a missing map and a failed write both end with it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // The notification is removed before the broadcast on every path, and the broadcast copies
        // all request extras.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
