/*
 * Static helpers for adjustment business models. Fixed process-code pools classify processes: EJE
 * and ADJ are relation processes, the merge pool adds CADJ, and the leaf pool holds RADJ alone.
 * Dimension lookups read the model cache, and several are memoized per thread through
 * EpbsThreadCache or ThreadCache, keyed by model and business model or domain ids. The pools are
 * filled only in the static initializer. getAllProcessNum hands out copies, so callers never alter
 * the pools.
 */
package kd.epm.emr.business.adjust.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class AdjustMainDimProvider {

    /**
     * No method in this class writes to the pools after the static block runs.
     */
    private static final Set<String> rela_process_memb_pool = new HashSet<>();
    private static final Set<String> leafSingle_process_memb_pool = new HashSet<>();
    private static final Set<String> mergeSingle_process_memb_pool = new HashSet<>();

    static {
        rela_process_memb_pool.add("EJE");
        rela_process_memb_pool.add("ADJ");

        // The merge pool copies the relation pool, so it has to be built after EJE and ADJ are
        // added.
        mergeSingle_process_memb_pool.addAll(rela_process_memb_pool);
        mergeSingle_process_memb_pool.add("CADJ");

        leafSingle_process_memb_pool.add("RADJ");
    }


    /**
     * 判断币别编码是否为生效币别（非 DC）
     *
     * @param pcCurrencyNumber 业务模型下 汇率类型 某一个 币别编码
     */
    public static boolean isEffectCurencyNumber(String pcCurrencyNumber) {
        // Null and DC give false; any other non-null code gives true.
        return pcCurrencyNumber != null && !"DC".equals(pcCurrencyNumber);
    }

    public static IBizModelDim findDimBeanByNumber(long modelId, long bizModelId, String dimNum) {
        // The map from upper-cased dimension number to dimension is built once per thread for each
        // model and business model pair. Keys and lookups both use English-locale upper case, so
        // entity and ENTITY find the same dimension. Unknown numbers return null, a null dimNum
        // throws, and numbers that collide after upper-casing keep the last one put.
        Map<String, IBizModelDim> dirMap = (Map<String, IBizModelDim>) EpbsThreadCache.get("findDimensionBeanByNumber", modelId, bizModelId, () -> {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
            Map<String, IBizModelDim> dirMap0 = new HashMap<>();
            bizModelBean.getBizModelFieldMap().forEach((pk, dimBean) -> dirMap0.put(dimBean.getNumber().toUpperCase(Locale.ENGLISH), dimBean));
            return dirMap0;
        });
        return dirMap.get(dimNum.toUpperCase(Locale.ENGLISH));
    }


    public static void forEachAllEntryDimField(long modelId, long bizModelId, BiConsumer<Long, IBizModelDim> action) {
        // A null action makes this a no-op; nothing is cached here, unlike the neighbouring
        // lookups.
        if (action == null) {
            return;
        }
        EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelFieldMap().forEach(action);
    }

    public static boolean isRelaProcess(MemberBean processMemberBean) {
        // A null process member counts as not relational.
        return processMemberBean != null && isRelaProcess(processMemberBean.getNumber());
    }

    public static boolean isRelaProcess(String process) {
        return rela_process_memb_pool.contains(process);
    }

    //判断是否是可以更改货币的工序
    public static boolean isAccessibleChangeCurrency(String process) {
        // Only RADJ and CADJ allow a currency change.
        return "RADJ".equals(process)||"CADJ".equals(process);
    }

    /**
     * 获取工序编码
     *
     * @param isOrgleaf 为 true 时取 RADJ，否则取包含 EJE、ADJ、CADJ 的合并工序
     */
    public static Set<String> getAllProcessNum(boolean isOrgleaf) {
        // Returns a fresh copy, so callers may modify it without touching the shared pool.
        return new HashSet<>(isOrgleaf ? leafSingle_process_memb_pool : mergeSingle_process_memb_pool);
    }


    /**
     * Cached per thread by model, business model and dimension type. Dimensions come from
     * getBizModelDimCollection(true), are filtered by exact type and keep that collection's order.
     */
    public static List<IBizModelDim> getDimByDimType(long modelId, long bizModelId, DimTypeEnum dimTypeEnum) {
        //noinspection unchecked
        return (List<IBizModelDim>) EpbsThreadCache.get("getDimByDimType", modelId, bizModelId, dimTypeEnum, () -> EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimCollection(true).stream().filter(p -> p.getDimType() == dimTypeEnum).collect(Collectors.toList()));
    }


    public static DimensionBean getMainDimByDimType(long modelId, long bizModelId, DimTypeEnum dimTypeEnum) {
        // Returns null when the business model's domain has no main dimension of that type.
        return getMainDimTypeByBizId(modelId, bizModelId).get(dimTypeEnum);
    }


    public static Map<String, Integer> buildDimensionOrderMap(long modelId, long bizModelId) {
        // Sequence numbers follow HashSet iteration order of the dimension numbers. For example,
        // three dimensions get 0, 1 and 2 in the order the set yields them, not the model's order.
        return (Map<String, Integer>) ThreadCache.get("buildDimensionOrderMap_" + bizModelId, () -> {
            Map<String, Integer> dimensionOrderMap = new LinkedHashMap<>(16);
            int dseq = 0;
            for (String dimensionNum : new HashSet<>(EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimMap().keySet())) {
                dimensionOrderMap.put(dimensionNum, dseq++);
            }
            return dimensionOrderMap;
        });
    }

    public static SubjectDimensionBean getSubjectDimById(long modelId, long bizModelId, Long dimId) {
        return getBizModelBean(modelId, bizModelId).getSubjectDimBeanById(dimId);
    }

    public static Collection<SubjectDimensionBean> getSubjectDimByBizModelId(long modelId, long bizModelId) {
        return getBizModelBean(modelId, bizModelId).getSubjectDimBeanMap().values();
    }

    public static List<IBizModelDim> getOtherDimByBizModelId(long modelId, long bizModelId) {
        return getBizModelBean(modelId, bizModelId).getOtherDimBeanList();
    }

    public static AdjustBizModelBean getBizModelBean(long modelId, long bizModelId) {
        // One AdjustBizModelBean is built per thread for each model and business model pair and
        // shared by the three subject and other-dimension lookups above.
        return (AdjustBizModelBean) EpbsThreadCache.get("getBizModelBean", modelId, bizModelId, () -> new AdjustBizModelBean(modelId, bizModelId));
    }

    public static Map<DimTypeEnum, DimensionBean> getMainDimTypeByBizId(long modelId, long bizModelId) {
        // Resolves the business model's domain and delegates, so the result is cached per domain
        // rather than per business model.
        return getMainDimTypeByDominId(modelId, EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDomainId());
    }


    /**
     * Builds a map from dimension type to the domain's dimension once per thread for each model
     * and domain. If two dimensions share a type, the later one in the domain's list wins.
     */
    public static Map<DimTypeEnum, DimensionBean> getMainDimTypeByDominId(long modelId, long domainId) {
        //noinspection unchecked
        return (Map<DimTypeEnum, DimensionBean>) EpbsThreadCache.get("getMainDimTypeByDominId", modelId, domainId, () -> {
            Map<DimTypeEnum, DimensionBean> mainDimType2IdMap = new HashMap<>(16);
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            for (Long dimId : modelCache.getBizModelDomainById(domainId).getDimensions()) {
                DimensionBean dimensionBean = (DimensionBean) modelCache.getDimensionById(dimId);
                // Dimensions missing from the cache, or whose type value is in
                // BizModelServiceHelper.excludeDimList, are left out of the map.
                if (dimensionBean == null || BizModelServiceHelper.excludeDimList.contains(dimensionBean.getDimType().getDimTypeEnum().getValue())) {
                    continue;
                }
                mainDimType2IdMap.put(dimensionBean.getDimType().getDimTypeEnum(), dimensionBean);
            }

            return mainDimType2IdMap;
        });
    }
}
