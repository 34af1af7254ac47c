// Stand-in for the host platform: runs work in a transaction of the in-memory store; when the work throws,
// the transaction is rolled back (the store returns to its state before) and the exception goes on.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {
    public static void required(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.required()) {
            run(tx, h -> {
                work.accept(h);
                return null;
            });
        }
    }

    public static <T> T requiresNewFunc(Function<TXHandle, T> work) {
        try (TXHandle tx = TX.requiresNew()) {
            return run(tx, work);
        }
    }

    private static <T> T run(TXHandle tx, Function<TXHandle, T> work) {
        try {
            return work.apply(tx);
        } catch (RuntimeException | Error e) {
            tx.markRollback();
            throw e;
        }
    }
}
