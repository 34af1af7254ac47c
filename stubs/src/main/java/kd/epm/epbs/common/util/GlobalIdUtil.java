// Stand-in for the host platform: globally unique ids, from the store's id sequence.
package kd.epm.epbs.common.util;

import stubhost.Store;

public class GlobalIdUtil {
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
