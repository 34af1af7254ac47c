/*
 * Acquires and releases batches of mutex locks kept in a shared distributed cache. Each entity key
 * holds a map from lock key to a Base64-serialized EmrMutexLockDataInfo. Both batch methods group
 * requests by groupId and prefix each group with the current account id. Under a PlatUtil.tryDLock
 * lock on that group, they read the entity's existing locks and only then add or remove entries,
 * so the check and the write for one group happen together. The query methods read the same cache
 * entry without taking that group lock.
 */
package kd.epm.emr.business.adjust.lock;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class AdjustRedisOperLocker implements IOperLocker {

    /**
     * Time argument passed to every tryDLock call that guards a group's check-and-write.
     */
    private static final int LOCK_TIME = 180000;

    /**
     * Timeout passed to redisCache.put whenever newly granted lock entries are written.
     */
    private static final int CACHE_KEEP_TIME_S = 10800000;
    /**
     * Static and shared by every instance: the cache key is the entityKey and its value maps each
     * lock key to serialized lock info.
     */
    private final static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("emr_redisLockCache",
                    new DistributeCacheHAPolicy(true, true));
    private static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(true, AdjustRedisOperLocker.class);

    @Override
    public Map<String, Boolean> batchRequire(List<Map<String, Object>> lockers) {
        Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
        // peek runs because collect consumes the stream, so every dataObjId starts as false; a
        // locker whose callback never runs or that fails stays reported as not locked. A dataObjId
        // sent under two groups shares one result slot, and the last group processed decides it.
        Map<String, List<Map<String, Object>>> lockerMap =
                lockers.stream()
                        .peek(locker -> resultMap.put(locker.getOrDefault("dataObjId", "").toString(), false))
                        .collect(Collectors.groupingBy(item -> item.getOrDefault("groupId", "defaultgroupId").toString()));
        lockerMap.forEach((groupId, lockerList) -> {
            // The account prefix keeps accounts apart, e.g. account 100, group G and object 7 give
            // the lock key 100_G_7.
            String newGroupId = RequestContext.getOrCreate().getAccountId() + "_" + groupId;
            // Only the group's first locker supplies operationKey, entityKey and isStrict, so
            // these must be the same for every locker with one groupId.
            String desc = lockerList.get(0).getOrDefault("operationKey", "").toString();
            String entityKey = lockerList.get(0).getOrDefault("entityKey", "").toString();
            // isStrict must be a Boolean when present, or the cast throws.
            boolean isStrict = (boolean) lockerList.get(0).getOrDefault("isStrict", false);
            // isStrict is inverted before being passed as tryDLock's flag; the callback does all
            // reads and writes for the group.
            PlatUtil.tryDLock(newGroupId, desc, !isStrict, LOCK_TIME, dc -> {
                Map<String, String> cacheLockInfos = new HashMap<>(lockerList.size());
                // Snapshot of every lock stored under this entity, across all groups and accounts.
                Map<String, String> oldCacheLockInfoMap = getOldCacheLockInfos(entityKey);
                lockerList.forEach(locker -> {
                    String dataObjId = locker.getOrDefault("dataObjId", "").toString();
                    String lockerKey = newGroupId + "_" + dataObjId;
                    try {
                        // An existing key fails the request whoever stored it, and the stored
                        // entry is left as it is.
                        if (oldCacheLockInfoMap.containsKey(lockerKey)) {
                            resultMap.put(dataObjId, false);
                        } else {
                            resultMap.put(dataObjId, true);
                            cacheLockInfos.put(lockerKey,
                                    SerializationUtils.serializeToBase64(buildLockInfo(locker)));
                        }
                    } catch (Throwable t) {
                        // A failure affects only this locker: it is reported false and its key is
                        // dropped, so nothing is written for it.
                        LOG.error(t);
                        resultMap.put(dataObjId, false);
                        cacheLockInfos.remove(lockerKey);
                    }
                });
                // The cache is written only when at least one lock was granted in this group.
                if (!cacheLockInfos.isEmpty()) {
                    redisCache.put(entityKey, cacheLockInfos, CACHE_KEEP_TIME_S);
                }
            });
        });
        return resultMap;
    }

    @Override
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> lockers) {
        Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
        Map<String, List<Map<String, Object>>> lockerMap =
                lockers.stream()
                        .peek(locker -> resultMap.put(locker.getOrDefault("dataObjId", "").toString(), false))
                        .collect(Collectors.groupingBy(item -> item.getOrDefault("groupId", "defaultgroupId").toString()));
        lockerMap.forEach((groupId, lockerList) -> {
            String desc = lockerList.get(0).getOrDefault("operationKey", "").toString();
            String entityKey = lockerList.get(0).getOrDefault("entityKey", "").toString();
            boolean isStrict = (boolean) lockerList.get(0).getOrDefault("isStrict", false);
            String newGroupId = RequestContext.getOrCreate().getAccountId() + "_" + groupId;
            PlatUtil.tryDLock(newGroupId, desc, !isStrict, LOCK_TIME, dc -> {
                Map<String, String> oldCacheLockInfoMap = getOldCacheLockInfos(entityKey);
                String[] removeCacheLocks = lockerList.stream()
                        .map(locker -> {
                            String dataObjId = locker.getOrDefault("dataObjId", "").toString();
                            String lockerKey = newGroupId + "_" + dataObjId;
                            // Every locker reaching the callback is reported true even if its key
                            // was not stored, so true means not held now rather than removed.
                            resultMap.put(dataObjId, true);
                            return lockerKey;
                        })
                        .filter(oldCacheLockInfoMap::containsKey)
                        .toArray(String[]::new);
                if (removeCacheLocks.length > 0) {
                    redisCache.remove(entityKey, removeCacheLocks);
                }
            });
        });
        return resultMap;
    }

    @Override
    public Map<String, EmrMutexLockDataInfo> getAllLockInfos(String lockerType) {
        // Deserializes every stored entry of the entity; map keys are the full
        // account_group_object lock keys.
        return getOldCacheLockInfos(lockerType).entrySet().stream()
                .collect(Collectors
                        .toMap(Map.Entry::getKey, entry -> (EmrMutexLockDataInfo) SerializationUtils.deSerializeFromBase64(entry.getValue())));
    }

    @Override
    public Set<String> getAllKeys(String lockerType) {
        // Empty set when nothing is stored for the entity, thanks to the fallback in
        // getOldCacheLockInfos.
        return getOldCacheLockInfos(lockerType).keySet();

    }

    @Override
    public List<String> getKeysWithPrefix(String lockerType, String prefix) {
        return redisCache.getKeysWithPrefix(lockerType, prefix);
    }

    private Map<String, String> getOldCacheLockInfos(String lockerType) {
        // A null result becomes an empty map so callers need no null checks.
        return Optional.ofNullable(redisCache.getAll(lockerType))
                .orElseGet(Maps::newHashMap);
    }

    private EmrMutexLockDataInfo buildLockInfo(Map<String, Object> mutexRequire) {
        // dataObjId must be a String; any other type throws here, which batchRequire catches and
        // reports as false.
        String dataObjId = (String) mutexRequire.get("dataObjId");
        String operationKey = mutexRequire.getOrDefault("operationKey", "").toString();
        String entityKey = mutexRequire.getOrDefault("entityKey", "").toString();
        String groupId = mutexRequire.getOrDefault("groupId", "").toString();
        // Owner details come from the calling thread's request context.
        RequestContext rc = RequestContext.get();
        EmrMutexLockDataInfo lockInfo = new EmrMutexLockDataInfo(dataObjId, entityKey, groupId, operationKey);
        lockInfo.setUserId(rc.getUserId());
        // Lock time is stored as epoch milliseconds in text form.
        lockInfo.setLockedTime(String.valueOf(System.currentTimeMillis()));
        lockInfo.setClient(rc.getClient());
        lockInfo.setGlobalSession(rc.getGlobalSessionId());
        return lockInfo;
    }
}
