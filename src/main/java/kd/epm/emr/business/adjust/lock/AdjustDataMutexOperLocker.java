/*
 * Acquires and releases locks in bulk through the platform's DataMutex, then lists current lock
 * keys. Before each request, every locker map has its "dataObjId" and "groupId" encoded with a
 * shared Encrypt instance, and the unencoded id is kept under "srcDataObjId". Requests go out in
 * batches of MAX_LOCKNUM, and results keyed by encoded id are then mapped back to the original
 * ids. The caller's maps are changed in place, so passing the same list a second time would encode
 * already-encoded values.
 */
package kd.epm.emr.business.adjust.lock;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.common.adjust.encrypt.Encrypt;
import kd.epm.emr.common.adjust.encrypt.EncryptFactory;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class AdjustDataMutexOperLocker implements IOperLocker{

    /**
     * 每批处理的锁数量上限
     */
    private static final int MAX_LOCKNUM = 800;

    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");

    @Override
    public Map<String, Boolean> batchRequire(List<Map<String, Object>> dataLockerList) {
        Map<String, Boolean> resultMap = new HashMap<>(dataLockerList.size());
        try {
            encryptLockers(dataLockerList);

            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                BatchProcessHelper.batchConsume(dataLockerList, MAX_LOCKNUM, lockGroupList-> {
                    // Each batch's results are merged into one map, keyed by encoded dataObjId.
                    resultMap.putAll(dataMutex.batchrequire(lockGroupList));
                });
            }
        } catch (IOException e) {
            throw new KDBizException("accure IOException when closing data mutex!".concat(ThrowableHelper.toString(e)));
        }

        return unEncryptLockers(dataLockerList, resultMap);
    }

    @Override
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> dataLockerList) {
        Map<String, Boolean> resultMap = new HashMap<>(dataLockerList.size());
        try {
            encryptLockers(dataLockerList);

            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                BatchProcessHelper.batchConsume(dataLockerList, MAX_LOCKNUM, lockGroupList-> {
                    resultMap.putAll(dataMutex.batchRelease(lockGroupList));
                });
            }
        } catch (IOException e) {
            throw new KDBizException("accure IOException when closing data mutex!".concat(ThrowableHelper.toString(e)));
        }
        return unEncryptLockers(dataLockerList, resultMap);
    }

    @Override
    public Map<String, EmrMutexLockDataInfo> getAllLockInfos(String lockType) {
        throw new KDBizException(ResManager.loadKDString("需要平台的网络互斥界面才能正常获取锁的信息。","AdjustDataMutexOperLocker_1",
                "fi-bcm-business"));
    }

    @Override
    public Set<String> getAllKeys(String lockType) {
        Set<String> keySet;
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            keySet =  dataMutex.getLockInfo().keySet();

        } catch (IOException t) {
            throw new KDBizException("accure IOException when closing data mutex!".concat(ThrowableHelper.toString(t)));
        }

        return keySet;
    }

    @Override
    public List<String> getKeysWithPrefix(String lockType, String keyPrefix) {
        Set<String> allKeys = getAllKeys(lockType);
        // An empty prefix yields an empty list rather than every key.
        if (StringUtils.isEmpty(keyPrefix) || CollectionUtils.isEmpty(allKeys)) {
            return Collections.emptyList();
        }

        return allKeys.stream().filter(key -> key.startsWith(keyPrefix)).collect(Collectors.toList());
    }

    /**
     * Missing ids are treated as "" before encoding. The original id is stored after the encoded
     * one so that results can be reversed.
     */
    private void encryptLockers(List<Map<String, Object>> dataLockerList) {
        dataLockerList.forEach(locker -> {
            final String dataObjId = locker.getOrDefault("dataObjId", "").toString();
            final String groupId = locker.getOrDefault("groupId", "").toString();

            locker.put("dataObjId", encrypt.ecode(dataObjId));
            locker.put("groupId", encrypt.ecode(groupId));

            // 保留原始id，用于把结果映射回来
            locker.put("srcDataObjId", dataObjId);
        });
    }

    /**
     * Builds the result from the locker list, not from resultMap. Every locker therefore gets an
     * entry, and a locker absent from resultMap gets false. Lockers sharing an original id
     * collapse into one entry, and the last one wins.
     */
    private Map<String, Boolean> unEncryptLockers(List<Map<String, Object>> dataLockerList, Map<String, Boolean> resultMap) {
        Map<String, Boolean> newResultMap = new HashMap<>(resultMap.size());
        dataLockerList.forEach(locker -> {
            final String dataObjId = locker.getOrDefault("dataObjId", "").toString();
            final String srcDataObjId = locker.getOrDefault("srcDataObjId", "").toString();

            newResultMap.put(srcDataObjId, resultMap.getOrDefault(dataObjId, false));
        });

        return newResultMap;
    }
}
