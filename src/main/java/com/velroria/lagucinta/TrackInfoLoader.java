/*
 * Only defines the listener that receives each track's cache state by key.
 */
package com.velroria.lagucinta;

/**
 * A source of the cache state of tracks, as AudioCacheService is for the screens.
 */
public interface TrackInfoLoader {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
