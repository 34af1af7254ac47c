/*
 * Marks merge processes for abort by putting one flag per process id into the application cache,
 * under the "process$" prefix plus the id. Callers set flags for a batch of ids, poll a single id,
 * and remove the flag when it is no longer needed.
 */
package kd.epm.emr.business.allinone.thread;

import java.util.List;

import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;

public class AbortThreadHelper {


    public static final String KEY_PROCESS="process$";


    public static void setMergerProcessAbortFlag(List<Long> ids) {
        for (Long id : ids) {
            AppCacheServiceHelper.put(packKey(id), id);
        }
    }

    private static String packKey(long id) {
        return KEY_PROCESS + id;
    }

    public static boolean isAbortMergerProcess(Long id) {
        Object value = AppCacheServiceHelper.get(packKey(id));
        // Only the presence of the key counts; the cached id stored as its value is never read
        // back.
        return value != null;
    }

    public static void removeMergerProcessAbortFlag(Long id) {
        AppCacheServiceHelper.remove(packKey(id));
    }
}
