/*
 * Applies a mapping-relation derivation rule to a data model. derive loads the rule's mapping key
 * map and parses each source key and target value into field-to-value maps. It then streams the
 * rows in scope, and for each source condition a row fully matches, it writes that condition's
 * target values into the row. The matched rows go out in one update request that carries trace
 * info. When the model is relational and the result has an id column, the trace also records which
 * row ids each target field touched.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.mapping.service.EmrMappingRelationService;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;

import org.jetbrains.annotations.NotNull;

public class DerivationMappingModeService extends AbstractDerivationService {

    private static final Log LOG = LogFactory.getLog(DerivationMappingModeService.class);

    private final static IDerivationService<DerivationExecuteParameter> INSTANCE = new DerivationMappingModeService();

    public static IDerivationService<DerivationExecuteParameter> getInstance() {
        return INSTANCE;
    }

    @Override
    public EpbsOperationResult<Map<Long, List<String>>> derive(DerivationExecuteParameter derivationExecuteParameter) {
        DerivationRulePageVO derivationRulePageVO = derivationExecuteParameter.getDerivationRulePageVO();

        Long mappingRelation = derivationRulePageVO.getMappingRelation();
        // Keys are source conditions and values are target assignments, both in the form parsed by
        // getFieldAndValues. With no mapping, an empty result is returned before any data is
        // queried.
        Map<String, String> mappingKeyMap = EmrMappingRelationService.getMappingKeyMap(mappingRelation, false);
        if (MapUtils.isEmpty(mappingKeyMap)) {
            LOG.warn("映射关系为空,{}", mappingRelation);
            return new EpbsOperationResult<>();
        }

        long modelId = derivationExecuteParameter.getModelId();
        List<RuleScopeDim> dataModelFilter = getDataModelFilter(derivationExecuteParameter);
        BizModelBean dataModel = getDataModel(derivationExecuteParameter);
        BizResultDataSet dataModelResponseData = getDataModelResponseData(modelId, dataModel, dataModelFilter);

        List<Row> rows = new ArrayList<>();
        // Both lists are filled in the same iteration, so index i pairs a source condition with
        // its own target assignments, and the later steps rely on that shared index.
        List<Map<String, String>> allSourceFieldAndValuesCondition = new ArrayList<>();
        List<Map<String, String>> allTargetFieldAndValues = new ArrayList<>();
        mappingKeyMap.forEach((k, v) -> {
            allSourceFieldAndValuesCondition.add(getFieldAndValues(k));
            allTargetFieldAndValues.add(getFieldAndValues(v));
        });

        // Maps a mapping index to the ids of the rows it updated. It is filled only when
        // relationModelAndPkExist holds, and it feeds the trace's field-to-row-id map.
        Map<Integer, List<Long>> allTargetFieldAndValuesIndex2RowId = new HashMap<>();

        Set<String> metrics = collectMetricNumber(dataModel);

        boolean relationModelAndPkExist = isRelationModelAndPkExist(dataModel, dataModelResponseData.getRowMeta());

        dataModelResponseData.forEachRemaining(row -> {
            // Every condition is tested with no early exit. A row matching several conditions gets
            // each one's targets in list order and is added to rows once per match.
            for (int i = 0; i < allSourceFieldAndValuesCondition.size(); i++) {
                Map<String, String> map = allSourceFieldAndValuesCondition.get(i);
                if (map.entrySet().stream()
                        .allMatch(field -> {
                            // A field matches only when both sides, after formatting for the
                            // field's data type, are equal. Every field of the condition must
                            // match.
                            BizModelErDataTypeEnum dataType = dataModel.getBizModelDim(field.getKey()).getDataType();
                            return Objects.equals(RuleUtil.formatValue(dataType, field.getValue(), dataModel.isMultiModel()), RuleUtil.formatValue(dataType, row.get(field.getKey()), dataModel.isMultiModel()));
                        })) {
                    Map<String, String> targetMap = allTargetFieldAndValues.get(i);
                    List<String> cols = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    targetMap.forEach((field, value) -> {
                        cols.add(field);
                        values.add(value);
                    });
                    // Only AbstractRow instances are written. Any other row is neither updated nor
                    // sent.
                    if (row instanceof AbstractRow) {
                        // For multi-model data, the helper builds an offset row using the metric
                        // set, and that row is added alongside the row itself. Otherwise the
                        // targets are set on the row in place.
                        if (dataModel.isMultiModel()) {
                            rows.add(RuleHelper.setValueAndReturnOffsetRow((AbstractRow) row, cols, values, metrics));
                        } else {
                            RuleHelper.setValue((AbstractRow) row, cols, values);
                        }
                        rows.add(row);
                        if (relationModelAndPkExist) {
                            allTargetFieldAndValuesIndex2RowId.computeIfAbsent(i, k -> new ArrayList<>()).add(row.getLong("id"));
                        }
                    }
                }
            }
        });
        if (CollectionUtils.isNotEmpty(rows)) {
            EmrModelCUDRequest request = new EmrModelCUDRequest(modelId, dataModel.getId());
            request.setRows(rows);
            TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.P10);
            traceInfo.setSourceId(derivationExecuteParameter.getRuleId());
            // Inverts index-to-rows into field-to-rows. For example, if index 0 targets {f1, f2}
            // on row 5 and index 1 targets {f1} on row 7, the result is f1={5,7} and f2={5}.
            if (MapUtils.isNotEmpty(allTargetFieldAndValuesIndex2RowId)) {
                Map<String, Set<Long>> field2RowId = new HashMap<>();
                allTargetFieldAndValuesIndex2RowId.forEach((index, rowIds) -> {
                    Map<String, String> targetFieldAndValue = allTargetFieldAndValues.get(index);
                    targetFieldAndValue.forEach((k, v) -> {
                        field2RowId.computeIfAbsent(k, k1 -> new HashSet<>()).addAll(rowIds);

                    });
                });
                traceInfo.setUpdateFieldMap(field2RowId);
            }
            request.setTraceInfo(traceInfo);
            // When rows carry an id in a relational model, the update is keyed on fid.
            if (relationModelAndPkExist) {
                request.setPkName("fid");
            }
            EmrModelSaveServiceHelper.update(request);
        } else {
            LOG.info("没有需要更新的行");
        }
        return new EpbsOperationResult<>();
    }

    /**
     * True only for a relational model whose query result has an id field, which the index lookup
     * reports as -1 when the field is absent.
     */
    private boolean isRelationModelAndPkExist(BizModelBean dataModel, RowMeta rowMeta) {
        return dataModel.isRelationModel() && rowMeta.getFieldIndex("id", false) > -1;
    }

    /**
     * Splits comma-separated field|value pairs on the first bar only, so "a|1,b|x|y" gives {a=1,
     * b=x|y}. A repeated field keeps its last value, and a pair without a bar throws
     * ArrayIndexOutOfBoundsException.
     */
    @NotNull
    private Map<String, String> getFieldAndValues(String k) {
        String[] split = k.split(",");
        Map<String, String> fieldAndValues = Maps.newHashMapWithExpectedSize(split.length);
        for (String fieldAndValue : split) {
            String[] split1 = fieldAndValue.split("\\|", 2);
            fieldAndValues.put(split1[0], split1[1]);
        }
        return fieldAndValues;
    }

}
