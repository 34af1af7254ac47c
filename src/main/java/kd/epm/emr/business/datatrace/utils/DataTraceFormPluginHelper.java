/*
 * Supports a data-trace spreadsheet form whose row 0 holds header cells; their user objects
 * ("number", "dimId", "datatype", "islack", "iscommon", "isMetric") describe each column's field.
 * getAllDimFieldMap turns model metadata into string maps keyed by field number, and most other
 * methods read that map. getMemberBeanMap resolves member numbers into MemberBean objects keyed
 * "fieldNum,memberNum". The buildCurrRow* methods read an existing row, and buildNewCommonRowCell
 * and buildNewCollectRowCell write an expanded row through buildSingleCellData. Each write updates
 * the in-memory Cell and appends an r/c/v map to a cellValues list. Written cells link back to
 * their clicked parent through "parentCellPos", and indentation and sign calculation follow those
 * links.
 */
package kd.epm.emr.business.datatrace.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrConvertProcessHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class DataTraceFormPluginHelper {

    /**
     * Used only by getEnumName, to log enum metadata that cannot be resolved; the lookup then
     * falls back to the raw code.
     */
    private static Log logger = LogFactory.getLog(DataTraceFormPluginHelper.class);

    /**
     * Process member numbers that judgeCurrRowIsDynCalc treats as not dynamic. If every process
     * member on a row is in this set and dynamic members appear only on consolidation-entity
     * dimensions, the row is not treated as dynamic.
     */
    private static final Set<String> NO_DYNPROCESS_NUMBER = Sets.newHashSet(ProcessPreMemberEnum.CADJ.getNumber(),
            ProcessPreMemberEnum.EJE.getNumber(), ProcessPreMemberEnum.ADJ.getNumber(),
            ProcessPreMemberEnum.SRPT.getNumber());

    public static final String PERIOD_NUM = "periodNum";

    /**
     * Same key that getAllDimFieldMap writes into field maps and that header cells carry as a user
     * object; fieldIsMetric and the collect-row methods read it.
     */
    public static String IS_METRIC = "isMetric";

    public static final int COL_METRICFIELD = 0;

    public static final int COL_ORIGIN = 1;

    /**
     * Column 2 is also where buildNewCommonRowCell and fillAggortCell write the row's aggregation
     * sign ("+", "-" or "~").
     */
    public static final int COL_ALGORITHM = 2;

    public static final String ISHYPERLINK = "isHyperLink";

    /**
     * Prefix that buildSingleCellData puts before the display text of clickable (expandable)
     * cells.
     */
    public static final String EXPAND_PLUS = "+ ";

    public static final String EXPAND_SUB = "- ";

    /**
     * showType value that makes getExpandMemberBeanChilds return only direct non-skip children;
     * any other value flattens dynamic children.
     */
    public static final String STEPTYPE = "steptype";

    /**
     * showType value that makes buildNewCommonRowCell recompute the clicked column's sign relative
     * to the clicked member.
     */
    public static final String DETAILTYPE = "detailtype";

    public static final String TRACE = "trace";

    /**
     * Returns the number of the member's default currency, falling back to "CNY" when the member
     * or its default currency bean is null.
     */
    public static String getDefCurrencyNum(MemberBean memberBean) {
        if (memberBean != null) {
            MemberBean defCurrencyBean = memberBean.getDefCurrencyBean();
            if (defCurrencyBean != null) {
                return defCurrencyBean.getNumber();
            }
        }
        return "CNY";
    }

    /**
     * Builds the alias of a summed column as "SUM_" plus the converted field name, lowercased. For
     * example, a converted name "Amount" gives "sum_amount".
     */
    public static String getSumFieldName(String fieldNum) {
        String colName = DataQueryGroupActionEnum.SUM.name() + "_"
                + BizModelErInitHelper.convertFieldName(fieldNum);
        // Locale.ROOT keeps the lowercase result independent of the server's default locale; under
        // a Turkish locale, for instance, "I" would not lower to "i".
        colName = colName.toLowerCase(Locale.ROOT);
        return colName;
    }

    /**
     * 当前行任一维度字段的成员为动态计算时返回true；
     * 合并模型下，若动态计算成员只出现在合并实体维度上，且过程维度成员都属于不动态的过程成员，则返回false
     */
    public static boolean judgeCurrRowIsDynCalc(Long modelId,
                                                Long bizModelId,
                                                Map<String, Object> allFilterMap,
                                                Map<String,Map<String,String>> allDimFieldMap) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        BizModelDomainBean domainBean = bizModelBean.getDomainBean();
        boolean isConsidation = domainBean.isConsolidation();
        // Atomic holders are needed because the Optional lambda below can only capture effectively
        // final locals.
        AtomicBoolean isDynCalc = new AtomicBoolean(false);
        // Starts true only in consolidation models, so the final exception can never clear
        // isDynCalc in other models.
        AtomicBoolean isOnlyConsolidationEntityDimDyn = new AtomicBoolean(isConsidation);
        // Three states: null means no process-dimension member has been seen yet, and the final
        // check requires a non-null true.
        AtomicReference<Boolean> isProcessNoDyn = new AtomicReference<>();

        for (Map.Entry<String, Object> entry : allFilterMap.entrySet()) {
            String fieldNum = entry.getKey();
            Map<String, String> dimFieldMap = allDimFieldMap.get(fieldNum);
            // Skips fields without metadata and non-String values such as FieldScope objects,
            // because only member numbers can be resolved.
            if (dimFieldMap == null || !(entry.getValue() instanceof String)) {
                continue;
            }
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(LongUtil.toLong(dimFieldMap.get("id")));
            Optional.ofNullable(bizModelDim)
                    .filter(dim -> dim instanceof BizModelFieldBean && IDUtils.isNotNull(dim.getDimensionId()))
                    .map(dim -> (BizModelFieldBean) dim)
                    .flatMap(dim -> Optional.ofNullable(dim.getMember((String) entry.getValue())))
                    .ifPresent(member -> {
                        if (MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(member.getStorageType())) {
                            isDynCalc.set(true);
                            // A single dynamic member on any other dimension rules out the
                            // consolidation-entity exception.
                            if (!bizModelDim.isConsolidationEntityDim()) {
                                isOnlyConsolidationEntityDimDyn.set(false);
                            }
                        }
                        if (bizModelDim.getDimType() == DimTypeEnum.Process) {
                            // The first process member sets the flag to true, and later ones keep
                            // the current value. The next check then forces false for any member
                            // outside NO_DYNPROCESS_NUMBER. For example, EJE followed by a member
                            // not in the set ends as false.
                            isProcessNoDyn.set(isProcessNoDyn.get() == null || isProcessNoDyn.get());
                            if (!NO_DYNPROCESS_NUMBER.contains(member.getNumber())) {
                                isProcessNoDyn.set(false);
                            }
                        }
                    });
        }
        // Example: in a consolidation model, a dynamic member only on the consolidation entity
        // dimension with process member ADJ yields false. The same row with a dynamic account
        // member yields true.
        if (isOnlyConsolidationEntityDimDyn.get()
                && isProcessNoDyn.get() != null && isProcessNoDyn.get()) {
            isDynCalc.set(false);
        }
        return isDynCalc.get();
    }

    /**
     * Flattens children depth-first. Children with SKIP aggregation are dropped along with their
     * subtrees, and dynamic-calc children are replaced by their own flattened children. Stored
     * children are kept as they are, even when they have children of their own. Example: A has
     * children B (dynamic, with children C and D, where D is SKIP) and E; the result is [C, E].
     */
    public static List<MemberBean> getNotSkipLeafChildren(MemberBean memberBean) {
        List<MemberBean> children = memberBean.getChildren();
        List<MemberBean> result = new ArrayList<>(children.size());
        for (MemberBean child : children) {
            if (AggoprtEnum.SKIP.getValue().equals(child.getAggoprt())) {
                continue;
            }
            if (MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(child.getStorageType())) {
                result.addAll(getNotSkipLeafChildren(child));
            }else{
                result.add(child);
            }
        }
        return result;
    }

    /**
     * The result is held in ThreadCache under a key built only from bizModelId. A second call in
     * the same thread with the same bizModelId returns the first map regardless of modelId.
     */
    public static Map<String, Map<String, String>> getAllDimFieldMap(Long modelId, Long bizModelId) {
        return ThreadCache.get("getAllDimFieldMap" + bizModelId, () -> {
            Map<String, Map<String, String>> dimFieldMap = new HashMap<>(16);
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            Map<Long, DimensionBean> dimensionMap = emrModelCache.getDimensionMap();
            BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
            // Multi-dimensional models get one entry per dimension, keyed by dimension number.
            // "id" and "dimId" are both the dimension id, and the datatype is always string.
            // Dimensions missing from the model's dimension map are left out.
            if (bizModel.isMultiAndNotExtModel()) {
                bizModel.getDimensions().forEach(dimension -> {
                    //组装所有维度信息
                    DimensionBean dimensionBean = dimensionMap.getOrDefault(dimension, null);
                    if (dimensionBean != null) {
                        Map<String, String> map = new HashMap<>(10);
                        map.put("id", dimensionBean.getId() + "");
                        map.put("dimId", dimensionBean.getId() + "");
                        map.put("number", dimensionBean.getNumber());
                        map.put("name", dimensionBean.getNameString());
                        map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                        dimFieldMap.put(dimensionBean.getNumber(), map);
                    }
                });
            } else if (bizModel.isRelationModelOrExtMultiModel()) {
                bizModel.getBizModelFieldMap().values().forEach(v -> {
                    //组装所有字段信息
                    Map<String, String> map = new HashMap<>(10);
                    map.put("id", v.getId() + "");
                    Long dimensionId = v.getDimensionId();
                    map.put("dimId", dimensionId + "");
                    map.put("number", v.getNumber());
                    map.put("name", v.getNameString());
                    map.put("datatype", v.getDataType().getCode());
                    map.put("relationType", v.getRelationType().getType());
                    // "isMetric" and "is_decimalnoratio" are written only when true, so a missing
                    // key reads as false through Boolean.parseBoolean. A model that matches
                    // neither branch yields an empty map.
                    if (v.isMetric()) {
                        map.put("isMetric", "true");
                    }
                    if (BizModelErDataTypeEnum.isDecimalNoRatio(v.getDataType().getCode())) {
                        map.put("is_decimalnoratio", "true");
                    }
                    Long enumId = v.getEnumId();
                    if (IDUtils.isNotNull(enumId)) {
                        map.put("enumId", enumId + "");
                    }
                    dimFieldMap.put(v.getNumber(), map);
                });
            }
            return dimFieldMap;
        });
    }

    /**
     * Collects every resolvable member from the given rows into a map keyed "fieldNum,memberNum".
     * Null member values are skipped, as are fields with no metadata or no dimension id (attribute
     * fields). Duplicate pairs across rows simply overwrite the same entry.
     */
    public static Map<String, MemberBean> getMemberBeanMap(Long modelId,
                                                            Long bizModelId,
                                                            Map<String,Map<String,String>> allDimFieldMap,
                                                            List<Map<String, Object>> dimMemberMapList) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelMap().get(bizModelId);

        Map<String, MemberBean> memberBeanMap = new HashMap<>(16);
        for (Map<String, Object> dimMemberMap : dimMemberMapList) {
            dimMemberMap.forEach((fieldNum, memberNum) -> {
                if(memberNum == null){
                    return;
                }
                Map<String, String> dimFieldMap = allDimFieldMap.get(fieldNum);
                if(dimFieldMap == null || IDUtils.isNull(LongUtil.toLong(dimFieldMap.get("dimId")))){
                    return;
                }
                Long fieldId = LongUtil.toLong(dimFieldMap.get("id"));
                // ThreadCache key per model, field and member, so repeated rows in one thread
                // resolve each member once.
                String cacheKey = "" + bizModel.getId() + fieldId + memberNum;
                MemberBean memberBean = ThreadCache.get(cacheKey,
                        () -> Optional.ofNullable(bizModel.getBizModelDim(fieldId))
                                .map(modeldim -> modeldim.getMember(memberNum.toString())).orElse(null));
                if (memberBean != null) {
                    // This key format is what buildNewCommonRowCell and
                    // getPeriodViewIdFromCommonMap use for lookups.
                    memberBeanMap.put(fieldNum + "," + memberNum, memberBean);
                }
            });
        }
        return memberBeanMap;
    }


    /**
     * Returns the number of the period dimension, or null when there is none, cached per
     * bizModelId. Multi-dimensional models take the first dimension of Period type. Other models
     * take the first dimension-backed field whose dimension is a period and whose number equals
     * that dimension's number.
     */
    public static String getPeriodNum(Long modelId, Long bizModelId) {
        return ThreadCache.get("getPeriodNum" + bizModelId, () -> {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            Map<Long, DimensionBean> dimensionMap = emrModelCache.getDimensionMap();
            BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
            if (bizModel.isMultiAndNotExtModel()) {
                return bizModel.getDimensions().stream()
                        .map(dimension -> dimensionMap.getOrDefault(dimension, null))
                        .filter(dimensionBean -> dimensionBean != null
                                && DimTypeEnum.Period == dimensionBean.getDimType().getDimTypeEnum())
                        .map(BaseBean::getNumber)
                        .findFirst().orElse(null);
            }else {
                return bizModel.getBizModelFieldMap().values().stream()
                        .filter(v -> IDUtils.isNotNull(v.getDimensionId()))
                        .map(v -> {
                            DimensionBean dimension = emrModelCache.getDimensionById(v.getDimensionId());
                            return dimension != null
                                    && DimTypeEnum.Period == dimension.getDimType().getDimTypeEnum()
                                    && dimension.getNumber().equals(v.getNumber()) ? v.getNumber() : null;
                        })
                        .filter(Objects::nonNull)
                        .findFirst().orElse(null);
            }
        });
    }

    /**
     * Maps each header's "number" user object to its column index by scanning row 0. A duplicate
     * number overwrites the earlier entry, so the rightmost column wins.
     */
    public static Map<String, Integer> createColumnIndex(ISheet sheet) {
        Map<String, Integer> indexMap = new HashMap<>(16);
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell cell = sheet.getCell(0, i);
            if (cell.getUserObject("number") != null) {
                indexMap.put((String) cell.getUserObject("number"), i);
            }
        }
        return indexMap;
    }

    /**
     * Extended multi models always get the literal "NULL". Other models get the default of the
     * field's datatype, and a field without metadata gets the string type's default.
     */
    public static Object getDefaultValue(Map<String, Map<String, String>> allDimFieldMap,
                                         String fieldNum,
                                         boolean isExtMultiModel) {
        if (isExtMultiModel) {
            return "NULL";
        }
        if (allDimFieldMap != null) {
            Map<String, String> dimFieldMap = allDimFieldMap.get(fieldNum);
            if (dimFieldMap != null) {
                String dataTypeCode = dimFieldMap.get("datatype");
                BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataTypeCode);
                return typeEnum.getDefValue();
            }
        }
        return BizModelErDataTypeEnum.STRING.getDefValue();
    }

    /**
     * Marks every collect entry as clicked and gives it the localized summary-row label. In
     * extended multi models, metric fields get "" instead and do not count towards the result.
     * Returns true when at least one entry received the label, and false for an empty map.
     */
    public static boolean dealInitCollectMap(Map<String, Map<String, String>> allDimFieldMap,
                                             boolean isExtMultiModel,
                                             Map<String, Pair<Boolean, Object>> collectMap) {
        boolean needSum = false;
        if (!collectMap.isEmpty()) {
            if (isExtMultiModel) {
                for (Map.Entry<String, Pair<Boolean, Object>> entry : collectMap.entrySet()) {
                    String key = entry.getKey();
                    String value;
                    if (fieldIsMetric(allDimFieldMap, key)) {
                        value = "";
                    } else {
                        value = ResManager.loadKDString("汇总行","DataTraceFormPluginHelper_1",
                                "epm-emr-business");
                        needSum = true;
                    }
                    // Putting a value under an existing key is not a structural change to a
                    // HashMap, so writing during entrySet iteration does not throw
                    // ConcurrentModificationException.
                    collectMap.put(key, new Pair(true, value));
                }
            } else {
                collectMap.replaceAll((k, v) -> new Pair(true, ResManager.loadKDString("汇总行","DataTraceFormPluginHelper_1",
                        "epm-emr-business")));
                needSum = true;
            }
        }
        return needSum;
    }

    /**
     * Reads the "isMetric" flag from the field map. A missing field or missing flag gives false;
     * allDimFieldMap itself must not be null.
     */
    public static boolean fieldIsMetric(Map<String, Map<String, String>> allDimFieldMap,
                                        String number) {
        Map<String, String> dimFieldMap = allDimFieldMap.get(number);
        if (dimFieldMap != null) {
            return Boolean.parseBoolean(dimFieldMap.get(IS_METRIC));
        }
        return false;
    }

    /**
     * Scans header columns from right to left and returns as soon as a numbered header is not
     * flagged "islack". The map therefore holds only the trailing run of islack columns. Example:
     * numbered columns 3, 4 and 5 with only 4 and 5 flagged give entries for 4 and 5. Each value
     * is a Pair of the cell's isClick flag and its normalized value.
     */
    public static Map<String, Pair<Boolean, Object>> buildCurrRowCollectMap(Long modelId,
                                                                            Long bizModelId,
                                                                            ISheet sheet,
                                                                            int rowNumber) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        boolean isRelationUseMulti = bizModel.isExtMultiModel();
        Map<String, Pair<Boolean, Object>> collectMap = new HashMap<>(16);
        for (int i = sheet.getMaxColumnCount() - 1; i >= 0; i--) {
            Cell headCell = sheet.getCell(0, i);
            if (headCell.getUserObject("number") != null) {
                Cell cell = sheet.getCell(rowNumber, i);
                if (!Boolean.parseBoolean((String)headCell.getUserObject("islack"))) {
                    return collectMap;
                }
                Object values = cell.getValue();
                boolean isClick = Boolean.parseBoolean((String)cell.getUserObject("isClick"));
                if (isClick) {
                    // Clicked cells show the summary label, except metric columns in extended
                    // multi models, where null or blank becomes "".
                    if (isRelationUseMulti && Boolean.parseBoolean((String) headCell.getUserObject(IS_METRIC))) {
                        if (values == null) {
                            values = "";
                        } else if (values instanceof String && StringUtils.isBlank((String) values)) {
                            values = "";
                        }
                    } else {
                        values = ResManager.loadKDString("汇总行", "DataTraceFormPluginHelper_1", "epm-emr-business");
                    }
                } else if ("isEnum".equals(cell.getUserObject("cellType"))) {
                     // Enum cells display a name, but the stored code in the "number" user object
                     // is what gets collected.
                     values = cell.getUserObject("number");
                } else if (values instanceof Date) {
                    values = DateTimeUtils.format((Date)values);
                } else if (BizModelErDataTypeEnum.DATETIME.getCode().equals(headCell.getUserObject("datatype"))
                        && rowNumber != 0) {
                    Date date = RuleUtil.convertDate(values);
                    if (date != null) {
                        values = DateTimeUtils.format(date);
                    }
                }

                collectMap.put((String)headCell.getUserObject("number"), new Pair(isClick, values));
            }
        }
        return collectMap;
    }

    public static boolean isValueNull(Object value) {
        return (value == null)
                || (value instanceof String && StringUtils.isBlank((String) value));
    }

    /**
     * BigDecimal is rendered without trailing zeros or exponent: 12.500 becomes "12.5" and 1000
     * becomes "1000". Dates are formatted, and other values pass through unchanged.
     */
    public static Object formatValue(Object value) {
        if(value instanceof BigDecimal){
            value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }else if(value instanceof Date){
            value = DateTimeUtils.format((Date)value);
        }
        return value;
    }

    /**
     * The metric number is read from the user-object map of header cell (0,0).
     */
    public static String getMetricNumber(ISheet sheet) {
        Cell cell = sheet.getCell(0, 0);
        return (String) cell.getUserObject().get("number");
    }

    /**
     * Builds one client update entry using the R, C and V keys from
     * SpreadProperties.UpdataValueMethod. Callers append it to cellValues.
     */
    public static Map<String,Object> packedUpdateCellMap(int r,int c,Object value){
        Map<String,Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(),r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(),c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(),value);
        return valMap;
    }

    /**
     * Computes a member's effective sign relative to the ancestor numbered topParentNumber. At
     * each ADD or SUB parent, the sign becomes ADD when it matches the parent's sign and SUB
     * otherwise; parents with other operators leave it unchanged. The walk stops after applying
     * the named ancestor or on reaching the root. Example: member SUB under a SUB parent gives
     * ADD, which stays ADD under an ADD grandparent. An empty topParentNumber returns the sign
     * unchanged.
     */
    public static String getMemberAggoprtWithParents(MemberBean memberBean,String aggorpt,String topParentNumber){
        if(StringUtils.isEmpty(topParentNumber)){
            return aggorpt;
        }
        MemberBean parent = memberBean.getParent();
        if(parent ==null){
            return aggorpt;
        }
        String parentAggoprt = parent.getAggoprt();
        if(AggoprtEnum.ADD.getValue().equals(parentAggoprt)
                || AggoprtEnum.SUB.getValue().equals(parentAggoprt)){
            if(parentAggoprt.equals(aggorpt)){
                aggorpt = AggoprtEnum.ADD.getValue();
            }else{
                aggorpt = AggoprtEnum.SUB.getValue();
            }
        }
        if(parent.getNumber().equals(topParentNumber)){
            return aggorpt;
        }
        return getMemberAggoprtWithParents(parent,aggorpt,topParentNumber);
    }

    /**
     * Resolves the row's period member through memberBeanMap using the same "field,member" key.
     * Returns its view id, or 0 when the member was not resolved.
     */
    public static Long getPeriodViewIdFromCommonMap(String periodDimFieldNum, Map<String, Object> commonMemberMap,
                                                   Map<String,MemberBean> memberBeanMap){
        String periodMemberNum = (String) commonMemberMap.get(periodDimFieldNum);
        MemberBean periodMemberBean = memberBeanMap.get(periodDimFieldNum + "," + (periodMemberNum));
        if(periodMemberBean != null){
            return periodMemberBean.getViewId();
        }
        return 0L;
    }

    /**
     * STEPTYPE expands only direct children without SKIP. Every other showType uses the flattened
     * list from getNotSkipLeafChildren.
     */
    public static List<MemberBean> getExpandMemberBeanChilds(MemberBean memberBean, String showType) {
        List<MemberBean> childrens;
        if(STEPTYPE.equals(showType)){
            childrens = memberBean.getChildren();
            childrens = childrens.stream().filter(m -> !AggoprtEnum.SKIP.getValue().equals(m.getAggoprt())).collect(Collectors.toList());
        }else{
            childrens = getNotSkipLeafChildren(memberBean);
        }
        return childrens;
    }

    /**
     * Collects the row's values for header columns flagged "iscommon", keyed by header number.
     * Dimension fields contribute the member number stored on the cell. Attribute fields
     * contribute a FieldScope parsed from "scopeValue" for scope cells, the code for enum cells,
     * or the cell value with dates formatted.
     */
    public static Map<String, Object> buildCurrRowCommonMemberMap(ISheet sheet, int rowNumber) {
        Map<String, Object> commonMemberMap = new HashMap<>(16);
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell headCell = sheet.getCell(0, i);
            if (headCell.getUserObject("number") != null) {
                Cell cell = sheet.getCell(rowNumber, i);
                if (!Boolean.parseBoolean((String) headCell.getUserObject("iscommon"))) {
                    continue;
                }
                Object userObject;
                if (IDUtils.isNull(LongUtil.toLong(headCell.getUserObject("dimId")))) {
                    //属性字段
                    if ("isScope".equals(cell.getUserObject("cellType"))
                            || Boolean.parseBoolean((String) cell.getUserObject("isScopeChild"))) {
                        userObject = JSONUtils.parse((String) cell.getUserObject("scopeValue"), FieldScope.class);
                    } else {
                        if("isEnum".equals(cell.getUserObject("cellType"))){
                            userObject = cell.getUserObject("number");
                        }else{
                            Object value= cell.getValue();
                            if(value instanceof Date){
                                value = DateTimeUtils.format((Date)value);
                            }else if (BizModelErDataTypeEnum.DATETIME.getCode()
                                    .equals(headCell.getUserObject("datatype"))) {
                                Date date = RuleUtil.convertDate(value);
                                if (date != null) {
                                    value = DateTimeUtils.format(date);
                                }
                            }
                            userObject = value;
                        }
                    }
                } else {
                    userObject = cell.getUserObject("number");
                }
                commonMemberMap.put((String) headCell.getUserObject("number"), userObject);
            }
        }
        return commonMemberMap;
    }

    /**
     * Writes one expanded row from commonMemberMap, skipping fields without a column in
     * columnIndexMap. Each cell is written through buildSingleCellData with the "iscommon" flag.
     * The sign in column 2 comes from the parity of the SUB-signed members counted on the way.
     * Unresolved values are written raw.
     */
    public static void buildNewCommonRowCell(Long modelId,
                                             SpreadEasyInvoker easyInvoker,
                                             ISheet sheet,
                                             List<Map<String, Object>> cellValues,
                                             Map<String, Integer> columnIndexMap,
                                             Map<String, Object> commonMemberMap,
                                             Map<String, MemberBean> memberBeanMap,
                                             int rowNum,
                                             Cell clickCell,
                                             boolean needIndent,
                                             boolean isInit,
                                             String showType,
                                             Map<String, Map<String, String>> allDimFieldMap) {
        long subAggoprtNum = 0L;
        boolean isDetailType = DETAILTYPE.equals(showType);
        for (Map.Entry<String, Object> entry : commonMemberMap.entrySet()) {
            String number = entry.getKey(); //字段编码
            Object value = entry.getValue(); //成员编码
            Integer colNum = columnIndexMap.get(number);
            if(colNum == null){
                continue;
            }
            Cell cell = sheet.getCell(0, colNum);
            Long dimId = LongUtil.toLong(cell.getUserObject("dimId"));

            MemberBean memberBean = null;
            if(IDUtils.isNotNull(dimId)){
                memberBean = memberBeanMap.get((number) + "," + (value));
                if(memberBean != null){
                    String memberAggoprt = memberBean.getAggoprt();
                    // In detail mode, the clicked column's member sign is taken relative to the
                    // clicked member, so nested SUB parents between them flip it.
                    if(isDetailType && clickCell != null && colNum.equals(clickCell.getCol())){
                        memberAggoprt = getMemberAggoprtWithParents(
                                memberBean, memberAggoprt, (String) clickCell.getUserObject("number"));
                    }
                    if (AggoprtEnum.SUB.getValue().equals(memberAggoprt)) {
                        subAggoprtNum++;
                    }
                }
            }
            boolean isClick = false;
            if (memberBean != null) {
                String storageType = memberBean.getStorageType();
                // Dynamic-calc members and summed scopes become clickable, so they can be expanded
                // further.
                if (MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(storageType)) {
                    isClick = true;
                }
            } else if (value instanceof FieldScope && ((FieldScope) value).isSum()) {
                isClick = true;
            }

            boolean currentNeedIndent = needIndent;
            if(currentNeedIndent){
                Map<String, String> dimFieldMap = allDimFieldMap.get(number);
                if(dimFieldMap != null){
                    String dataTypeCode = dimFieldMap.get("datatype");
                    // Decimal fields are never indented, even when needIndent is true.
                    currentNeedIndent = !BizModelErDataTypeEnum.isDecimal(dataTypeCode);
                }
            }
            // A resolved member is passed as a MemberBean, so the cell shows "number|name".
            // Without a click cell, header cell (0,0) acts as the parent.
            buildSingleCellData(modelId,easyInvoker,cellValues, rowNum, colNum,
                    memberBean == null ? value : memberBean,
                    sheet,
                    clickCell == null ? sheet.getCell(0, 0): clickCell,
                    currentNeedIndent,
                    isClick,"iscommon",true,
                    number ,allDimFieldMap);

        }
        Cell aggoprtCell = sheet.getCell(rowNum, 2);
        // Initial rows skip the sign calculation, and -1 makes fillAggortCell write "~".
        if (isInit) {
            subAggoprtNum = -1;
        }
        fillAggortCell(aggoprtCell,cellValues,subAggoprtNum);
    }

    /**
     * Writes a collect (summary) row from collectMap, marking each written cell "islack". Entries
     * whose number has no column are skipped. A key present in needManualCollectValueMap overrides
     * the collected value, even when the mapped value is null.
     */
    public static void buildNewCollectRowCell(Long modelId,
                                              Long bizModelId,
                                              SpreadEasyInvoker easyInvoker,
                                              ISheet sheet,
                                              List<Map<String, Object>> cellValues,
                                              Map<String, Integer> columnIndexMap,
                                              Map<String, Pair<Boolean, Object>> collectMap,
                                              int rowNum,
                                              Cell clickCell,
                                              boolean needIndent,
                                              Map<String, Map<String, String>> allDimFieldMap,
                                              Map<String, Object> needManualCollectValueMap) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        boolean isExtMultiModel = bizModel.isExtMultiModel();
        AtomicBoolean atomicNeedIndent = new AtomicBoolean(needIndent);
        if (!collectMap.isEmpty()) {
            collectMap.forEach((number, pairValue) -> {
                Integer colNum = columnIndexMap.get(number);
                if(colNum != null){
                    Cell headCell = sheet.getCell(0, colNum);
                    boolean isClick = pairValue.p1;
                    boolean isNeedAppendExpandPlus = isClick;
                    // Metric columns in extended multi models stay clickable but get no "+ "
                    // expand prefix.
                    if(isExtMultiModel && Boolean.parseBoolean(
                            (String) headCell.getUserObject(IS_METRIC))) {
                        isNeedAppendExpandPlus = false;
                    }
                    boolean currentNeedIndent = atomicNeedIndent.get();
                    if(currentNeedIndent){
                        Map<String, String> dimFieldMap = allDimFieldMap.get(number);
                        if(dimFieldMap != null){
                            String dataTypeCode = dimFieldMap.get("datatype");
                            currentNeedIndent = !BizModelErDataTypeEnum.isDecimal(dataTypeCode);
                        }
                    }
                    Object value = needManualCollectValueMap.containsKey(number) ?
                            needManualCollectValueMap.get(number) : pairValue.p2;
                    buildSingleCellData(modelId, easyInvoker, cellValues, rowNum, colNum,
                            value,
                            sheet, clickCell == null ? sheet.getCell(0, 0) : clickCell,
                            currentNeedIndent, isClick,"islack",
                            isNeedAppendExpandPlus,
                            number ,allDimFieldMap);
                }
            });
        }
    }

    /**
     * -1 gives "~", an odd count gives "-", and an even count (including 0) gives "+"; for
     * example, 3 SUB members give "-". The in-memory cell and the client update list both get the
     * sign.
     */
    public static void fillAggortCell(Cell aggoprtCell, List<Map<String, Object>> cellValues, long subAggoprtNum) {
        String aggoprtCellValue;
        if (subAggoprtNum == -1) {
            aggoprtCellValue = "~";
        } else if (subAggoprtNum % 2 != 0) {
            aggoprtCellValue = "-";
        } else {
            aggoprtCellValue = "+";
        }
        aggoprtCell.setValue(aggoprtCellValue);
        cellValues.add(packedUpdateCellMap(aggoprtCell.getRow(), 2, aggoprtCellValue));
    }

    /**
     * Writes one cell, choosing the display in this order: a MemberBean shows "number|name" and
     * stores its metadata. Next, a cell below a scope child inherits that cell type and stores the
     * value as scope JSON. A FieldScope shows its scope name. Anything else goes through enum-name
     * lookup. lastCell is the cell in the clicked row and the same column.
     */
    public static void buildSingleCellData(Long modelId,
                                           SpreadEasyInvoker easyInvoker,
                                           List<Map<String, Object>> cellValues,
                                           Integer rowNum,
                                           Integer colNum,
                                           Object value,
                                           ISheet sheet,
                                           Cell clickCell,
                                           boolean needIndent,
                                           boolean isClick,
                                           String unitSign,
                                           boolean isNeedAppendExpandPlus,
                                           String number,
                                           Map<String, Map<String, String>> allDimFieldMap) {
        Cell cell = sheet.getCell(rowNum, colNum);
        Cell lastCell = sheet.getCell(clickCell.getRow(), colNum);
        // When the target cell does not exist, nothing is written and no update is appended.
        if(cell == null){
            return;
        }
        Object displayContent;
        if (value instanceof MemberBean) {
            //值为成员时
            MemberBean memberBean = (MemberBean) value;
            displayContent = memberBean.getNumber() + "|" + memberBean.getNameString();
            cell.setUserObject("number", memberBean.getNumber());
            cell.setUserObject("name", memberBean.getName());
            cell.setUserObject("id", memberBean.getId());
            cell.setUserObject("level", memberBean.getLevel());
        } else if (lastCell != null && Boolean.parseBoolean((String) lastCell.getUserObject("isScopeChild"))) {
            if( "isEnum".equals(lastCell.getUserObject("cellType"))){
                cell.setUserObject("number", lastCell.getUserObject("number"));
            }
            cell.setUserObject("cellType", lastCell.getUserObject("cellType"));
            cell.setUserObject("scopeValue", JSONUtils.toString(value));
            cell.setUserObject("isScopeChild", "true");
            displayContent = (value instanceof FieldScope) ?
                    lastCell.getValue() :
                    getFiledDisplayContent(modelId, cell, number, value, allDimFieldMap);
        } else if (value instanceof FieldScope) {
            cell.setUserObject("cellType", "isScope");
            cell.setUserObject("scopeValue", JSONUtils.toString(value));
            FieldScope fieldScope = (FieldScope) value;
            displayContent = getFieldScopeName(fieldScope);
        } else {
            displayContent = getFiledDisplayContent(modelId, cell, number, value, allDimFieldMap);
        }
        // Only clickable cells get the "isClick" flag, and the "+ " prefix is added only when
        // isNeedAppendExpandPlus is also true.
        if (isClick) {
            cell.setUserObject("isClick", "true");
            if (isNeedAppendExpandPlus) {
                displayContent = EXPAND_PLUS + displayContent;
            }
        }
        // "openParent" records the clicked cell's cellFlag. "parentCellPos" records its serialized
        // row and column, which getSameNumberParentCell follows. This must be set before
        // indenting, because the indent lookup starts from this link.
        cell.setUserObject("openParent", clickCell.getUserObject("cellFlag"));
        cell.setUserObject("parentCellPos",
                ObjectSerialUtil.toByteSerialized(
                        new Pair(clickCell.getRow(), clickCell.getCol())));
        if (needIndent) {
            // In the clicked column the indent is relative to the clicked cell. In other columns
            // it is relative to the nearest ancestor in the same column along the parent chain;
            // with no such ancestor the cell is not indented.
            if (clickCell.getCol() == colNum) {
                setCellIndent(easyInvoker, sheet.getCell(clickCell.getRow(), colNum), cell);
            } else {
                Cell sameNumberParentCell = getSameNumberParentCell(sheet, cell, colNum);
                if (sameNumberParentCell != null) {
                    setCellIndent(easyInvoker, sameNumberParentCell, cell);
                }
            }
        }
        // A Date is stored in the cell as an OA date number, while the client update still carries
        // displayContent.
        if(value instanceof Date){//日期转为OA日期数值
            cell.setValue(DateTimeUtils.convertToOADate((Date)value));
        }else{
            cell.setValue(displayContent);
        }
        // Each written cell gets a fresh cellFlag, so rows expanded from it can record it as their
        // openParent.
        cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
        cell.setUserObject(unitSign, "true");
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
    }

    /**
     * A summed scope shows its sum title. An empty scope (per CondFilterHelper) shows "".
     * Otherwise the value of its single scope entry is shown, or "" when there is no single entry.
     */
    public static Object getFieldScopeName(FieldScope fieldScope) {
        return fieldScope.isSum() ?
                fieldScope.getSumTitle() :
                CondFilterHelper.isNullValue(fieldScope) ?
                        "" : Optional.ofNullable(CondFilterHelper.getSingleScopeEntry(fieldScope))
                        .map(FieldScope.ScopeEntry::getValue).orElse("");
    }

    /**
     * The indent is the parent's stored TI plus 2, or 2 when the parent has none; a parent at 4
     * gives 6. Storing TI on the cell lets its own children nest one step deeper.
     */
    public static void setCellIndent(SpreadEasyInvoker easyInvoker, Cell clickCell, Cell cell) {
        int ti = 2;
        if (clickCell.getUserObject(SpreadProperties.SetCellStyleMethod.TI.k()) != null) {
            ti = (int) clickCell.getUserObject(SpreadProperties.SetCellStyleMethod.TI.k()) + 2;
        }
        cell.setUserObject(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
        setIndent(easyInvoker, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    /**
     * Sends a style change covering only the text indent for the rc by cc range starting at r, c.
     */
    private static void setIndent(SpreadEasyInvoker easyInvoker, int r, int c, int rc, int cc, int ti) {
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
        easyInvoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * Follows "parentCellPos" links upward until it reaches a cell in the given column, returning
     * null when a cell has no link. The link of the starting cell is followed before any column
     * test, so the cell itself is never returned.
     */
    public static Cell getSameNumberParentCell(ISheet sheet, Cell cell, int col) {
        String parentCellPosStr = (String) cell.getUserObject("parentCellPos");
        if (parentCellPosStr != null) {
            Pair<Integer, Integer> posPair = (Pair) ObjectSerialUtil.deSerializedBytes(parentCellPosStr);
            if (posPair != null) {
                Cell tempCell = sheet.getCell(posPair.p1, posPair.p2);
                if (col == tempCell.getCol()) {
                    return tempCell;
                }
                return getSameNumberParentCell(sheet, tempCell, col);
            }
        }
        return null;
    }

    /**
     * Enum fields record the code and the "isEnum" cell type on the cell (when a cell is given)
     * and return the enum display name. Values of other fields are returned unchanged.
     */
    public static Object getFiledDisplayContent(Long modelId,
                                                Cell cell,
                                                String number,
                                                Object value,
                                                Map<String, Map<String, String>> allDimFieldMap) {
        Map<String, String> dimFieldMap = allDimFieldMap.get(number);
        if(dimFieldMap != null
                && BizModelErDataTypeEnum.ENUMTP.getCode().equals(dimFieldMap.get("datatype"))){
            if (cell != null) {
                cell.setUserObject("number", value);
                cell.setUserObject("cellType", "isEnum");
            }
            return getEnumName(modelId, number, value, dimFieldMap);
        }
        return value;
    }

    /**
     * Only non-blank string codes are translated. A missing enumId, enum cache or enum value is
     * logged, and the raw code is returned.
     */
    public static Object getEnumName(Long modelId,
                                     String number,
                                     Object value,
                                     Map<String, String> dimFieldMap) {
        if (value instanceof String && !StringUtils.isBlank(((String) value)) && dimFieldMap != null) {
            Long itemId = LongUtil.toLong(dimFieldMap.get("enumId"));
            if (IDUtils.isNull(itemId)) {
                logger.error("enumItem not found,enumNumber : {}", number);
                return value;
            }
            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, itemId);
            if (epbsEnumCache == null) {
                logger.error("enumItem not found,enumNumber : {}", number);
                return value;
            }
            EnumValueBean enumValue = epbsEnumCache.getEnumValue(((String) value));
            if (enumValue == null) {
                logger.error("enumValue not found,enumItemNumber {} ,enumValueNumber : {}", number, value);
                return value;
            }
            return enumValue.getNameString();
        }
        return value;
    }

    /**
     * Only process numbers listed in needConvertProcessNumbers are converted, and only when both
     * entity members are present. A leaf report entity uses the leaf mapping and any other uses
     * the merge mapping. Every other case returns the number unchanged.
     */
    public static String convertProcess(BizModelBean bizModel,
                                        MemberBean reportEntityMember,
                                        MemberBean fromEntityMember,
                                        String processMemberNumber) {
        if (EmrConvertProcessHelper.needConvertProcessNumbers.contains(processMemberNumber)
                && reportEntityMember != null && fromEntityMember != null){
            if (reportEntityMember.isLeaf()){
                return EmrConvertProcessHelper.convertQueryLeafProcessNumberMap.get(processMemberNumber);
            }
            return EmrConvertProcessHelper.convertQueryMergeProcessNumberMap.get(processMemberNumber);
        }
        return processMemberNumber;
    }
}
