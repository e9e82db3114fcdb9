/*
 * Holds one cached track's record as plain public fields with no checks; empty() gives a record
 * with no file name, not cached, state NONE and size zero.
 */
package com.mivorio.dev524178.app497720;

/**
 * What the cache knows of one remote track, keyed by its uri: the name of its file in the cache
 * folder, whether that file holds the whole track, its state and its saved size.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        STREAMING, PLAYING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean isCached;
    public CacheState state = CacheState.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
