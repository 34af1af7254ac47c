/*
 * Static helpers for share rules, grouped by task. Some build row metadata and save result data
 * sets. Some read stored logic expressions and turn parameters and ranges into query filters.
 * Others build the amortization factor context, list factors, rules and tasks, validate and save
 * rules, run a paged debug of one logic, start a rule task, and auto-match target storage fields
 * to factor or origin fields. Saving goes through checkRuleDto, then checkLogicPageVo for each
 * logic, then toRuleBean, then one transaction. submitRule, debugRule and executeRuleTask call
 * checkPermission before doing their work, and submitRule hands the final step to saveRule. No
 * mutable state is shared between calls; the logger is the only static field that is not a
 * constant.
 */
package kd.epm.emr.business.rules.sharerule.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorAcceptObjectEnum;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueMethodEnum;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.enums.ShareRuleTailProcessMethodEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.emr.business.rules.sharerule.dto.RuleTaskSimpleDto;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleDto;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleLogicDto;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleBaseModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.business.rules.sharerule.service.DataServiceFactory;
import kd.epm.emr.business.rules.sharerule.service.ShareRuleEngineService;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.strategy.AbsMaxRowRoundingDifferenceStrategy;
import kd.epm.emr.business.rules.sharerule.strategy.LastRowRoundingDifferenceStrategy;
import kd.epm.emr.business.rules.sharerule.strategy.MaxRowRoundingDifferenceStrategy;
import kd.epm.emr.business.rules.sharerule.strategy.RoundingDifferenceStrategy;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.MsServiceControllerHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Stateless holder of static methods; nothing is instantiated or cached between calls, so every
 * method reads models, members and records fresh through the cache helpers and service helpers it
 * calls.
 */
public class ShareRuleHelper {

    public static final int LIMIT_SOURCE_SIZE = 1000;
    /**
     * debugRule reads at most one row more than this value, so the total it reports is capped at
     * 100001 and never reflects the full size of a larger result.
     */
    public static final int LIMIT_TARGET_SIZE = 100000;
    public static final int LIMIT_TARGET_SUMROW = 1;

    private static final Log LOG = LogFactory.getLog(ShareRuleHelper.class);
    public static final String CACHE_FACTORMETRICNAME = "cache_factormetricname";

    /**
     * Numeric kinds, including LONG and INTEGER, all map to BigDecimalType; only DATETIME maps to
     * DateType; STRING and any other enum value fall to StringType. A null argument makes the
     * switch throw NullPointerException, which the public overload below turns into StringType.
     */
    private static DataType getDataType(BizModelErDataTypeEnum bizModelErTypeEnum) {
        switch (bizModelErTypeEnum) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
            case LONG:
            case INTEGER:
                return DataType.BigDecimalType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /**
     * Column order is every business-model dimension first, in list order, then each extra pair,
     * with names and types kept at matching positions. Example: dims [org (STRING), amount
     * (NUMBER)] plus ("$ratio", BigDecimalType) gives columns org:String, amount:BigDecimal,
     * $ratio:BigDecimal. Duplicate names are not checked here.
     */
    public static RowMeta createRowMeta(List<IBizModelDim> fieldBeans, List<Pair<String, DataType>> otherFields) {
        List<String> fields = new ArrayList<>(fieldBeans.size()+otherFields.size());
        List<DataType> types = new ArrayList<>(fieldBeans.size()+otherFields.size());
        fieldBeans.forEach(field -> {
            fields.add(field.getNumber());
            types.add(getDataType(field));
        });

        otherFields.forEach(field -> {
            fields.add(field.p1);
            types.add(field.p2);
        });

        // The two lists grow together in the loops above, so the arrays stay index-aligned as
        // RowMetaFactory expects.
        return RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    /**
     * The data set is closed in finally, so it is consumed by this call even when saving throws,
     * and callers must not read it afterwards. The trace entry uses event F9 and carries the rule
     * id as its source, so saved data can be traced back to the rule.
     */
    public static void saveDataSet(DataSet dataSet, long modelId, long bizModelId, long ruleId){
        TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.F9, ResManager.loadKDString("分摊数据保存", "ShareRuleHelper_1", "epm-emr-business", new Object[0]));
        traceInfoParam.setSourceId(ruleId);
        try{
            DataServiceFactory.getDataSaveService(modelId,bizModelId).saveData(dataSet, traceInfoParam);
        }finally {
            // 关闭dataSet
            dataSet.close();
        }
    }

    /**
     * Same as the overload above except that isIncrement is passed to the factory, which picks the
     * save service; the data set is still closed whatever happens.
     */
    public static void saveDataSet(DataSet dataSet, long modelId, long bizModelId, long ruleId, boolean isIncrement){
        TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.F9, ResManager.loadKDString("分摊数据保存", "ShareRuleHelper_1", "epm-emr-business", new Object[0]));
        traceInfoParam.setSourceId(ruleId);
        try{
            DataServiceFactory.getDataSaveService(modelId,bizModelId, isIncrement).saveData(dataSet, traceInfoParam);
        }finally {
            // 关闭dataSet
            dataSet.close();
        }
    }

    /**
     * 是否使用olap服务
     */
    public static boolean useOlapService(long modelId, long bizModelId) {
        // The answer is true only when the business model is multidimensional and not an extension
        // model, as reported by BizModelBean.isMultiAndNotExtModel.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        return bizModelBean.isMultiAndNotExtModel();
    }

    /**
     * Any exception while reading or mapping the data type, including a null type reaching the
     * switch, yields StringType instead of failing the caller.
     */
    public static DataType getDataType(IBizModelDim bizModelDim){
        try{
            return getDataType(bizModelDim.getDataType());
        }
        catch (Exception e){
            return DataType.StringType;
        }
    }

    /**
     * Reads a stored segment expression in either form: first as a compressed Base64 payload,
     * then, if that gives nothing, as plain JSON. After parsing, each target storage row that
     * still holds a condition-expression list gets it moved into a new ShareRuleTargetValueVo with
     * source CONDITION, set as the row's member value. The original list is then emptied, so the
     * condition is held only by the new value object.
     */
    public static ShareRulePageVo parseShareRulePageVo(String segmentExpression) {
        ShareRulePageVo pageVo = null;
        try {
            // Any failure in unzipping or JSON parsing is swallowed and leaves pageVo null, which
            // sends control to the plain-JSON attempt below.
            String uncompressedToString = GZIPUtils.unZipAndBase64(segmentExpression);
            pageVo = JSONUtils.parse(uncompressedToString, ShareRulePageVo.class);
        } catch (Exception e) {
            // ignore
        }
        // Exceptions from this second parse are not caught, so text that is neither compressed nor
        // valid JSON fails the caller here.
        if (pageVo == null) {
            pageVo = JSONUtils.parse(segmentExpression, ShareRulePageVo.class);
        }
        if ((pageVo != null) && pageVo.getShareRuleTargetPageVo() != null && pageVo.getShareRuleTargetPageVo().getShareRuleStoragePageVoList() != null) {
            for (ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo : pageVo.getShareRuleTargetPageVo().getShareRuleStoragePageVoList()) {
                List<ShareRuleTargetCondtionExpressPageVo> condExpressValue = shareRuleTargetStoragePageVo.getCondExpressValue();
                if (CollectionUtils.isNotEmpty(condExpressValue)) {
                    ShareRuleTargetValueVo shareRuleTargetValueVo = new ShareRuleTargetValueVo();
                    shareRuleTargetValueVo.setTargetDimFieldId(shareRuleTargetStoragePageVo.getFieldId());
                    // A copy is required because the source list is cleared two lines below;
                    // sharing it would leave the new value object with an empty list.
                    shareRuleTargetValueVo.setConditionExpressVoList(new ArrayList<>(condExpressValue));
                    shareRuleTargetValueVo.setSource(ShareRuleSourceEnum.CONDITION.getCode());
                    shareRuleTargetStoragePageVo.setMemberValueValue(shareRuleTargetValueVo);
                    // Clearing rather than nulling leaves an empty list, so code that iterates
                    // condExpressValue still works but finds nothing to migrate again.
                    condExpressValue.clear();
                }
            }
        }
        return pageVo;
    }

    /**
     * 根据尾差处理方式获取对应的尾差策略
     * @param shareRuleTailProcessMethodEnum
     * @return 尾差策略
     */
    public static RoundingDifferenceStrategy getStrategy(ShareRuleTailProcessMethodEnum shareRuleTailProcessMethodEnum) {
        // A null argument throws NullPointerException from the switch, and any enum value without
        // a case returns null, so callers must handle a missing strategy.
        switch (shareRuleTailProcessMethodEnum) {
            case ACCORD_LAST:
                return new LastRowRoundingDifferenceStrategy();
            case ACCORD_MAX:
                return new MaxRowRoundingDifferenceStrategy();
            case ACCORD_ABSOLUTEMAX:
                return new AbsMaxRowRoundingDifferenceStrategy();
            default:
                return null;
        }
    }

    /**
     * Adds the default measure key only when the collection has no entries, so a non-empty
     * collection is left untouched; the collection must accept additions.
     */
    public static void addDefaultMetricNumber(Collection<String> metricNumbers) {
        if (CollectionUtils.isEmpty(metricNumbers)) {
            metricNumbers.add(DimConstant.MEASURE_KEY);
        }
    }

    /**
     * Null and blank strings give null without parsing. Otherwise OlapDateUtils is tried first. If
     * it throws, the value's toString is parsed in the pattern produced by java.util.Date.toString
     * with English day and month names. If both fail, the error is logged and null is returned, so
     * callers must handle null for bad input.
     */
    public static Date parseDate(Object dateStr) {
        if (dateStr == null) {
            return null;
        }
        if (dateStr instanceof String && StringUtils.isBlank((String) dateStr)) {
            return null;
        }
        try {
            return OlapDateUtils.getDate(dateStr);
        } catch (Exception e) {
            try {
                // Locale.US is needed because the day and month abbreviations in this pattern are
                // English; a default locale with other names would fail to parse them.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateStr.toString(), formatter);
                // LocalDateTime.from drops the parsed zone, so the wall-clock fields are kept and
                // re-read in the system default zone; the instant differs from the parsed one
                // whenever the zones differ.
                return Date.from(LocalDateTime.from(zonedDateTime).atZone(ZoneId.systemDefault()).toInstant());
            } catch (Exception ex) {
                LOG.error("解析日期失败，参数：" + dateStr);
                return null;
            }
        }
    }

    /**
     * Groups each member's range string under the condition that its member number resolves to
     * through FieldConditionEnum. The LinkedHashMap keeps conditions in first-seen order, and a
     * repeated condition appends to its list. Example: members (IN, "a,b"), (X, "c"), (IN, "d")
     * give {IN: ["a,b", "d"], X: ["c"]}.
     */
    public static Map<String,List<String>> getExtendFieldMembers(RuleScopeDim ruleScopeDim){
        Map<String,List<String>> memberNumbers = new LinkedHashMap<>();
        ruleScopeDim.getMembers().forEach(member -> {
            memberNumbers.computeIfAbsent(FieldConditionEnum.getEnumFromCode(member.getNumber()).getCondition(), k -> new ArrayList<>())
                    .add(member.getRange());
        });
        return memberNumbers;
    }



    /**
     * Builds one filter whose clauses are all OR-ed: the first condition's first value starts it
     * and every other value of every condition is OR-ed on. For the IN condition each range string
     * is split on commas into an array; other conditions pass the string as is. Example: {IN:
     * ["a,b", "c"]} gives IN(a,b) OR IN(c). Null is returned when the scope has no members.
     */
    public static EPDMFilter createEpdmFilter(String field,RuleScopeDim rangeValue){
        Map<String, List<String>> extendFieldMembers = getExtendFieldMembers(rangeValue);
        EPDMFilter epdmFilter = null;
        for (Map.Entry<String, List<String>> entry : extendFieldMembers.entrySet()) {
            String k = entry.getKey();
            List<String> v = entry.getValue();
            boolean isInFilter = FieldConditionEnum.IN.getCondition().equals(k);
            // Only the first map entry creates the root filter; every later entry takes the else
            // branch and attaches to it, so entry order decides which clause is the root.
            if(epdmFilter == null){
                if (CollectionUtils.isEmpty(v)) {
                    epdmFilter = new EPDMFilter(field, k, (Object) null);
                } else {
                    // An empty value list for the first condition produces a filter with a null
                    // value instead of failing on get(0).
                    epdmFilter = isInFilter ? new EPDMFilter(field, k, v.get(0).split(",")) : new EPDMFilter(field, k, v.get(0));
                }
                int size = v.size();
                // Starts at index 1 because the value at index 0 already went into the root filter
                // above.
                for (int i = 1; i < size; i++) {
                    epdmFilter.or(isInFilter ? new EPDMFilter(field, k, v.get(i).split(",")) : new EPDMFilter(field, k, v.get(i)));
                }
            }
            else {
                // The lambda below needs an effectively final reference, and epdmFilter itself is
                // reassigned earlier in the loop.
                EPDMFilter finalEpdmFilter = epdmFilter;
                // The IN check is made once per entry to pick the lambda, instead of once per
                // value.
                v.forEach(isInFilter ? item -> finalEpdmFilter.or(new EPDMFilter(field, k, item.split(","))) : item -> finalEpdmFilter.or(new EPDMFilter(field, k, item)));
            }
        }

        return epdmFilter;

    }

    /**
     * Returns the four-character text "null" rather than a null reference, so the result can
     * always be concatenated into messages.
     */
    public static String formatDate(Date date){
        if(Objects.isNull(date)){
            return "null";
        }
        return DateTimeUtils.format(date);
    }

    /**
     * The dimension's type decides the match. For a NORMAL dimension, only the first member of the
     * reference member value is used, as an equality filter. For any other type, the reference
     * field text is used when it is not empty. When neither case applies, the result is the
     * always-true "1 = 1" filter, so callers can AND the result without a null check.
     */
    public static QFilter createFilter(BizModelBean refBizModelBean, ShareRefDimFieldVO shareRefDimFieldVO){
        IBizModelDim bizModelDim = refBizModelBean.getBizModelDim(shareRefDimFieldVO.getRefBeanId());
        if(bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL){
            if(shareRefDimFieldVO.getRefMemberValue() != null&&CollectionUtils.isNotEmpty(shareRefDimFieldVO.getRefMemberValue().getMembers())){
                return new QFilter (bizModelDim.getNumber(), "=", shareRefDimFieldVO.getRefMemberValue().getMembers().get(0).getNumber());
            }
        }
        else if(StringUtils.isNotEmpty(shareRefDimFieldVO.getRefFieldText())){
            return new QFilter(bizModelDim.getNumber(), "=", shareRefDimFieldVO.getRefFieldText());
        }
        // Reached for a NORMAL dimension with no members and for any other type with empty text.
        return new QFilter("1", "=", 1);
    }

    /**
     * Passing null as the origin model means the raw-source prefix branch is never taken, so such
     * fields fall through to the target-model lookup.
     */
    public static String getDebugFieldShowName(String fieldNumber, BizModelBean bizModelBean, String cacheFactormetricname){
        return getDebugFieldShowName(fieldNumber, bizModelBean, null, cacheFactormetricname);
    }

    /**
     * Resolves a column's display name by fixed priority. First "$ratio", then "$factorValKey",
     * which returns the caller's name and may be null. Then the amortize prefix, then the
     * raw-source prefix (only with an origin model), then raw-factor "$ratio", then the mapping
     * prefix. Last comes a plain lookup in the target model. An unknown number comes back
     * unchanged.
     */
    public static String getDebugFieldShowName(String fieldNumber, BizModelBean bizModelBean, BizModelBean originBizModelBean, String cacheFactormetricname){
        if(fieldNumber.equals("$ratio")){
            return ResManager.loadKDString("比例", "ShareRuleHelper_2", "epm-emr-business", new Object[0]);
        }
        if(fieldNumber.equals("$factorValKey")){
            return cacheFactormetricname;
        }
        // Example: "$amortize_org" looks up dimension "org" in the target model and shows the
        // localized amortize label with that dimension's name.
        if (fieldNumber.startsWith("$amortize_")) {
            return ResManager.loadKDString("摊销%s", "ShareRuleHelper_3", "epm-emr-business", bizModelBean.getBizModelDim(fieldNumber.substring("$amortize_".length())).getNameString());
        }
        // A raw-source field whose remaining number is not in the origin model still gets the
        // source-data label, using the bare number instead of a localized name.
        if(Objects.nonNull(originBizModelBean) && fieldNumber.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())){
            String fieldNumber1 = fieldNumber.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
            IBizModelDim bizModelDim1 = originBizModelBean.getBizModelDim(fieldNumber1);
            if (bizModelDim1 == null) {
                return ResManager.loadKDString("分摊前源数据-%s", "ShareRuleHelper_4", "epm-emr-business", fieldNumber1);
            }
            return ResManager.loadKDString("分摊前源数据-%s", "ShareRuleHelper_4", "epm-emr-business", bizModelDim1.getNameString());
        }
        // Any raw-factor field other than "$ratio" falls through to the generic lookup below with
        // its prefix still attached.
        if(fieldNumber.startsWith(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias())){
            String fieldNumber1 = fieldNumber.substring(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias().length());
            if("$ratio".equals(fieldNumber1)){
                return ResManager.loadKDString("分摊因子系数", "ShareRuleHelper_5", "epm-emr-business", new Object[0]);
            }
        }
        boolean isMapping = false;
        // 如果是映射维度
        if(fieldNumber.contains("$mappingprefix_")) {
            // Set before the prefix is removed, so the mapping label is added only to names that
            // carried the prefix.
            isMapping = true;
            // The prefix length is cut from the start of the number, e.g. "$mappingprefix_org"
            // becomes "org".
            fieldNumber = fieldNumber.substring("$mappingprefix_".length());
        }
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        // When the dimension is not found, the number is returned without the mapping label even
        // if the prefix was present.
        if (bizModelDim == null) {
            return fieldNumber; // 没找到维度，返回原始编码
        }
        if (isMapping) {
            return ResManager.loadKDString("映射%s", "ShareRuleHelper_6", "epm-emr-business", bizModelDim.getNameString());
        }
        return bizModelDim.getNameString();
    }

    /**
     * Returns a list of filters, built in two steps. First, one equality filter per execution
     * common parameter, using the member number held in the String half of each pair. Then one
     * filter per execute-condition scope that has a dimension number, built by
     * RuleUtil.buildFilter with the model's multidimensional flag. Scopes with a null number, or
     * whose filter comes back null, are skipped.
     */
    public static List<QFilter> buildCommonParamAndExecuteConditionFilters(BizModelBean bizModelBean, ShareRuleBaseModel shareRuleBaseModel) {
        List<QFilter> filters = new ArrayList<>();
        RuleExecParam.RuleExecCommonParam commonParam = shareRuleBaseModel.getCommonParam();
        if (commonParam != null) {
            commonParam.getParams().forEach((dimNum, pair) -> {
                filters.add(new QFilter(dimNum, "=", pair.p2));
            });
        }

        // The execute-condition list is iterated without a null check, so every rule base model
        // reaching here must carry a non-null list.
        List<RuleScopeDim> executeCondValue = shareRuleBaseModel.getShareRulePageVo().getExecuteCondValue();

        executeCondValue.forEach(ruleScopeDim -> {
            String dimNumber = ruleScopeDim.getNumber();
            if(Objects.nonNull(dimNumber)){
                QFilter qFilter = RuleUtil.buildFilter(bizModelBean.getBizModelDim(dimNumber), ruleScopeDim, bizModelBean.isMultiModel());
                if(qFilter!=null){
                    filters.add(qFilter);
                }
            }
        });
        return filters;
    }

    /**
     * The accept object decides the filter. PARAM_DIRECTSUB_EXCLUDE filters on the member's direct
     * children and leaves out the member itself. PARAM_ALL_NOTDETAIL filters on all of its leaf
     * descendants. Anything else, including null, gives plain equality on the member number.
     * Example: a member with children A and B under PARAM_DIRECTSUB_EXCLUDE gives field in {A, B}.
     */
    public static QFilter getCommonParamFilter(BizModelBean bizModelBean, String fieldNum, String memberNumber, String acceptObject) {
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        // 根据是否直接下级显示不同成员
        MemberBean member = bizModelDim.getMember(memberNumber);
        if (ShareFactorAcceptObjectEnum.PARAM_DIRECTSUB_EXCLUDE.getCode().equals(acceptObject)) {
            // 获取参数直接下级所有成员
            List<MemberBean> children = member.getChildren();
            // Child numbers go into a Set, so a member that somehow appears twice is filtered only
            // once; with no children the set is empty.
            return new QFilter(fieldNum, "in", children.stream().map(BaseBean::getNumber).collect(Collectors.toSet()));
        } else if (ShareFactorAcceptObjectEnum.PARAM_ALL_NOTDETAIL.getCode().equals(acceptObject)) {
            // 获取参数所有的明细成员
            List<MemberBean> children = member.getAllChildrenOnlyLeaf();
            return new QFilter(fieldNum, "in", children.stream().map(BaseBean::getNumber).collect(Collectors.toSet()));
        } else {
            return new QFilter(fieldNum, "=", memberNumber);
        }
    }

    /**
     * One filter per data-range row, each built from the row's field and range through
     * RuleUtil.buildFilter; rows whose filter is null add nothing. The range list is iterated
     * without a null check.
     */
    public static List<QFilter> buildFiltersByFieldScopeCondition(BizModelBean bizModelBean, ShareRuleOriginPageVo shareRuleOriginPageVo) {
        List<QFilter> qFilters = new ArrayList<>();
        List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList = shareRuleOriginPageVo.getShareRuleDataRangeVoList();
        for (ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo : shareRuleDataRangeVoList) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(shareRuleOriginDataRangeVo.getFieldId());
            // The model's multidimensional flag is passed on so the filter is built for the right
            // storage form.
            QFilter qFilter = RuleUtil.buildFilter(bizModelDim, shareRuleOriginDataRangeVo.getRangeValue(), bizModelBean.isMultiModel());
            if(qFilter!=null){
                qFilters.add(qFilter);
            }
        }
        return qFilters;
    }

    /**
     * Builds the amortization context for one factor in five steps. It finds the year and period
     * members in the common parameters, loads the factor record and copies its amortize settings.
     * It then picks how the amortize count is read, chooses the start year and period, and
     * collects the split ratios. The year and period parameters and the factor record must all
     * exist, or a KDBizException is thrown.
     */
    public static AmortizeFactorContext createContext(ShareRuleFactorModel shareRuleFactorModel) {
        ShareRuleBaseModel shareRuleBaseModel = shareRuleFactorModel.getShareRuleBaseModel();
        long modelId = shareRuleBaseModel.getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        RuleExecParam.RuleExecCommonParam commonParam = shareRuleBaseModel.getCommonParam();
        Pair<String, Long> yearMemberNumber = null;
        Pair<String, Long> periodMemberNumber = null;
        if (commonParam != null) {
            // The Long half of each pair is the member id. If two parameters have the same
            // dimension type, the one iterated last overwrites the earlier one.
            for (Map.Entry<String, Pair<Long, String>> entry : commonParam.getParams().entrySet()) {
                String dimNum = entry.getKey();
                Pair<Long, String> pair = entry.getValue();
                DimensionBean dimension = emrModelCache.getDimension(dimNum);
                DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
                if (dimTypeEnum == DimTypeEnum.Year) {
                    yearMemberNumber = new Pair<>(dimNum,pair.p1);
                } else if (dimTypeEnum == DimTypeEnum.Period) {
                    periodMemberNumber = new Pair<>(dimNum,pair.p1);
                }
            }
        }
        // Both are required, because every start-period branch below reads at least one of them.
        if (yearMemberNumber == null || periodMemberNumber == null) {
            throw new KDBizException(ResManager.loadKDString("执行参数中未找到财年或期间参数。", "ShareRuleHelper_7", "epm-emr-business", new Object[0]));
        }

        AmortizeFactorContext amortizeFactorContext = new AmortizeFactorContext();
        amortizeFactorContext.setCommonParam(commonParam);
        amortizeFactorContext.setModelId(modelId);
        // Starts with an empty mutable list so that the ratio map added at the end has somewhere
        // to go.
        amortizeFactorContext.setRatioMapList(new ArrayList<>());

        Long shareFactorId = shareRuleFactorModel.getShareRuleFactorPageVo().getShareFactorId();
        // Only the listed properties are loaded, so any other factor property read from this
        // object later would not be filled.
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(
                "emr_sharefactor_entity",
                "id,amortizemethod,isspecstart,periodmemberid,amortizenum,amortizeratioentity.ratio,specmethod,amortizeinputtype,amortizemetricnumber",
                new QFilter("id", "=", shareFactorId).toArray());
        if (shareFactor == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("因子[%s]不存在", "ShareRuleHelper_8", "epm-emr-business", new Object[0]), shareFactorId));
        }
        amortizeFactorContext.setAmortizeMethod(shareFactor.getString("amortizemethod"));
        amortizeFactorContext.setSpecStart(shareFactor.getBoolean("isspecstart"));
        amortizeFactorContext.setSpecMethod(shareFactor.getString("specmethod"));
        amortizeFactorContext.setAmortizeInputType(shareFactor.getString("amortizeinputtype"));
        if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(amortizeFactorContext.getAmortizeInputType())) {
            String metricNumber = shareFactor.getString("amortizemetricnumber");
            amortizeFactorContext.setAmortizeMetricNumber(metricNumber);
            // With an associated metric, the count is read per row from that metric column, one
            // result per row in row order. Example: metric "m" and rows with m = 12 and m = null
            // give [12, 0].
            amortizeFactorContext.setAmortizeNum(row -> row.stream().map(row1 -> getRowAmortizeNum(row1, metricNumber)).collect(Collectors.toList()));
        } else {
            int staticAmortizeNum = shareFactor.getInt("amortizenum");
            // Without an associated metric, the same fixed count is returned as a one-element
            // list, however many rows are passed in.
            amortizeFactorContext.setAmortizeNum(row -> Collections.singletonList(staticAmortizeNum));
        }
        // When a start is specified but the spec method is neither SPEC nor NEXT, both the year
        // and the period pairs are left unset.
        if (amortizeFactorContext.isSpecStart()) {
            if (ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(amortizeFactorContext.getSpecMethod())) {
                //指定期间，设置指定期间的期间、财年
                long periodMemberId = shareFactor.getLong("periodmemberid");
                // The configured start period must hold a valid id under SPEC, because it replaces
                // the current period member.
                if (!LongUtil.isvalidLong(periodMemberId)) {
                    throw new KDBizException(ResManager.loadKDString("摊销设置了指定期间但是没有设置开始期间。",
                            "ShareRuleHelper_9", "epm-emr-business", new Object[0]));
                }
                amortizeFactorContext.setYearMemberNumberPair(yearMemberNumber);
                // The period dimension number is kept while its member id is replaced by the
                // configured one; the year stays the current year.
                amortizeFactorContext.setPeriodMemberNumberPair(new Pair<>(periodMemberNumber.p1, periodMemberId));
            } else if (ShareFactorAmortizeSpecMethodEnum.NEXT.getCode().equals(amortizeFactorContext.getSpecMethod())) {
                // 指定下期间，设置指定期间的期间、财年（当前期间、财年的下期间）
                MemberBean yearMemberBean = EmrMemberCacheHelper.get(modelId, yearMemberNumber.p1).getMember(yearMemberNumber.p2);
                MemberBean periodMemberBean = EmrMemberCacheHelper.get(modelId, periodMemberNumber.p1).getMember(periodMemberNumber.p2);
                // Offsets by zero years and one period from the current year and period; both the
                // new year and the new period are taken from the returned pair, so the year may
                // differ from the current one.
                Pair<MemberBean, MemberBean> offsetMemberPair = emrModelCache.getOffsetMember(yearMemberBean, periodMemberBean, 0, 1);
                amortizeFactorContext.setYearMemberNumberPair(new Pair<>(yearMemberNumber.p1, offsetMemberPair.p1.getId()));
                amortizeFactorContext.setPeriodMemberNumberPair(new Pair<>(periodMemberNumber.p1, offsetMemberPair.p2.getId()));
            }
        } else {
            // 未指定开始期间，使用当前的期间、财年
            amortizeFactorContext.setYearMemberNumberPair(yearMemberNumber);
            // Without a specified start, amortization begins at the year and period given in the
            // execution parameters.
            amortizeFactorContext.setPeriodMemberNumberPair(periodMemberNumber);
        }

        // 单值金额分摊的比例
        DynamicObjectCollection amortizeratioEntity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
        if(CollectionUtils.isNotEmpty(amortizeratioEntity)){
            // Keys are the entries' zero-based positions. Example: ratio entries 0.3 and 0.7 give
            // {0: 0.3, 1: 0.7}.
            Map<Integer, BigDecimal> ratioMap = new HashMap<>(amortizeratioEntity.size());
            for (int i = 0; i < amortizeratioEntity.size(); i++) {
                DynamicObject amortizeratio = amortizeratioEntity.get(i);
                BigDecimal ratio = amortizeratio.getBigDecimal("ratio");
                ratioMap.put(i, ratio);
            }
            // At most one map is added, and none when the factor has no ratio entries, so the list
            // can stay empty.
            amortizeFactorContext.getRatioMapList().add(ratioMap);
        }
        return amortizeFactorContext;
    }

    /**
     * Returns 0 instead of null for a null row, a null metric number or a missing value, so every
     * row yields an Integer in the count list.
     */
    private static Integer getRowAmortizeNum(Row row1, String metricNumber) {
        if (Objects.isNull(row1) || Objects.isNull(metricNumber) || row1.getInteger(metricNumber) == null) {
            return 0;
        }
        return row1.getInteger(metricNumber);
    }

    /**
     * 根据过滤条件，获取可用的因子列表
     * 1) 动态因子：保留
     * 2) 摊销因子：非关联度量类型保留；关联度量类型仅保留 bizmodel=originBizModelId 的
     * 3) 定值因子：仅保留 bizmodel=targetBizModelId 的
     */
    public static List<Map<String, Object>> listAvailableFactors(Long modelId, Long domainId, Long originBizModelId, Long targetBizModelId) {
        // Every result must belong to the model and domain and have status "1"; the factor-type
        // clauses built below are OR-ed together and then AND-ed onto this base filter.
        QFilter baseFilter = new QFilter("model", "=", modelId)
                .and("domain", "=", domainId)
                .and("status", "=", "1");

        // 因子过滤条件
        QFilter factorFilter = new QFilter("type", "=", ShareFactorTypeEnum.DYNAMIC.getCode());
        // 摊销。需要排除关联度量类型。
        QFilter amortizeNotAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "!=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode());
        // Dynamic factors and amortize factors that do not use an associated metric are always
        // eligible, whatever model ids are passed.
        factorFilter.or(amortizeNotAssociateFilter);

        // 关联度量。需要排除bizModel不等于originBizModelId的。
        if (IDUtils.isNotNull(originBizModelId)) {
            // Amortize factors with an associated metric are kept only for the origin model; when
            // originBizModelId is null, this clause is not added and such factors are excluded.
            QFilter amortizeAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode()).and("bizmodel", "=", originBizModelId);
            factorFilter.or(amortizeAssociateFilter);
        }
        // 定值。需要与目标模型一致。
        if  (IDUtils.isNotNull(targetBizModelId)) {
            // Static-value factors must belong to the target model; with no target model id, no
            // static factor is returned.
            QFilter staticFilter = new QFilter("type", "=", ShareFactorTypeEnum.STATIC.getCode()).and("bizmodel", "=", targetBizModelId);
            factorFilter.or(staticFilter);
        }
        baseFilter.and(factorFilter);

        DynamicObject[] factors = BusinessDataServiceHelper.load(
                "emr_sharefactor_entity",
                "id,number,name,bizmodel,emr_sharefactor_dimfield.beanid",
                baseFilter.toArray());
        // An empty immutable list is returned when nothing matches, so callers must not add to it.
        if (factors == null || factors.length == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(factors.length);
        for (DynamicObject factor : factors) {
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("id", factor.getLong("id"));
            item.put("number", factor.getString("number"));
            item.put("name", factor.getString("name"));
            // The business model id is read through its ".id" property, and the map key is written
            // as "bizModdelId" exactly as here.
            long bizModelId = factor.getLong("bizmodel" + ".id");
            item.put("bizModdelId", bizModelId);
            // 查询维度字段 选出涉及到的
            EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(modelId);
            // Each referenced dimension field is looked up in its factor's own business model, not
            // in the origin or target model.
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

            DynamicObjectCollection dimFieldRows = factor.getDynamicObjectCollection("emr_sharefactor_dimfield");
            List<Map<String, Object>> dimfields = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(dimFieldRows)) {
                for (DynamicObject dimField : dimFieldRows) {
                    // Each dimension-field row stores the bean id of a business-model dimension,
                    // which fills the id, dimension id, number, name and view list of one entry in
                    // dimfields.
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimField.getLong("beanid"));
                    // 构建返回数据
                    Map<String, Object> dimItem = new LinkedHashMap<>();
                    dimItem.put("id", bizModelDim.getId());
                    dimItem.put("dimensionId", bizModelDim.getDimensionId());
                    dimItem.put("number", bizModelDim.getNumber());
                    dimItem.put("name", bizModelDim.getNameString());
                    dimItem.put("views", MsServiceControllerHelper.buildViewList(epbsModelCache, bizModelDim.getViewIds()));
                    dimfields.add(dimItem);
                }
            }
            item.put("dimfields", dimfields);
            result.add(item);

        }
        return result;
    }

    /**
     * 分页搜索当前业务模型下的分摊规则
     * @param modelId  EPM 体系 ID
     * @param domainId 业务模型 ID（可选）
     * @param keyword  关键词（规则编码/名称模糊搜索）
     * @param pageNum  页码（从 1 开始）
     * @param pageSize 条数
     */
    public static Map<String, Object> searchRules(Long modelId, Long domainId, String keyword, int pageNum, int pageSize) {
        // Only share rules of the CONFIG_SHARE type in the given model are searched; the domain
        // and keyword conditions below are AND-ed on only when given.
        QFilter filter = new QFilter("model_id", "=", modelId)
                .and("ruletype", "=", RuleTypeEnum.CONFIG_SHARE.getValue());

        if (IDUtils.isNotNull(domainId)) {
            filter.and("domain_id", "=", domainId);
        }
        if (StringUtils.isNotEmpty(keyword)) {
            // The keyword is wrapped in % on both sides, so the match is a substring match on
            // either the number or the name; % or _ inside the keyword act as LIKE wildcards.
            QFilter keywordFilter = new QFilter("number", "like", "%" + keyword + "%")
                    .or("name", "like", "%" + keyword + "%");
            filter.and(keywordFilter);
        }

        // All matching rows are loaded, sorted by sequence, and paged in memory below, so total is
        // the full match count.
        DynamicObjectCollection allRules = QueryServiceHelper.query(
                "emr_rule_entity",
                "id,number,name,status,sequence",
                filter.toArray(),
                "sequence");

        int total = allRules.size();
        // A page number below 1 is treated as 1, and that corrected value is also the one reported
        // back.
        int safePageNum = Math.max(pageNum, 1);
        // Example: pageNum 3 and pageSize 10 with 25 rules gives fromIdx 20 and toIdx 25, so 5
        // items are returned.
        int fromIdx = (safePageNum - 1) * pageSize;
        int toIdx = Math.min(fromIdx + pageSize, total);

        List<Map<String, Object>> items = new ArrayList<>();
        // A page past the end returns an empty item list while still reporting the full total.
        if (fromIdx < total) {
            for (int i = fromIdx; i < toIdx; i++) {
                DynamicObject rule = allRules.get(i);
                Map<String, Object> item = new LinkedHashMap<>(4);
                // The id is returned as a string, unlike the numeric ids in listAvailableFactors.
                item.put("id", String.valueOf(rule.getLong("id")));
                item.put("number", rule.getString("number"));
                item.put("name", rule.getString("name"));
                item.put("status", rule.getString("status"));
                items.add(item);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", total);
        result.put("pageNum", safePageNum);
        result.put("pageSize", pageSize);
        result.put("items", items);
        return result;
    }

    /**
     * 提交分摊规则
     *
     * @param id 规则 ID
     * @return 规则 ID
     */
    public static String submitRule(String id) {
        // Loading through getRule rebuilds the DTO from stored data, so a submit always sends the
        // saved state and never unsaved edits.
        ShareRuleDto dto = getRule(id);
        // An id that is empty or unknown both arrive here as null and produce the same not-found
        // error.
        if (dto == null) {
            throw new KDBizException(ResManager.loadKDString("规则不存在，id=%s", "ShareRuleHelper_10", "epm-emr-business", new Object[]{id}));
        }

        // 提交权限校验
        if (StringUtils.isNotEmpty(dto.getModelId())) {
            // The model id comes from String.valueOf of a long in ruleDyToShareRuleDto, so it is
            // never empty for a loaded rule and this check always runs.
            boolean result = checkPermission(RuleTypeEnum.CONFIG_SHARE.getEditFormId(), "bar_submit", LongUtil.toLong(dto.getModelId()));
            if (!result) {
                throw new KDBizException(ResManager.loadKDString("无权限提交规则", "ShareRuleHelper_11", "epm-emr-business"));
            }
        }

        // 复用保存逻辑完成提交
        dto.setCommit(true);
        // With the commit flag set, saveRule runs the same validations, and toRuleBean also copies
        // each logic's script into the commit expression and marks it submitted.
        return saveRule(dto);
    }

    /**
     * 根据规则 ID 获取规则详情
     * 包含规则基本信息、模板归属，以及每条逻辑的源/目标/因子等完整参数（PageVo）
     *
     * @param id 规则 ID
     * @return 规则详情，不存在时返回 null
     */
    public static ShareRuleDto getRule(String id) {
        // An empty id returns null without querying, the same result as an id with no record.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // The rule is loaded in full through BusinessDataServiceHelper, so its entryentity logic
        // rows are available below.
        DynamicObject ruleDy = BusinessDataServiceHelper.loadSingle(id, "emr_rule_entity");
        if (ruleDy == null) {
            return null;
        }
        return ruleDyToShareRuleDto(ruleDy);
    }

    /**
     * Ids are turned into strings, templates come from a separate query on the assignment entity,
     * and each logic row becomes a ShareRuleLogicDto. When a logic's expression parses, the parsed
     * name and number replace the row's own, and the parsed object gets the row's id. A logic
     * whose expression is empty or parses to null is kept without a page object.
     */
    private static ShareRuleDto ruleDyToShareRuleDto(DynamicObject ruleDy) {
        ShareRuleDto dto = new ShareRuleDto();
        dto.setId(String.valueOf(ruleDy.getLong("id")));
        dto.setModelId(String.valueOf(ruleDy.getLong("model_id")));
        dto.setDomainId(String.valueOf(ruleDy.getLong("domain_id")));
        dto.setNumber(ruleDy.getString("number"));
        dto.setName(ruleDy.getString("name"));
        dto.setDescription(ruleDy.getString("description"));
        dto.setSourceType(ruleDy.getString("sourcetype"));
        dto.setStatus(ruleDy.getString("status"));
        dto.setSequence(ruleDy.getInt("sequence"));
        // The category is read through its ".id" property as a string; String.valueOf is not used
        // here, so a missing category is not turned into the text "null".
        dto.setCategoryId(ruleDy.getString("rulecategory" + ".id"));

        // Template assignments are matched on the rule id; with none, the DTO's template list is
        // never set.
        DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup", new QFilter("rule", "=", ruleDy.getLong("id")).toArray());
        if (CollectionUtils.isNotEmpty(ruleAssignTemplates)) {
            List<ShareRuleDto.TemplateDto> templates = new ArrayList<>(ruleAssignTemplates.size());
            for (DynamicObject assignTemplate : ruleAssignTemplates) {
                ShareRuleDto.TemplateDto t = new ShareRuleDto.TemplateDto();
                t.setTemplateId(assignTemplate.getLong("template"));
                t.setTemplateGroupId(assignTemplate.getLong("templategroup"));
                templates.add(t);
            }
            dto.setTemplates(templates);
        }

        DynamicObjectCollection logics = ruleDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(logics)) {
            List<ShareRuleLogicDto> logicDtos = new ArrayList<>(logics.size());
            for (DynamicObject logic : logics) {
                ShareRuleLogicDto logicDto = new ShareRuleLogicDto();
                long logicId = logic.getLong("id");
                logicDto.setLogicId(logicId);
                logicDto.setLogicCode(logic.getString("segment_number"));
                logicDto.setLogicName(logic.getString("segment_name"));
                logicDto.setComment(logic.getString("segment_comment"));

                String segmentExpression = logic.getString("segment_expression");
                if (StringUtils.isNotEmpty(segmentExpression)) {
                    // Parse failures of the compressed form fall back to plain JSON inside
                    // parseShareRulePageVo; only a plain-JSON failure reaches the caller as an
                    // exception.
                    ShareRulePageVo pageVo = parseShareRulePageVo(segmentExpression);
                    if (pageVo != null) {
                        // The page object carries the id of the row it came from, which is what
                        // debugRule and saving rely on to match logics.
                        pageVo.setLogicId(logicId);
                        // 使用 pageVo 中的名称和编码覆盖分录中的值
                        logicDto.setLogicName(pageVo.getLogicName());
                        logicDto.setLogicCode(pageVo.getLogicNumber());
                        logicDto.setPageVo(pageVo);
                    } else {
                        // The logic is still added with the row's own code and name, so one bad
                        // expression does not hide the rest of the rule.
                        LOG.warn("分摊规则逻辑 segment_expression 解析为 null，ruleId={}, logicId={}", ruleDy.getLong("id"), logicId);
                    }
                }
                logicDtos.add(logicDto);
            }
            dto.setLogics(logicDtos);
        }
        return dto;
    }

    /**
     * ShareRuleDto 转通用 RuleBean
     */
    public static RuleBean toRuleBean(ShareRuleDto dto) {
        // The id is set only when present, so a new rule reaches RuleSaveHelper without one.
        RuleBean rule = new RuleBean();
        if (StringUtils.isNotEmpty(dto.getId())) {
            rule.setId(dto.getId());
        }
        rule.setModelId(dto.getModelId());
        rule.setDomainId(dto.getDomainId());
        rule.setNumber(dto.getNumber());
        rule.setName(dto.getName());
        rule.setDescription(dto.getDescription());
        rule.setSourceType(dto.getSourceType());
        rule.setStatus(dto.getStatus());
        rule.setCategoryId(dto.getCategoryId());
        rule.setSequence(dto.getSequence());
        // The rule type is always forced to CONFIG_SHARE, whatever the DTO holds.
        rule.setRuleType(RuleTypeEnum.CONFIG_SHARE.getValue());

        // 模板归属
        if (CollectionUtils.isNotEmpty(dto.getTemplates())) {
            // Each template becomes a (template id, template group id) pair in list order.
            List<Pair<Long, Long>> templates = new ArrayList<>(dto.getTemplates().size());
            for (ShareRuleDto.TemplateDto t : dto.getTemplates()) {
                templates.add(Pair.onePair(t.getTemplateId(), t.getTemplateGroupId()));
            }
            rule.setTemplates(templates);
        }

        // 收集因子 ID 和映射 ID
        Set<String> shareFactorIds = new HashSet<>();
        // Sets remove duplicates, so a factor or mapping used by several logics is recorded once.
        Set<String> shareMappingIds = new HashSet<>();

        // 规则逻辑：pageVo 压缩后存入 scriptExpression，提交时同步存入 commitScriptExpression
        if (CollectionUtils.isNotEmpty(dto.getLogics())) {
            for (ShareRuleLogicDto logicDto : dto.getLogics()) {
                RuleLogic logic = new RuleLogic();
                Long logicId = logicDto.getLogicId();
                // Logics without an id get a global id now, before saving, so saveRule can compare
                // the new logic ids with the stored rows; a new logic never matches an old row.
                if (IDUtils.isNull(logicId)) {
                    logicId = DB.genGlobalLongId();
                }
                logic.setId(logicId.toString());
                logic.setLogicCode(logicDto.getLogicCode());
                logic.setLogicName(logicDto.getLogicName());
                logic.setComment(logicDto.getComment());
                // Every logic built here is enabled; the DTO has no flag to disable one.
                logic.setIsEnable(true);

                ShareRulePageVo pageVo = logicDto.getPageVo();
                if (pageVo != null) {
                    // The same compressed string goes into both the working and the commit
                    // expression when committing, so the submitted copy matches the saved one
                    // exactly.
                    String scriptExpression = RuleHelper.zipObject(pageVo);
                    logic.setScriptExpression(scriptExpression);
                    if (dto.isCommit()) {
                        logic.setCommitScriptExpression(scriptExpression);
                        logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
                    } else {
                        logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                    }
                    // 从 pageVo 中提取因子 ID 和映射 ID
                    extractFactorAndMappingIds(pageVo, shareFactorIds, shareMappingIds);
                } else {
                    // A logic without a page object is marked saved but not submitted even during
                    // a commit.
                    logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                }
                rule.addRuleLogic(logic);
            }
        }

        // Empty sets are still set, so the bean never holds null for these references.
        rule.setShareFactorIds(shareFactorIds);
        rule.setShareMappingIds(shareMappingIds);
        return rule;
    }

    /**
     * 从 ShareRulePageVo 中提取引用的因子 ID 和映射 ID
     */
    private static void extractFactorAndMappingIds(ShareRulePageVo pageVo, Set<String> shareFactorIds, Set<String> shareMappingIds) {
        // Without a factor section, no factor or mapping id is recorded for this logic.
        ShareRuleFactorPageVo factorPageVo = pageVo.getShareRuleFactorPageVO();
        if (factorPageVo == null) {
            return;
        }
        // 因子ID
        if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorPageVo.getFactorShareType())) {
            // A factor id is recorded only for the SHARE_FACTOR share type; other share types may
            // carry a factor id that is ignored here.
            Long shareFactorId = factorPageVo.getShareFactorId();
            if (IDUtils.isNotNull(shareFactorId)) {
                shareFactorIds.add(shareFactorId.toString());
            }
        }
        // 映射ID — 从 shareRuleFactorFieldPageVoList 中提取
        List<ShareRuleFactorFieldPageVo> fieldPageVoList = factorPageVo.getShareRuleFactorFieldPageVoList();
        if (CollectionUtils.isNotEmpty(fieldPageVoList)) {
            for (ShareRuleFactorFieldPageVo fieldPageVo : fieldPageVoList) {
                // 从 condRangeValue 中获取映射 ID
                ShareFactorScopeDim condRangeValue = fieldPageVo.getCondRangeValue();
                // A mapping counts only when its value method is MAPPING_RELATION and its id is
                // set, which is stricter than the row count check in checkLogicPageVo.
                if (condRangeValue != null && ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(condRangeValue.getValueMethod()) && IDUtils.isNotNull(condRangeValue.getMappingId())) {
                    shareMappingIds.add(condRangeValue.getMappingId().toString());
                }
            }
        }
    }

    /**
     * 保存分摊规则（含校验和事务）
     *
     * @param dto 规则DTO
     * @return 规则 ID
     */
    public static String saveRule(ShareRuleDto dto) {
        // 1. 必填校验
        String errMsg = checkRuleDto(dto);
        // Rule-level checks run first and stop at the first message, so field checks on the logics
        // only run once basic fields are present.
        if (errMsg != null) {
            throw new KDBizException(errMsg);
        }

        // 2. 校验每个 PageVo 的字段完整性
        Long modelId = LongUtil.toLong(dto.getModelId());
        // The counter advances for every logic, including those without a page object, so error
        // numbers match list positions counted from 1.
        int logicIndex = 0;
        for (ShareRuleLogicDto logicDto : dto.getLogics()) {
            ShareRulePageVo pageVo = logicDto.getPageVo();
            if (pageVo != null) {
                // The first failing logic stops the save; its message is wrapped with its
                // position, e.g. a failure in the second logic is reported as logic 2.
                String logicErrMsg = checkLogicPageVo(pageVo, modelId);
                if (logicErrMsg != null) {
                    throw new KDBizException(ResManager.loadKDString("第%1$s条规则逻辑校验失败：%2$s", "ShareRuleHelper_12", "epm-emr-business", new Object[]{logicIndex + 1, logicErrMsg}));
                }
            }
            logicIndex++;
        }

        // 在已有规则的场景下，更新前需要同步删除数据库中不再存在的逻辑行
        RuleBean ruleBean = toRuleBean(dto);
        // The removal of stale logic rows and the rule save share one transaction, so a failure in
        // either leaves neither change in place.
        TXUtils.required(tx -> {
            if (StringUtils.isNotEmpty(dto.getId())) {
                // 已有规则：先删除数据库中不在新列表中的逻辑
                Set<String> newLogicIds = ruleBean.getLogics().stream().map(RuleLogic::getId).collect(Collectors.toSet());
                // The stored rule is reloaded inside the transaction so its logic rows reflect the
                // current database state.
                DynamicObject dbRule = BusinessDataServiceHelper.loadSingle(dto.getId(), "emr_rule_entity");
                if (dbRule != null) {
                    DynamicObjectCollection dbSegments = dbRule.getDynamicObjectCollection("entryentity");
                    // Rows are compared by string id; a row whose id is not among the new logics
                    // is removed before the rule itself is saved.
                    dbSegments.removeIf(dy -> !newLogicIds.contains(dy.getString("id")));
                    SaveServiceHelper.save(new DynamicObject[]{dbRule});
                }
            }
            // Runs for both new and existing rules, after any stale rows are gone.
            RuleSaveHelper.saveRule(ruleBean);
        });

        // Returns whatever id the bean holds after saving, so for a new rule it depends on
        // RuleSaveHelper filling it in.
        return ruleBean.getId();
    }

    /**
     * 校验规则编码、名称、体系、业务模型、分类、逻辑及逻辑名称是否为空
     */
    public static String checkRuleDto(ShareRuleDto dto) {
        // Checks run in a fixed order and return the first failing message; null means every
        // required field is present.
        if (StringUtils.isBlank(dto.getNumber())) {
            return ResManager.loadKDString("规则编码不能为空。", "ShareRuleHelper_13", "epm-emr-business", new Object[0]);
        }
        if (StringUtils.isBlank(dto.getName())) {
            return ResManager.loadKDString("规则名称不能为空。", "ShareRuleHelper_14", "epm-emr-business", new Object[0]);
        }
        if (StringUtils.isBlank(dto.getModelId())) {
            return ResManager.loadKDString("体系不能为空。", "ShareRuleHelper_15", "epm-emr-business", new Object[0]);
        }
        if (StringUtils.isBlank(dto.getDomainId())) {
            return ResManager.loadKDString("业务模型不能为空。", "ShareRuleHelper_16", "epm-emr-business", new Object[0]);
        }
        if (StringUtils.isBlank(dto.getCategoryId())) {
            return ResManager.loadKDString("规则分类不能为空。", "ShareRuleHelper_17", "epm-emr-business", new Object[0]);
        }
        if (CollectionUtils.isEmpty(dto.getLogics())) {
            return ResManager.loadKDString("规则逻辑不能为空。", "ShareRuleHelper_18", "epm-emr-business", new Object[0]);
        }
        // Positions in messages count from 1, e.g. a blank name on the first logic reports logic
        // 1.
        int logicIndex = 0;
        for (ShareRuleLogicDto logicDto : dto.getLogics()) {
            // 逻辑名称必填
            if (StringUtils.isBlank(logicDto.getLogicName())) {
                return ResManager.loadKDString("第%s条规则逻辑名称不能为空。", "ShareRuleHelper_19", "epm-emr-business", new Object[]{logicIndex + 1});
            }
            logicIndex++;
        }
        return null;
    }

    /**
     * 校验每条分摊规则的字段完整性
     * 校验内容：源/目标模型与度量、尾差处理、引入规则、特殊因子值处理、冲销存储、数据范围、关联条件、因子设置、目标存储设置
     */
    public static String checkLogicPageVo(ShareRulePageVo pageVo, Long modelId) {
        // Returns the first problem found as a localized message, or null when the logic is
        // complete; the checks run in the order of the method's own comment.
        ShareRuleOriginPageVo originPageVo = pageVo.getShareRuleOriginPageVo();
        ShareRuleTargetPageVo targetPageVo = pageVo.getShareRuleTargetPageVo();

        // Both models must be set before anything else, because later checks compare their ids and
        // use the origin model id directly.
        if (originPageVo == null || IDUtils.isNull(originPageVo.getBizModelId())) {
            return ResManager.loadKDString("源数据模型不能为空。", "ShareRuleHelper_20", "epm-emr-business", new Object[0]);
        }
        if (targetPageVo == null || IDUtils.isNull(targetPageVo.getBizModelId())) {
            return ResManager.loadKDString("目标数据模型不能为空。", "ShareRuleHelper_21", "epm-emr-business", new Object[0]);
        }

        // 源度量不能为空
        if (StringUtils.isBlank(originPageVo.getField())) {
            return ResManager.loadKDString("源度量不能为空。", "ShareRuleHelper_22", "epm-emr-business", new Object[0]);
        }
        // 目标度量不能为空
        if (StringUtils.isBlank(targetPageVo.getField())) {
            return ResManager.loadKDString("目标度量不能为空。", "ShareRuleHelper_23", "epm-emr-business", new Object[0]);
        }
        // 源度量与目标度量数量匹配
        List<Long> originFieldIdList = originPageVo.getFieldIdList();
        List<Long> targetFieldIdList = targetPageVo.getFieldIdList();
        // Counts are compared only when both lists have entries. Example: 2 origin fields against
        // 3 target fields fails; an empty list on either side skips the check.
        if (CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList) && originFieldIdList.size() != targetFieldIdList.size()) {
            return ResManager.loadKDString("源度量和目标度量数量必须一致。", "ShareRuleHelper_24", "epm-emr-business", new Object[0]);
        }

        // 尾差处理
        if (StringUtils.isBlank(pageVo.getTailProcessMethod())) {
            // The tail method is only checked as non-blank here; mapping it to a strategy happens
            // in getStrategy.
            return ResManager.loadKDString("尾差处理方式不能为空。", "ShareRuleHelper_25", "epm-emr-business", new Object[0]);
        }

        // 引入规则校验
        if (Boolean.TRUE.equals(pageVo.getIsImportRule())) {
            // Import details are required only when import is switched on.
            if (IDUtils.isNull(pageVo.getImportRuleId())) {
                return ResManager.loadKDString("引入规则选择不能为空。", "ShareRuleHelper_26", "epm-emr-business", new Object[0]);
            }
            if (StringUtils.isBlank(pageVo.getImportRuleExecute())) {
                return ResManager.loadKDString("引入规则执行不能为空。", "ShareRuleHelper_27", "epm-emr-business", new Object[0]);
            }
        }

        // 特殊分摊因子值处理（负数）
        if (StringUtils.isBlank(pageVo.getFactorNegativeVal())) {
            // Both special-value handling modes, for negative and for all-zero factor values, must
            // be chosen even when the data might never contain such values.
            return ResManager.loadKDString("特殊分摊因子值处理方式（负数）不能为空。", "ShareRuleHelper_28", "epm-emr-business", new Object[0]);
        }
        // 特殊分摊因子值处理（全为0）
        if (StringUtils.isBlank(pageVo.getFactorAllZeroVal())) {
            return ResManager.loadKDString("特殊分摊因子值处理方式（全为0）不能为空。", "ShareRuleHelper_29", "epm-emr-business", new Object[0]);
        }

        Long originBizModelId = originPageVo.getBizModelId();
        Long targetBizModelId = targetPageVo.getBizModelId();

        // 源模型与目标模型相同且度量相同时，源冲销存储设置不能为空
        if (originBizModelId.equals(targetBizModelId) && CollectionUtils.isEmpty(originPageVo.getReverStorageValue())) {
            // This branch only runs when origin and target are the same model and no reverse
            // storage is set.
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            BizModelBean originModel = emrModelCache.getBizModelById(originBizModelId);
            BizModelBean targetModel = emrModelCache.getBizModelById(targetBizModelId);
            // Both must be multidimensional non-extension models, here the same model on both
            // sides, to need reverse storage whatever fields are chosen.
            boolean isMultiNotExtModel = originModel.isMultiAndNotExtModel() && targetModel.isMultiAndNotExtModel();
            // The field lists count as the same when they share at least one id, e.g. [1, 2] and
            // [2, 3] overlap on 2.
            boolean isFieldIdSetEqual = CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList) && !Collections.disjoint(originFieldIdList, targetFieldIdList);
            // Either condition means the result would be written over its own source data, so
            // reverse storage becomes required.
            if (isMultiNotExtModel || isFieldIdSetEqual) {
                return ResManager.loadKDString("源模型和目标模型一致且度量相同，需设置源冲销存储设置。", "ShareRuleHelper_30", "epm-emr-business", new Object[0]);
            }
        }

        // 数据范围校验
        List<ShareRuleOriginDataRangeVo> dataRangeVoList = originPageVo.getShareRuleDataRangeVoList();
        if (CollectionUtils.isNotEmpty(dataRangeVoList)) {
            // Each data-range row needs both a field and a range value; row numbers in messages
            // count from 1.
            for (int i = 0; i < dataRangeVoList.size(); i++) {
                ShareRuleOriginDataRangeVo rangeVo = dataRangeVoList.get(i);
                if (IDUtils.isNull(rangeVo.getFieldId())) {
                    return ResManager.loadKDString("数据范围设置第%s行的维度/字段不能为空。", "ShareRuleHelper_31", "epm-emr-business", new Object[]{i + 1});
                }
                if (rangeVo.getRangeValue() == null) {
                    return ResManager.loadKDString("数据范围设置第%s行的范围选择不能为空。", "ShareRuleHelper_32", "epm-emr-business", new Object[]{i + 1});
                }
            }
        }

        // 源关联条件校验：选择被关联数据模型时，条件值不能为空
        if (IDUtils.isNotNull(originPageVo.getRefBizModelId())) {
            // Choosing a referenced model makes at least one join condition mandatory.
            if (CollectionUtils.isEmpty(originPageVo.getRefConditionValue())) {
                return ResManager.loadKDString("源关联条件设置不能为空。", "ShareRuleHelper_33", "epm-emr-business", new Object[0]);
            }
        }

        ShareRuleFactorPageVo factorPageVo = pageVo.getShareRuleFactorPageVO();
        // A missing factor section skips all factor checks; only a present section must name
        // fields.
        if (factorPageVo != null) {
            // 因子选择校验：选择了因子表的分摊方式时，因子不能为空
            if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorPageVo.getFactorShareType()) && IDUtils.isNull(factorPageVo.getShareFactorId())) {
                // The factor id is required only for the factor-table share type.
                return ResManager.loadKDString("因子选择不能为空。", "ShareRuleHelper_34", "epm-emr-business", new Object[0]);
            }
            // 因子维度/字段校验
            List<ShareRuleFactorFieldPageVo> fieldPageVoList = factorPageVo.getShareRuleFactorFieldPageVoList();
            // A factor section with no field rows is rejected even when no factor id is needed.
            if (CollectionUtils.isEmpty(fieldPageVoList)) {
                return ResManager.loadKDString("因子维度/字段不能为空。", "ShareRuleHelper_35", "epm-emr-business", new Object[0]);
            }
            // 用于校验按映射关系获取分摊因子的数量，只允许有一个因子维度设置映射
            List<Integer> mappingRows = new ArrayList<>();
            for (int i = 0; i < fieldPageVoList.size(); i++) {
                ShareRuleFactorFieldPageVo fieldPageVo = fieldPageVoList.get(i);
                if (IDUtils.isNull(fieldPageVo.getFieldId())) {
                    return ResManager.loadKDString("因子维度/字段第%s行的维度/字段不能为空。", "ShareRuleHelper_36", "epm-emr-business", new Object[]{i + 1});
                }
                // A group-by row must name the origin dimension it joins to.
                if (Boolean.TRUE.equals(fieldPageVo.getGroupAccord()) && IDUtils.isNull(fieldPageVo.getOriginDimFieldId())) {
                    return ResManager.loadKDString("因子维度/字段第%s行勾选了分组依据，关联源模型维度不能为空。", "ShareRuleHelper_37", "epm-emr-business", new Object[]{i + 1});
                }
                // 校验按映射关系获取分摊因子的数量，只允许有一个因子维度设置映射
                ShareFactorScopeDim condRangeValue = fieldPageVo.getCondRangeValue();
                // Any row with a mapping id is counted, whatever its value method, unlike
                // extractFactorAndMappingIds.
                if (condRangeValue != null && IDUtils.isNotNull(condRangeValue.getMappingId())) {
                    mappingRows.add(i + 1);
                }
            }
            // Example: mappings on rows 2 and 4 produce the message with "2,4"; a single mapping
            // row is allowed.
            if (mappingRows.size() > 1) {
                String rows = mappingRows.stream().map(String::valueOf).collect(Collectors.joining(","));
                return ResManager.loadKDString("因子维度/字段第%s行设置了按映射关系获取分摊因子，只允许针对一个因子维度设置按映射关系获取分摊因子。", "ShareRuleHelper_38", "epm-emr-business", new Object[]{rows});
            }
        }

        // 目标存储设置校验
        List<ShareRuleTargetStoragePageVo> storageVoList = targetPageVo.getShareRuleStoragePageVoList();
        // Storage settings are always required, because they decide where every result value is
        // written.
        if (CollectionUtils.isEmpty(storageVoList)) {
            return ResManager.loadKDString("目标的结果存储设置不能为空。", "ShareRuleHelper_39", "epm-emr-business", new Object[0]);
        }
        for (int i = 0; i < storageVoList.size(); i++) {
            ShareRuleTargetStoragePageVo storageVo = storageVoList.get(i);
            if (IDUtils.isNull(storageVo.getFieldId())) {
                return ResManager.loadKDString("目标结果存储设置第%s行的维度/字段不能为空。", "ShareRuleHelper_40", "epm-emr-business", new Object[]{i + 1});
            }
            // Condition-based rows get this member value from the migration in
            // parseShareRulePageVo, so older stored expressions also pass.
            if (storageVo.getMemberValueValue() == null) {
                return ResManager.loadKDString("目标结果存储设置第%s行的存储设置不能为空。", "ShareRuleHelper_41", "epm-emr-business", new Object[]{i + 1});
            }
        }

        return null;
    }

    /**
     * 调试分摊规则
     * 1. 使用 ShareRuleEngineService 的调试模式生成分摊目标数据集
     * 2. 字段名通过 BizModelBean 获取本地化名称，$ratio 等特殊字段单独处理
     * 3. 维度字段值拼接成员名称（如 "编码|名称"）
     * 4. 最多读取 LIMIT_TARGET_SIZE + 1 行，内存分页返回
     *
     * @param param 调试参数，包含：
     *              logicId      - 逻辑ID（必填）
     *              params       - 公共参数映射 Map<String,Object>，key=维度编码, value=成员编码
     *              pageNo       - 页码（可选，默认1）
     *              pageSize     - 每页条数（可选，默认100）
     * @return Map 调试结果，包含 total/pageNo/pageSize/rows
     */
    public static Map<String, Object> debugRule(Map<String, Object> param) {
        // The logic id is required and must be valid; both failures are reported before any query
        // runs.
        if (param == null || param.get("logicId") == null) {
            throw new KDBizException(ResManager.loadKDString("logicId 为必填项", "ShareRuleHelper_42", "epm-emr-business", new Object[0]));
        }
        // LongUtil converts the raw parameter, so numeric strings and numbers are both accepted.
        long logicId = LongUtil.toLong(param.get("logicId"));
        if (!IDUtils.isNotNull(logicId)) {
            throw new KDBizException(ResManager.loadKDString("logicId 无效", "ShareRuleHelper_43", "epm-emr-business", new Object[0]));
        }

        // 查询规则逻辑
        DynamicObject ruleObj = QueryServiceHelper.queryOne("emr_rule_entity", "model_id,entryentity.segment_expression", new QFilter[]{new QFilter("entryentity.id", "=", logicId)});
        // The query matches the logic's entry id, so the rule and that logic's expression come
        // back in one row.
        if (ruleObj == null) {
            throw new KDBizException(ResManager.loadKDString("规则逻辑不存在，logicId=%s", "ShareRuleHelper_44", "epm-emr-business", new Object[]{logicId}));
        }
        // The permission check and the caches below all use this model id, not one supplied by the
        // caller.
        long modelId = ruleObj.getLong("model_id");

        // 检查功能权限 bar_debug
        if (!checkPermission(RuleTypeEnum.CONFIG_SHARE.getEditFormId(), "bar_debug", modelId)) {
            // This check sits outside the try block further down, so its exception reaches the
            // caller unchanged.
            throw new KDBizException(ResManager.loadKDString("无权限调试该规则", "ShareRuleHelper_45", "epm-emr-business"));
        }

        // 解析 segment_expression 获取目标模型和源模型ID
        Long bizModelId = null;
        // Both model ids stay null when the expression is empty or lacks the section, and then no
        // localization happens for values.
        Long originBizModelId = null;
        String segmentExpression = ruleObj.getString("entryentity.segment_expression");
        if (StringUtils.isNotEmpty(segmentExpression)) {
            ShareRulePageVo pageVo = parseShareRulePageVo(segmentExpression);
            if (pageVo != null) {
                ShareRuleTargetPageVo targetPageVo = pageVo.getShareRuleTargetPageVo();
                if (targetPageVo != null) {
                    bizModelId = targetPageVo.getBizModelId();
                }
                ShareRuleOriginPageVo originPageVo = pageVo.getShareRuleOriginPageVo();
                if (originPageVo != null) {
                    originBizModelId = originPageVo.getBizModelId();
                }
            }
        }

        // 获取 BizModelBean 用于维度字段本地化
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // A null target model makes transformFieldValue return values unchanged, and names fall
        // back to raw field numbers only if getDebugFieldShowName is reached with a usable bean.
        BizModelBean bizModelBean = bizModelId != null && IDUtils.isNotNull(bizModelId) ? epbsModelCache.getBizModelById(bizModelId) : null;
        BizModelBean originBizModelBean = originBizModelId != null && IDUtils.isNotNull(originBizModelId) ? epbsModelCache.getBizModelById(originBizModelId) : null;

        // 构建公共参数 RuleExecCommonParam
        // 将传入的 Map<String,Object>（key=维度编码, value=成员编码）转换为 RuleExecCommonParam
        RuleExecParam.RuleExecCommonParam commonParam = new RuleExecParam.RuleExecCommonParam();
        Object paramsObj = param.get("params");
        // A params entry that is not a Map is ignored, giving an empty common parameter set.
        if (paramsObj instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> paramsMap = (Map<String, Object>) paramsObj;
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Values are member numbers; null or empty values are skipped rather than failing
                // the debug.
                String memberNumber = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                if (StringUtils.isEmpty(memberNumber)) {
                    continue;
                }
                try {
                    EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, dimNumber);
                    // Members are looked up by number for dimensions without views; an unresolved
                    // member is logged and left out instead of stopping the debug.
                    MemberBean memberBean = memberCache.getMemberOnlyForNotHasViewDim(memberNumber);
                    if (memberBean != null) {
                        commonParam.addCommonParamPair(dimNumber, memberBean.getId(), memberNumber);
                    } else {
                        LOG.warn("debugRule: 维度[{}]找不到成员[{}]，已跳过", dimNumber, memberNumber);
                    }
                } catch (Exception e) {
                    // Lookup errors for one dimension are only logged, so the remaining parameters
                    // are still applied.
                    LOG.warn("debugRule: 查找维度[{}]成员[{}]时出错: {}", dimNumber, memberNumber, e.getMessage());
                }
            }
        }

        // 解析分页参数
        int pageNo = 1;
        if (param.get("pageNo") != null) {
            // Integer.parseInt runs before the engine's try block, so a non-numeric page number
            // fails outside the KDBizException wrapping below.
            pageNo = Integer.parseInt(String.valueOf(param.get("pageNo")));
            if (pageNo < 1) {
                pageNo = 1;
            }
        }
        int pageSize = 100;
        if (param.get("pageSize") != null) {
            pageSize = Integer.parseInt(String.valueOf(param.get("pageSize")));
            // A page size below 1 resets to the default 100, not to 1.
            if (pageSize < 1) {
                pageSize = 100;
            }
        }

        // 使用 ShareRuleEngineService 的调试模式生成分摊目标数据集
        ShareRuleEngineService engineService = new ShareRuleEngineService(modelId, logicId, true, commonParam);
        // The true flag runs the engine in debug mode; the resulting data set is only read here
        // and never saved.
        try {
            DataSet dataSet = engineService.createShareTargetDataSet();
            try {
                // A null data set gives an empty page with total 0 instead of an error.
                if (dataSet == null) {
                    return buildPageResult(0, pageNo, pageSize, Collections.emptyList());
                }

                // 读取数据，最多 LIMIT_TARGET_SIZE + 1 行
                List<Map<String, Object>> allRows = new ArrayList<>();
                int total;
                // The limited view is closed by try-with-resources and the original in the finally
                // below, so both are released on every path.
                try (DataSet limitedDataSet = dataSet.limit(0, LIMIT_TARGET_SIZE + 1)) {
                    RowMeta rowMeta = limitedDataSet.getRowMeta();
                    while (limitedDataSet.hasNext()) {
                        Row row = limitedDataSet.next();
                        LinkedHashMap<String, Object> rowMap = new LinkedHashMap<>(16);
                        for (Field field : rowMeta.getFields()) {
                            String fieldId = field.getName();
                            // 排除 $groupKey
                            if ("$groupKey".equals(fieldId)) {
                                // The internal group key column is left out of every row.
                                continue;
                            }
                            Object value = row.get(fieldId);
                            // 日期型转为字符串，BigDecimal 去除末尾的0
                            if (DataType.DateType.equals(field.getDataType())) {
                                // Dates are turned into OLAP date strings before localization.
                                value = OlapDateUtils.getOlapDateString(value);
                            } else if (value instanceof BigDecimal) {
                                // Example: 12.500 becomes "12.5" and 1E+2 becomes "100", so
                                // numbers reach the caller as plain text without scientific
                                // notation.
                                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                            }

                            // 维度字段值拼接成员名称，字段名本地化
                            value = transformFieldValue(fieldId, value, bizModelBean, originBizModelBean);
                            // The factor metric name is passed as null, so a "$factorValKey"
                            // column is shown under a null key.
                            String fieldName = getDebugFieldShowName(fieldId, bizModelBean, originBizModelBean, null);
                            // Columns whose display names collide overwrite one another in this
                            // LinkedHashMap, keeping only the later value.
                            rowMap.put(fieldName, value);
                        }
                        allRows.add(rowMap);
                    }
                    // The total counts only the rows read, so it is capped at LIMIT_TARGET_SIZE +
                    // 1.
                    total = allRows.size();
                }

                // 内存分页切割
                int fromIndex = (pageNo - 1) * pageSize;
                // A page past the last row returns an empty list with the real total.
                if (fromIndex >= total) {
                    return buildPageResult(total, pageNo, pageSize, Collections.emptyList());
                }
                int toIndex = Math.min(fromIndex + pageSize, total);
                // The page is copied out of the full list, so the result does not hold a view of
                // allRows.
                List<Map<String, Object>> pageRows = new ArrayList<>(allRows.subList(fromIndex, toIndex));

                return buildPageResult(total, pageNo, pageSize, pageRows);
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } catch (Exception e) {
            // Any exception inside the engine block, including a KDBizException, is logged with
            // its stack and rethrown as a new KDBizException carrying only the message.
            LOG.error("debugRule error, logicId={}", logicId, e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 构建分页调试结果
     *
     * @param total    总条数
     * @param pageNo   页码
     * @param pageSize 每页条数
     * @param rows     当前页数据
     * @return 分页结果 Map
     */
    private static Map<String, Object> buildPageResult(long total, int pageNo, int pageSize, List<Map<String, Object>> rows) {
        // Shared by every debugRule exit so each response has the same four keys in the same
        // order.
        Map<String, Object> result = new LinkedHashMap<>(4);
        // Stored as a boxed Long even though callers pass an int count.
        result.put("total", total);
        result.put("pageNo", pageNo);
        result.put("pageSize", pageSize);
        result.put("rows", rows);
        return result;
    }

    /**
     * 转换调试字段值，维度成员值拼接成员名称，其他字段转为展示值
     *
     * @param fieldNumber        字段编码
     * @param value              原始值
     * @param bizModelBean       目标业务模型
     * @param originBizModelBean 源业务模型
     */
    private static Object transformFieldValue(String fieldNumber, Object value, BizModelBean bizModelBean, BizModelBean originBizModelBean) {
        // Values are returned unchanged when the value is null or no target model was resolved.
        if (value == null || bizModelBean == null) {
            return value;
        }

        // 根据字段来源判断使用哪个 BizModelBean
        IBizModelDim bizModelDim;
        boolean multiModel;
        // Raw-source fields are looked up in the origin model with the prefix removed; every other
        // field is looked up in the target model.
        if (originBizModelBean != null && fieldNumber.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
            // 源模型前缀，去掉前缀后从原始模型查找
            String rawFieldNumber = fieldNumber.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
            bizModelDim = originBizModelBean.getBizModelDim(rawFieldNumber);
            multiModel = originBizModelBean.isMultiModel();
        } else {
            bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            multiModel = bizModelBean.isMultiModel();
        }
        // Fields not found in the chosen model keep their value, apart from the BigDecimal cleanup
        // below.
        if (bizModelDim != null) {
            // 维度字段：拼接 编码|名称
            if (IDUtils.isNotNull(bizModelDim.getDimensionId()) && value instanceof String) {
                // Only String values of dimension fields are treated as member numbers. Example:
                // "CN01" becomes "CN01|" plus the member's name when the member exists, and stays
                // "CN01" when it does not.
                MemberBean member = bizModelDim.getMember((String) value);
                if (member != null) {
                    value = value + "|" + member.getName();
                }
            } else {
                // 非维度字段：使用 getShowValue 获取展示值
                value = kd.epm.emr.business.rules.utils.RuleUtil.getShowValue(bizModelDim.getDataType(), value, multiModel);
            }
        }

        // A BigDecimal that comes back from the show-value conversion is turned into plain text
        // here.
        if (value instanceof BigDecimal) {
            // BigDecimal 统一去掉末尾0
            value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }

        return value;
    }


    /**
     * 根据规则 ID 查询引用该规则的全部规则任务
     *
     * @param ruleId 规则 ID
     * @return 规则任务简单信息列表（id / name / number）
     */
    public static List<RuleTaskSimpleDto> listTaskByRuleId(String ruleId) {
        // A null or empty id fails before conversion, and a converted id that is not valid fails
        // next.
        if (ruleId == null || ruleId.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("ruleId 为必填项", "ShareRuleHelper_46", "epm-emr-business", new Object[0]));
        }
        long ruleIdLong = LongUtil.toLong(ruleId);
        if (!IDUtils.isNotNull(ruleIdLong)) {
            throw new KDBizException(ResManager.loadKDString("ruleId 无效", "ShareRuleHelper_47", "epm-emr-business", new Object[0]));
        }

        // 过滤：节点类型=RULE、引用 id=ruleIdLong
        QFilter refTypeFilter = new QFilter("basedataref.refType", "=", RuleTaskNodeTypeEnum.RULE.getType());
        // Only task nodes of the RULE type that refer to this exact rule id are matched.
        QFilter refIdFilter = new QFilter("basedataref.refId", "=", ruleIdLong);

        // Both filters go in one array, so a task must meet both conditions; tasks that refer to
        // the rule in several nodes may appear more than once.
        DynamicObjectCollection tasks = QueryServiceHelper.query("emr_rule_task_entity", "id,name,number", new QFilter[]{refTypeFilter, refIdFilter});

        // Ids are turned into strings; an empty list means no task uses the rule.
        List<RuleTaskSimpleDto> result = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            RuleTaskSimpleDto dto = new RuleTaskSimpleDto();
            dto.setId(String.valueOf(task.getLong("id")));
            dto.setName(task.getString("name"));
            dto.setNumber(task.getString("number"));
            result.add(dto);
        }
        return result;
    }

    /**
     * 根据任务 ID 执行规则任务
     *
     * @param param 执行参数，包含：
     *              taskId - 任务ID（必填）
     *              params - 公共参数映射 Map<String,Object>，key=维度编码, value=成员ID
     * @return 全部执行成功时返回 true
     */
    public static boolean executeRuleTask(Map<String, Object> param) {
        // The task id is required and must be valid before anything is loaded.
        if (param == null || param.get("taskId") == null) {
            throw new KDBizException(ResManager.loadKDString("taskId 为必填项", "ShareRuleHelper_48", "epm-emr-business", new Object[0]));
        }
        long taskId = LongUtil.toLong(param.get("taskId"));
        if (!IDUtils.isNotNull(taskId)) {
            throw new KDBizException(ResManager.loadKDString("taskId 无效", "ShareRuleHelper_49", "epm-emr-business", new Object[0]));
        }

        // 验证规则任务是否存在
        DynamicObject taskObj = QueryServiceHelper.queryOne("emr_rule_task_entity", "id,model", new QFilter[]{new QFilter("id", "=", taskId)});
        // The task's own model is used for permission and member lookups, so a caller cannot pick
        // another model.
        if (taskObj == null) {
            throw new KDBizException(ResManager.loadKDString("规则任务不存在，taskId=%s", "ShareRuleHelper_50", "epm-emr-business", new Object[]{taskId}));
        }
        long modelId = taskObj.getLong("model");

        // 检查功能权限 bar_execute
        if (!checkPermission("emr_rule_execute", "bar_execute", modelId)) {
            // Permission is checked against the rule-execute form, not the share-rule edit form
            // used elsewhere.
            throw new KDBizException(ResManager.loadKDString("无权限执行该规则任务", "ShareRuleHelper_51", "epm-emr-business"));
        }
        // 封装 BizRuleExecParam（传递公共参数/触发信息到执行引擎）
        BizRuleExecParam execParam = new BizRuleExecParam();
        // The log type is TASK and the trigger is the task id, so the run is logged as coming from
        // this task.
        execParam.setRuleLogType(RuleLogTypeEnum.TASK);
        execParam.setTriggerId(taskId);

        // 解析公共参数，将维度编码/成员ID映射为参数对
        Object paramsObj = param.get("params");
        if (paramsObj instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> paramsMap = (Map<String, Object>) paramsObj;
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Here values are member ids, unlike debugRule where they are member numbers; null
                // becomes 0 and is skipped by the check below.
                long memberID = entry.getValue() == null ? 0L : LongUtil.toLong(entry.getValue());
                if (!LongUtil.isvalidLong(memberID)) {
                    continue;
                }
                try {
                    EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, dimNumber);
                    // The member is found by id, and both its id and number go into the parameter
                    // pair.
                    MemberBean memberBean = memberCache.getMember(memberID);
                    if (memberBean != null) {
                        execParam.addCommonParamPair(dimNumber, memberBean.getId(), memberBean.getNumber());
                    } else {
                        LOG.warn("executeRuleTask: 维度[{}]找不到成员[{}]，已跳过", dimNumber, memberID);
                    }
                } catch (Exception e) {
                    LOG.warn("executeRuleTask: 查找维度[{}]成员[{}]时出错: {}", dimNumber, memberID, e.getMessage());
                }
            }
        }

        // 调用规则执行服务执行任务
        List<Map<Long, String>> resultList = EmrRuleExecuteServiceHelper.executeRuleTask(Collections.singletonList(new RuleTaskExecuteRequestParam(taskId)), Collections.singletonList(execParam));

        // 结果值为 Boolean 字符串，任一为 false 即视为失败
        if (resultList.isEmpty()) {
            // An empty result list counts as failure.
            LOG.warn("executeRuleTask: 执行结果为空，taskId={}", taskId);
            return false;
        }
        // Every value of every result map must parse as true.
        for (Map<Long, String> resultMap : resultList) {
            for (String success : resultMap.values()) {
                // Boolean.parseBoolean accepts only "true" in any letter case; null, "ok" or "1"
                // all count as failure.
                if (!Boolean.parseBoolean(success)) {
                    LOG.warn("executeRuleTask: 任务执行失败，taskId={}", taskId);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Proposes a source for each target storage field. Factor-side fields are matched first: the
     * factor's own dimension fields for the factor-table share type, otherwise the target model's
     * group-by fields. Origin-model fields are matched next. A shared set of matched target
     * numbers means a target field already taken by the factor side is not matched again to the
     * origin.
     */
    public static List<ShareRuleTargetValueVo> autoRef(long modelId, Long targetModelId, Long originModelId, Long factorId, Set<Long> factorIsGroupDimFieldIdSet, String factorShareType) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean targetModel = epbsModelCache.getBizModelById(targetModelId);
        List<Map<String, String>> targetAllFieldMap = new ArrayList<>(16);
        // For a multidimensional non-extension model, each target entry is a dimension, with field
        // id and dimension id both set to the dimension's id and the dimension's number.
        if (targetModel.isMultiAndNotExtModel()){
            Collection<DimensionBean> dimBeans = targetModel.getBizModelDimCollection().stream().map(bizDim -> epbsModelCache.getDimensionById(bizDim.getDimensionId())).collect(Collectors.toList());
            for (DimensionBean dimBean : dimBeans) {
                Map<String, String> map = new HashMap<>(16);
                map.put("fieldId",dimBean.getId()+"");
                map.put("dimId",dimBean.getId()+"");
                map.put("fieldNumber",dimBean.getNumber());
                targetAllFieldMap.add(map);
            }
        }
        else if (targetModel.isRelationModelOrExtMultiModel()) {
            // For a relation model or extended multidimensional model, each target entry is a
            // field, with its own id and its dimension id.
            Collection<BizModelFieldBean> fields = targetModel.getBizModelDimCollection().stream().map(bizDim -> (BizModelFieldBean)bizDim).collect(Collectors.toList());
            for (BizModelFieldBean field : fields) {
                Map<String, String> map = new HashMap<>(16);
                map.put("fieldId",field.getId()+"");
                map.put("dimId",field.getDimensionId()+"");
                map.put("fieldNumber",field.getNumber());
                targetAllFieldMap.add(map);
            }
        }
        List<ShareRuleTargetValueVo> result = new ArrayList<>(16);
        // This one set is passed to both matching passes, which is how the factor side takes
        // priority.
        Set<String> alreadyMatchFieldNumbers = new HashSet<>(16);
        boolean isFactorType = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
        if (isFactorType) {
            if (IDUtils.isNotNull(factorId)){
                QFilter idFilter = new QFilter("id", "=", factorId);
                // Only the number, model, business model and dimension-field bean ids are loaded
                // for the factor.
                DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity", "number,model.id,bizmodel.id,emr_sharefactor_dimfield.id,emr_sharefactor_dimfield.beanid", new QFilter[]{idFilter});
                if (shareFactor != null) {
                    DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
                    if (CollectionUtils.isNotEmpty(dimFields)){
                        List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid")).collect(Collectors.toList());
                        // Field descriptions are built from the factor's own model, business model
                        // and dimension bean ids.
                        List<FieldInfo> fieldInfoList = ShareFactorHelper.buildFields(shareFactor.getLong("model.id"), shareFactor.getLong("bizmodel.id"), dimFieldIds);
                        if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                            // Factor matches record the factor number as the prefix and the
                            // factor's business model as the import model.
                            result.addAll(autoRefBuildShareTargetValues(null, shareFactor.getString("number"), fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.FACTOR.getCode(),shareFactor.getLong("bizmodel.id")));
                        }
                    }
                }
            }
        }
        else {
            if (IDUtils.isNotNull(targetModelId)) {
                BizModelBean targetBizModelBean = epbsModelCache.getBizModelById(targetModelId);
                List<FieldInfo> fieldInfoList = buildAutoRefFieldInfos(epbsModelCache, targetBizModelBean);
                if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                    // 非因子表分摊时，仅保留分组依据的维度/字段
                    fieldInfoList = fieldInfoList.stream().filter(f -> factorIsGroupDimFieldIdSet.contains(f.getId())).collect(Collectors.toList());
                    // Only group-by fields are kept, matched by field id, so
                    // factorIsGroupDimFieldIdSet must not be null on this path.
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        // On this path the target model's number fills the factor-number slot and
                        // the source is still FACTOR.
                        result.addAll(autoRefBuildShareTargetValues(null, targetBizModelBean.getNumber(), fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.FACTOR.getCode(), targetModelId));
                    }
                }
            }
        }

        if (IDUtils.isNotNull(originModelId)){
            BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originModelId);
            List<FieldInfo> fieldInfoList = buildAutoRefFieldInfos(epbsModelCache, originBizModelBean);
            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                // Origin matches use the origin model number as the prefix and the ORIGIN source,
                // and only fill target fields the factor side left open.
                result.addAll(autoRefBuildShareTargetValues(originBizModelBean.getNumber(),null, fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.ORIGIN.getCode(), originModelId));
            }
        }
        // The factor-side matches come first in the list, then the origin-side matches.
        return result;
    }

    /**
     * Turns a model into matchable fields: dimensions for a multidimensional non-extension model,
     * fields for a relation model or extended multidimensional model. A null model or any other
     * kind of model gives an empty list.
     */
    private static List<FieldInfo> buildAutoRefFieldInfos(EpbsModelCache epbsModelCache, BizModelBean bizModelBean) {
        List<FieldInfo> fieldInfoList = new ArrayList<>(16);
        if (bizModelBean == null) {
            return fieldInfoList;
        }
        if (bizModelBean.isMultiAndNotExtModel()){
            Collection<DimensionBean> dimBeans = bizModelBean.getBizModelDimCollection().stream().map(bizDim -> epbsModelCache.getDimensionById(bizDim.getDimensionId())).collect(Collectors.toList());
            for (DimensionBean dimension : dimBeans) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setId(dimension.getId());
                fieldInfo.setDimId(dimension.getId());
                fieldInfo.setNumber(dimension.getNumber());
                // Dimension entries are always typed STRING, and their field id and dimension id
                // are the same value.
                fieldInfo.setType(BizModelErDataTypeEnum.STRING);
                fieldInfo.setName(dimension.getNameString());
                fieldInfoList.add(fieldInfo);
            }
        }
        else if (bizModelBean.isRelationModelOrExtMultiModel()) {
            // Each dimension is cast to BizModelFieldBean, so this branch expects field beans
            // only.
            Collection<BizModelFieldBean> fields = bizModelBean.getBizModelDimCollection().stream().map(bizDim -> (BizModelFieldBean)bizDim).collect(Collectors.toList());
            for (BizModelFieldBean field : fields) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setId(field.getId());
                fieldInfo.setNumber(field.getNumber());
                // Field entries keep their real data type and their own dimension id, which may
                // differ from the field id.
                fieldInfo.setType(field.getDataType());
                fieldInfo.setDimId(field.getDimensionId());
                fieldInfo.setName(field.getNameString());
                fieldInfoList.add(fieldInfo);
            }
        }
        return fieldInfoList;
    }

    /**
     * Matches each unmatched target field to one source field. A source field with the same number
     * matches when the target is not a dimension, or when both share a dimension id. When no
     * number matches, a target dimension matches only if exactly one source field belongs to that
     * dimension. Matched target numbers go into the shared set.
     */
    private static List<ShareRuleTargetValueVo> autoRefBuildShareTargetValues(
            String originBizModelNumber,
            String factorNumber,
            List<FieldInfo> fieldInfoList,
            List<Map<String, String>> targetAllFieldMap,
            Set<String> alreadyMatchFieldNumbers,
            String source,
            Long importSettingBizModelId) {
        // Only the matches made by this call are returned; the shared set also holds numbers
        // matched by earlier calls.
        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = new ArrayList<>(16);
        // Records the source field numbers under each dimension id, so the fallback below can tell
        // a single candidate from an ambiguous one.
        Map<Long, Set<String>> dimIdToFieldNumbersMap = new HashMap<>(16);
        Map<String,Long> filedNumberToIdMap = new HashMap<>(16);
        // Collectors.toMap throws IllegalStateException if two fields share an id.
        Map<Long,FieldInfo> fieldIdMap = fieldInfoList.stream().collect(Collectors.toMap(FieldInfo::getId,f -> f));

        for (FieldInfo fieldInfo : fieldInfoList) {
            Long fieldId = fieldInfo.getId();
            // 在filedNumberToIdMap中存储fieldNumber和fieldId的映射
            String fieldNumber = fieldInfo.getNumber();
            // If two fields share a number, the later one wins in this map.
            filedNumberToIdMap.put(fieldNumber, fieldId);

            // 在dimIdToFieldNumbersMap中存储dimId和fieldNumber的映射
            Long dimId = fieldInfo.getDimId();
            // Fields without a dimension id are left out of the dimension index and can only be
            // matched by number.
            if (IDUtils.isNotNull(dimId)) {
                dimIdToFieldNumbersMap.computeIfAbsent(dimId, k -> new HashSet<>()).add(fieldNumber);
            }
        }

        for (Map<String, String> dimFieldMap : targetAllFieldMap) {
            // Target ids come back from the string maps built in autoRef, so they are converted
            // back to Long here.
            Long targetFieldId = LongUtil.toLong(dimFieldMap.get("fieldId"));
            String targetFieldNumber = dimFieldMap.get("fieldNumber");
            Long targetDimId = LongUtil.toLong(dimFieldMap.get("dimId"));

            // check target dim/field numbers already match or not
            if (alreadyMatchFieldNumbers.contains(targetFieldNumber)){
                // do nothing
            }
            else {
                // A number match takes priority; the dimension fallback in the else branch runs
                // only when no source field has this number.
                Long fieldId = filedNumberToIdMap.get(targetFieldNumber);
                // A same-number source field on a different dimension is not matched, and no
                // fallback is tried for that target.
                if (IDUtils.isNotNull(fieldId)) {
                    FieldInfo fieldInfo = fieldIdMap.get(fieldId);
                    if (fieldInfo != null) {
                        // dimId null means not dim
                        if (IDUtils.isNull(targetDimId)){
                            // Target fields with no dimension match on number alone.
                            shareRuleTargetValueVos.add(buildAutoRefTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                            alreadyMatchFieldNumbers.add(targetFieldNumber);
                        }
                        else {
                            // dimId not null means dim, must dim same
                            Long dimId = fieldInfo.getDimId();
                            // For dimension targets, the same number is not enough; the dimension
                            // ids must also be equal.
                            if (targetDimId.equals(dimId)){
                                shareRuleTargetValueVos.add(buildAutoRefTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                                alreadyMatchFieldNumbers.add(targetFieldNumber);
                            }
                        }
                    }
                }
                else {
                    if (IDUtils.isNotNull(targetDimId)) {
                        Set<String> dimFieldNumbers = dimIdToFieldNumbersMap.get(targetDimId);
                        // Example: target "org2" on dimension 5 matches source "org" when "org" is
                        // the only source field on dimension 5; with two such fields no match is
                        // made.
                        if (CollectionUtils.isNotEmpty(dimFieldNumbers) && dimFieldNumbers.size() == 1) {
                            String fieldNumber = dimFieldNumbers.iterator().next();
                            Long refSameDimFieldId = filedNumberToIdMap.get(fieldNumber);
                            FieldInfo fieldInfo = fieldIdMap.get(refSameDimFieldId);
                            if (fieldInfo != null) {
                                shareRuleTargetValueVos.add(buildAutoRefTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                                alreadyMatchFieldNumbers.add(targetFieldNumber);
                            }
                        }
                    }
                }
            }
        }
        return shareRuleTargetValueVos;
    }

    /**
     * Builds one proposed value whose import setting text is a prefix, a dot and the source field
     * number. The prefix is the origin model number for the ORIGIN source and the factor number
     * otherwise. Example: factor "F01" and field "org" give "F01.org".
     */
    private static ShareRuleTargetValueVo buildAutoRefTargetValueVo(Long targetFieldId, FieldInfo fieldInfo, String source, String originBizModelNumber,
                                                                    String factorNumber,Long importSettingBizModelId) {
        StringBuilder importSettingValue = new StringBuilder();
        // importSettingValue = 源模型编码或因子编码.fieldNumber
        if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
            // On the non-factor path of autoRef, the factor number argument holds the target model
            // number, so that number becomes the prefix.
            importSettingValue.append(originBizModelNumber);
        }
        else {
            importSettingValue.append(factorNumber);
        }
        importSettingValue.append(".").append(fieldInfo.getNumber());
        ShareRuleTargetValueVo vo = new ShareRuleTargetValueVo();
        vo.setTargetDimFieldId(targetFieldId);
        vo.setSource(source);
        // The import setting id is the source field's id, from a factor, target or origin model
        // depending on the pass.
        vo.setImportSettingId(fieldInfo.getId());
        vo.setImportSettingBizModelId(importSettingBizModelId);
        vo.setImportSettingValue(importSettingValue.toString());
        return vo;
    }

    /**
     * Creates a new permission service per call and checks the form's permission item under the
     * EMR application id for the given model.
     */
    public static boolean checkPermission(String formId, String permissionKey, Long modelId) {
        FuncPermItemService funcPermItemService = new FuncPermItemService();
        return funcPermItemService.check(formId, permissionKey, modelId, AppTypeEnum.EMR.getAppId());
    }
}
