/*
 * Keeps a per-task progress counter in the app cache under "MergeCount$" plus the task id, stored
 * as the string "leafCount,mergeCount".
 */
package kd.epm.emr.business.allinone.helper;

import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.Pair;

public class ProgressCacheHelper {
    public static final String KEY_PROCESS = "MergeCount$";

    /**
     * Seeds "0,0" only when no entry exists, so repeated calls keep existing counts.
     */
    public static void initProcess(long id) {
        final String key = KEY_PROCESS + id;
        // 做幂等判断
        if (AppCacheServiceHelper.get(key) == null) {
            AppCacheServiceHelper.put(key, "0,0");
        }
    }

    public static void resetProcessNoLock(long id, int leafCount, int mergeCount) {
        final String key = KEY_PROCESS + id;
        AppCacheServiceHelper.put(key, leafCount + "," + mergeCount);
    }

    public static void removeProcess(Long id) {
        AppCacheServiceHelper.remove(KEY_PROCESS + id);
    }

    /**
     * Returns (-1, -1) when no entry exists; otherwise parses both numbers, so "3,1" gives (3, 1).
     */
    public static Pair<Integer, Integer> getProcess(Long id) {
        final String key = KEY_PROCESS + id;
        if (AppCacheServiceHelper.get(key) != null) {
            String value = (String) AppCacheServiceHelper.get(key);
            String[] split = value.split(",");
            int leafFinishedCount = Integer.parseInt(split[0]);
            int subFinishedCount = Integer.parseInt(split[1]);
            return Pair.onePair(leafFinishedCount, subFinishedCount);
        }
        return Pair.onePair(-1, -1);
    }

}
