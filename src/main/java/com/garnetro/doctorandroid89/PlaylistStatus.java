/*
 * Lists the states the playlist manager can report while it loads, expands and saves, plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.garnetro.doctorandroid89;

/**
 * What the playlist manager last did. The names are persisted, so renaming one breaks reading the
 * stored status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
