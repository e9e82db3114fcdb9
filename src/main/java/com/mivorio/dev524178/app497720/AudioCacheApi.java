/*
 * Declares the callback type through which an AudioCacheMap reports item state changes.
 */
package com.mivorio.dev524178.app497720;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /** Told of every change of a cached item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
