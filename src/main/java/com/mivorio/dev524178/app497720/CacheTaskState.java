/*
 * A flag that only ever goes from false to true; volatile makes a cancel() from any thread visible
 * to isCancelled().
 */
package com.mivorio.dev524178.app497720;

/**
 * The cancel flag of one cache load or save.
 */
public class CacheTaskState implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
