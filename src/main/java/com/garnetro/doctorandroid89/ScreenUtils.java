/*
 * Holds static screen queries for the grid layout, and both read the given context's resources on
 * each call, so a rotation shows up at once.
 */
package com.garnetro.doctorandroid89;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for the grid layout.
 */
public final class ScreenUtils {

    /**
     * The class has only static methods, and the private constructor stops instances from being
     * made outside it.
     */
    private ScreenUtils() {
    }

    /**
     * The span count is adjusted in landscape only.
     */
    public static boolean shouldAdjustSpanCount(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's shorter side in pixels: its width in portrait.
     */
    public static int getReferenceWidth(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in both orientations, for example 1080 for a
        // 1080 x 1920 display held either way.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
