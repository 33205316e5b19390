package quran.tilawatequran.HazzaAlBalushi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ on every call within the process, for PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // Atomic, so concurrent callers never get the same id; the first id is 1.
        return lastId.incrementAndGet();
    }
}
