/*
 * Declares the callback that receives a cache item's key and its new status.
 */
package com.garnetro.doctorandroid89;

/**
 * Something whose cache items change status, and the listener it tells.
 */
public interface StatusReporter {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
