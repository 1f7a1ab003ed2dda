package com.selririx.ringtonesmobilelegends;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that no two intents replace each
 * other. Seeding from the clock keeps codes apart across process restarts.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
