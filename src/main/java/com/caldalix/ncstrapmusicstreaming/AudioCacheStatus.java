package com.caldalix.ncstrapmusicstreaming;

/**
 * The cache's status side, as AudioCacheService exposes it.
 */
public interface AudioCacheStatus {

    /**
     * Told of every state change of a cached key.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
