/*
 * Static helpers used around rule execution and maintenance. They validate run parameters: entity,
 * year and period members are required, data locks are checked, and the entities must share one
 * default currency. They also build rule instances through EmrRulesFactory, resolve rule category
 * paths and reference conflicts, and write data trace logs. Other helpers clear or read model data
 * inside a rule scope, edit row values and open the field scope selection form. The methods share
 * no state; each reads model metadata from the Emr/Epbs caches or queries the rule tables
 * directly. checkCurrency rewrites the DC currency entry of the parameter map in place, so
 * anything that reads the parameters afterwards sees the resolved currency.
 */
package kd.epm.emr.business.rules.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.emr.business.rules.scriptrule.models.ScriptCellSet;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * @apiNote 规则公共帮助类
 */
public class RuleHelper {
    public static final String FID = "fid";

    /**
     * Rejects a rule run unless three conditions hold: the common parameters name a member for at
     * least one entity dimension of the domain, they name the year and period dimensions, and none
     * of those entity/year/period combinations is data-locked. It returns normally only when every
     * check passes.
     */
    public static void checkRuleParam(long modelId, long domainId, @Nullable BizRuleExecParam ruleParam) {
        if (ruleParam == null || ruleParam.getCommonParam() == null || ruleParam.getCommonParam().getParams() == null || ruleParam.getCommonParam().getParams().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("规则参数必须包含主体、财年和期间，请检查参数。", "RuleHelper_1", "epm-emr-business"));
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        List<DimensionBean> entityDims = new ArrayList<>(16);
        String yearDimNum = null;
        String periodDimNum = null;
        // Scans the domain's dimensions. Every Entity dimension is kept, but if several dimensions
        // share the Year or Period type, the last one seen wins.
        for (Long dimId : emrModelCache.getBizModelDomainById(domainId).getDimensions()) {
            DimensionBean dimension = emrModelCache.getDimensionById(dimId);
            DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
            if (DimTypeEnum.Entity == dimTypeEnum) {
                entityDims.add(dimension);
            }
            if (DimTypeEnum.Year == dimTypeEnum) {
                yearDimNum = dimension.getNumber();
            }
            if (DimTypeEnum.Period == dimTypeEnum) {
                periodDimNum = dimension.getNumber();
            }
        }
        // The domain itself must define at least one entity dimension plus a year and a period
        // dimension before the parameters are looked at.
        if (CollectionUtils.isEmpty(entityDims) || StringUtils.isBlank(yearDimNum) || StringUtils.isBlank(periodDimNum)) {
            throw new KDBizException(ResManager.loadKDString("没有找到主体、财年和期间的维度编码，请检查管控维度。", "RuleHelper_2", "epm-emr-business"));
        }
        // 规则参数entity
        List<Pair<Long, Pair<Long, String>>> entityParams = entityDims.stream()
                .filter(e -> ruleParam.getCommonParam().getParams().get(e.getNumber()) != null
                        && IDUtils.isNotNull(ruleParam.getCommonParam().getParams().get(e.getNumber()).p1))
                .map(e -> Pair.onePair(e.getId(), ruleParam.getCommonParam().getParams().get(e.getNumber())))
                .collect(Collectors.toList());
        Pair<Long, String> year = ruleParam.getCommonParam().getParams().get(yearDimNum);
        Pair<Long, String> period = ruleParam.getCommonParam().getParams().get(periodDimNum);

        // entityParams keeps only entity dimensions whose parameter has a non-null member id. For
        // example, two entity dimensions with only one filled still pass with that one. Year and
        // period must each be present with a non-null id.
        if (CollectionUtils.isEmpty(entityParams) || year == null || IDUtils.isNull(year.p1) || period == null || IDUtils.isNull(period.p1)) {
            throw new KDBizException(ResManager.loadKDString("规则参数必须包含主体、财年和期间，请检查参数完整性。", "RuleHelper_3", "epm-emr-business"));
        }
        // The lock query covers the one year, the one period and, per entity dimension, the one
        // chosen member, so a single service call answers every combination checked below.
        DataLockDto param = new DataLockDto(modelId, domainId);
        param.setFyIds(Lists.newArrayList(year.p1));
        param.setPeriodIds(Lists.newArrayList(period.p1));
        for (Pair<Long, Pair<Long, String>> item : entityParams) {
            param.addOrgIds(item.p1, Lists.newArrayList(item.p2.p1));
        }
        DataLockResult lockResult = DataLockServiceHelper.getLockData(param);
        for (Pair<Long, Pair<Long, String>> entityParam : entityParams) {
            // The first locked entity stops the run. The message shows the entity, year and period
            // names taken from the second values of the parameter pairs.
            if (lockResult.check(year.p1, period.p1, entityParam.p2.p1)) {
                throw new KDBizException(ResManager.loadKDString("主体：%1$s，财年：%2$s，期间：%3$s已经被锁定，不允许运行规则。"
                        , "RuleHelper_4", "epm-emr-business", entityParam.p2.p2, year.p2, period.p2));
            }
        }
    }

    /**
     * Tells whether a rule's stored content mentions the field id. For the share and PC-calc
     * config types, the content is treated as Base64-serialized GZIP bytes and searched after
     * decompression; if decoding throws, the raw string is searched instead. Empty content yields
     * false.
     */
    public static boolean quoteField(String json, String fieldId, String ruleType) {
        if (StringUtils.isEmpty(json)) {
            return false;
        }
        if (ruleType.equals(RuleTypeEnum.CONFIG_SHARE.getValue())
                || ruleType.equals(RuleTypeEnum.CONFIG_PCCALC.getValue())) {
            try {
                return GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(json)).contains(fieldId);
            } catch (Exception e) {
                return json.contains(fieldId);
            }
        } else {
            return json.contains(fieldId);
        }
    }

    /**
     * Batch form of the check above. It returns, in input order, the subset of the given ids whose
     * decimal text occurs in the content, using the same decode-then-fallback rule. Empty content
     * yields an empty list.
     */
    public static List<Long> quoteField(String json, List<Long> fieldId, String ruleType) {
        if (StringUtils.isEmpty(json)) {
            return new ArrayList<>(0);
        }
        if (ruleType.equals(RuleTypeEnum.CONFIG_SHARE.getValue())
                || ruleType.equals(RuleTypeEnum.CONFIG_PCCALC.getValue())) {
            try {
                String uncompressed = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(json));
                return fieldId.stream().filter(id -> uncompressed.contains("" + id)).collect(Collectors.toList());
            } catch (Exception e) {
                return fieldId.stream().filter(id -> json.contains("" + id)).collect(Collectors.toList());
            }
        } else {
            return fieldId.stream().filter(id -> json.contains("" + id)).collect(Collectors.toList());
        }
    }

    /**
     * Serializes the object to JSON and returns it GZIP-compressed and Base64-encoded as one
     * string.
     */
    public static String zipObject(Object object) {
        return GZIPUtils.zipAndBase64(JSONUtils.toString(object));
    }

    /**
     * Finds the entity member that the change-type helper reports as effective for
     * fromEntityMemberNumber under the given scenario, year and period. It then returns the number
     * of the member that AdjustCommonUtil.getParentDirectChild picks for entityMemberId and that
     * effective member, or an empty string when it picks none.
     */
    public static String getRouteDimensionMember(long modelId, long domainId, long entityDimensionId, long scenarioId, long yearId, long periodId, long fromEntityDimensionId, long entityMemberId, String fromEntityMemberNumber) {
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, domainId, entityDimensionId, scenarioId, yearId, periodId);
        Long entityMemberByFromEntityMember = InvChangeTypeHelper.queryEffectiveOrg(filterOrgStructParam, entityMemberId, fromEntityMemberNumber, false);
        MemberBean member1 = EpbsMemberCacheHelper.get(modelId, entityDimensionId).getMember(entityMemberId);
        MemberBean member2 = EpbsMemberCacheHelper.get(modelId, fromEntityDimensionId).getMember(entityMemberByFromEntityMember);
        return Optional.ofNullable(AdjustCommonUtil.getParentDirectChild(member1, member2)).map(BaseBean::getNumber).orElseGet(() -> "");
    }

    /**
     * All createRules overloads and createRuleScript hand straight to the EmrRulesFactory
     * singleton. They differ only in how the rule is obtained: loaded by id, loaded by id with a
     * debug flag, built from script content, or built from explicit header fields.
     */
    public static Rules createRules(long modelId, long ruleId) {
        return EmrRulesFactory.getInstance().createRule(modelId, ruleId);
    }

    public static Rules createRules(long modelId, Long ruleId, boolean isDebug) {
        return EmrRulesFactory.getInstance().createRule(modelId, ruleId, isDebug);
    }

    public static Rules createRules(long modelId, long domainId, String content) {
        return EmrRulesFactory.getInstance().createRule(modelId, domainId, content);
    }

    public static Rules createRules(long id, Long modelId, Long domainId, String number, int seq, int type) {
        return EmrRulesFactory.getInstance().createRule(id, modelId, domainId, number, seq, type);
    }

    /**
     * Maps each rule id to a readable category path. The category long number is split on '!',
     * every part is looked up by number in one batch query, and the found names are joined with
     * '/'. For example, three parts whose names are N1, not found and N3 give 'N1/N3'.
     */
    public static Map<Long, String> getRuleCategoryDetailByIds(Collection<Long> ruleIds) {
        DynamicObjectCollection ruleObjects = QueryServiceHelper.query("emr_rule_entity", "id,rulecategory.longnumber", new QFilter[]{new QFilter("id", "in", ruleIds)});
        Set<String> allNumbers = new HashSet<>();
        Map<Long, String> ruleIdToLongNumberMap = new HashMap<>();
        for (DynamicObject obj : ruleObjects) {
            Long ruleId = obj.getLong("id");
            String longNumber = obj.getString("rulecategory.longnumber");
            // Rules whose category has no long number are left out of the result entirely rather
            // than mapped to an empty path.
            if (longNumber != null && !longNumber.isEmpty()) {
                ruleIdToLongNumberMap.put(ruleId, longNumber);
                String[] numberParts = longNumber.split("!");
                Collections.addAll(allNumbers, numberParts);
            }
        }
        // With no usable long number at all there is nothing to look up, so the second query is
        // skipped.
        if (allNumbers.isEmpty()) {
            return Collections.emptyMap();
        }

        // 批量查询所有number对应的name
        DynamicObjectCollection categoryObjects = QueryServiceHelper.query("emr_rule_category", "id,number,name", new QFilter[]{new QFilter("number", "in", allNumbers)});
        // If two category rows share a number, the first name read is kept instead of the
        // collector throwing on the duplicate key.
        Map<String, String> numberToNameMap = categoryObjects.stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d.getString("name"), (existing, replacement) -> existing));

        // 构建结果：使用longnumber生成name路径
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(ruleIdToLongNumberMap.size());
        for (Map.Entry<Long, String> entry : ruleIdToLongNumberMap.entrySet()) {
            Long ruleId = entry.getKey();
            String longNumber = entry.getValue();

            String[] numberParts = longNumber.split("!");
            StringBuilder categoryPath = new StringBuilder();

            for (String part : numberParts) {
                String name = numberToNameMap.get(part);
                // Parts with no matching category are skipped without leaving an empty segment, so
                // a rule whose parts all miss maps to an empty string.
                if (name != null) {
                    if (categoryPath.length() > 0) {
                        categoryPath.append("/");
                    }
                    categoryPath.append(name);
                }
            }

            resultMap.put(ruleId, categoryPath.toString());
        }

        return resultMap;
    }

    /**
     * Resolves the placeholder currency 'DC' to the entities' default currency. It looks for a
     * parameter on a Currency dimension whose member number is 'DC'; if there is none, nothing
     * changes. Otherwise each Entity parameter's member is checked for a default currency: members
     * without one are ignored, two different defaults raise an error, and a single default
     * replaces the DC pair's id and number.
     */
    public static void checkCurrency(BizRuleExecParam.BizRuleExecCommonParam bizRuleExecCommonParam, long modelId) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        Function<BizRuleExecParam.BizRuleExecCommonParam, Map.Entry<String, Pair<Long, String>>> getDcEntry = (param) -> {
            if (param == null) {
                return null;
            }
            // findFirst means that if several DC currency parameters exist, only the first one met
            // in the map's iteration order is rewritten.
            return param.getParams().entrySet().stream()
                    .filter(pairEntry -> {
                        DimensionBean dimension = epbsModelCache.getDimension(pairEntry.getKey());
                        return dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Currency
                                && "DC".equals(pairEntry.getValue().p2);
                    }).findFirst()
                    .orElseGet(() -> null);
        };

        Function<Long, EpbsMemberCache> getEpbsMemberCache = (dimensionId) -> EpbsMemberCacheHelper.get(modelId, dimensionId);
        Map.Entry<String, Pair<Long, String>> pairEntry = getDcEntry.apply(bizRuleExecCommonParam);
        if (pairEntry != null) {
            // 记录已遍历过的币种 key:币种编码，value:主体维度名称,主体名称
            Map<String, Pair<String, String>> cur2Entity = new LinkedHashMap<>();
            // cur2Entity is insertion-ordered and keeps only the first entity seen per currency
            // number, so its size counts distinct default currencies.
            MemberBean defCurrency = null;
            for (Map.Entry<String, Pair<Long, String>> entry : bizRuleExecCommonParam.getParams().entrySet()) {
                String key = entry.getKey();
                Pair<Long, String> value = entry.getValue();
                DimensionBean dimension = epbsModelCache.getDimension(key);
                if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Entity) {
                    // 获取主体的默认币种
                    EpbsMemberCache epbsMemberCache = getEpbsMemberCache.apply(dimension.getId());
                    MemberBean memberBean = epbsMemberCache.getMember(value.p1);
                    MemberBean memberCurrency = memberBean.getDefCurrencyBean();
                    if (Objects.isNull(memberCurrency)) {
                        continue;
                    }
                    defCurrency = memberCurrency;
                    // 判断是否是同一个币种：如果不是同一个币种 则出错提醒；
                    cur2Entity.putIfAbsent(defCurrency.getNumber(), Pair.onePair(dimension.getNameString(), memberBean.getNameString()));
                    // A size above one means a second distinct currency was found. For example,
                    // entity dimension D1 member M1 in CNY followed by D2 member M2 in USD yields
                    // the message arguments D1, M1, D2, M2.
                    if (cur2Entity.size() > 1) {
                        Object[] messageParams = cur2Entity.values().stream()
                                .flatMap(pair -> Stream.of(pair.p1, pair.p2))
                                .toArray();
                        throw new KDBizException(ResManager.loadKDString("主体维度“%1$s”的“%2$s”成员和主体维度“%3$s”的“%4$s”成员的默认币不一致。", "RuleHelper_5", "epm-emr-business",
                                messageParams));
                    }
                }
            }
            // setValue on the entry taken from the parameters' entry set is how the resolved pair
            // reaches the parameter map. If no entity had a default currency, the DC pair stays as
            // it was.
            if (Objects.nonNull(defCurrency)) {
                pairEntry.setValue(Pair.onePair(defCurrency.getId(), defCurrency.getNumber()));
            }
        }
    }

    public static void checkCurrency(BizRuleExecParam commonParam, long modelId) {
        checkCurrency(commonParam.getCommonParam(), modelId);
    }

    /**
     * Adapter for the RuleExecParam type. It copies every pair into a fresh BizRuleExecParam, runs
     * the check there, then copies all pairs back with putAll so a rewritten DC entry lands in the
     * original map.
     */
    public static void checkCurrency(RuleExecParam.RuleExecCommonParam ruleExecCommonParam, long modelId) {
        BizRuleExecParam commonParam = new BizRuleExecParam();
        ruleExecCommonParam.getParams().forEach((k, v) -> {
            commonParam.addCommonParamPair(k, v.p1, v.p2);
        });
        checkCurrency(commonParam, modelId);
        ruleExecCommonParam.getParams().putAll(commonParam.getCommonParam().getParams());
    }

    /**
     * Builds the error text for deleting rule categories. There is one line per given category
     * that some rule task references, listing the category number and name and the distinct
     * referencing tasks as number_name joined by a full-width comma. An empty string means no
     * reference blocks the delete.
     */
    public static String checkDeleteRuleCategory(Collection<Long> catalogIdsWithChild) {
        Set<Long> selectedIds = new HashSet<>(catalogIdsWithChild);
        Map<Long, List<DynamicObject>> ruleTaskMap = RuleTaskHelper.getRefTaskDynsMap(selectedIds);
        if (!ruleTaskMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Only categories that actually have referencing tasks are fetched to label the lines;
            // a duplicate id keeps the later row.
            Map<Long, DynamicObject> categoryMap = QueryServiceHelper.query("emr_rule_category", "id,number,name",
                    new QFilter[]{new QFilter("id", "in", ruleTaskMap.keySet())})
                    .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e2));

            for (Map.Entry<Long, List<DynamicObject>> kv : ruleTaskMap.entrySet()) {
                Set<String> taskNames = kv.getValue().stream().map(e -> e.getString("number") + "_" + e.getString("name")).collect(Collectors.toSet());
                sb.append(ResManager.loadKDString("%1$s_%2$s：被规则任务“%3$s”引用，删除失败。", "RuleHelper_6", "epm-emr-business",
                        categoryMap.get(kv.getKey()).getString("number"),
                        categoryMap.get(kv.getKey()).getString("name"),
                        String.join("，", taskNames)));
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 保存数据痕迹日志
     *
     * @param list 痕迹参数
     */
    public static void saveDataTraceLog(List<Map<String, Object>> list, ComputingContext ctx) {
        // Each entry's RuleDataObject decides how the changed rows are found. A RuleComputeVO is
        // re-queried, a ScriptCellSet already carries its field-to-row map, and any other value
        // gets no 'fieldsMap'. The resulting map is stored back into the same entry, so the input
        // list is modified before the trace params are built below.
        for (Map<String, Object> map : list) {
            Object obj = map.get("RuleDataObject");
            List<Long> dataIds = new ArrayList<>(10);
            if (obj instanceof RuleComputeVO) {
                BizModelBean bizModelBean = (BizModelBean) map.getOrDefault("bean", ctx.getBizModelBean());
                // 获取最后一个度量
                List<String> fields = ((RuleComputeVO) obj).getJobs().stream().map(job -> {
                    String fField = job.getMetrics().get(job.getMetrics().size() - 1).substring(1);
                    return Optional.ofNullable(bizModelBean.getBizModelDim(fField)).map(IBaseBizModelDim::getNumber)
                            .orElseGet(() -> null);
                }).filter(Objects::nonNull).collect(Collectors.toList());
                RdQueryComInfo queryComInfo = new RdQueryComInfo(ctx.getModelId(), bizModelBean.getId());
                Map<String, Map<String, List<Object>>> filterMap = ((RuleComputeVO) obj).getFilterMap();

                // All filter entries are combined with AND into one filter. An empty filter map
                // leaves it null, and that null is passed on as the custom filter.
                EPDMFilter qfBuilder = null;
                for (Map.Entry<String, Map<String, List<Object>>> entry : filterMap.entrySet()) {
                    String field = entry.getKey();
                    Map<String, List<Object>> fieldFilter = entry.getValue();
                    for (Map.Entry<String, List<Object>> temp : fieldFilter.entrySet()) {
                        String link = temp.getKey();
                        List<Object> vals = temp.getValue();
                        if (qfBuilder == null) {
                            qfBuilder = new EPDMFilter(field, link, vals);
                        } else {
                            qfBuilder.and(new EPDMFilter(field, link, vals));
                        }
                    }
                }
                queryComInfo.setSelects(Collections.singletonList("id"));
                queryComInfo.setCustomFilter(qfBuilder);
                List<Long> ids = kd.epm.epbs.business.rules.support.RuleUtil.getRdRowIdsExcludeDynamicCalc(queryComInfo);

                dataIds.addAll(ids);
                // Every traced field gets its own copy of the same id set, because the query
                // returns rows for the whole filter, not per field.
                Map<String, Set<Long>> updateRowsFieldToIds = new HashMap<>(16);
                for (String field : fields) {
                    updateRowsFieldToIds.put(field, new HashSet<>(dataIds));
                }
                map.put("fieldsMap", updateRowsFieldToIds);

            } else if (obj instanceof ScriptCellSet) {
                Map<String, Set<Long>> updateRowsFieldToIds = ((ScriptCellSet) obj).getUpdateRowsFieldToRowIds();
                map.put("fieldsMap", updateRowsFieldToIds);
            }
        }

        List<TraceInfoParam> params = list.stream().map(li -> {
            // Entries are logged as L12 when the context has no event type. Each optional key is
            // copied only when present and is cast to its expected type, so a value of another
            // type fails with ClassCastException.
            TraceInfoParam param = new TraceInfoParam(ctx.getEventTypeEnum() == null ? EventTypeEnum.L12 : ctx.getEventTypeEnum());
            /**
             * key: 成员编码
             * value:业务全量id
             */
            param.setUpdateFieldMap(li.get("fieldsMap") == null ? null : (Map<String, Set<Long>>) li.get("fieldsMap"));
            param.setUserName(li.get("username") == null ? null : (String) li.get("username"));
            param.setOpDesc(li.get("opdesc") == null ? null : (String) li.get("opdesc"));
            param.setOpDate(li.get("opdate") == null ? null : (Date) li.get("opdate"));
            param.setTraceId(li.get("traceid") == null ? null : (String) li.get("traceid"));
            param.setOlapTraceId(li.get("olaptraceid") == null ? null : (String) li.get("olaptraceid"));
            param.setSourceId(li.get("eventsourceid") == null ? null : (Long) li.get("eventsourceid"));
            // A Long RuleDataObject is passed on as the old id; such entries never get a fieldsMap
            // from the loop above.
            if (li.get("RuleDataObject") instanceof Long) {
                param.setOldId(li.get("RuleDataObject"));
            }
            return param;
        }).collect(Collectors.toList());
        // All entries go to the trace helper in one call, in input order.
        DataTraceHelper.logDataTrace(params);
    }

    /**
     * Returns true for every dimension type except Entity.
     */
    public static boolean isParamNeedFilterDyn(BizModelDomainBean domainBean, DimTypeEnum dimTypeEnum) {
        return dimTypeEnum != DimTypeEnum.Entity;
    }

    /**
     * Returns the number and name of each rule id found in emr_rule_entity. Ids not found are
     * simply absent, and the returned map cannot be modified. Null or empty input returns an empty
     * map without querying.
     */
    public static Map<Long, Pair<String, String>> queryRuleNumberAndName(List<Long> ruleIds) {
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection rules = QueryServiceHelper.query("emr_rule_entity", "id,number,name",
                new QFilter("id", "in", ruleIds)
                        .toArray());
        Map<Long, Pair<String, String>> map = new HashMap<>(ruleIds.size());
        rules.forEach(rule -> {
            map.put(rule.getLong("id"), Pair.onePair(rule.getString("number"), rule.getString("name")));
        });
        return Collections.unmodifiableMap(map);
    }

    /**
     * Clears data in the rule's runtime scope. With no field or the measure key, every matching
     * record is deleted. With one field named, that field must exist in the model and, for
     * extended multi-models, be a metric. MDDX models then delete just that measure, while other
     * models are read in full and saved back with that field set to null.
     */
    public static void clearData(ComputingContext context, ScopeInfo scopeInfo, String deleteMeasureFields) {
        BizModelBean bizModelBean = kd.epm.epbs.business.rules.support.RuleUtil.getBizModelFromScope(scopeInfo);
        if (deleteMeasureFields != null) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(deleteMeasureFields);
            if (bizModelDim == null) {
                throw new RuleException(ResManager.loadKDString("当前指定的字段【%s】在模型中不存在。", "RuleHelper_7", "epm-emr-business", deleteMeasureFields));
            }
            if (bizModelBean.isExtMultiModel() && !bizModelDim.isMetric()) {
                throw new RuleException(ResManager.loadKDString("当前指定的清除字段【%s】在模型中不是度量。", "RuleHelper_8", "epm-emr-business", deleteMeasureFields));
            }
        }
        // The stored scope is narrowed by the context's runtime scope before its filter is taken,
        // so only records of the current run are touched.
        ScopeInfo scope = scopeInfo.scope(context.getRuntimeScope());
        QFilter qFilter = scope.getQFilter();
        if (deleteMeasureFields == null || DimConstant.MEASURE_KEY.equals(deleteMeasureFields)) {
            EmrModelSaveServiceHelper.delete(new EmrModelCUDRequest(context.getModelId(), bizModelBean.getId(), Collections.singletonList(qFilter)));
        } else {
            // 只删除单个字段
            if (bizModelBean.isMddx()) {
                // MDDX模型
                EmrModelCUDRequest cudRequest = new EmrModelCUDRequest(context.getModelId(), bizModelBean.getId(), Collections.singletonList(qFilter));
                cudRequest.setDelMeasures(Collections.singleton(deleteMeasureFields));
                TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12);
                traceInfo.setSourceId(context.getRulesId());
                cudRequest.setTraceInfo(traceInfo);
                EmrModelSaveServiceHelper.delete(cudRequest);
            } else {
                // 非MDDX模型
                EmrModelRequest request = new EmrModelRequest(context.getModelId(), bizModelBean.getId(), true);
                request.setFilters(Collections.singletonList(qFilter));
                request.setSelects(request.getAllSelectField());
                BizDataModelResponse bizDataModelResponse = EmrModelQueryServiceHelper.queryStream(request);
                if (!bizDataModelResponse.isSuccess()) {
                    throw new RuleException(bizDataModelResponse.getMessage());
                }
                // Rows are saved in batches of at most 10000. For example, 25000 matching rows are
                // saved as 10000, 10000 and, after the loop, the remaining 5000. With 300 rows,
                // batchSize is 300, so the single save happens inside the loop and nothing is left
                // over.
                int total = bizDataModelResponse.getPager().getTotal();
                int batchSize = Math.min(10000, total);
                List<Row> rows = new ArrayList<>(batchSize);
                InnerRowIterator iterator = ((BizResultDataSet) bizDataModelResponse.getData()).iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    DataSetRowUtil.setValue(row, deleteMeasureFields, null);
                    rows.add(row);
                    if (rows.size() == batchSize) {
                        EmrModelCUDRequest request1 = new EmrModelCUDRequest(context.getModelId(), bizModelBean.getId());
                        request1.setRows(rows);
                        TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12);
                        traceInfo.setSourceId(context.getRulesId());
                        request1.setTraceInfo(traceInfo);
                        EmrModelSaveServiceHelper.save(request1);
                        rows.clear();
                    }
                }
                // Saves the final partial batch that did not reach batchSize inside the loop.
                if (CollectionUtils.isNotEmpty(rows)) {
                    EmrModelCUDRequest request1 = new EmrModelCUDRequest(context.getModelId(), bizModelBean.getId());
                    request1.setRows(rows);
                    TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12);
                    traceInfo.setSourceId(context.getRulesId());
                    request1.setTraceInfo(traceInfo);
                    EmrModelSaveServiceHelper.save(request1);
                }
            }
        }
    }

    /**
     * Reads every field of the scope's records, capped at 500000. The page size is one above the
     * cap so that a larger result shows up as a total above 500000 and is rejected with an error.
     */
    public static BizResultDataSet queryBizResultDataSet(ScopeInfo scopeInfo) {
        long modelId = scopeInfo.getModelId();
        BizModelBean bizModelBean = kd.epm.epbs.business.rules.support.RuleUtil.getBizModelFromScope(scopeInfo);
        EmrModelRequest emrModelRequest = new EmrModelRequest(modelId, bizModelBean.getId(), true);
        QFilter qFilter = scopeInfo.outputEpdmFilter().toQFilter(false);
        // The filter is split with recombine and collected into the list of QFilters that
        // EmrModelRequest takes.
        QFilter[] recombine = qFilter.recombine();
        List<QFilter> qFilters = Arrays.stream(recombine).collect(Collectors.toList());
        emrModelRequest.setFilters(qFilters);
        emrModelRequest.setSelects(emrModelRequest.getAllSelectField());
        emrModelRequest.setPager(new BizDataModelRequest.Pager(500000 + 1));
        BizDataModelResponse dataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
        if (dataModelResponse.getPager().getTotal() > 500000) {
            throw new RuleException(ResManager.loadKDString("查询返回的数据量超过最大限制%s，请增加条件减少数据量。", "RuleHelper_9", "epm-emr-business", 500000));
        }
        return (BizResultDataSet) dataModelResponse.getData();
    }

    /**
     * Applies new column values to the row in place and returns a second row that keeps the old
     * values with every listed metric set to null. Example: a row (e1, p1, 100), with metric
     * amount in the third column, col [entity] and value [e2], becomes (e2, p1, 100), and the
     * returned row is (e1, p1, null). Column and metric names missing from the row meta are
     * ignored.
     */
    public static Row setValueAndReturnOffsetRow(AbstractRow row, List<String> col, List<String> value, Collection<String> metrics) {
        if (col.size() != value.size()) {
            throw new IllegalArgumentException("col's size is not same as value's size");
        }
        // 标记老数据
        Object[] offsetRow = ArrayUtils.clone(row.values());

        // The clone is taken before setValue runs, so the returned row carries the values the row
        // had before this call.
        metrics.forEach(metric -> {
            int field = row.getRowMeta().getFieldIndex(metric, false);
            if (field > -1) {
                offsetRow[field] = null;
            }
        });

        setValue(row, col, value);
        return DataSetRowUtil.createRow(row.getRowMeta(), offsetRow);
    }

    /**
     * Assigns each value by column name into the array from row.values(), pairing col and value by
     * position. Names not found in the row meta (index -1) are skipped, and values are stored as
     * the given strings without conversion.
     */
    public static void setValue(AbstractRow row, List<String> col, List<String> value) {
        if (col.size() != value.size()) {
            throw new IllegalArgumentException("col's size is not same as value's size");
        }
        for (int i = 0; i < col.size(); i++) {
            int field = row.getRowMeta().getFieldIndex(col.get(i), false);
            if (field > -1) {
                row.values()[field] = value.get(i);
            }
        }
    }

    /**
     * Makes the same factory call as createRules(modelId, domainId, content).
     */
    public static Rules createRuleScript(long modelId, long domainId, String content) {
        return EmrRulesFactory.getInstance().createRule(modelId, domainId, content);
    }

    /**
     * Opens the rule factor selection form as a modal dialog for one business model. Custom
     * parameters are applied after modelid and bizmodelid, so a custom entry with the same key
     * overrides them. A previous selection in oldValue is parsed as RuleScopeDim JSON and passed
     * as 'scopes' only when it holds at least one entry.
     */
    public static void openFieldScopeForm(AbstractFormPlugin plugin, String caption, long modelId, long bizModelId, String oldValue, String closeCallBackKey, Map<String, Object> customParam) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 传参
        fsp.setCustomParam("modelid", modelId);
        fsp.setCustomParam("bizmodelid", bizModelId);
        fsp.setFormId("emr_rule_factors_select");
        // 增加自定义参数
        customParam.forEach(fsp::setCustomParam);
        if (StringUtils.isNotEmpty(oldValue)) {
            List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(oldValue, RuleScopeDim.class);
            // 传递已选字段id
            if (CollectionUtils.isNotEmpty(ruleScopeDimList)) {
                fsp.setCustomParam("scopes", JSONUtils.toString(ruleScopeDimList));
            }
        }

        // 设置回调
        fsp.setCloseCallBack(new CloseCallBack(plugin, closeCallBackKey));
        // The close callback set just above returns the dialog result to the plugin under
        // closeCallBackKey. The form is shown only after every parameter and that callback are in
        // place.
        plugin.getView().showForm(fsp);
    }
}
