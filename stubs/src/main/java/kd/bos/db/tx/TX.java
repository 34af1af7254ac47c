// Stand-in for the host platform: opens transaction scopes on the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle required(String key) {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew(String key) {
        return new TXHandle(true);
    }
}
