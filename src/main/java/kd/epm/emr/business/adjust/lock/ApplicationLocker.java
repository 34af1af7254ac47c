/*
 * Collects the lock keys one operation needs, then acquires them together and later releases them
 * through the IOperLocker chosen for the lock type. Callers add keys with addPreparedLockKey, then
 * call batchRequest and finally batchRelease. The locked flag that batchRequest sets on each key
 * decides what batchRelease frees. batchRequest also registers this instance with the JVM shutdown
 * hook under the current thread's process id, and batchRelease removes that registration and
 * empties the prepared keys.
 */
package kd.epm.emr.business.adjust.lock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.epm.emr.business.adjust.helper.AdjustThreadPoolHelper;
import kd.epm.emr.business.allinone.thread.JVMShutdownHook;
import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;

public class ApplicationLocker {
    private static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(true, ApplicationLocker.class);
    private static final String DEFAULTGROUPID = "";
    private final LockOperTypeEnum lockerTypeEnum;
    /**
     * Keyed by the raw lock key, which is also the dataObjId sent to the locker, so results map
     * straight back to these entries.
     */
    private final Map<String, LockerInfo> lockKeyHasMap = new ConcurrentHashMap<>();

    /**
     * Falls back to LOCK_DATAMUTEX when the enum or its lock type is null.
     */
    public static LockOperTypeEnum.LOCKTYPE getLockType(LockOperTypeEnum lockerTypeEnum) {
        LockOperTypeEnum.LOCKTYPE locktype = LockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX;
        if (lockerTypeEnum != null && lockerTypeEnum.getLocktype() != null) {
            locktype = lockerTypeEnum.getLocktype();
        }
        return locktype;
    }

    public ApplicationLocker(LockOperTypeEnum lockerTypeEnum) {
        this.lockerTypeEnum = lockerTypeEnum;

    }

    public void addPreparedLockKey(String lockKey, String opName) {
        addPreparedLockKey(DEFAULTGROUPID, lockKey, opName);
    }

    public void addPreparedLockKey(String groupId, String lockKey, String opName) {
        // computeIfAbsent keeps the first registration; adding the same key again with another
        // group or opName is ignored.
        lockKeyHasMap.computeIfAbsent(lockKey,key -> new LockerInfo(groupId, lockKey, lockerTypeEnum, opName));
    }

    public Map<String, Boolean> batchRequest() {
        // Uses the current thread's process id, the same id batchRelease removes, so both calls
        // must run on the same thread.
        JVMShutdownHook.monitorApplicationLocker(IDUtils.toLong(AdjustThreadPoolHelper.genThreadProcessId()), this);
        LOG.startWatch();
        Map<String, Boolean> resultMap = new HashMap<>(100);
        try {
            List<Map<String, Object>> mutexRequireList = lockKeyHasMap.values().stream()
                    .map(this::createDataMutexLockInfo).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(mutexRequireList)) {
                resultMap.putAll(AdjustLockOperFactory.getLockerInstance(getLockType(lockerTypeEnum)).batchRequire(mutexRequireList));
            }
        } finally {
            // Runs even if the request throws, marking each key missing from the result as
            // unlocked so batchRelease skips it.
            lockKeyHasMap.forEach((lockKey, locker) ->
                    locker.setLocked(resultMap.getOrDefault(lockKey, Boolean.FALSE))
            );
        }
        LOG.debugEnd("request mutex adjustLockKey");
        return resultMap;
    }
    public Map<String, Boolean> batchRelease() {
        LOG.startWatch();
        List<Map<String, Object>> mutexRequireList = lockKeyHasMap.values().stream()
                .filter(LockerInfo::isLocked)
                .map(this::createDataMutexLockInfo).collect(Collectors.toList());
        Map<String, Boolean> resultMap = new HashMap<>(mutexRequireList.size());
        if (!CollectionUtils.isEmpty(mutexRequireList)) {
            resultMap.putAll(AdjustLockOperFactory.getLockerInstance(getLockType(lockerTypeEnum)).batchRelease(mutexRequireList));
        }
        JVMShutdownHook.removeMonitorProgress(IDUtils.toLong(AdjustThreadPoolHelper.genThreadProcessId()));
        LOG.debugEnd("release mutex adjustLockKey");
        // Clearing lets the instance take a new set of keys; release results are returned but not
        // written back to the flags.
        lockKeyHasMap.clear();
        return resultMap;
    }


    private Map<String, Object> createDataMutexLockInfo(LockerInfo lockerInfo) {
        // Keys match what AdjustRedisOperLocker reads; entityKey and isStrict come from the lock
        // type, so they are the same for every key of this instance.
        return MapInitHelper.ofMap("dataObjId", lockerInfo.originLockStr(), "groupId", lockerInfo.groupId(),
                "entityKey", lockerTypeEnum.entityKey(), "isStrict", lockerTypeEnum.isStrict(),
                "operationKey", lockerInfo.getOpName());
    }

}
