/*
 * Hands out request codes from one shared atomic counter, so concurrent callers get distinct
 * values.
 */
package com.garvalix.mp3.offline.surah.mulk;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that each one gets its own. */
public final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIntentIds() {
    }

    /** The next request code: 1, 2, 3, ... */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
