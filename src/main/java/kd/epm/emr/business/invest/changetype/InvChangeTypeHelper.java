/*
 * Seeds, loads and caches the per-model investment change-type records, and works out which child
 * organizations of a parent are effective, grouped by change type. getInvChangeTypeModel first
 * makes sure every enum-defined default type exists for the model (initInvChangeTypeData, under a
 * distributed lock). It then loads the enabled records, sorts and renumbers them, and caches the
 * map in both the thread cache and the app cache through get. getInvChangeTypeSetting and
 * getChangeTypeModels are derived from that map, and clearInvChangeTypeSettingCache must run after
 * records change so both cache layers drop the entry. Organization lookups are cached per thread,
 * keyed by the filter parameter key, the parent id and the merge flag.
 */
package kd.epm.emr.business.invest.changetype;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.invest.MergeStructHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;

import org.apache.commons.lang.BooleanUtils;

public class InvChangeTypeHelper {
    public static final String ENTITY_TYPE = "emr_invchangetype";
    private static final String CACHEKEY_INVCHANGETYPEMODEL = "InvChangetypeModelCache";
    public static List<String> noIntroduceInvType = Arrays.asList(InvChangeTypeEnum.sameControlParentDisposal.getValue(),
        InvChangeTypeEnum.sameControlParentNewlyAdded.getValue());


    /**
     * Returns 0 when no id set is found for the number. When the set holds several ids, the one
     * returned depends on the set's iteration order.
     */
    public static Long queryEffectiveOrg(FilterOrgStructParam param, Long pId, String number, boolean isNeedFilterNoMerge) {
        Set<Long> effOrgList = queryEffectiveOrgList(param, pId, number, isNeedFilterNoMerge);
        return CollectionUtil.isEmpty(effOrgList) ? Long.valueOf(0L) : effOrgList.iterator().next();
    }

    /**
     * Returns null when number is not a key of the cached map.
     */
    public static Set<Long> queryEffectiveOrgList(FilterOrgStructParam param, Long pId, String number, boolean isNeedFilterNoMerge) {
        return queryEffectiveOrgMapCache(param, pId, isNeedFilterNoMerge).get(number);
    }

    /**
     * Key example: param key "K", pId 5 and the flag true give "queryEffectiveOrgMapCache#K#5#1",
     * and a null pId puts a space in its place. The loader changes param itself: it turns on the
     * sorted dictionary and, in the merge branch, turns off auto-delete of children. Those
     * settings stay on the caller's object after the first uncached call.
     */
    public static Map<String, Set<Long>> queryEffectiveOrgMapCache(FilterOrgStructParam param, Long pId, boolean isNeedFilterNoMerge) {
        return (Map<String, Set<Long>>)ThreadCache.get(String.join("#", "queryEffectiveOrgMapCache", param.getKey(), pId == null ? " " : pId.toString(), isNeedFilterNoMerge ? "1" : "0"), () -> {
            MemberBean parentNode = EpbsMemberCacheHelper.get(param.getModelId(), param.getEntityDimensionId()).getMember(pId);
            Set<Long> children = parentNode.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toSet());
            param.setOpenSortedDictionary(true);
            Set<Long> effectiveOrgIds;
            // The merge branch drops a child only when its merge-structure cell for (parent
            // number, child number) is explicitly false. A missing cell gives null, isFalse(null)
            // is false, and so the org is kept.
            if (isNeedFilterNoMerge) {
                param.setAutoDelChild(false);
                effectiveOrgIds = EntityVersioningUtil.filterEntityByVersion(param, children);

                // A missing scene member is passed as id 0.
                Table<String, String, Boolean> mergeStructTable = MergeStructHelper.getMergeStructInfoSetting(param.getModelId(), param.getEntityDimensionId(), parentNode.getViewGpId(), Optional.ofNullable(param.getSceneMember()).map(BaseBean::getId).orElseGet(() -> 0L), param.getYearMember().getId(), param.getPeriodMember().getId());
                effectiveOrgIds.removeIf((orgId) -> {
                    MemberBean childBean = EpbsMemberCacheHelper.get(param.getModelId(), param.getEntityDimensionId()).getMember(orgId);
                    return BooleanUtils.isFalse(mergeStructTable.get(childBean.getParent().getNumber(), childBean.getNumber()));
                });
                EntityVersioningUtil.processInvalidChildren(children, effectiveOrgIds, EpbsMemberCacheHelper.get(param.getModelId(), param.getEntityDimensionId()));
            } else {
                effectiveOrgIds = EntityVersioningUtil.filterEntityByVersion(param, children);
            }

            // Whatever the change-type sort put under the parent's own number is discarded. The
            // fresh set created next means the parent number always maps to exactly {pId}.
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(param, pId, effectiveOrgIds, false);
            resultMap.remove(parentNode.getNumber());
            ((Set)resultMap.computeIfAbsent(parentNode.getNumber(), (k) -> {
                return Sets.newHashSet();
            })).add(pId);
            return resultMap;
        });
    }

    /**
     * Matches enabled types of the model that are either defaults other than the two same-control
     * parent codes, or custom (non-default) types whose change is not NoChange.
     */
    public static QFilter queryInvChangeTypeForEntity(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("enable", "=", "1"));
        //关联实体不筛选同控实体
        QFilter qFilter2 = new QFilter("isdefault", "=", "1").and("number", "not in", Arrays.asList(InvChangeTypeEnum.sameControlParentDisposal.getCode(), InvChangeTypeEnum.sameControlParentNewlyAdded.getCode()));
        //自定义变动类型是否关联实体筛选
        QFilter qFilter3 = new QFilter("isdefault", "=", "0").and( "change", "!=", ChangeEnum.NoChange.index);
        qFilter.and(qFilter2.or(qFilter3));
        return qFilter;
    }

    /**
     * Each number maps to the change of its related type when that related number is present in
     * the map, otherwise to its own change. Example: custom "X" related to "A" takes A's change,
     * while "A" keeps its own. The second getInvChangeTypeModel call is served from the thread
     * cache.
     */
    public static Map<String, String> getInvChangeTypeSetting(Long modelId) {
        Map<String, ChangeTypeModel> invChatyModels = getInvChangeTypeModel(modelId);
        return getInvChangeTypeModel(modelId).entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, p -> invChatyModels.getOrDefault(p.getValue().relatedChangeType(), p.getValue()).change()));
    }

    public static Map<String, ChangeTypeModel> getInvChangeTypeModel(Long modelId) {
        // With modelId 7 the key is "InvChangetypeModelCache_7", since null scene, year and period
        // parts are skipped.
        String packKey = packMergeCacheKey(CACHEKEY_INVCHANGETYPEMODEL, modelId, null, null, null);
        return get(packKey, () -> {
            // Runs on a cache miss, so the defaults are seeded before the enabled records are
            // read.
            initInvChangeTypeData(modelId);

            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangeTypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(InvChangeTypeEnum.initNewlyAdded.getCode()));
            // A seq of 0 sorts as if it had the initNewlyAdded record's seq. Example: default A
            // has seq 3, custom B has 0 and initNewlyAdded has 2. B sorts as 2, ties with
            // initNewlyAdded, and the default comparator puts initNewlyAdded first. The result is
            // initNewlyAdded, B, A.
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt(p -> p.isdefault() ? 0 : 1);
            // After sorting, seq is rewritten as 1..n in that order, and the LinkedHashMap keeps
            // the same order. Ties left after both comparators follow the source HashMap's
            // iteration order.
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangetypeDyMap.values().stream().map(ChangeTypeModel::new)
                .sorted(dseqComparator.thenComparing(defaultComparator))
                .forEach(p -> {
                    p.setSeq(seqAto.incrementAndGet());
                    invChangetypeSettingMap.put(p.number(), p);
                });
            return invChangetypeSettingMap;
        });
    }

    public static Map<Long, ChangeTypeModel> getChangeTypeModels(long modelId){
        // When two models share an id, the first is kept. This entry has its own thread-cache key,
        // so clearInvChangeTypeSettingCache does not remove it.
        return (Map<Long, ChangeTypeModel>) ThreadCache.get("getChangeTypeModels"+modelId, () -> getInvChangeTypeModel(modelId).values().stream().collect(Collectors.toMap(ChangeTypeModel::getId, Function.identity(),(existing, replacement) -> existing)));
    }

    public static Map<String, DynamicObject> queryInvChangeTypeDy(Long modelId) {
        QFilter filter =
                new QFilter("enable", "=", "1")
                        .and("model", "=", modelId);
        // Besides the relatedchangetype.number path, these fields (id, name, number, isdefault,
        // change, dseq) are the only ones loaded. A ChangeTypeModel built from these objects can
        // only read them.
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load(ENTITY_TYPE, "relatedchangetype.number,id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes)
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), k -> invChangeType);
        return invChangetypeSettingMap;
    }

    public static void clearInvChangeTypeSettingCache(Long modelId) {
        clearCache(packMergeCacheKey(CACHEKEY_INVCHANGETYPEMODEL, modelId, null, null, null));
    }

    /**
     * Two-level cache. The thread cache holds the live object, and the app cache holds it as a
     * Base64 string so other requests can reuse it. On a miss the loader runs, and a non-null
     * result is stored. If deserialization fails, the app entry is removed and the value is
     * reloaded but not stored again, so the next request on another thread loads again.
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {
        return (T) ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null)
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                return t;
            } else
                try {
                    return SerializationUtils.deSerializeFromBase64(cacheStr);
                } catch (Throwable ex) {
                    AppCacheServiceHelper.remove(packKey);
                    return loader.load();
                }
        });
    }

    /**
     * Only the current thread's cache entry and the shared app-cache entry are removed.
     */
    private static void clearCache(String cacheKey) {
        ThreadCache.remove(cacheKey);
        AppCacheServiceHelper.remove(cacheKey);
    }

    /**
     * ("S", 7, null, 3, null) yields "S_7_3". Skipped nulls mean ("S", 7, 3, null, null) yields
     * the same key. modelId must not be null, because toString is called on it.
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null)
            sb.add(sceneId.toString());
        if (fyId != null)
            sb.add(fyId.toString());
        if (periodId != null)
            sb.add(periodId.toString());
        return sb.toString();
    }

    public static void initInvChangeTypeData(Long modelId) {
        // The check is done once before taking the lock, to skip locking in the usual seeded case.
        // It is repeated inside the lock because another holder may have inserted the records
        // meanwhile.
        if (isNeedInitInvChangeTypeData(modelId))
            PlatUtil.tryDLock("initInvChangeTypeData_" + modelId, "", false, 60000, lock -> {
                if (isNeedInitInvChangeTypeData(modelId)) {
                    // This query has no enable filter, so disabled records also count as existing
                    // and are not recreated.
                    Map<String, DynamicObject> invChangeTypeDyMap = QueryServiceHelper.query(InvChangeTypeHelper.ENTITY_TYPE, "number", new QFilter[]{new QFilter("model", "=", modelId)}).stream()
                        .collect(Collectors.toMap(dyn -> dyn.getString("number"), Function.identity(), (existing, replacement) -> existing));
                    long currUserId = RequestContext.get().getCurrUserId();
                    Date now = TimeServiceHelper.now();
                    List<DynamicObject> dataEntities = new ArrayList<>(16);
                    // Each enum code with no record for the model gets an enabled default record
                    // with the enum's dseq, change and localized name, and no related type.
                    Arrays.stream(InvChangeTypeEnum.values()).forEach(e -> {
                        if (!invChangeTypeDyMap.containsKey(e.getCode())) {
                            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_TYPE);
                            data.set("creator", currUserId);
                            data.set("modifier", currUserId);
                            data.set("createtime", now);
                            data.set("modifytime", now);
                            data.set("isdefault", true);
                            data.set("dseq", e.getDefaultDseq());
                            data.set("number", e.getCode());
                            data.set("name", e.getBridge().getLocaleString());
                            data.set("model", modelId);
                            data.set("change", e.getChange());
                            data.set("enable", true);
                            data.set("relatedchangetype", null);
                            dataEntities.add(data);
                        }
                    });
                    // The cache is cleared only when records were saved, so the next
                    // getInvChangeTypeModel reloads and includes them.
                    if (!dataEntities.isEmpty()) {
                        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
                        InvChangeTypeHelper.clearInvChangeTypeSettingCache(modelId);
                    }
                }
            });
    }

    private static boolean isNeedInitInvChangeTypeData(Long modelId) {

        // Init is needed when the number of distinct matching codes stored for the model (disabled
        // ones included) differs from the number of enum codes. For example, one missing code
        // makes the counts differ.
        return InvChangeTypeEnum.getAllCode().size() != QueryServiceHelper.query(InvChangeTypeHelper.ENTITY_TYPE, "number", new QFilter[]{new QFilter("model", "=", modelId).and("number", "in", InvChangeTypeEnum.getAllCode())}).stream().map((dyn) -> {
            return dyn.getString("number");
        }).distinct().count();
    }
}
