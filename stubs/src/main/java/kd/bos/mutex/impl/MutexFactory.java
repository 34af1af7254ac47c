// Stand-in for the host platform: data mutexes held in process, per entity, data object and group, owned by the
// current user; the same user may take a lock it already holds.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public class MutexFactory {
    private static final Map<String, MutexLockDataInfo> LOCKS = new LinkedHashMap<>();

    public static DataMutex createDataMutex() {
        return new InProcessMutex();
    }

    private static String key(String entityKey, String dataObjId, String groupId) {
        return entityKey + "|" + dataObjId + "|" + groupId;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static final class InProcessMutex implements DataMutex {
        private static String user() {
            return RequestContext.get().getUserId();
        }

        public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
            synchronized (LOCKS) {
                String k = key(entityKey, dataObjId, groupId);
                MutexLockDataInfo held = LOCKS.get(k);
                if (held != null) {
                    return held.getUserId().equals(user());
                }
                LOCKS.put(k, new MutexLockDataInfo(dataObjId, entityKey, groupId, operationKey, user()));
                return true;
            }
        }

        private boolean remove(String dataObjId, String entityKey, String operationKey, boolean force) {
            synchronized (LOCKS) {
                boolean removed = false;
                Iterator<MutexLockDataInfo> it = LOCKS.values().iterator();
                while (it.hasNext()) {
                    MutexLockDataInfo info = it.next();
                    if (info.getDataObjId().equals(dataObjId) && info.getEntityKey().equals(entityKey)
                            && info.getOperationKey().equals(operationKey) && (force || info.getUserId().equals(user()))) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }

        public boolean release(String dataObjId, String entityKey, String operationKey) {
            return remove(dataObjId, entityKey, operationKey, false);
        }

        public boolean forcerelease(String dataObjId, String entityKey, String operationKey) {
            return remove(dataObjId, entityKey, operationKey, true);
        }

        public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
            synchronized (LOCKS) {
                MutexLockDataInfo info = LOCKS.get(key(entityKey, dataObjId, groupId));
                if (info == null) {
                    return null;
                }
                Map<String, String> m = new HashMap<>();
                m.put("dataobjid", info.getDataObjId());
                m.put("entitykey", info.getEntityKey());
                m.put("groupid", info.getGroupId());
                m.put("opkey", info.getOperationKey());
                m.put("userid", info.getUserId());
                return m;
            }
        }

        public Map<String, MutexLockDataInfo> getLockInfo() {
            synchronized (LOCKS) {
                return new LinkedHashMap<>(LOCKS);
            }
        }

        public Map<String, Boolean> batchrequire(List<Map<String, Object>> requires) {
            Map<String, Boolean> result = new HashMap<>();
            for (Map<String, Object> r : requires) {
                Object strict = r.get("isStrict");
                result.put(str(r.get("dataObjId")), require(str(r.get("dataObjId")), str(r.get("groupId")),
                        str(r.get("entityKey")), str(r.get("operationKey")), strict == null || Boolean.TRUE.equals(strict)));
            }
            return result;
        }

        public Map<String, Boolean> batchRelease(List<Map<String, Object>> releases) {
            Map<String, Boolean> result = new HashMap<>();
            for (Map<String, Object> r : releases) {
                result.put(str(r.get("dataObjId")), release(str(r.get("dataObjId")), str(r.get("entityKey")),
                        str(r.get("operationKey"))));
            }
            return result;
        }

        public void close() {
        }
    }
}
