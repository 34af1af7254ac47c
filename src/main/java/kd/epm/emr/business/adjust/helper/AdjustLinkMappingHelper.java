/*
 * Loads linkage mapping configurations for a business model and turns them into the lookups used
 * to generate linked adjustment entries. Every query path goes through
 * queryLinkMappingConfigCache, which reads each configuration from a shared distributed cache
 * under a "link_" key and loads from the database only the ids that miss or fail to deserialize.
 * initAttrLinkMapping picks the configurations that apply to each organization,
 * buildDynamicDictionary indexes their items by member number of one dimension, and checkIsMatch
 * tests an item against a row's dimension values. buildLinkDynamicEntry then clones the source row
 * into a linked entry with scaled amounts. Cached entries are removed through
 * clearLinkMappingConfigCache.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.business.adjust.model.scope.FilterCondition;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.enums.AdjustLinkageTypeEnum;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class AdjustLinkMappingHelper {


    /**
     * Prefix of every per-configuration cache key; clearing with a null id list removes all keys
     * that start with it.
     */
    private static final String               LINKCACHE_PREFIX = "link_";
    /**
     * Shared distributed cache that holds each configuration as a serialized string, so all nodes
     * read the same copy.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("emr_linkconfigCache", new DistributeCacheHAPolicy(true, true));
    public static final  String               CACHE_LINKMAPPINGBASEINFO = "CACHE_LINKMAPPINGBASEINFO";

    //允许设置的默认最优
    private static final List<DimTypeEnum> DEFAULT_BESTDIMS_INDEX = Collections.unmodifiableList(Arrays.asList(
            DimTypeEnum.Account, DimTypeEnum.AuditTrail, DimTypeEnum.InternalCompany
    ));

    //不支持作为联动维度索引的类型
    public static final  List<DimTypeEnum> NOSUPPORT_LINKDIM_INDEX = Collections.unmodifiableList(Arrays.asList(
            DimTypeEnum.Entity, //主体无需作为
            DimTypeEnum.Route, DimTypeEnum.From,
            DimTypeEnum.Currency, DimTypeEnum.Process, DimTypeEnum.Scenario,
            DimTypeEnum.Year, DimTypeEnum.Period));

    /**
     * Joined with a business model id by buildLinkMappingConfigCacheKey, for example bizModelId
     * 100 gives "linkconfig_100".
     */
    public static final String LINK_CONFIG_CACHE_KEY = "linkconfig";

    /**
     * Maps dimension number to dimension id for each business-model dimension whose type is not in
     * NOSUPPORT_LINKDIM_INDEX; Collectors.toMap throws IllegalStateException if two dimensions
     * share a number.
     */
    public static Map<String, Long> queryLinkDetailDimensionMap(Long modelId, Long bizModelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        return modelCache.getBizModelById(bizModelId)
                .getBizModelDimCollection()
                .stream()
                .filter(p -> !NOSUPPORT_LINKDIM_INDEX.contains(p.getDimType()))
                .collect(Collectors.toMap(IBaseBizModelDim::getNumber, IBaseBizModelDim::getDimensionId));
    }

    /**
     * Each scope whose dimension exists in the business model becomes one 【dimension!members】
     * block, so two scopes give two blocks run together; scopes with an unknown dimension are
     * skipped and a null collection gives "".
     */
    public static String toPlantStringDimMemScopeMap(Collection<DimensionVersionScope> dimensionVersionScopes, ShowTypeEnum showType) {
        if (dimensionVersionScopes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DimensionVersionScope rowData : dimensionVersionScopes) {
            IBizModelDim dimensionBean = EpbsModelCacheHelper.get(rowData.getModelId()).getBizModelById(rowData.getBizModelId()).getBizModelDim(rowData.getDimensionId());
            if (dimensionBean != null) {
                sb.append("【");
                sb.append(AdjustCommonUtil.getShowText(showType, dimensionBean.getNumber(), dimensionBean.getNameString()));
                sb.append("!");
                sb.append(rowData.toPlantString(showType));
                sb.append("】");
            }
        }
        return sb.toString();
    }

    /**
     * The model and bizmodel conditions are appended to the caller's builder, so a passed builder
     * is changed; a null builder is replaced by an empty one and so matches every configuration of
     * the model.
     */
    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByQFBuilder(Long modelId, Long bizModelId, QFBuilder qfBuilder) {
        if (qfBuilder == null) {
            qfBuilder = new QFBuilder();
        }
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("bizmodel", "=", bizModelId);
        // Primary keys come back untyped and are converted to Long, which is the key type of the
        // returned map.
        List<Long> linkConfigPks = QueryServiceHelper.queryPrimaryKeys("emr_linkmappingentity",
                        qfBuilder.toArray(), null, -1)
                .stream().map(IDUtils::toLong2).collect(Collectors.toList());
        return queryLinkMappingConfigByIds(modelId, bizModelId, linkConfigPks);
    }

    public static LinkageConfiguration queryLinkMappingConfigById(Long modelId, Long bizModelId, Long linkConfigPk) {
        // Skips the empty check of queryLinkMappingConfigByIds; the result is null when the id is
        // neither cached nor found in the database.
        return queryLinkMappingConfigCache(modelId, bizModelId, Collections.singletonList(linkConfigPk)).get(linkConfigPk);
    }

    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByIds(Long modelId, Long bizModelId, Collection<Long> linkConfigPks) {
        // A null or empty id collection returns an empty map without touching the cache or the
        // database.
        if (CollectionUtil.isEmpty(linkConfigPks)) {
            return Collections.emptyMap();
        }
        return queryLinkMappingConfigCache(modelId, bizModelId, linkConfigPks);
    }


    /**
     * Two phases: fill resultMap from the cache, then load the remaining ids from the database,
     * build them and write them back to the cache.
     */
    private static Map<Long, LinkageConfiguration> queryLinkMappingConfigCache(Long modelId, Long bizModelId, Collection<Long> linkConfigPks) {
        Map<Long, LinkageConfiguration> resultMap = new ConcurrentHashMap<>(16);
        //优先从redis中获取，缓存缺失或无法反序列化的再从数据库加载
        Set<Long> needCacheIds = linkConfigPks.parallelStream().filter(pk -> {
            String templateSerial = (String) getLinkAppCache().get(buildLinkAppCacheKey(pk));
            if (StringUtils.isEmpty(templateSerial)) {
                return true;
            }
            try {
                resultMap.put(IDUtils.toLong2(pk), (LinkageConfiguration) ObjectSerialUtil.deSerializedBytes(templateSerial));
                return false;
            } catch (Throwable t) {
                return true;
            }
        }).collect(Collectors.toSet());

        if (CollectionUtils.isNotEmpty(needCacheIds)) {
            // Loads all missed ids in one call; an id with no database record is absent from the
            // result map.
            DynamicObject[] linkConfigs = BusinessDataServiceHelper.load(needCacheIds.toArray(), BusinessDataServiceHelper.newDynamicObject("emr_linkmappingentity").getDynamicObjectType());
            for (DynamicObject data : linkConfigs) {
                LinkageConfiguration config = new LinkageConfiguration();
                config.setId(data.getLong("id"));
                LinkageMappingBaseInfo baseInfo = new LinkageMappingBaseInfo();
                baseInfo.setId(data.getLong("id"));
                baseInfo.setModelId(modelId);
                baseInfo.setBizModelId(bizModelId);
                baseInfo.setNumber(data.getString("number"));
                baseInfo.setName(data.getLocaleString("name"));
                baseInfo.setStatus(data.getString("status"));
                // Only the second element of the resolved effective-period pair is stored.
                baseInfo.setEffectivePeriods(EffectiveYearPeriodUtils.resolveEffectivePeriod(data.getDynamicObjectCollection("effective"), false).p2);
                baseInfo.setScenarioScope(resolveScenarioScope(modelId, bizModelId, data.getDynamicObjectCollection("scenarios")));
                baseInfo.setProcessScope(resolveProcessScope(modelId, bizModelId, data.getDynamicObjectCollection("applyprocess")));
                baseInfo.setEntityScopes(resolveEntityScope(modelId, bizModelId, data.getDynamicObjectCollection("applyentity")));
                config.setBaseInfo(baseInfo);
                LinkageItem item = null;
                for (DynamicObject itemDyn : data.getDynamicObjectCollection("linkmapping")) {
                    item = new LinkageItem();
                    item.setPkId(itemDyn.getLong("id"));
                    item.setTemplateId(itemDyn.getLong("template.id"));
                    item.setGroupNum(itemDyn.getString("groupnum"));
                    item.setOperator(itemDyn.getString("operator"));
                    // Any linkage type other than the TAR type value, including null, is treated
                    // as SRC.
                    item.setLinkageType(AdjustLinkageTypeEnum.TAR.getType().equals(itemDyn.getString("linkagetype")) ? AdjustLinkageTypeEnum.TAR : AdjustLinkageTypeEnum.SRC);
                    item.setWeight(itemDyn.getInt("weight"));
                    for (DynamicObject detaildim : itemDyn.getDynamicObjectCollection("detaildim")) {
                        // Detail rows are grouped by dimension id, so an item holds one scope per
                        // dimension and each detail row adds one member range to it.
                        DimensionVersionScope dimensionVersionScope = item.getDimMemSelectRangeMap().computeIfAbsent(detaildim.getLong("dimension.id"), aLong -> new DimensionVersionScope(modelId, bizModelId, detaildim.getLong("dimension.id")));
                        EpbsSelectedMember dimMember = new EpbsSelectedMember();
                        dimMember.setFilterCondition(detaildim.getString("filtercondition"));
                        dimMember.setPropId(detaildim.getLong("prop.id"));
                        dimMember.setDimId(detaildim.getLong("dimension.id"));
                        dimMember.setScope(detaildim.getInt("range"));
                        dimMember.setId(detaildim.getLong("memid"));
                        // Type "1" marks a plain member selection with no property id, and "2" a
                        // selection by property.
                        dimMember.setType(IDUtils.isNull(dimMember.getPropId()) ? "1" : "2");
                        dimensionVersionScope.addDimeMemRange(dimMember, ApplyTypeEnum.getByType(detaildim.getString("except")));
                    }
                    config.addLinkageItem(item);
                }
                resultMap.put(config.getId(), config);
                //联动配置存入redis
                getLinkAppCache().put(buildLinkAppCacheKey(config.getId()), ObjectSerialUtil.toByteSerialized(config));
            }
        }
        return resultMap;
    }

    private static DistributeSessionlessCache getLinkAppCache() {
        return redisCache;
    }

    /**
     * For example link id 123 gives the key "link_123".
     */
    private static String buildLinkAppCacheKey(Object linkId) {
        return LINKCACHE_PREFIX + linkId;
    }

    /**
     * A null collection removes every key with the link prefix; a non-null collection removes only
     * those ids, so an empty collection removes nothing.
     */
    public static void clearLinkMappingConfigCache(Collection<Long> linkIds) {
        if (linkIds == null) {
            List<String> keys = getLinkAppCache().getKeysWithPrefix(LINKCACHE_PREFIX);
            if (keys != null) {
                keys.forEach(key -> getLinkAppCache().remove(key));
            }
        } else {
            linkIds.forEach(linkId -> getLinkAppCache().remove(buildLinkAppCacheKey(linkId)));
        }
    }

    public static String buildLinkMappingConfigCacheKey(Long bizModelId) {
        return LINK_CONFIG_CACHE_KEY + "_" + bizModelId;
    }


    /**
     * 按组织编码汇总适用的联动配置（需满足适用情景、生效期间及适用组织）
     */
    public static HashMultimap<String, Long> initAttrLinkMapping(Long modelId, Long bizModelId, Long sceneId, Long yearId, Long periodId, long entityDimensionId, Set<String> orgNumbers, Collection<LinkageConfiguration> linkMappingHeadList) {
        // Blank and null numbers are removed from the caller's set itself, and the empty check
        // below runs after that removal.
        if (orgNumbers != null) {
            orgNumbers.remove("");
            orgNumbers.remove(null);
        }
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return HashMultimap.create();
        }
        if (CollectionUtils.isEmpty(linkMappingHeadList)) {
            return HashMultimap.create();
        }
        HashMultimap<String, Long> result = HashMultimap.create();
        FilterCondition filterCondition = new FilterCondition();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // One filter condition carrying the organization structure for this scene, year and period
        // is shared by every configuration and organization tested below.
        filterCondition.setOrgStructParam(new FilterOrgStructParam(modelId, bizModelBean.getBizModelDomainId(), entityDimensionId, sceneId, yearId, periodId));
        for (LinkageConfiguration head : linkMappingHeadList) {
            // Scene and period are checked first, so the per-organization test runs only for
            // configurations that pass both.
            if (!head.getBaseInfo().isApplyScene(sceneId)) {
                continue;
            }
            if (!head.getBaseInfo().isEffectivePeriod(yearId, periodId)) {
                continue;
            }
            for (String orgNumber : orgNumbers) {
                if (head.getBaseInfo().isApplyEntity(entityDimensionId, filterCondition, orgNumber)) {
                    // The multimap keeps a set of configuration ids per organization number, so a
                    // repeated pair is stored once.
                    result.put(orgNumber, head.getId());
                }
            }
        }
        return result;
    }


    /**
     * The process dimension id is read from the first row only, and every row is added to that one
     * scope; a missing or unknown except flag defaults to APPLICABLE.
     */
    private static DimensionVersionScope resolveProcessScope(Long modelId, Long bizModelId, DynamicObjectCollection applyProcess) {
        if (applyProcess == null || applyProcess.isEmpty()) {
            return null;
        }
        Long dimId = DynUtils.getBaseId("addDynamicObject", applyProcess.get(0), "processmeb.dimension");
        DimensionVersionScope scope = new DimensionVersionScope(modelId, bizModelId, dimId);
        for (DynamicObject dy : applyProcess) {
            ApplyTypeEnum applyTypeEnum = ApplyTypeEnum.getByType(dy.getString("isexceptpro"));
            scope.addDimeMemRange(dy.getLong("processmeb.id"), dy.getInt("proscope"), applyTypeEnum == null ? ApplyTypeEnum.APPLICABLE : applyTypeEnum);
        }
        return scope;
    }

    /**
     * Built like the process scope: the dimension comes from the first row, and rows with no
     * recognised except flag count as APPLICABLE.
     */
    private static DimensionVersionScope resolveScenarioScope(Long modelId, Long bizModelId, DynamicObjectCollection scenarios) {
        if (scenarios == null || scenarios.isEmpty()) {
            return null;
        }
        Long dimId = DynUtils.getBaseId("addDynamicObject", scenarios.get(0), "scenariomeb.dimension");
        DimensionVersionScope scope = new DimensionVersionScope(modelId, bizModelId, dimId);
        for (DynamicObject dy : scenarios) {
            ApplyTypeEnum applyTypeEnum = ApplyTypeEnum.getByType(dy.getString("isexcept"));
            scope.addDimeMemRange(dy.getLong("scenariomeb.id"), dy.getInt("scenarioscope"), applyTypeEnum == null ? ApplyTypeEnum.APPLICABLE : applyTypeEnum);
        }
        return scope;
    }

    /**
     * Rows are grouped by entity dimension id, giving one scope per dimension; an empty or null
     * collection returns an empty list rather than null.
     */
    private static List<DimensionVersionScope> resolveEntityScope(Long modelId, Long bizModelId, DynamicObjectCollection applyentity) {
        List<DimensionVersionScope> result = new ArrayList<>(16);
        if (applyentity == null || applyentity.isEmpty()) {
            return result;
        }
        Map<Long, List<DynamicObject>> dimId2Scopes = applyentity.stream().collect(Collectors.groupingBy(e -> DynUtils.getBaseId("addDynamicObject", e, "entitymeb.dimension.id")));
        dimId2Scopes.forEach((dimId, list) -> {
            DimensionVersionScope scope = new DimensionVersionScope(modelId, bizModelId, dimId);
            for (DynamicObject dy : list) {
                ApplyTypeEnum applyTypeEnum = ApplyTypeEnum.getByType(dy.getString("entityisexcept"));
                scope.addDimeMemRange(dy.getLong("entitymeb.id"), dy.getInt("entityrange"), applyTypeEnum == null ? ApplyTypeEnum.APPLICABLE : applyTypeEnum);
            }
            result.add(scope);
        });
        return result;
    }

    /**
     * 构建动态字典（成员编码 -> 联动配置ID -> 联动项）
     */
    public static Table<String, Long, List<LinkageItem>> buildDynamicDictionary(IBizModelDim dynamicIndex, Collection<LinkageConfiguration> linkageConfigurations, boolean isOnlySrc) {
        Table<String, Long, List<LinkageItem>> dynamicDictionary = HashBasedTable.create();
        if (dynamicIndex == null) {
            return dynamicDictionary;
        }
        for (LinkageConfiguration  linkageConfiguration :linkageConfigurations){
            for (LinkageItem linkageItem : linkageConfiguration.getItemList()){
                if(isOnlySrc && linkageItem.getLinkageType() != AdjustLinkageTypeEnum.SRC){
                    continue;
                }
                DimensionVersionScope dimensionsScope =  linkageItem.getDimensionVersionScope(dynamicIndex.getDimensionId());
                if(dimensionsScope == null){continue;}
                // The scope is resolved with no filter condition; two items of configuration 7
                // that both cover member "A" end up together in cell ("A", 7).
                for(String member: dimensionsScope.getResolveScopeMemNumSet(null)){
                    List<LinkageItem> linkageItems = dynamicDictionary.get(member, linkageConfiguration.getId());
                    if (linkageItems == null) {
                        linkageItems = Lists.newArrayList();
                        dynamicDictionary.put(member, linkageConfiguration.getId(), linkageItems);
                    }
                    linkageItems.add(linkageItem);
                }
            }
        }
        return dynamicDictionary;
    }

    /**
     * 判断受控维度是否都已匹配
     */
    public static boolean checkIsMatch(FilterCondition filterCondition, LinkageItem linkageItem, List<IBizModelDim> toCheckDimList, Function<IBizModelDim,String> dimValueFunc) {
        if(CollectionUtil.isEmpty(toCheckDimList)){
            return true;
        }
        if (linkageItem == null) {
            return false;
        }
        //检查是否以及匹配所有被比较维度
        for (IBizModelDim dim : toCheckDimList) {
            DimensionVersionScope dimensionScope = linkageItem.getDimensionVersionScope(dim.getDimensionId());
            if (dimensionScope != null) {
                String memNum = dimValueFunc.apply(dim);
                // A row with no value on a dimension the item constrains never matches.
                if (StringUtils.isEmpty(memNum)) {
                    return false;
                }
                if (!dimensionScope.containsNum(filterCondition, memNum)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 构造动态实体
     */
    public static DynamicObject buildLinkDynamicEntry(long modelId, long bizModelId,LinkageConfiguration head, LinkageItem item, IDynamicRow rowBean,int srcLinkCount) {
        DynamicObject copy = DynUtils.convertCloneDynamicObject(AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId), rowBean);
        if (copy != null) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            item.getDimMemSelectRangeMap().forEach((dimId, scope) -> {
                DimensionBean dimensionBean = modelCache.getDimensionById(dimId);
                String dimFieldName = AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber());
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId,dimensionBean.getNumber(), rowBean.getBaseDataId(dimFieldName));
                // A scope with no range fixes the field to its first selected member; otherwise
                // the source member is kept only if the scope contains its number.
                if(scope.isNotScope()){
                    copy.set(dimFieldName,scope.getSelectRangeList().get(0).getId());
                }else if (!scope.containsNum(null, memberBean.getNumber())) {
                    //如果原数据的维度在当前维度中不存在则重置为null
                    copy.set(dimFieldName, null);
                }
            });
            // Operator "2" negates and any other value keeps the sign; weight is a percentage, so
            // weight 50 with operator "2" turns debit 200 into -100 at scale 15.
            BigDecimal operator = new BigDecimal(item.getOperator().equals("2") ? -1 : 1);
            BigDecimal weight = new BigDecimal(item.getWeight()).divide(new BigDecimal(100));
            copy.set("debit", rowBean.getBigDecimal("debit").multiply(weight).multiply(operator).setScale(15, RoundingMode.HALF_UP));
            copy.set("credit", rowBean.getBigDecimal("credit").multiply(weight).multiply(operator).setScale(15, RoundingMode.HALF_UP));
            //重新计算
            copy.set("summoney", AdjustCommonUtil.handleSummoney(copy.getBigDecimal("debit"), copy.getBigDecimal("credit")));
            // A source row with dseq "3" and srcLinkCount 1 gives "3-1", which keeps linked
            // entries distinct under one main entry.
            copy.set("dseq", rowBean.getString("dseq") + "-" + srcLinkCount);
            copy.set("showseq", srcLinkCount);
            copy.set("linksource", head.getId());
            String description = rowBean.getString("description");
            // The localized suffix carries the configuration name and is added in parentheses
            // after an existing description, or used alone when the description is empty.
            String linkDescription = String.format(ResManager.loadKDString("%s_联动分录","AdjustLinkMappingHelper_1", "epm-emr-business", new Object[0]),head.getBaseInfo().getNameString());
            if (StringUtils.isEmpty(description)) {
                copy.set("description", linkDescription);
            } else {
                copy.set("description", description + "(" + linkDescription + ")");
            }
            copy.set("islink", "1");
            //添加主分录Id用于判断是否已删除
            copy.set("mainentry", rowBean.getLong("id"));
        }
        return copy;
    }

    /**
     * 寻找待检测的维度
     *    默认取最优默认展示的维度加上此模型上所有支持联动的常规维度
     */
    public static List<IBizModelDim> findToCheckDimList(long modelId, long bizModelId) {
        Map<String, IBizModelDim> bizModelDimMap = new LinkedHashMap<>(16);
        for (DimTypeEnum dimType : DEFAULT_BESTDIMS_INDEX) {
            List<IBizModelDim> bizDims = AdjustMainDimProvider.getDimByDimType(modelId, bizModelId, dimType);
            bizDims.forEach(p -> {
                bizModelDimMap.put(p.getNumber(), p);
            });
        }
        //获取模型下所有的常规维度
        for (BizModelFieldBean bizModelFieldBean : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelFieldMap().values()) {
            if(NOSUPPORT_LINKDIM_INDEX.contains(bizModelFieldBean.getDimType())){
                continue;
            }
            bizModelDimMap.put(bizModelFieldBean.getNumber(),bizModelFieldBean);
        }
        return new ArrayList<>(bizModelDimMap.values());
    }
}
