package com.lorridor.muzuc;

/**
 * A source of cached audio files and of their download status.
 */
interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
