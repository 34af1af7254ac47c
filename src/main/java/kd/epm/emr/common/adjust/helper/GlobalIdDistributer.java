/*
 * Keeps a queue of ids taken from DB.genGlobalLongId and refills it with a whole block whenever it
 * runs low, handing the ids out first-in, first-out.
 */
package kd.epm.emr.common.adjust.helper;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Hands out global long ids, fetching them in blocks so that a task that saves many rows does not
 * ask for each id separately. Not thread-safe: one instance per task, or the per-thread instance.
 */
public class GlobalIdDistributer {

    private static final ThreadLocal<GlobalIdDistributer> THREAD_INSTANCE =
            ThreadLocal.withInitial(() -> new GlobalIdDistributer(100, 1));

    private final int capacity;
    private final int minRemain;
    private final Deque<Long> ids;

    /**
     * @param capacity ids fetched per block
     * @param minRemain a new block is fetched when fewer ids than this remain
     */
    public GlobalIdDistributer(int capacity, int minRemain) {
        // Clamped to at least 1, so a zero or negative argument still fetches ids and the refill
        // check can still trigger.
        this.capacity = Math.max(capacity, 1);
        this.ids = new ArrayDeque<>(this.capacity);
        this.minRemain = Math.max(minRemain, 1);
    }

    public static GlobalIdDistributer getThreadInstance() {
        return THREAD_INSTANCE.get();
    }

    public long getLongId() {
        // With the per-thread settings (100, 1), the queue refills only when empty: the first call
        // fetches 100 ids, and the next 99 calls need no database call.
        if (ids.size() < minRemain) {
            for (int i = 0; i < capacity; i++) {
                ids.addLast(DB.genGlobalLongId());
            }
        }
        // Not null here, because a refill runs first whenever fewer than minRemain ids remain, and
        // minRemain is at least 1.
        return ids.pollFirst();
    }
}
