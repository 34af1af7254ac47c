// Stand-in for the host platform: a transaction scope. A new transaction keeps a copy of the in-memory store;
// when it (or a scope that joined it) was marked for rollback, closing it restores that copy.
package kd.bos.db.tx;

import stubhost.Store;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle joined;
    private final TXHandle previous;
    private Object snapshot;
    private boolean rollback;

    TXHandle(boolean requiresNew) {
        TXHandle current = CURRENT.get();
        if (current == null || requiresNew) {
            joined = null;
            previous = current;
            snapshot = Store.snapshot();
            CURRENT.set(this);
        } else {
            joined = current;
            previous = null;
        }
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (joined != null || snapshot == null) {
            return;
        }
        if (previous != null) {
            CURRENT.set(previous);
        } else {
            CURRENT.remove();
        }
        if (rollback) {
            // This restores the whole store as copied at open, undoing other threads' writes too,
            // unlike a database transaction.
            Store.restore(snapshot);
        }
        snapshot = null;
    }
}
