/*
 * Keeps one static Context for ConnectivityManager lookups; isOnline needs setContext to have run
 * first.
 */
package com.garnetro.doctorandroid89;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService.onCreate hands it the
 * application Context once.
 */
final class Connectivity {
    private static Context context;

    private Connectivity() {
    }

    static void setContext(final Context applicationContext) {
        context = applicationContext;
    }

    static boolean isOnline() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and a network that exists but is
        // not connected is offline too.
        return networkInfo != null && networkInfo.isConnected();
    }
}
