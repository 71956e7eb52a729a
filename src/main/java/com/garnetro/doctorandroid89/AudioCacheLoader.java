/*
 * Loads one named cache per request on the IntentService worker: a fresh map sized by
 * AudioCacheService.defaultCacheSize is filled from the private file and registered only if the
 * read succeeds. The outcome word ends the broadcast action, and every request extra goes along
 * with it.
 */
package com.garnetro.doctorandroid89;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.doctorandroid89.AudioCacheLoader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.doctorandroid89.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // With no delete listener, items evicted while reading past the size limit lose their
        // files without any report.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            map.read(getFileStreamPath(filename));
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            // Caught before its superclass IOException, so a missing file is told apart from a
            // failed read; neither case registers the map.
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
