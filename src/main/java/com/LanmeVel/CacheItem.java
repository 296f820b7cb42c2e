package com.LanmeVel;

/**
 * One entry of an AudioCacheMap: the state of a remote audio file in the cache. AudioCacheMap
 * hands out copies, so changing a CacheItem does not change the map.
 */
public class CacheItem {
    /**
     * Download and playback states of a cached item. NONE is an item nothing is known about.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the cached file in the cache directory. It is also the item's cache key, so
     * getCachePath(fileName) gives the file's full path.
     */
    public String fileName = "";
    /**
     * Set when the file is in the cache, cleared when it is deleted.
     */
    public boolean flagged;
    /**
     * Playback position to resume from.
     */
    public int progress;
    /**
     * Where the file is written while it downloads.
     */
    String tempPath = "";

    /**
     * An item with no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
