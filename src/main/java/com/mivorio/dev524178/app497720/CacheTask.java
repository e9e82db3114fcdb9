/*
 * Lets one thread ask a running load or save to stop.
 */
package com.mivorio.dev524178.app497720;

/**
 * A cache load or save that another thread may cancel.
 */
public interface CacheTask {

    boolean isCancelled();

    void cancel();
}
