/*
 * Exposes three process-wide switches, all on by default; the fields are volatile, so a change
 * made on one thread is seen by readers on any other.
 */
package com.mivorio.dev524178.app497720;

/**
 * Whether remote tracks are cached, cached files are kept between runs, and downloads queue.
 */
public class CacheSettings {

    static volatile boolean cacheEnabled = true;
    static volatile boolean keepEnabled = true;
    static volatile boolean queueEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isKeepEnabled() {
        return keepEnabled;
    }

    public static boolean isQueueEnabled() {
        return queueEnabled;
    }
}
