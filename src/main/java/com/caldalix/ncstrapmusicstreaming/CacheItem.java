package com.caldalix.ncstrapmusicstreaming;

/**
 * One entry of an AudioCacheMap: where the key's file is kept, its size, whether its download was
 * saved, and where it stands now. A key the map does not track reads as an empty item, READY.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    int size;
    boolean saved;
    State state = State.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
