/*
 * Fills target fields of a data model's rows with values taken from an associated source, which is
 * either an entity object or another report model, then saves the changed rows with trace
 * information. derive gets the filtered data-model rows and chooses the source. The rows are
 * matched to the source on the configured condition fields, keeping one source row per match key.
 * Each matched row is rebuilt in the data model's layout, and a target field is overwritten only
 * when the update mode allows it. The field2RowId map is created in derive, filled while rows are
 * rebuilt, and handed to the trace.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.derivationrule.enums.AssociatedMultiValueEnum;
import kd.epm.emr.business.rules.derivationrule.enums.AssociatedObjectTypeEnum;
import kd.epm.emr.business.rules.derivationrule.models.DerivationAssociatedConditionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationTargetValueVO;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.rules.DerivationUpdateSetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DerivationAssociateModeService extends AbstractDerivationService {

    /**
     * A single shared instance; the class has no mutable instance fields, so every call works only
     * on its arguments.
     */
    private final static IDerivationService<DerivationExecuteParameter> INSTANCE = new DerivationAssociateModeService();

    public static IDerivationService<DerivationExecuteParameter> getInstance() {
        return INSTANCE;
    }

    /**
     * Marks columns brought in from the associated source after the join. Rebuilding skips them so
     * that only data-model columns reach the saved row.
     */
    public static final String RIGHTFIELD_PREFIX = "RIGHTFIELD";

    /**
     * Always returns an empty result. A save happens only when the join produced a non-null data
     * set with at least one row. Both data sets are closed when the try block ends.
     */
    @Override
    public EpbsOperationResult<Map<Long, List<String>>> derive(DerivationExecuteParameter derivationExecuteParameter) {

        DerivationRulePageVO derivationRulePageVO = derivationExecuteParameter.getDerivationRulePageVO();
        long modelId = derivationExecuteParameter.getModelId();
        long ruleId = derivationExecuteParameter.getRuleId();
        //数据模型取数
        List<RuleScopeDim> dataModelFilter = getDataModelFilter(derivationExecuteParameter);
        BizModelBean dataModel = getDataModel(derivationExecuteParameter);
        Map<String,Set<Long>> field2RowId = new HashMap<>();
        try (BizResultDataSet dataModelResponseData = getDataModelResponseData(modelId, dataModel, dataModelFilter);
             DataSet targetDataSet = getTargetDataSet(modelId,derivationRulePageVO, dataModel, dataModelResponseData,field2RowId)) {
            if (Objects.nonNull(targetDataSet)) {
                List<Row> rows = new ArrayList<>();
                // All rows are collected into memory because the save request takes a list, not a
                // stream.
                targetDataSet.iterator().forEachRemaining(rows::add);
                if (CollectionUtils.isNotEmpty(rows)) {
                    EmrModelCUDRequest emrModelCUDRequest = new EmrModelCUDRequest(modelId, derivationRulePageVO.getDataModel());
                    emrModelCUDRequest.setRows(rows);
                    TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.P10);
                    traceInfo.setSourceId(ruleId);
                    // Only relation models add entries to this map, so for other models the trace
                    // gets an empty map.
                    traceInfo.setUpdateFieldMap(field2RowId);
                    emrModelCUDRequest.setTraceInfo(traceInfo);
                    EmrModelSaveServiceHelper.save(emrModelCUDRequest);
                }
            }
        }
        return new EpbsOperationResult<>();
    }

    /**
     * 目标数据集
     *
     * @param modelId              模型id
     * @param derivationRulePageVO 规则参数
     * @param dataModel            数据模型
     * @param dataModelResponseData        数据模型维数据
     * @param field2RowId          记录更新的字段和对应行
     * @return DataSet 关联结果为空时返回空
     */
    @Nullable
    private DataSet getTargetDataSet(long modelId, DerivationRulePageVO derivationRulePageVO, BizModelBean dataModel, DataSet dataModelResponseData, Map<String, Set<Long>> field2RowId) {
        // Entity branch: the query selects the union of condition fields and target source fields,
        // and the set drops a field that is used in both roles.
        if (AssociatedObjectTypeEnum.ENTITY_OBJECT.getValue().equals(derivationRulePageVO.getAssociatedObject())) {
            //关联对象是实体对象时
            String entityObject = derivationRulePageVO.getEntityObject();
            List<DerivationAssociatedConditionVO> derivationAssociatedConditions = derivationRulePageVO.getDerivationAssociatedConditions();
            List<DerivationTargetValueVO> derivationTargetValues = derivationRulePageVO.getDerivationTargetValues();
            Set<String> selectFields = new HashSet<>();
            derivationAssociatedConditions.forEach(
                    derivationAssociatedConditionVO -> selectFields.add(derivationAssociatedConditionVO.getAssociatedEntityObjectField())
            );
            derivationTargetValues.forEach(
                    derivationTargetValueVO -> selectFields.add(derivationTargetValueVO.getAssociatedEntityObjectField())
            );
            // The entity filter condition becomes a QFilter array, or null when it gives no
            // filter, which the query accepts as no restriction.
            QFilter[] qFilters = Optional.ofNullable(PermCommonUtil.getQFilterFromFilterCondition(EntityMetadataCache.getDataEntityType(entityObject), derivationRulePageVO.getEntityObjectFilter())).map(QFilter::toArray).orElse(null);
            Map<String, List<String>> leftJoinRight = getLeftJoinRight(derivationRulePageVO, dataModel, DerivationAssociatedConditionVO::getAssociatedEntityObjectField);
            try (DataSet entityObjectDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    entityObject, String.join(",", selectFields), qFilters, null)) {
                return getTargetDataSet(derivationRulePageVO, dataModel, DerivationTargetValueVO::getAssociatedEntityObjectField, dataModelResponseData, entityObjectDataSet, leftJoinRight, field2RowId);
            }
        }
        //关联对象是智能报告模型时
        BizModelBean emrBizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(derivationRulePageVO.getEmrBizModel());
        Map<String, List<String>> leftJoinRight = getLeftJoinRight(derivationRulePageVO, dataModel, derivationAssociatedConditionVO -> {
            Long associatedModelField = derivationAssociatedConditionVO.getAssociatedModelField();
            return emrBizModel.getBizModelDim(associatedModelField).getNumber();
        });
        // Source rows come ordered by the first target's source field, descending, which decides
        // which duplicate wins under pick-one in getInnerJoin.
        try (DataSet emrBizModelResponseData = getEmrBizModelResponseData(modelId, derivationRulePageVO, emrBizModel)) {
            return getTargetDataSet(derivationRulePageVO, dataModel, derivationTargetValueVO -> {
                Long associatedModelField = derivationTargetValueVO.getAssociatedModelField();
                return emrBizModel.getBizModelDim(associatedModelField).getNumber();
            }, dataModelResponseData, emrBizModelResponseData, leftJoinRight,field2RowId);
        }
    }

    /**
     * 目标数据集
     *
     * @param derivationRulePageVO 规则参数
     * @param dataModel            数据模型
     * @param sourceFieldFunc      关联对象取值字段的取值函数
     * @param dataModelResponseData        数据模型维数据
     * @param associateDataSet     关联对象的数据集
     * @param leftJoinRight        关联条件
     * @param field2RowId          记录更新的字段和对应行
     * @return DataSet
     */
    private DataSet getTargetDataSet(DerivationRulePageVO derivationRulePageVO, BizModelBean dataModel, Function<DerivationTargetValueVO, String> sourceFieldFunc, DataSet dataModelResponseData, DataSet associateDataSet, Map<String, List<String>> leftJoinRight, Map<String, Set<Long>> field2RowId) {
        //关联对象字段number和数据模型目标字段number的对应关系
        Map<String, String> emrBizModelField2DataModel = new LinkedHashMap<>();
        //数据模型目标字段number和关联对象取值字段别名的对应关系
        Map<String, String> dataModel2EmrBizModelField = new HashMap<>();
        // For each target value, maps source field number to target field number in configuration
        // order, and target number to the aliased source column. For example, source "amt" and
        // target "m1" give "amt"→"m1" and "m1"→"RIGHTFIELDamt". Two targets sharing one source
        // field keep only the later target in the first map.
        derivationRulePageVO.getDerivationTargetValues().forEach(derivationTargetValueVO -> {
            Long targetModelField = derivationTargetValueVO.getTargetModelField();
            String targetModelFieldNumber = dataModel.getBizModelDim(targetModelField).getNumber();
            String associatedModelFieldNumber = sourceFieldFunc.apply(derivationTargetValueVO);
            emrBizModelField2DataModel.put(associatedModelFieldNumber, targetModelFieldNumber);
            dataModel2EmrBizModelField.put(targetModelFieldNumber, rightField(associatedModelFieldNumber));
        });
        //更新方式
        DerivationUpdateSetEnum updateSet = DerivationUpdateSetEnum.getBy(derivationRulePageVO.getUpdateType());

        // Output rows use the data model's own layout, so saved rows have exactly the columns that
        // were queried.
        RowMeta rowMeta = dataModelResponseData.getRowMeta();
        //关联多值处理
        AssociatedMultiValueEnum associatedMultiValue = AssociatedMultiValueEnum.getByValue(derivationRulePageVO.getAssociatedMultiValue());


        List<String> rightFields = new ArrayList<>();
        // Produces select expressions such as "amt as RIGHTFIELDamt", so source columns cannot
        // clash with data-model columns of the same name.
        emrBizModelField2DataModel.forEach((k, v) -> rightFields.add(k + " as " + rightField(k)));

        //先以内连接的方式,找出关联对象的值与数据模型的值相关联并取出关联对象的值
        try (DataSet innerJoin = getInnerJoin(dataModelResponseData, associateDataSet, leftJoinRight, associatedMultiValue, rowMeta, rightFields)) {
            // A null join means there is nothing to update, and derive then skips the save.
            if (Objects.isNull(innerJoin)) {
                //返回的数据为空，不更新
                return null;
            }
            // Caches the "none" member value per target field, so each field's value is worked out
            // once rather than once per row.
            Map<String, Object> field2NoneMemberNumber = new HashMap<>();

            DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(rowMeta);
            RowMeta innerJoinRowMeta = innerJoin.getRowMeta();
            //收集指标的number
            Set<String> metricFieldNumbers = dataModel.getMetricFields().stream().map(IBaseBizModelDim::getNumber).collect(Collectors.toSet());
            Supplier<Set<String>> supplyMetricFieldNumbers = () -> {
                if (dataModel.isMddx()) return metricFieldNumbers;
                if (dataModel.isMultiAndNotExtModel()) {
                    return Collections.singleton(DimConstant.MEASURE_KEY);
                }
                return metricFieldNumbers;
            };
            //目标字段不全是指标字段且不是关系模型时，额外追加一行指标置空的源数据
            boolean includeOnlyMetricField = metricFieldNumbers.containsAll(dataModel2EmrBizModelField.keySet());
            boolean setNullValueRow = !includeOnlyMetricField && !dataModel.isRelationModel();
            innerJoin.forEachRemaining(row -> {
                Field[] fields = innerJoinRowMeta.getFields();
                // Index i is shared between the join's fields and rowMeta, so the join output must
                // list the data-model fields first and in rowMeta order. The RIGHTFIELD columns
                // that follow are skipped, which keeps i within the array.
                Object[] newRow = new Object[rowMeta.getFieldCount()];
                Object[] nullValueRow = new Object[rowMeta.getFieldCount()];
                //将内连接数据集转换为数据模型数据集
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    if (name.startsWith(RIGHTFIELD_PREFIX)) {
                        //字段为前缀为RIGHTFIELD为保存的关联对象数据，忽略
                        continue;
                    }
                    // The current value is copied first, so a field stays unchanged when it is not
                    // a target or needUpdate refuses.
                    newRow[i] = row.get(name);
                    //设置指标置空的源数据
                    if (setNullValueRow) setNullValueRow(row, supplyMetricFieldNumbers.get(), name, nullValueRow, i);
                    if (dataModel2EmrBizModelField.containsKey(name)) {
                        // Reads the joined source value through its RIGHTFIELD alias.
                        Object value = row.get(dataModel2EmrBizModelField.get(name));
                        IBizModelDim bizModelDim = dataModel.getBizModelDim(name);
                        Object noneMember = field2NoneMemberNumber.computeIfAbsent(name, k ->DerivationRuleHelper.getNoneMemberNumber(bizModelDim));
                        if (needUpdate(row, name, noneMember, updateSet)) {
                            //关联后 ，满足更新方式 ,新的值进行填充操作
                            newRow[i] = value;
                            // The row id is recorded per updated field only for relation models;
                            // the trace uses it to list which rows each field changed.
                            if (dataModel.isRelationModel()) field2RowId.computeIfAbsent(name,k -> new HashSet<>()).add(row.getLong("id"));
                        }
                    }
                }
                //追加指标置空的源数据行
                if (setNullValueRow) dataSetBuilder.append(nullValueRow);
                dataSetBuilder.append(newRow);
            });
            return dataSetBuilder.build();

        }

    }

    /**
     * Reduces the source to one row per join key, then inner-joins it with the data-model rows.
     * The key joins the values of every condition's source field, each followed by a backtick. For
     * example, orgNo=A and per=P1 give "A`P1`". The first row seen for a key is kept, and any
     * later row with the same key only marks that key as duplicated.
     */
    private DataSet getInnerJoin(DataSet dataModelResponseData, DataSet associateDataSet, Map<String, List<String>> leftJoinRight, AssociatedMultiValueEnum associatedMultiValue, RowMeta rowMeta, List<String> rightFields) {
        String[] groupFields = leftJoinRight.values().stream().flatMap(Collection::stream).toArray(String[]::new);
        Map<String, Object[]> groupMap = new HashMap<>();
        Set<String> moreThenOneGroupKeys = new HashSet<>();
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(associateDataSet.getRowMeta());
        for (Row next : associateDataSet) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String groupField : groupFields) {
                stringBuilder.append(next.get(groupField)).append("`");
            }
            //存在关联字段分组内有超过一条的
            if (groupMap.containsKey(stringBuilder.toString())) {
                moreThenOneGroupKeys.add(stringBuilder.toString());
                continue;
            }
            // Keeps the raw value array, so the rebuilt set has the same layout as the source's
            // row meta.
            groupMap.put(stringBuilder.toString(), ((AbstractRow) next).values());
        }
        groupMap.forEach((k, v) -> {
            // Pick-one keeps each key's first row, even when the key is duplicated.
            if (associatedMultiValue == AssociatedMultiValueEnum.PICK_ONE) {
                //多选一
                dataSetBuilder.append(v);
            }
            // No-execute drops every duplicated key entirely, so one data-model row can never
            // match several source rows. Any other mode value appends nothing.
            if (associatedMultiValue == AssociatedMultiValueEnum.NO_EXECUTE && !moreThenOneGroupKeys.contains(k)) {
                //不执行,防止多选多，出现笛卡尔乘积
                dataSetBuilder.append(v);
            }
        });
        // The deduplicated set is closed once the join has been built from it.
        try (DataSet build = dataSetBuilder.build()) {
            return RuleUtil.innerJoin1(dataModelResponseData, build, leftJoinRight, rowMeta.getFieldNames(), rightFields.toArray(new String[0]));

        }
    }

    /**
     * Metric fields are nulled in the extra row and every other field keeps the source row's
     * value.
     */
    private void setNullValueRow(Row row, Set<String> metricFieldNumbers, String name, Object[] nullValueRow, int i) {
        if (metricFieldNumbers.contains(name)) {
            nullValueRow[i] = null;
        } else {
            nullValueRow[i] = row.get(name);
        }
    }

    /**
     * EMPTY updates only when the current value equals the field's "none" member. If equals fails
     * and both values are Comparable, compareTo decides, so BigDecimal "0" and "0.00" still match.
     * A ClassCastException between unlike types counts as no match. ALL always updates, and any
     * other mode never does.
     */
    private boolean needUpdate(Row row, String name, Object noneMember, DerivationUpdateSetEnum updateMode) {
        if (updateMode == DerivationUpdateSetEnum.EMPTY) {
            Object fieldValue = row.get(name);
            boolean match = Objects.equals(noneMember, fieldValue);
            if (!match && noneMember instanceof Comparable && fieldValue instanceof Comparable) {
                //可比较的用比较
                try {
                    return ((Comparable) noneMember).compareTo(fieldValue) == 0;
                } catch (ClassCastException e) {
                    return false;
                }
            }
            return match;
        }
        return updateMode == DerivationUpdateSetEnum.ALL;
    }

    /**
     * getLeftJoinRight
     *
     * @param derivationRulePageVO 规则参数
     * @param dataModel            模型
     * @param rightFunction        右侧的取值函数
     * @return Map<String, List < String>>
     */
    @NotNull
    private Map<String, List<String>> getLeftJoinRight(DerivationRulePageVO derivationRulePageVO, BizModelBean dataModel, Function<DerivationAssociatedConditionVO, String> rightFunction) {
        List<DerivationAssociatedConditionVO> derivationAssociatedConditions = derivationRulePageVO.getDerivationAssociatedConditions();
        Map<String, List<String>> leftJoinRight = new HashMap<>();
        derivationAssociatedConditions.forEach(derivationAssociatedConditionVO -> {
            Long modelField = derivationAssociatedConditionVO.getModelField();
            leftJoinRight.computeIfAbsent(
                            dataModel.getBizModelDim(modelField).getNumber(),
                            k -> new ArrayList<>()
                    )
                    .add(rightFunction.apply(derivationAssociatedConditionVO));
        });
        return leftJoinRight;
    }

    /**
     * Fully qualifies the other RuleUtil, because this module's RuleUtil is the one imported. An
     * empty filter list queries the whole report model. The caller closes the returned set.
     */
    private BizResultDataSet getEmrBizModelResponseData(long modelId, DerivationRulePageVO derivationRulePageVO, BizModelBean emrBizModel) {
        //智能报告模型取数
        EmrModelRequest emrBizModelRequest = new EmrModelRequest(modelId, derivationRulePageVO.getEmrBizModel(), true);
        List<RuleScopeDim> emrBizModelFilter = Optional.ofNullable(derivationRulePageVO.getEmrBizModelFilter()).orElseGet(ArrayList::new);
        List<QFilter> emrBizModelQFilters = emrBizModelFilter.stream().map(ruleScopeDim -> kd.epm.epbs.business.rules.support.RuleUtil.buildFilter(getBizModelDim(ruleScopeDim, emrBizModel), ruleScopeDim, emrBizModel.isMultiModel())).collect(Collectors.toList());
        emrBizModelRequest.setFilters(emrBizModelQFilters);
        emrBizModelRequest.setSelects(emrBizModelRequest.getAllSelectField());
        List<DerivationTargetValueVO> derivationTargetValues = derivationRulePageVO.getDerivationTargetValues();
        if (CollectionUtils.isNotEmpty(derivationTargetValues)) {
            //按第一个目标值的关联字段倒序排列

            String associatedModelFieldNumber = emrBizModel.getBizModelDim(derivationTargetValues.get(0).getAssociatedModelField()).getNumber();
            // The descending sort applies only when at least one target value exists, and it uses
            // only the first target's source field.
            emrBizModelRequest.setOrderBy(associatedModelFieldNumber + " desc");
        }
        BizDataModelResponse emrBizModelResponse = EmrModelQueryServiceHelper.queryStream(emrBizModelRequest);
        return (BizResultDataSet) emrBizModelResponse.getData();
    }

    /**
     * Used both for the join select aliases and for reading values back, so those two stay in
     * step.
     */
    @NotNull
    private String rightField(String k) {
        return RIGHTFIELD_PREFIX + k;
    }
}
