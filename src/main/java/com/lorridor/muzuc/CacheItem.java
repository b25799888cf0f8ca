package com.lorridor.muzuc;

/**
 * One entry of an AudioCacheMap: the cached file of a URL and where its download stands.
 */
final class CacheItem {

    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /** The file's name in the cache directory, or null before one is chosen. */
    String fileName;
    boolean cached;
    int cacheSize;
    Status status = Status.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
