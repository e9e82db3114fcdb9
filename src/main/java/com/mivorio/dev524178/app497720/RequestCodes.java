/*
 * Counts up from 1000 atomically, so concurrent callers get distinct request codes; the first is
 * 1001.
 */
package com.mivorio.dev524178.app497720;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that no other request of this process uses.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
