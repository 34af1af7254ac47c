/*
 * Wraps a unit of work in the platform's transaction or distributed-lock handling and hands the
 * work the handle it runs under. Both transaction methods share runMarkingRollback: the work runs
 * inside try-with-resources, so the handle is closed only after the rollback mark is set, and a
 * failing work leaves the transaction rolled back while the exception still propagates. tryDLock
 * pairs tryLock with unlock in finally, so the lock is released whether the work returns or
 * throws. executeIgoredExc logs every Throwable and never rethrows it.
 */
package kd.epm.emr.common.adjust.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs work inside a transaction or a distributed lock.
 */
public class PlatUtil {

    private static final Log LOG = LogFactory.getLog(PlatUtil.class);
    private static final int BATCH_QUERY_SIZE = 1000;

    /**
     * Protected rather than private, so the class can be subclassed; every member is static.
     */
    protected PlatUtil() {
    }

    /**
     * Runs the work in the current transaction (one is started if none); any failure rolls it back
     * and is rethrown.
     */
    public static void executeWithTX(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.required("emr_executeWithTX")) {
            runMarkingRollback(tx, work);
        }
    }

    /**
     * Runs the work in a transaction of its own, committed independently of the caller's.
     */
    public static void executeWithTXNew(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.requiresNew("emr_executeWithTXNew")) {
            runMarkingRollback(tx, work);
        }
    }

    /**
     * Runs the work and only logs a failure.
     */
    public static void executeIgoredExc(Consumer<Object> work) {
        try {
            // The consumer always receives null, since there is no handle to pass.
            work.accept(null);
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    /**
     * Takes the distributed lock on key (waiting up to timeoutMs) and runs the work while holding
     * it. When the lock is not obtained the work does not run and an exception tells why.
     */
    public static void tryDLock(String key, String desc, boolean fastMode, int timeoutMs, Consumer<DLock> work) {
        DLock lock = DLock.create(key);
        if (fastMode) {
            // The reassignment keeps whatever fastMode returns, and that lock is the one tried,
            // handed to the work and unlocked.
            lock = lock.fastMode();
        }
        // Throws before the try block, so a lock that was never obtained is never unlocked; a null
        // desc leaves the description empty in the message.
        if (!lock.tryLock(timeoutMs)) {
            throw new KDBizException(String.format("lock %s is held by another operation %s", key, desc == null ? "" : desc));
        }
        try {
            work.accept(lock);
        } finally {
            lock.unlock();
        }
    }

    /**
     * How many ids one query takes at a time.
     */
    public static int getBatchQuerySize() {
        return BATCH_QUERY_SIZE;
    }

    private static void runMarkingRollback(TXHandle tx, Consumer<TXHandle> work) {
        try {
            work.accept(tx);
        } catch (Throwable t) {
            // Marking before the rethrow means the transaction is rolled back rather than
            // committed when the caller's try-with-resources closes the handle; rethrowing the
            // Throwable compiles because Consumer.accept declares no checked exceptions.
            tx.markRollback();
            throw t;
        }
    }
}
