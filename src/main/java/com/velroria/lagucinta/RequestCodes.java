/*
 * Hands out increasing request codes from one process-wide atomic counter, so concurrent callers
 * never get the same code; the first code is 1001.
 */
package com.velroria.lagucinta;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no two PendingIntents of the app share. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
