/*
 * Wraps the platform data mutex so callers can lock, inspect and unlock records by data id, entity
 * key and operation key, and adds two lookups for users. Each lock method opens a new DataMutex,
 * makes one call and closes it through try-with-resources, so no mutex object is shared between
 * calls. Locks are requested and queried under the group "op_" + opKey, so request, getLockInfo
 * and batchRequest must get the same opKey to reach the same lock. The batch methods send
 * parameter maps in chunks of at most 801 entries and merge every chunk's result into one map.
 */
package kd.epm.emr.business.serviceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * @Description 互斥控制器工具类
 **/
public class MutexServiceHelper {

    /**
     * Keys of the per-record parameter maps built by batchRequest and batchRelease; each map
     * carries all four.
     */
    public static final String MUTEX_DATAOBJID = "dataObjId";
    public static final String MUTEX_GROUPID = "groupId";
    public static final String MUTEX_ENTITYKEY = "entityKey";
    public static final String MUTEX_OPERATIONKEY = "operationKey";

    public static boolean request(String id, String entityKey, String opKey) {

        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            // The group comes from the operation key, e.g. opKey "save" gives group "op_save"; the
            // flag from require is returned unchanged.
            return dataMutex.require(id, "op_" + opKey, entityKey, opKey, true);
        } catch (IOException e) {
            // Any IOException from the block, including one from closing the mutex, is rethrown
            // unchecked, so callers need no throws clause.
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    public static boolean release(String id, String entityKey, String operationKey) {

        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            // Release takes no group argument, only the id, entity key and operation key.
            return dataMutex.release(id, entityKey, operationKey);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    public static Map<String, String> getLockInfo(String id, String entityKey, String opKey) {

        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            // Uses the same "op_" group as request, so it reports on locks taken through it.
            return dataMutex.getLockInfo(id, "op_" + opKey, entityKey);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    public static boolean forceRelease(String id, String entityKey, String operationKey) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.forcerelease(id, entityKey, operationKey);
        } catch (IOException e) {
            // Unlike the other methods, an IOException here becomes a business exception with a
            // localized message naming the id, entity key and operation key.
            throw new KDBizException(ResManager.loadKDString("[%1$s|%2$s|%3$s]强制释放锁失败。",
                    "MutexServiceHelper_0", "epm-emr-business", new Object[]{id, entityKey, operationKey}));
        }
    }

    public static Map<String, Boolean> batchRequest(Set<String> keys, String entityKey, String opKey) {
        Map<String, Boolean> resultMap = new HashMap<>(16);
        String group = "op_" + opKey;
        List<Map<String, Object>> mutexRequireList = new ArrayList(keys.size());
        for(String key : keys){
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID, key);
            requireParam.put(MUTEX_GROUPID, group);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, opKey);
            mutexRequireList.add(requireParam);

            // 超过800条时分批申请
            if(mutexRequireList.size() <= 800) {
                continue;
            }

            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
                // Clearing lets the next chunk start empty while resultMap keeps the results
                // already merged.
                mutexRequireList.clear();
            } catch (IOException e) {
                throw new RuntimeException("accure IOException when closing data mutex!", e);
            }
        }

        // Sends whatever remains; when the key count is a multiple of 801, or the set is empty,
        // this list is empty.
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }

        return resultMap;
    }


    /**
     * Mirrors batchRequest, but walks a list by index, so an id listed twice is sent twice; it
     * calls batchRelease in the same chunks of 801.
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String entityKey, String opKey) {
        Map<String, Boolean> resultMap = new HashMap<>(16);
        String group = "op_" + opKey;
        List<Map<String, Object>> mutexRequireList = new ArrayList(ids.size());
        for(int index=0; index<ids.size(); index++){
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID, ids.get(index));
            requireParam.put(MUTEX_GROUPID, group);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, opKey);
            mutexRequireList.add(requireParam);

            // 超过800条时分批释放
            if(mutexRequireList.size() <= 800) {
                continue;
            }

            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                resultMap.putAll(dataMutex.batchRelease(mutexRequireList));
                mutexRequireList.clear();
            } catch (IOException e) {
                throw new RuntimeException("accure IOException when closing data mutex!", e);
            }
        }

        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            resultMap.putAll(dataMutex.batchRelease(mutexRequireList));
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }

        return resultMap;
    }

    /**
     * Reads only the name field of the bos_user record with that id through the cached loader,
     * after converting the id with LongUtil.toLong.
     */
    public static String getUserNameByUserId(Object userId) {
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(userId));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter}).getString("name");
    }

    /**
     * 判断当前用户是否多IP登陆。
     *
     * @return true：多登陆；false：非多登陆
     */
    public static boolean isCurUserMultiIPLogin() {
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        // 记录下线了，必然有下线时间
        QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
        QFilter userFilter = new QFilter("userid", "=", currUserId);
        DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his",
                "userid,username,loginip,client,logintime", new QFilter[]{logouttimeFilter, userFilter},
                "logintime desc", 10000);
        // Only distinct IPs count: two open sessions from one IP give one entry and false, while
        // sessions from two IPs give true.
        Set<String> ips = onlineRecords.stream().map(m -> m.getString("loginip")).collect(Collectors.toSet());
        if (ips.size() > 1) {
            return true;
        }
        return false;
    }
}
