/*
 * Lock backend contract: batch acquire and release, each returning a success flag per dataObjId,
 * plus queries of the locks stored for one locker type.
 */
package kd.epm.emr.business.adjust.lock;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IOperLocker {

    Map<String, Boolean> batchRequire(List<Map<String, Object>> mutexRequireList);

    Map<String, Boolean> batchRelease(List<Map<String, Object>> mutexRequireList);

    Map<String, EmrMutexLockDataInfo> getAllLockInfos(String lockerType);

    Set<String> getAllKeys(String lockerType);

    List<String> getKeysWithPrefix(String lockerType, String prefix);
}
