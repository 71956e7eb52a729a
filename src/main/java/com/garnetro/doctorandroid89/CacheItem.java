/*
 * A mutable record changed by AudioCacheMap under its lock; a new one has an empty path, READY
 * status, no pin and zero progress.
 */
package com.garnetro.doctorandroid89;

/**
 * One cached file: where it is stored, its download status, whether it is pinned and the download
 * progress.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    ItemStatus status = ItemStatus.READY;
    boolean pinned;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
