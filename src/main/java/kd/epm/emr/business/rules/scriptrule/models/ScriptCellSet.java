/*
 * Keeps the rows of one business model in memory so a rule script can read, sum, write, add to,
 * clear, sort and delete them, and then write all changes back in one save. Condition lookups go
 * through a bitmap index that maps each field value to the row positions holding it; every write,
 * append and delete keeps that index in step. Changes are recorded as row positions in the insert,
 * update, delete and offset collections, which save() turns into batched model requests. After
 * save() the row list is set to null, so any later call that reaches the rows fails.
 */
package kd.epm.emr.business.rules.scriptrule.models;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.epm.emr.business.rules.scriptrule.enums.GetDataSetSortModeEnum;
import kd.epm.emr.business.rules.scriptrule.utils.ScriptRuleUtils;
import kd.epm.emr.business.rules.sharerule.service.DataSaveService;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.enums.DmlTypeEnum;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.validator.DimensionValidator;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.WrappedException;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * 脚本规则处理过程中，数据临时缓存处理
 * 本类设计为线程不安全，多个线程间请不要共用
 */
@KSObject
public class ScriptCellSet implements ScriptObject, Iterable<ScriptCell> {
    /**
     * Used only by get(), to log condition errors that carry the no-throw code before it returns
     * null.
     */
    private static final Log LOG = LogFactory.getLog(ScriptCellSet.class);

    /**
     * Column layout for every row array; field positions from it index straight into the arrays in
     * rowData.
     */
    private RowMeta rowMeta;
    /**
     * Row positions in this list are the identities that all tracking sets and bitmaps hold, so
     * rows are never removed from it: a failed insert leaves a null slot instead. save() sets it
     * to null for good.
     */
    private List<Object[]> rowData;
    //需要新增的空行
    private final Set<Integer> insertRows = new HashSet<>();
    //需要更新的行，若是存在字段赋空会将原始行也归于该集合
    private final Set<Integer> updateRows = new HashSet<>();
    //需要追加的空行，主要目的为清除继承模型的度量值
    private final List<Object[]> offsetRows = new ArrayList<>();

    //真正需要删除的行，实体类模型使用
    private final Set<Integer> deleteRows = new HashSet<>();
    //所有删除的行（需要真正删除的行合度量值清空的行），筛选条件处会使用
    private final Set<Integer> allDeleteRows = new HashSet<>();

    /**
     * Filled only by set() on non-multi models, with positions of existing (not newly inserted)
     * rows. save() converts it to row ids for the trace info.
     */
    private final Map<String, Set<Integer>> updateRowsFieldToRowIndexes = new HashMap<>();//update 更新的行，字段维度

    /**
     * Fixed dimensions for multi-dimensional models; getConditionMap uses their first value as a
     * default for new rows.
     */
    private List<DimensionFilterItem> fixDimensions = new ArrayList<>();
    /**
     * Fixed dimensions used when the model is not multi-dimensional; same role as fixDimensions,
     * keyed by field name.
     */
    private Map<String, RelationDimensionFilterItem> relationFixedDimensions = new HashMap<>();
    /**
     * Name-keyed view of fixDimensions, built by the list constructor; Collectors.toMap throws if
     * two items share a name.
     */
    private Map<String, DimensionFilterItem> fixedDimensionsMap = new HashMap<>();
    //存储下合并关键字段
    private Set<String> consolidationDims;
    /**
     * Lazily built map from each consolidation dimension to the number of its from-entity
     * dimension, or "" when it has none.
     */
    private Map<String, String> consolidationDim2FromEntity;
    //临时数据索引，筛选条件使用 fieldNumber,[fieldValue,int[row]]
    private Map<String, Map<Object, MutableRoaringBitmap>> indexMap = new HashMap<>();
    private final ComputingContext computingContext;
    private final BizModelBean bizModelBean;


    /**
     * Builds the bitmap index at once from the given rows; if the row list is empty the index
     * stays empty and is built on first use.
     */
    public ScriptCellSet(RowMeta rowMeta, List<Object[]> rowData, ComputingContext computingContext, BizModelBean bizModelBean) {
        this.rowMeta = rowMeta;
        this.rowData = rowData;
        this.computingContext = computingContext;
        this.bizModelBean = bizModelBean;
        buildRdResultSetIndex();
    }

    /**
     * The delegated constructor builds the index first; the fixed-dimension map replaces the empty
     * default afterwards.
     */
    public ScriptCellSet(RowMeta rowMeta, List<Object[]> collection, ComputingContext computingContext, BizModelBean bizModelBean, Map<String, RelationDimensionFilterItem> relationFixedDimensions) {
        this(rowMeta, collection, computingContext, bizModelBean);
        this.relationFixedDimensions = relationFixedDimensions;
    }

    /**
     * Stores the fixed-dimension list and its name-keyed map, used by multi-dimensional models
     * when filling conditions.
     */
    public ScriptCellSet(RowMeta rowMeta, List<Object[]> collection, ComputingContext computingContext, BizModelBean bizModelBean, List<DimensionFilterItem> fixDimensions) {
        this(rowMeta, collection, computingContext, bizModelBean);
        this.fixDimensions = fixDimensions;
        this.fixedDimensionsMap = fixDimensions.stream().collect(Collectors.toMap(DimensionFilterItem::getName, k -> k));
    }

    /**
     * Arguments of one set/add call: the value (or array of values), the target column
     * (comma-separated when value is an array), the raw condition, and the mutable list of
     * matching row positions.
     */
    public static class ParamVO {
        public final Object value;
        public final String col;
        public final String condition;
        public final List<Integer> rows;

        public ParamVO(Object value, String col, String condition, List<Integer> rows) {
            this.value = value;
            this.col = col;
            this.condition = condition;
            this.rows = rows;
        }
    }

    /**
     * Leaves rowMeta and rowData null and builds no index, so any method that reaches getRowData
     * throws the after-save error.
     */
    public ScriptCellSet(ComputingContext computingContext, BizModelBean bizModelBean) {
        this.computingContext = computingContext;
        this.bizModelBean = bizModelBean;
    }

    /**
     * Cached after the first call. Keeps only entity dimensions marked as consolidation dimensions
     * that are field beans created as SELECTDIM or BUSINESSDIM, and returns their numbers.
     */
    public Set<String> getConsolidationDims() {
        if (Objects.nonNull(consolidationDims)) {
            return consolidationDims;
        }
        List<IBizModelDim> dimensionBeans = this.bizModelBean.getDimensionBeans(DimTypeEnum.Entity);
        consolidationDims = dimensionBeans.stream()
                //筛选出合并实体维
                .filter(IBizModelDim::isConsolidationEntityDim)
                //筛选出用户自定义的实体维
                .filter(bizModelDim -> bizModelDim instanceof BizModelFieldBean && (BizModelCreateTypeEnum.SELECTDIM.getValue().equals(((BizModelFieldBean)bizModelDim).getCreateType()) || BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(((BizModelFieldBean)bizModelDim).getCreateType())))
                .map(IBaseBizModelDim::getNumber)
                .collect(Collectors.toSet());
        return consolidationDims;
    }

    /**
     * Cached after the first call; for each consolidation dimension looks up its from-entity
     * dimension in the model cache and stores that number, or "" when none exists.
     */
    public Map<String, String> getConsolidationDim2FromEntity() {
        if (Objects.nonNull(consolidationDim2FromEntity)) {
            return consolidationDim2FromEntity;
        }
        consolidationDim2FromEntity = new HashMap<>();
        EpbsModelCache epbsModelCache = this.bizModelBean.getModelCache();
        getConsolidationDims().forEach(consolidationDim -> {
            String s = consolidationDim2FromEntity.computeIfAbsent(consolidationDim, k -> {
                DimensionBean fromEntityDimension = epbsModelCache.getFromEntityDimension(epbsModelCache.getDimension(consolidationDim).getId());
                if (Objects.nonNull(fromEntityDimension)) {
                    return fromEntityDimension.getNumber();
                }
                return "";
            });
        });
        return consolidationDim2FromEntity;
    }


    /**
     * Answers the script property "length" with rows minus rows marked deleted, for example 10
     * rows with 3 deleted gives 7; any other property throws a wrapped
     * UnsupportedOperationException.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("length")) {
            return getRowData().size() - getAllDeleteRows().size();
        }
        throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", "CellSet", propertyName)));
    }

    /**
     * Joins field names with commas, leaving out the measure key and "id", e.g. fields
     * id,A,B,measure give "A,B".
     */
    public String getColumns() {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (String fieldName : rowMeta.getFieldNames()) {
            if (!DimConstant.MEASURE_KEY.equals(fieldName) && !"id".equals(fieldName)) {
                stringJoiner.add(fieldName);
            }
        }
        return stringJoiner.toString();
    }

    /**
     * Returns one field of the single row that matches a condition. Multi models may omit the
     * field: get("A@x") becomes get(money field, "A@x").
     */
    public Object get(Object... objects) {
        if (isMulti()) {
            objects = addMeasure(objects, 1, 0);
        }
        if (objects.length < 2) {
            throw new RuleException(ResManager.loadKDString("必须指定查询字段和查询条件两个参数。", "ScriptCellSet_1", "epm-emr-business", new Object[0]));
        }
        String condition = objects[1].toString();
        List<Integer> rowIndexes;
        // Condition validation failures that carry the no-throw code are logged and turned into a
        // null result; any other rule error is rethrown.
        try {
            rowIndexes = filterRowsByCondition(condition);
        } catch (RuleException e) {
            if (ignoreException(e)) {
                LOG.error("filterRowsByCondition error.", e);
                return null;
            }
            throw e;
        }
        // More than one match is an error, no match gives null, and a null slot (left by a failed
        // insert) also gives null.
        if (rowIndexes.size() > 1) {
            throw new RuleException(ResManager.loadKDString("数据集的get方法获取到了多个值，请补充数据获取条件。", "ScriptCellSet_2", "epm-emr-business", new Object[0]));
        }
        if (CollectionUtils.isEmpty(rowIndexes)) {
            return null;
        }
        Object[] findRow = getRowData().get(rowIndexes.get(0));
        if (Objects.isNull(findRow)) {
            return null;
        }
        return getValue(findRow, objects[0].toString());
    }

    /**
     * True only when the wrapped cause is a KDBizException whose code is the no-throw code, which
     * condition validation uses.
     */
    private boolean ignoreException(final RuleException e) {
        //不抛异常来判断校验不通过还是需要抛异常
        return e.getWrappedException() instanceof KDBizException && CommonErrorCode.NO_THROW_ERROR.getErrorCode().equals(((KDBizException)e.getWrappedException()).getErrorCode().getCode());
    }

    /**
     * Inserts the money field at index when at most length arguments were given, e.g. set(5,
     * "A@x") with length 2 and index 1 becomes [5, money, "A@x"]; longer argument lists are
     * returned unchanged.
     */
    public Object[] addMeasure(Object[] objects, int length, int index) {
        //脚本函数接收的参数数量小于等于length（未指定度量维）时，在index位置自动添加度量字段
        if (objects.length <= length) {
            objects = ArrayUtils.insert(index, objects, new Object[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        }
        return objects;
    }

    @NotNull
    protected List<Integer> filterRowsByCondition(String condition) {
        List<BizModelFieldBean> uniqueFieldBeans = RuleUtil.getUniqueFieldBeans(getBizModelBean());
        List<Integer> rows = new ArrayList<>(10);
        if (StringUtils.isEmpty(condition)) {
            //未指定筛选条件，返回全部数据行
            return getRowIndex(true);
        }
        // 存储过滤条件
        Map<String, Object> field2ValueByType = new LinkedHashMap<>();
        // Condition fields not present in rowMeta are skipped, so a condition naming only such
        // fields matches no rows.
        getConditionMapExcludeFixedDimension(condition).forEach((k, v) -> {
            Field field = rowMeta.getField(k, false);
            if (Objects.nonNull(field)) {
                Object formatValueByDataType;
                try {
                    // Conversion is needed because bitmap keys are compared with equals, so the
                    // value must have the same type as the stored cell.
                    formatValueByDataType = kd.epm.emr.business.rules.utils.RuleUtil.formatValueByDataType(field.getDataType(), v);
                } catch (Exception e) {
                    throw new RuleException(String.format(ResManager.loadKDString("当前字段[%1$s]的值[%2$s]和数据类型[%3$s]不匹配。", "ScriptCellSet_40", "epm-emr-business", new Object[0]), k, v, field.getDataType().getName()));
                }
                field2ValueByType.put(k, formatValueByDataType);
            }
        });
        List<String> uniqueFieldNumbers = uniqueFieldBeans.stream().map(BaseBean::getNumber).collect(Collectors.toList());
        MutableRoaringBitmap resultBitmap = null;
        // 如果条件中包含所有唯一性的字段，则以唯一性字段为键进行过滤
        if (!uniqueFieldNumbers.isEmpty() && field2ValueByType.keySet().containsAll(uniqueFieldNumbers)) {
            for (String uniqueFieldNumber : uniqueFieldNumbers) {
                if (resultBitmap == null) {
                    resultBitmap = getBitmapForValue(uniqueFieldNumber, field2ValueByType.get(uniqueFieldNumber));
                    continue;
                }
                resultBitmap = MutableRoaringBitmap.and(resultBitmap, getBitmapForValue(uniqueFieldNumber, field2ValueByType.get(uniqueFieldNumber)));
            }
        } else {
            // 否则遍历每个条件字段，进行过滤
            for (Map.Entry<String, Object> entry : field2ValueByType.entrySet()) {
                if (resultBitmap == null) {
                    resultBitmap = getBitmapForValue(entry.getKey(), entry.getValue());
                    continue;
                }
                resultBitmap = MutableRoaringBitmap.and(resultBitmap, getBitmapForValue(entry.getKey(), entry.getValue()));
            }
        }
        // Null here means no usable condition field was found, so the empty list is returned.
        if (Objects.isNull(resultBitmap)) {
            return rows;
        }
        for (Integer lineIndex : resultBitmap) {
            rows.add(lineIndex);
        }
        return rows;
    }

    /**
     * Parses and validates the condition without adding fixed dimensions or context parameters; an
     * empty condition gives an empty map.
     */
    public Map<String, Object> getConditionMapExcludeFixedDimension(String condition) {
        if (StringUtils.isEmpty(condition)) {
            return new LinkedHashMap<>();
        }
        String[] conditionSplit = condition.split(",");
        // expected condition与分割的长度一致
        Map<String, Object> condition2Value = Maps.newLinkedHashMapWithExpectedSize(conditionSplit.length);
        fillAndCheckConditionMap(condition, condition2Value);
        return condition2Value;
    }

    /**
     * 添加数据时，指定条件全部成立，方可添加一行新数据。
     * 该方法会生成一行空数据
     */
    private Object[] createRdRowByCondition(ParamVO paramVO) {
        // Builds the blank row for an insert: condition fields get the typed condition value, "id"
        // gets a new global id, and other fields get defaults only for non-multi models (multi
        // models leave them null).
        String condition = paramVO.condition;
        // 条件成立字段
        Map<String, Object> conditionMap = getConditionMap(condition);
        RowMeta rowMeta = this.getRowMeta();
        Object[] values = new Object[rowMeta.getFields().length];
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (conditionMap.containsKey(field.getName())) {
                values[i] = kd.epm.emr.business.rules.utils.RuleUtil.formatValueByDataType(field.getDataType(), conditionMap.get(field.getName()));
                continue;
            }
            // 将id设置成默认值
            if ("id".equals(field.getName())) {
                values[i] = DB.genGlobalLongId();
                continue;
            }
            if (!getBizModelBean().isMultiModel()) {
                // 其他字段设置默认值
                kd.epm.emr.business.rules.utils.RuleUtil.fillDefaultValue(field, values, i);
            }
        }
        // The target columns are added to the map only so the required-field check counts them as
        // supplied; their values are written later by checkValue.
        consumeParamVO(paramVO, conditionMap::put);
        // 校验必填字段
        Set<String> fields1 = new HashSet<>(conditionMap.keySet());
        Set<String> mustInputFields = RuleUtil.getMustInputFieldBeans(getBizModelBean());
        List<String> mustInputFieldNumbers = new ArrayList<>(mustInputFields);
        mustInputFieldNumbers.removeAll(fields1);
        // 如果开启了合并功能，则校验开启合并的维度是否有值
        if (getComputingContext().isAbleConsolidation()) {
            // With consolidation on, fields that the from-entity and route check returns are no
            // longer treated as missing.
            mustInputFieldNumbers.removeAll(RuleUtil.checkValidFromEntityAndRoute(values, rowMeta, getComputingContext(), getConsolidationDims(), getConsolidationDim2FromEntity()));
        }
        // Throws the missing-required-field code with the joined names, which set() and add() turn
        // into their own messages.
        if (CollectionUtils.isNotEmpty(mustInputFieldNumbers)) {
            throw new KDBizException(CommonErrorCode.MISSED_MUSTINPUT_FIELD.create(), new Object[] {String.join(",", mustInputFieldNumbers)});
        }
        return values;
    }

    /**
     * 组合条件转成Map，其中包括固定维度和方法入参
     * 如果脚本方法的入参覆盖所在规则（或者固定维度），则优先取值脚本方法的入参
     *
     * @param condition 按照字段编码@字段值,维度编码@维度成员 逗号分割
     */
    private Map<String, Object> getConditionMap(String condition) {
        // Precedence: condition entries overwrite fixed-dimension values, and context parameters
        // fill only keys still absent. Example: fixed A=a1, condition "B@b1", context A=a9 and
        // C=c1 give A=a1, B=b1, C=c1.
        Map<String, Object> conditionMap = new HashMap<>();
        if (isMulti()) {
            getFixDimensionsMap().forEach((k, v) -> conditionMap.put(v.getName(), v.getValues().get(0)));
        } else {
            relationFixedDimensions.forEach((k, v) -> conditionMap.put(v.getName(), v.getValues().get(0)));
        }
        fillAndCheckConditionMap(condition, conditionMap);
        getComputingContext().getCommonParam().getParams().forEach((k, v) -> {
            conditionMap.putIfAbsent(k, v.p2);
        });
        return conditionMap;
    }

    /**
     * Each comma part is split at its first "@" and put into the map, replacing earlier entries
     * with the same key; then the whole map, including entries already present, is validated.
     */
    private void fillAndCheckConditionMap(String condition, Map<String, Object> conditionMap) {
        if (StringUtils.isNotBlank(condition)) {
            Arrays.stream(condition.split(","))
                    .forEach(oneCondition -> {
                        String[] conditionAndValue = getDimMemberSplit(oneCondition);
                        conditionMap.put(conditionAndValue[0], conditionAndValue[1]);
                    });
        }
        // 对取到的字段值和维度成员进行校验
        DimensionValidator dimensionValidator = new DimensionValidator(conditionMap, this.getBizModelBean());
        boolean validate = dimensionValidator.validate();
        if (!validate) {
            // Uses the no-throw code so get() can return null instead of failing.
            throw new RuleException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), dimensionValidator.getErrMsg()));
        }
    }

    /**
     * With no arguments, only multi models work: the money field is added as the column and no
     * condition is used.
     */
    public Object getSum() {
        return getSum(new Object[0]);
    }

    /**
     * Sums one decimal column over rows matching the condition, skipping deleted rows and null
     * cells; values 1.5, null and 2 give 3.5, and no match gives BigDecimal.ZERO.
     */
    public Object getSum(Object[] objects) {
        if (isMulti()) {
            objects = addMeasure(objects, 1, 0);
        }
        if (objects.length < 1) {
            throw new RuleException(ResManager.loadKDString("数据集的getSum方法参数异常，至少指定一个参数。", "ScriptCellSet_3", "epm-emr-business", new Object[0]));
        }
        String column = String.valueOf(objects[0]);
        String condition = "";
        if (objects.length > 1) {
            condition = String.valueOf(objects[1]);
        }
        // The measure key needs no type check; any other column must be a decimal model field.
        if (!DimConstant.MEASURE_KEY.equals(column)) {
            if (!getBizModelBean().getBizModelDim(column).getDataType().isDecimal()) {
                throw new RuleException(ResManager.loadKDString("数据集的getSum方法获取到的数据类型不正确，无法获取合计。", "ScriptCellSet_4", "epm-emr-business", new Object[0]));
            }
        }
        List<Integer> rows = filterRowsByCondition(condition);
        return rows.stream()
                .filter(rowIndex -> !getAllDeleteRows().contains(rowIndex))
                .map(rowIndex -> getValue(rowIndex, column))
                .filter(Objects::nonNull)
                .map(NumberUtil::toBigDecimal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Writes a value into every row matching the condition, or inserts a new row when none match.
     * Does nothing when the context says writes are skipped.
     */
    public void set(Object... objects) {
        if (RuleUtil.skipWriteData(computingContext, getBizModelBean())) {
            return;
        }
        // For an array of values the target list must have the same count, e.g. set([1,2], "a,b",
        // cond) is valid.
        if (objects.length > 1 && objects[0] instanceof Object[] && objects[1] instanceof String) {
            Object[] param1 = (Object[])objects[0];
            String param2 = (String)objects[1];
            if (param1.length != param2.split(",").length) {
                throw new RuleException(ResManager.loadKDString("数据集对象的set方法值的数量与目标字段的数量不一致", "ScriptCellSet_34", "epm-emr-business", new Object[0]));
            }
        }
        if (isMulti()) {
            // 多维模型，仅包含条件和度量字段，不允许更新维度字段
            if (objects.length < 2) {
                throw new RuleException(ResManager.loadKDString("必须指定设置的字段值和条件两个参数。", "ScriptCellSet_5", "epm-emr-business", new Object[0]));
            }
            objects = addMeasure(objects, 2, 1);
        }
        ParamVO paramVO = getParamVO(objects);
        try {
            if (paramVO.rows.isEmpty()) {
                //没有满足条件的情况下，新增数据
                insertNewRow(paramVO, false);
            } else {
                // Writes the values before the removal below, so rows inserted earlier in this run
                // still get the new value.
                checkValue(paramVO, false);
                //非多维模型记录已存在行中被更新的字段
                if (!getBizModelBean().isMultiModel()) {
                    // Rows already in insertRows stay insert-only, so they are neither logged as
                    // updated fields nor added to updateRows.
                    paramVO.rows.removeIf(insertRows::contains);
                    getUpdateRowsFieldToRowIndexes().computeIfAbsent(paramVO.col, k -> new HashSet<>(16)).addAll(paramVO.rows);
                }
                updateRows.addAll(paramVO.rows);
            }
        } catch (KDBizException e) {
            if (e.getErrorCode().getCode().equals(CommonErrorCode.VIOLATE_UNIQUE.getErrorCode())) {
                throw new RuleException(String.format(ResManager.loadKDString("数据集的set方法写入的数据不满足数据模型%s的唯一性设置，无法更新数据。",
                        "ScriptCellSet_6", "epm-emr-business", new Object[0]),
                        getBizModelBean().getNumber()));
            } else if (e.getErrorCode().getCode().equals(CommonErrorCode.MISSED_MUSTINPUT_FIELD.getErrorCode())) {
                throw new RuleException(String.format(ResManager.loadKDString("数据集的set方法写入的数据缺失必录字段“%s”，无法更新数据。",
                        "ScriptCellSet_7", "epm-emr-business", new Object[] {e.getArgs()[0]})));
            } else {
                throw new RuleException(e);
            }
        }
    }

    /**
     * 校验通过后，添加一行新数据
     * 若新增的字段不符合某些维度中的返回值，一定要删除掉新增的行
     *
     * @param isAdd   是否为累加写入
     */
    private void insertNewRow(ParamVO paramVO, boolean isAdd) {
        // The row is appended and indexed before its values are written; if any write fails the
        // slot is nulled and unindexed, keeping later positions unchanged.
        Object[] insertRow = createRdRowByCondition(paramVO);
        validDimMemberWithCtx(insertRow);
        Integer insertRowIndex = addIndex(insertRow);
        paramVO.rows.add(insertRowIndex);
        try {
            checkValue(paramVO, isAdd);
        } catch (Exception e) {
            removeIndex(insertRowIndex);
            throw e;
        }
        getInsertRows().add(insertRowIndex);
    }

    private void removeIndex(Integer insertRowIndex) {
        removeIndex(insertRowIndex, true);
    }

    /**
     * Removes the position from the bitmap of each field's current value. setRowNull false keeps
     * the data so a deleted row can still be saved.
     */
    private void removeIndex(Integer insertRowIndex, boolean setRowNull) {
        Object[] row = getRowData().get(insertRowIndex);
        if (setRowNull) {
            getRowData().set(insertRowIndex, null);
        }
        for (String fieldName : getRowMeta().getFieldNames()) {
            Map<Object, MutableRoaringBitmap> valueMap = indexMap.get(fieldName);
            if (Objects.nonNull(valueMap)) {
                MutableRoaringBitmap mutableRoaringBitmap = valueMap.get(row[getRowMeta().getFieldIndex(fieldName)]);
                if (Objects.nonNull(mutableRoaringBitmap)) {
                    mutableRoaringBitmap.remove(insertRowIndex);
                }
            }
        }
    }

    /**
     * 校验该行的目标字段值是否成立
     */

    private void checkValue(ParamVO paramVO, boolean isAdd) {
        // Applies every column/value pair of the call to every target row through the checked
        // setValue.
        List<Integer> rows = paramVO.rows;
        for (Integer row : rows) {
            consumeParamVO(paramVO, (col, value) -> {
                setValue(row, isAdd, col, value);
            });
        }
    }

    /**
     * Argument order is value, column(s), then an optional condition; the matching rows are found
     * here, before any write.
     */
    private ParamVO getParamVO(Object[] objects) {
        if (objects.length < 2) {
            throw new RuleException(ResManager.loadKDString("必须指定设置的字段和字段值两个参数。", "ScriptCellSet_8", "epm-emr-business", new Object[0]));
        }
        Object value = objects[0];
        String col = objects[1].toString();
        String condition = "";
        if (objects.length > 2) {
            condition = objects[2].toString();
        }
        List<Integer> rows = filterRowsByCondition(condition);
        ParamVO paramVO = new ParamVO(value, col, condition, rows);
        return paramVO;
    }

    /**
     * With an array value, the i-th comma-separated column receives the i-th element; otherwise
     * the single value goes to the whole column string.
     */
    private void consumeParamVO(ParamVO paramVO, BiConsumer<String, Object> biConsumer) {
        String col = paramVO.col;
        Object value = paramVO.value;
        if (value instanceof Object[]) {
            String[] split = col.split(",");
            for (int i = 0; i < split.length; i++) {
                String singleCol = split[i];
                Object singleValue = ((Object[])value)[i];
                biConsumer.accept(singleCol, singleValue);
            }
        } else {
            biConsumer.accept(col, value);
        }
    }

    /**
     * 校验单个字段是否能够被设置
     *
     * @param rowIndex 行号
     * @param isAdd    是否为累加的更新方式
     * @param col      目标字段
     * @param value    新值
     */
    private void setValue(Integer rowIndex, boolean isAdd, String col, Object value) {
        // Validates and writes one cell. The column must exist in rowMeta. Except for the measure
        // key of multi non-extension models, the row must not contain dynamically calculated
        // members, and dimension-backed fields are checked against their members.
        Object[] row = getRowData().get(rowIndex);
        int colIndex = getRowMeta().getFieldIndex(col, false);
        if (colIndex < 0) {
            throw new RuleException(ResManager.loadKDString("%1$s方法指定的目标字段”%2$s“无效，必须是数据集中包含的字段/度量，请检查并修正。",
                    "ScriptCellSet_39", "epm-emr-business", new Object[] {isAdd ? "add" : "set", col}));
        }
        BizModelErDataTypeEnum dataType = null;
        // 度量维不需要做此校验
        if (!(getBizModelBean().isMultiAndNotExtModel() && DimConstant.MEASURE_KEY.equals(col))) {
            IBizModelDim relationFieldBean = RuleUtil.findRelationFieldBean(bizModelBean, col);
            boolean valid = ScriptRuleUtils.checkDynamicCalculate(kd.epm.emr.business.rules.utils.RuleUtil.getRowMap(row, getRowMeta()), col, getComputingContext().getModelId(), bizModelBean.getId());
            if (!valid) {
                throw new RuleException(ResManager.loadKDString("当前组合存在动态计算的成员，无法新增或者修改数据。", "ScriptCellSet_9", "epm-emr-business", new Object[0]));
            }
            // 成员内校验
            if (NumberUtil.isNotNull(relationFieldBean.getDimensionId())) {
                RuleUtil.checkRelationFieldBean(col, value, relationFieldBean, getComputingContext().getModelId(), bizModelBean.getNumber());
            }
            dataType = relationFieldBean.getDataType();
        }
        // Add mode needs a decimal field; a null old value counts as zero, and two numbers are
        // added through their string forms, e.g. 1.20 plus 0.3 gives 1.50. If either side is not a
        // Number the cell is left as it is.
        if (isAdd) {
            Object oldValue = row[colIndex];
            if (dataType != null) {
                if (!dataType.isDecimal()) {
                    throw new RuleException(String.format(ResManager.loadKDString("仅数字类型的目标字段允许累加，字段%s类型不匹配。",
                            "ScriptCellSet_10", "epm-emr-business", new Object[] {}), col));
                }
            }
            if (Objects.isNull(oldValue)) {
                oldValue = BigDecimal.ZERO;
            }
            if (oldValue instanceof Number && value instanceof Number) {
                BigDecimal left = new BigDecimal(oldValue.toString());
                BigDecimal right = new BigDecimal(value.toString());
                row[colIndex] = left.add(right);
            }
        } else {
            // Any failure of the global-scope check is reported as the set error for this column.
            try {
                RuleUtil.checkHasModifiedGlobalScopeInfo(col, getComputingContext().getCommonParam());
            } catch (Exception e) {
                throw new RuleException(ResManager.loadKDString("set方法不允许修改执行参数中的%s成员", "ScriptCellSet_11", "epm-emr-business", new Object[] {col}));
            }
            //如果是扩展模型，修改非度量字段时追加一行度量清空的原始行
            if (getBizModelBean().isExtMultiModel()) {
                Object[] originalRowNull = setOriginalRowNull(col, row);
                if (originalRowNull != null) {
                    getOffsetRows().add(originalRowNull);
                }
            }
            // 根据数据类型转化值，null值不做转换
            if (!Objects.isNull(dataType) && !Objects.isNull(value)) {
                if (dataType.isDecimal() && value instanceof Number) {
                    value = new BigDecimal(String.valueOf(value));
                } else if (dataType.isDate()) {
                    value = RuleUtil.parseDate(value);
                } else {
                    if (dataType.isDecimal()) {
                        throw new RuleException(String.format(ResManager.loadKDString("输入值类型[%1$s]需与目标字段[%2$s]数据类型[%3$s]一致。",
                                "ScriptCellSet_12", "epm-emr-business", new Object[0]), value.getClass().getSimpleName(), col, dataType.getDesc()));
                    }
                    value = String.valueOf(value);
                }
            }
            setValue(row, col, value, rowIndex);
        }
        // 判断是否开启合并，若开启，则判断合并维度赋值是否合法
        if (getComputingContext().isAbleConsolidation()) {
            // 如果当前是合并过程且是合并主体字段
            if (col.equals(getComputingContext().getMergeCommonParam().getRoute()) && getComputingContext().isConsolidationProcess()) {
                throw new RuleException(ResManager.loadKDString("当前合并主体和过程组合下，不允许自行指定主体路径成员。",
                        "ScriptCellSet_13", "epm-emr-business", new Object[0]));
            }
            RuleUtil.checkValidFromEntityAndRoute(row, getRowMeta(), getComputingContext(), getConsolidationDims(), getConsolidationDim2FromEntity());
        }
    }

    /**
     * The index must be updated first, because updateIndex reads the old cell value to find the
     * bitmap to remove the position from.
     */
    void setValue(Object[] row, String col, Object value, Integer rowIndex) {
        updateIndex(row, col, value, rowIndex);
        setValue(row, col, value);
    }

    /**
     * 在使用扩展模型时，set后需要将原始的行的度量数据设置为null
     * 度量为null即视为删除了该行
     *
     * @return 返回原始数据
     */

    public Object[] setOriginalRowNull(String col, Object[] rdRow) {
        // Relation models return null. Otherwise, if any target column is not a metric, returns a
        // copy of the row with every metric field set to null; if all targets are metrics, returns
        // null.
        if (getBizModelBean().isRelationModel()){
            return null;
        }
        String[] cols = col.split(",");
        for (String s : cols) {
            if (!isMetric(s)) {
                Object[] cloneRow = ArrayUtils.clone(rdRow);
                Arrays.stream(getRowMeta().getFieldNames()).filter(this::isMetric).forEach(f -> {
                    setValue(cloneRow, f, null);
                });
                return cloneRow;
            }
        }
        return null;
    }

    /**
     * In multi non-extension models the measure key counts as a metric; otherwise the model
     * field's own metric flag decides.
     */
    private Boolean isMetric(String field) {
        return (getBizModelBean().isMultiAndNotExtModel() && DimConstant.MEASURE_KEY.equals(field)) || bizModelBean.getBizModelDim(field).isMetric();
    }

    /**
     * 将目标单元格的值按照add的方式进行累加。
     */

    public void add(Object... objects) {
        // Like set(), but adds to the current value and may touch at most one row; with no match a
        // new row is inserted whose target starts at zero, so add(5, "amt", "A@x") on no match
        // stores 5.
        if (RuleUtil.skipWriteData(computingContext, getBizModelBean())) {
            return;
        }
        if (isMulti()) {
            // 多维模型，仅包含条件和度量字段，不允许更新维度字段
            if (objects.length < 2) {
                throw new RuleException(ResManager.loadKDString("必须指定设置的字段值和条件两个参数。", "ScriptCellSet_5", "epm-emr-business", new Object[0]));
            }
            objects = addMeasure(objects, 2, 1);
        }
        ParamVO paramVO = getParamVO(objects);
        try {
            if (paramVO.rows.size() > 1) {
                throw new RuleException(ResManager.loadKDString("数据集的add方法影响到了多个值，请补充数据过滤条件。",
                        "ScriptCellSet_16", "epm-emr-business", new Object[0]));
            }
            if (paramVO.rows.isEmpty()) {
                //没有满足条件的情况下，新增数据
                insertNewRow(paramVO, true);
            } else {
                checkValue(paramVO, true);
                updateRows.addAll(paramVO.rows);
            }
        } catch (KDBizException e) {
            if (e.getErrorCode().getCode().equals(CommonErrorCode.VIOLATE_UNIQUE.getErrorCode())) {
                throw new RuleException(String.format(ResManager.loadKDString("数据集的add方法写入的数据不满足数据模型%s的唯一性设置，无法更新数据。",
                        "ScriptCellSet_17", "epm-emr-business", new Object[0]),
                        getBizModelBean().getNumber()));
            } else if (e.getErrorCode().getCode().equals(CommonErrorCode.MISSED_MUSTINPUT_FIELD.getErrorCode())) {
                throw new RuleException(String.format(ResManager.loadKDString("数据集的add方法写入的数据缺失必录字段“%s”，无法更新数据。",
                        "ScriptCellSet_41", "epm-emr-business", new Object[] {e.getArgs()[0]})));
            } else {
                throw new RuleException(e);
            }
        }
    }

    /**
     * 校验新增行的维度成员与上下文参数中的维度成员一致
     */
    private void validDimMemberWithCtx(Object[] row) {
        //未设置上下文参数时跳过校验
        if (skipCheck()) {
            return;
        }
        BizRuleExecParam.BizRuleExecCommonParam commonParam = getComputingContext().getCommonParam();
        Map<String, Pair<Long, String>> globalCommonParams = commonParam.getParams();
        globalCommonParams.forEach((k, v) -> {
            int colIndex = getRowMeta().getFieldIndex(k, false);
            if (colIndex > -1 && !v.p2.equals(row[colIndex])) {
                throw new KDBizException(String.format(ResManager.loadKDString("指定的维度成员%s与当前上下文中的维度成员不一致，请修改。", "ScriptCellSet_19", "epm-emr-business", new Object[0]), row[colIndex]));
            }
        });
    }

    /**
     * Checks are skipped when the context has no common parameters or they are empty.
     */
    private boolean skipCheck() {
        BizRuleExecParam.BizRuleExecCommonParam commonParam = getComputingContext().getCommonParam();
        return commonParam == null || commonParam.isEmpty();
    }

    /**
     * Checks model status, domain and fixed dimensions, then writes. Multi models save offset,
     * update and insert rows all as SAVE; other models use UPDATE then INSERT. Deletes go last.
     */
    public void save() {
        try {
            RuleUtil.checkBizModelStatus(getBizModelBean());
            RuleUtil.checkBizModelIsInCurrentDomain(getBizModelBean(), getComputingContext().getDomainId());
            RuleUtil.checkHasModifiedGlobalScopeInfo(getRelationFixedDimensions(), getFixDimensions(), getComputingContext().getCommonParam());
            if (getBizModelBean().isMultiModel()) {
                save(getOffsetRows(), DmlTypeEnum.SAVE);
                save(getUpdateRows(), DmlTypeEnum.SAVE);
                save(getInsertRows(), DmlTypeEnum.SAVE);
            } else {
                save(getUpdateRows(), DmlTypeEnum.UPDATE);
                save(getInsertRows(), DmlTypeEnum.INSERT);
            }
            save(getDeleteRows(), DmlTypeEnum.DELETE);
        } finally {
            // 保存后数据集不可再操作
            rowData = null;
        }
    }

    /**
     * Sends row positions in batches of 10000, so 25000 rows make three requests of 10000, 10000
     * and 5000. Null slots are dropped, and every batch carries the full field-to-id trace map.
     */
    private void save(Collection<Integer> rows, DmlTypeEnum dmlTypeEnum) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        Iterator<List<Integer>> batch = DataSaveService.batch(rows.iterator(), 10000);
        batch.forEachRemaining(batchRows -> {
            EmrModelCUDRequest emrModelCUDRequest = new EmrModelCUDRequest(getComputingContext().getModelId(), getBizModelBean().getId());
            emrModelCUDRequest.setPkName("fid");
            emrModelCUDRequest.setRows(batchRows.stream().map(getRowData()::get).filter(Objects::nonNull).map(k -> DataSetRowUtil.createRow(getRowMeta(), k)).collect(Collectors.toList()));
            TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12);
            traceInfo.setSourceId(getComputingContext().getRulesId());
            traceInfo.setUpdateFieldMap(getUpdateRowsFieldToRowIds());
            emrModelCUDRequest.setTraceInfo(traceInfo);
            EmrModelSaveServiceHelper.executeByType(emrModelCUDRequest, dmlTypeEnum);
        });
    }

    /**
     * Same batching as above, but for rows held as arrays (the offset rows), which have no
     * position in rowData.
     */
    private void save(List<Object[]> rows, DmlTypeEnum dmlTypeEnum) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        Iterator<List<Object[]>> batch = DataSaveService.batch(rows.iterator(), 10000);
        batch.forEachRemaining(batchRows -> {
            EmrModelCUDRequest emrModelCUDRequest = new EmrModelCUDRequest(getComputingContext().getModelId(), getBizModelBean().getId());
            emrModelCUDRequest.setPkName("fid");
            emrModelCUDRequest.setRows(batchRows.stream().map(k -> DataSetRowUtil.createRow(getRowMeta(), k)).collect(Collectors.toList()));
            TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12);
            traceInfo.setSourceId(getComputingContext().getRulesId());
            traceInfo.setUpdateFieldMap(getUpdateRowsFieldToRowIds());
            emrModelCUDRequest.setTraceInfo(traceInfo);
            EmrModelSaveServiceHelper.executeByType(emrModelCUDRequest, dmlTypeEnum);
        });

    }

    /**
     * Splits "field@value" at the first "@" only, so "A@x@y" gives A and "x@y". A short dimension
     * number is swapped for the full one; unknown fields and fixed dimensions raise the no-throw
     * code.
     */
    private String[] getDimMemberSplit(String dimComb) {

        if (!dimComb.contains("@")) {
            if (isMulti()) {
                throw new RuleException(ResManager.loadKDString("维度组合格式异常，需要按照维度@维度成员方式输入。", "ScriptCellSet_23", "epm-emr-business", new Object[0]));
            } else {
                throw new RuleException(ResManager.loadKDString("查询条件格式异常，需要按照字段编码@字段值方式输入。", "ScriptCellSet_24", "epm-emr-business", new Object[0]));
            }
        }

        String[] dimMemberSplit = dimComb.split("@", 2);

        // 若传入的维度是短码，转换维度
        Map<String, String> shortDimNum2DimNum = EpbsModelCacheHelper.get(getComputingContext().getModelId()).getShortDimNum2DimNum();
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimMemberSplit[0]);
        if (Objects.isNull(bizModelDim)) {
            if (shortDimNum2DimNum.containsKey(dimMemberSplit[0])) {
                dimMemberSplit[0] = shortDimNum2DimNum.get(dimMemberSplit[0]);
                bizModelDim = bizModelBean.getBizModelDim(dimMemberSplit[0]);
            }
            if (Objects.isNull(bizModelDim)) {
                throw new RuleException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), String.format(ResManager.loadKDString("函数指定的%s维度成员组合或者维度成员与字段的组合存在无效的内容。",
                        "ScriptCellSet_25", "epm-emr-business", new Object[0]), dimComb)));
            }
        }

        if (isMulti()) {// 多维模型中，不能再指定固定字段，因为该字段永远不会变
            if (getFixDimensionsMap().containsKey(dimMemberSplit[0])) {
                throw new RuleException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), String.format(ResManager.loadKDString("字段“%s”指定了唯一值,不允许写在组合中。",
                        "ScriptCellSet_26", "epm-emr-business", new Object[0]), dimMemberSplit[0])));
            }
        } else {// 非多维模型中，同样不能再指定固定字段
            if (this.relationFixedDimensions.containsKey(dimMemberSplit[0])) {
                throw new RuleException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), String.format(ResManager.loadKDString("字段“%s”指定了唯一值,不允许写在组合中。",
                        "ScriptCellSet_26", "epm-emr-business", new Object[0]), dimMemberSplit[0])));
            }
        }

        // 校验度量空值,转为NULL
        if (bizModelDim.isMetric() && bizModelDim.isDecimal()) {
            if ("undefined".equals(dimMemberSplit[1]) || "null".equals(dimMemberSplit[1]) || StringUtils.isEmpty(dimMemberSplit[1])) {
                dimMemberSplit[1] = "NULL";
            }
        }
        return dimMemberSplit;
    }

    /**
     * Takes a snapshot of the live rows first, so the callback may delete rows. It receives the
     * cell and a running count from 0 over live rows, not the row position; returning true stops
     * the loop.
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        Iterator<ScriptCell> iter = iterator();
        //支持forEach遍历时delete提前复制到内存进行遍历，否则就是直接遍历填充新行，遍历时无法删除新行
        List<ScriptCell> cells = new ArrayList<>(10);
        while (iter.hasNext()) {
            cells.add(iter.next());
        }
        int i = 0;
        for (ScriptCell cell : cells) {
            Object returnV = func.call(new Object[] {cell, i++});
            //脚本中return true跳出循环
            if (returnV instanceof Boolean && (Boolean)returnV) {
                break;
            }
        }
    }

    /**
     * Prints only rows not marked deleted.
     */
    @Override
    public String toString() {
        return rowString(getRowData(true));
    }

    /**
     * Header line of field names, then one line per row, always leaving out the id column;
     * BigDecimal values lose trailing zeros and exponents, e.g. 12.500 prints as 12.5.
     */
    public String rowString(List<Object[]> rows) {
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        Set<Integer> skipFieldIndex = Collections.singleton(getRowMeta().getFieldIndex("id", false)); //输出时不需要的字段
        sj.add(ArrayUtils.toString(getRowMeta().getFieldNames(), skipFieldIndex, Function.identity()));
        for (Object[] row : rows) {
            sj.add(ArrayUtils.toString(row, skipFieldIndex, v -> {
                if (v instanceof BigDecimal) {
                    return ((BigDecimal)v).stripTrailingZeros().toPlainString();
                }
                return v;
            }));
        }
        return sj.toString();
    }

    @NotNull
    @Override
    public Iterator<ScriptCell> iterator() {
        return new ScriptRowIterator();
    }

    /**
     * Iterates over the live row positions taken when it is created; rows added afterwards are not
     * visited.
     */
    protected class ScriptRowIterator implements Iterator<ScriptCell> {
        private final Iterator<Integer> iterator;

        public ScriptRowIterator() {
            // The iterator walks the indexes of the rows not marked deleted; each cell keeps its
            // row's index in the full row list.
            this.iterator = getRowIndex(true).iterator();
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public ScriptCell next() {
            int index = this.iterator.next();
            // Each cell is bound to this set and keeps the row array and its position.
            return new ScriptCell(ScriptCellSet.this, getRowData().get(index), index);
        }
    }

    /**
     * 清除满足维度组合条件的目标字段的值
     *
     * @param objects 目标字段和维度组合
     */

    public void clear(Object... objects) {
        // Sets the target field to null in every row that matches the expression. Multi models
        // accept one or two arguments, with the measure added first; other models need exactly
        // two.
        if (isMulti()) {
            // 多维模型，仅包含条件和度量字段，不允许更新维度字段
            if (objects.length != 1 && objects.length != 2) {
                throw new RuleException(ResManager.loadKDString("请检查参数，要求只能包含目标字段和维度组合。", "ScriptCellSet_28", "epm-emr-business", new Object[0]));
            }
            objects = addMeasure(objects, 1, 0);
        } else {
            if (objects.length != 2) {
                throw new RuleException(ResManager.loadKDString("请检查参数，要求只能包含目标字段和维度组合。", "ScriptCellSet_28", "epm-emr-business", new Object[0]));
            }
        }
        // 目标字段，是属性且不是必录和唯一性
        String updateField = String.valueOf(objects[0]);
        checkUpdateField(updateField);
        // 字段成员组合
        String expression = RuleUtil.checkExpression(bizModelBean, String.valueOf(objects[1]), getComputingContext().getModelId());
        // 过滤行
        List<Integer> rdRows = filterRowsByCondition(expression);
        rdRows.forEach(rdRow -> {
            // Uses the checked setValue, so every write rule applies to the null write too.
            setValue(rdRow, false, updateField, null);
        });
        // Only the update set is marked; the per-field update log is not filled here.
        updateRows.addAll(rdRows);
    }

    /**
     * Unique and required fields may not be cleared, since a null there would break those rules.
     */
    private void checkUpdateField(String updateField) {
        // 目标字段不能是必录或者唯一性字段
        if (RuleUtil.getUniqueFields(bizModelBean).contains(updateField)
                || RuleUtil.getMustInputFieldBeans(bizModelBean).contains(updateField)) {
            throw new RuleException(String.format(ResManager.loadKDString("目标字段%s不能是必录字段或唯一性字段。", "ScriptCellSet_29", "epm-emr-business", new Object[0]), updateField));
        }
    }

    public ComputingContext getComputingContext() {
        return computingContext;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    /**
     * Multi-dimensional and not an extension model; this decides measure insertion, which
     * fixed-dimension map applies, and save modes.
     */
    public boolean isMulti() {
        return bizModelBean.isMultiAndNotExtModel();
    }

    public Map<String, Set<Integer>> getUpdateRowsFieldToRowIndexes() {
        return updateRowsFieldToRowIndexes;
    }

    /**
     * Turns logged positions into ids through the id column and drops null ids, e.g. {amt:{0,2}}
     * becomes {amt:{id of row 0, id of row 2}}.
     */
    public Map<String, Set<Long>> getUpdateRowsFieldToRowIds() {
        return updateRowsFieldToRowIndexes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, k -> k.getValue().stream().map(rowIndex -> getValue(rowIndex, "id")).filter(Objects::nonNull).map(LongUtil::toLong).collect(Collectors.toSet())));
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Sorts in ascending mode when no mode is given.
     */
    public void orderBy(String orderBy) {
        orderBy(orderBy, GetDataSetSortModeEnum.ASC.getValue());
    }

    /**
     * Field list and mode list are comma-separated; one mode applies to all fields, otherwise the
     * counts must match. "a,b" with "D" sorts both descending; with "A,D", a ascending then b
     * descending.
     */
    public void orderBy(String orderBy, String sortMode) {
        if (StringUtils.isEmpty(orderBy)) {
            throw new RuleException(ResManager.loadKDString("orderBy方法指定的排序字段“%s”无效，必须是数据集中包含的字段，请检查并修正。",
                    "ScriptCellSet_30", "epm-emr-business", new Object[] {orderBy}));
        }
        String[] orderByArray = orderBy.split(",");
        String invalidFields = Arrays.stream(orderByArray).filter(isNotValid()).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(invalidFields)) {
            throw new RuleException(ResManager.loadKDString("orderBy方法指定的排序字段“%s”无效，必须是数据集中包含的字段，请检查并修正。",
                    "ScriptCellSet_30", "epm-emr-business", new Object[] {invalidFields}));
        }
        String[] sortModeArray = sortMode.split(",");
        if (StringUtils.isNotEmpty(sortMode) && sortModeArray.length != 1
                && orderByArray.length != sortModeArray.length) {
            throw new RuleException(ResManager.loadKDString("orderBy方法指定了%1$s个排序字段，但却指定了%2$s个排序方式，请检查并修正。",
                    "ScriptCellSet_31", "epm-emr-business", new Object[] {orderByArray.length, sortModeArray.length}));
        }
        String invalidSortModes = Arrays.stream(sortModeArray).filter(mode -> Objects.isNull(GetDataSetSortModeEnum.getByValue(mode))).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(invalidSortModes)) {
            throw new RuleException(ResManager.loadKDString("orderBy方法指定的排序方式xxx无效，只能输入'A'-升序（空和null排在最后）、'AN'-升序（空和null排在最前）、'D'-降序（空和null排在最前）、'DN'-降序（空和null排在最后），请检查并修正。",
                    "ScriptCellSet_32", "epm-emr-business", new Object[] {invalidSortModes}));
        }
        sortData(sortModeArray, orderByArray);
    }

    /**
     * Sorts all positions, deleted ones included, by row content, writes the rows back in place,
     * and moves every tracked position to its new slot. Example: order [2,0,1] gives new positions
     * 2→0, 0→1, 1→2, so a deleted {2} becomes {0}.
     */
    protected void sortData(String[] sortModeArray, String[] orderByArray) {
        // Sorting moves rows to new positions, so the position-based bitmap index is cleared and
        // rebuilt whole on the next lookup or cell write.
        List<Object[]> rows = getRowData();
        Comparator<Object[]> comparator = rowDataOrderBy(sortModeArray, orderByArray);
        List<Integer> order = getRowIndex(false);
        order.sort((i, j) -> comparator.compare(rows.get(i), rows.get(j)));
        int[] newPositions = new int[order.size()];
        List<Object[]> sorted = new ArrayList<>(order.size());
        for (int i = 0; i < order.size(); i++) {
            newPositions[order.get(i)] = i;
            sorted.add(rows.get(order.get(i)));
        }
        for (int i = 0; i < sorted.size(); i++) {
            rows.set(i, sorted.get(i));
        }
        remapPositions(insertRows, newPositions);
        remapPositions(updateRows, newPositions);
        remapPositions(deleteRows, newPositions);
        remapPositions(allDeleteRows, newPositions);
        updateRowsFieldToRowIndexes.values().forEach(positions -> remapPositions(positions, newPositions));
        // 数据已经排序，索引需要重新生成
        indexMap.clear();
    }

    /**
     * New positions are collected before the set is cleared, so a moved value never collides with
     * one not yet moved.
     */
    private static void remapPositions(Set<Integer> positions, int[] newPositions) {
        Set<Integer> moved = positions.stream().map(p -> newPositions[p]).collect(Collectors.toSet());
        positions.clear();
        positions.addAll(moved);
    }

    /**
     * A sort field is invalid when the model has no field or dimension by that name.
     */
    protected Predicate<String> isNotValid() {
        return f -> getBizModelBean().getBizModelDim(f) == null;
    }

    /**
     * Chains one comparator per field with thenComparing, so later fields only break ties; a
     * single mode is reused for every field.
     */
    private Comparator<Object[]> rowDataOrderBy(String[] sortModeArray, String[] orderByArray) {
        Comparator<Object[]> rdRowComparator = null;
        // 根据orderBy的字段进行排序
        for (int i = 0; i < orderByArray.length; i++) {
            String sortModeValue = sortModeArray[sortModeArray.length == 1 ? 0 : i];
            GetDataSetSortModeEnum sortModeEnum = GetDataSetSortModeEnum.getByValue(sortModeValue);
            Objects.requireNonNull(sortModeEnum, ResManager.loadKDString("排序模式“%s”不支持", "ScriptCellSet_33", "epm-emr-business", new Object[] {sortModeValue}));
            String orderByField = orderByArray[i];
            Comparator<Object[]>
                    rdRowComparator1 =
                    (row1, row2) -> sortModeEnum.createComparator().compare(getValue(row1, orderByField), getValue(row2, orderByField));
            rdRowComparator = Optional.ofNullable(rdRowComparator).map(k -> k.thenComparing(rdRowComparator1)).orElse(rdRowComparator1);
        }
        return rdRowComparator;
    }

    /**
     * 为RdResultSet的行数据构建按字段分组的索引
     * 此方法的目的是优化数据检索过程，通过预先为每个字段的每个唯一值构建索引
     * 来加速基于字段值的数据查询
     *
     * @return 返回一个映射，其中每个键是字段名，值是一个映射，该映射的键是字段的值，
     * 值是一个Roaring位图，用于标记所有具有该字段值的行索引
     */
    private Map<String, Map<Object, MutableRoaringBitmap>> buildRdResultSetIndex() {
        // Builds only while the index is empty, i.e. at construction or after a sort cleared it.
        // Null cells are indexed under a null key. Example: rows [1,"a"] and [2,"a"] map the
        // second field's "a" to {0,1}.
        if (MapUtils.isEmpty(indexMap)) {
            List<Object[]> rowData = getRowData();
            if (CollectionUtils.isEmpty(rowData)) {
                return new HashMap<>(0);
            }
            // 初始化索引映射，用于缓存构建的索引
            indexMap = Maps.newHashMap();
            // 遍历所有行数据，构建索引
            String[] fieldNames = getRowMeta().getFieldNames();
            for (int i = 0; i < rowData.size(); i++) {// 遍历每一行数据
                for (int j = 0; j < fieldNames.length; j++) {// 遍历每个字段
                    String fieldName = fieldNames[j];
                    // 为当前字段构建或获取值到位图的映射
                    Map<Object, MutableRoaringBitmap> valueMap = indexMap.computeIfAbsent(fieldName, k -> new HashMap<>());
                    // 获取或创建值到位图的映射
                    MutableRoaringBitmap mutableRoaringBitmap = valueMap.computeIfAbsent(rowData.get(i)[j], k -> new MutableRoaringBitmap());
                    // 将当前行索引添加到该值的位图中
                    mutableRoaringBitmap.add(i);
                }
            }
        }
        // 返回构建好的索引
        return indexMap;
    }

    /**
     * Returns the index's own bitmap, not a copy, so callers must not change it; an unknown field
     * or value gives an empty bitmap.
     */
    private MutableRoaringBitmap getBitmapForValue(String columnName, Object value) {
        Map<Object, MutableRoaringBitmap> valueIndexMap = buildRdResultSetIndex().get(columnName);
        if (valueIndexMap != null) {
            MutableRoaringBitmap bitmap = valueIndexMap.get(value);
            return bitmap != null ? bitmap : new MutableRoaringBitmap();
        }
        return new MutableRoaringBitmap();
    }

    /**
     * 向行数据中添加一行新数据，并更新索引
     * 此方法不仅将新的行数据添加到行集合中，还更新了每个字段的值的位图索引
     * 这样做是为了在后续的查询中能够快速地根据字段值找到相应的行
     *
     * @param row 要添加的新行数据，每个元素对应一个字段的值
     * @return 新行的行号
     */
    private Integer addIndex(Object[] row) {
        // 添加数据,index为当前行数据的索引
        int index = getRowData().size();
        getRowData().add(row);
        // 更新索引
        for (String fieldName : getRowMeta().getFieldNames()) {
            Map<Object, MutableRoaringBitmap> valueMap = buildRdResultSetIndex().computeIfAbsent(fieldName, k -> new HashMap<>());
            MutableRoaringBitmap mutableRoaringBitmap = valueMap.computeIfAbsent(row[getRowMeta().getFieldIndex(fieldName)], k -> new MutableRoaringBitmap());
            mutableRoaringBitmap.add(index);
        }
        return index;
    }

    /**
     * Must run before the cell is changed, since it finds the old bitmap from the current cell
     * value.
     */
    private void updateIndex(Object[] row, String col, Object value, int index) {
        // 移除原始行索引
        Map<Object, MutableRoaringBitmap> valueMap = buildRdResultSetIndex().computeIfAbsent(col, k -> new HashMap<>());
        MutableRoaringBitmap originalBitMap = valueMap.get(row[getRowMeta().getFieldIndex(col)]);
        if (Objects.nonNull(originalBitMap)) {
            originalBitMap.remove(index);
        }
        // 添加新索引
        MutableRoaringBitmap mutableRoaringBitmap = valueMap.computeIfAbsent(value, k -> new MutableRoaringBitmap());
        mutableRoaringBitmap.add(index);
    }

    public List<Object[]> getRowData() {
        return getRowData(false);
    }

    /**
     * Throws once save() has run. With excludeRemovedRow it returns a new list without rows marked
     * deleted; otherwise the live list itself.
     */
    public List<Object[]> getRowData(boolean excludeRemovedRow) {
        if (rowData == null) {
            throw new RuleException(ResManager.loadKDString("执行save()操作之后，不能再操作该数据集。",
                    "ScriptCellSet_37", "epm-emr-business", new Object[0]));
        }
        if (excludeRemovedRow) {
            int size = getRowData().size();
            return IntStream.range(0, size).filter(rowIndex -> !allDeleteRows.contains(rowIndex)).mapToObj(rowIndex -> rowData.get(rowIndex)).collect(Collectors.toList());
        } else {
            return rowData;
        }
    }

    /**
     * Positions 0 to size-1, optionally without rows marked deleted; used for empty conditions,
     * iteration and sorting.
     */
    public List<Integer> getRowIndex(boolean excludeRemovedRow) {
        int size = getRowData().size();
        if (excludeRemovedRow) {
            return IntStream.range(0, size).filter(rowIndex -> !allDeleteRows.contains(rowIndex)).boxed().collect(Collectors.toList());
        } else {
            return IntStream.range(0, size).boxed().collect(Collectors.toList());
        }
    }

    /**
     * These getters return the live tracking collections, so changes made through them affect what
     * save() writes.
     */
    public Set<Integer> getInsertRows() {
        return insertRows;
    }

    public Set<Integer> getUpdateRows() {
        return updateRows;
    }

    public List<Object[]> getOffsetRows() {
        return offsetRows;
    }

    public Set<Integer> getDeleteRows() {
        return deleteRows;
    }

    public Set<Integer> getAllDeleteRows() {
        return allDeleteRows;
    }

    public List<DimensionFilterItem> getFixDimensions() {
        return fixDimensions;
    }

    public Map<String, DimensionFilterItem> getFixDimensionsMap() {
        return fixedDimensionsMap;
    }

    public Map<String, RelationDimensionFilterItem> getRelationFixedDimensions() {
        return relationFixedDimensions;
    }

    /**
     * A null or negative position gives null instead of an error.
     */
    public Object getValue(Integer rowIndex, String fieldName) {
        if (Objects.isNull(rowIndex) || rowIndex < 0) {
            return null;
        }
        return getValue(getRowData().get(rowIndex), fieldName);
    }

    public Object getValue(Object[] row, String fieldName) {
        return RuleUtil.getValue(row, getRowMeta(), fieldName);
    }

    public void setValue(Object[] row, String fieldName, Object newValue) {
        RuleUtil.setValue(row, getRowMeta(), fieldName, newValue);
    }

    /**
     * Drops the row from the index so conditions no longer match it, but keeps its data for
     * saving. Multi and extension models null the measure or metrics and save it as an update;
     * other models delete it. Every case marks the row deleted.
     */
    public void deleteRow(Object[] row, int rowIndex) {
        removeIndex(rowIndex, false);
        if (isMulti()) {
            // 多维模型，只删除度量字段
            setValue(row, DimConstant.MEASURE_KEY, null);
            getUpdateRows().add(rowIndex);
        } else if (getBizModelBean().isExtMultiModel()) {
            // 扩展模型只删除度量字段
            getBizModelBean().getMetricFields().forEach(metric -> {
                setValue(row, metric.getNumber(), null);
            });
            getUpdateRows().add(rowIndex);
        } else {
            getDeleteRows().add(rowIndex);
        }
        getAllDeleteRows().add(rowIndex);
    }

    /**
     * Values become strings with String.valueOf, so a null cell becomes the text "null".
     */
    public Map<String, String> toRowMap(Object[] row) {
        Map<String, String> rowMap = Maps.newHashMapWithExpectedSize(row.length);
        String[] fieldNames = getRowMeta().getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            rowMap.put(fieldNames[i], String.valueOf(row[i]));
        }
        return rowMap;
    }
}
