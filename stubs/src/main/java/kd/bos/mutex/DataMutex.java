// Stand-in for the host platform: network mutexes on data objects (see MutexFactory for the in-process one).
package kd.bos.mutex;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.impl.MutexLockDataInfo;

public interface DataMutex extends Closeable {
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    boolean release(String dataObjId, String entityKey, String operationKey);

    boolean forcerelease(String dataObjId, String entityKey, String operationKey);

    /** The holder of the lock (keys: dataobjid, entitykey, groupid, opkey, userid), or null. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

    /** Every lock held, by its key. */
    Map<String, MutexLockDataInfo> getLockInfo();

    /** Each map: dataObjId, groupId, entityKey, operationKey[, isStrict]; results by dataObjId. */
    Map<String, Boolean> batchrequire(List<Map<String, Object>> requires);

    Map<String, Boolean> batchRelease(List<Map<String, Object>> releases);
}
