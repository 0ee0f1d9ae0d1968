/*
 * Hands out increasing ints from a shared atomic counter, starting at 1001, so concurrent callers
 * get distinct values.
 */
package com.belridor.kpoplengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that no two coincide.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
