package com.LanmeVel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in their extras count as equal, so
 * each PendingIntent that must stay distinct takes its own code from here.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process: 1, 2, 3 and so on. */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
