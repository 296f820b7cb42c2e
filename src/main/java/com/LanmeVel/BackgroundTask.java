package com.LanmeVel;

/**
 * Implemented by the services that keep the audio cache in the background.
 */
public interface BackgroundTask {
    /**
     * Told about every change of a cache item, with the item's cache key and its state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
