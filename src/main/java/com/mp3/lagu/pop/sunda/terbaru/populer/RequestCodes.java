/*
 * Codes come from one shared AtomicInteger, so callers on different threads never get the same
 * value.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so no two PendingIntents of the
 * app collapse into one.
 */
final class RequestCodes
{
    /** Starts from the time, so codes differ from those an earlier run of the app left. */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes()
    {
    }

    static int next()
    {
        // Returns the current value and adds one. Past Integer.MAX_VALUE the counter wraps to
        // negative codes.
        return next.getAndIncrement();
    }
}
