/*
 * Caches which child entities are merged into which parent, as read from emr_mergestructinfo, for
 * a model and optional entity dimension, view group, scenario, year and period.
 * getMergeStructInfoSetting builds a key with packMergeCacheKey and hands a loader to get, which
 * checks the thread cache, then a Base64-serialized copy in the application cache, and only then
 * queries. clearMergeStructInfoSettingCache removes the same key from both levels.
 */
package kd.epm.emr.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;

public class MergeStructHelper {

    private static final String CACHEKEY_MERGESTRUCTINFOSETTING = "MergeStructInfoSettingCache";


    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long entityDimId, Long viewGroupId, Long sceneId, Long fyId, Long periodId) {
        String packKey = packMergeCacheKey(CACHEKEY_MERGESTRUCTINFOSETTING, modelId, entityDimId, viewGroupId, sceneId, fyId, periodId);
        return get(packKey, () -> {
            // Rows are parent entity numbers, columns are child entity numbers and values are the
            // ismerge flag. Looking up a pair absent from the table yields null, not false.
            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("entitydim", "=", entityDimId);
            qfBuilder.add("viewgroup", "=", viewGroupId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            // The packed key also serves as the DataSet's query name. Try-with-resources closes
            // the DataSet once every row has been copied into the table.
            try (DataSet ds = QueryServiceHelper.queryDataSet(packKey,
                    "emr_mergestructinfo", "entitynumber,entitypnum,ismerge", qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> {
                    tmpSetting.put(p.getString("entitypnum"),
                            p.getString("entitynumber"),
                            p.getBoolean("ismerge"));
                });
            }
            return tmpSetting;
        });
    }

    public static void clearMergeStructInfoSettingCache(Long modelId, Long entityDimId, Long viewGroupId, Long sceneId, Long fyId, Long periodId) {
        String packKey = packMergeCacheKey(CACHEKEY_MERGESTRUCTINFOSETTING, modelId, entityDimId, viewGroupId, sceneId, fyId, periodId);
        clearCache(packKey);
    }


    public static <T> T get(String packKey, CacheLoader<T> loader) {
        // The thread cache is checked first, so repeated calls in one thread skip both the
        // application cache and deserialization.
        return (T) ThreadCache.get(packKey, () -> {
            T t;
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                t = loader.load();
                // A null load result is not written to the application cache, so the next miss
                // queries again.
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            }
            try {
                t = SerializationUtils.deSerializeFromBase64(cacheStr);
                return t;
            } catch (Throwable deserializeError) {
                // 缓存内容无法反序列化时清除并重新加载
                AppCacheServiceHelper.remove(packKey);
                // The reloaded value is returned but not written back, so the application cache
                // stays empty until a later miss stores it.
                return loader.load();
            }
        });
    }

    private static void clearCache(String cacheKey) {
        ThreadCache.remove(cacheKey);
        AppCacheServiceHelper.remove(cacheKey);
    }

    /**
     * 合参缓存key的添键方式
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long entityDimId, Long viewGroupId, Long sceneId, Long fyId, Long periodId) {
        // Null ids are skipped rather than written, while modelId is required because it is
        // converted unconditionally. For example, sign S, model 1, entity dimension null and view
        // group 3 give S_1_3.
        StringJoiner sb = new StringJoiner("_");
        sb.add(sign);
        sb.add(modelId.toString());
        if (entityDimId != null) {
            sb.add(entityDimId.toString());
        }

        if (viewGroupId != null) {
            sb.add(viewGroupId.toString());
        }

        if (sceneId != null) {
            sb.add(sceneId.toString());
        }

        if (fyId != null) {
            sb.add(fyId.toString());
        }

        if (periodId != null) {
            sb.add(periodId.toString());
        }

        return sb.toString();
    }


}
