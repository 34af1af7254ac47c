package kd.epm.emr.business.rules.sharerule.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleSourceModel;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.rules.support.dataset.CommonInput;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.NumberUtil;

/**
 * 分摊源: queries the source rows of a share logic from the origin business model (joined with
 * the referenced model when one is set) and derives the offset rows written back to the origin
 * model.
 * <p>
 * Once the factor input is handed over (batch run), only source rows that hit a factor group are
 * returned, unless no-hit rows are kept: rows that are not shared must not be offset either.
 */
public class ShareRuleSourceService implements ShareRuleSource {

    private final ShareRuleSourceModel sourceModel;
    private boolean keepNoHitSourceData;
    private Supplier<CustomizedInput> factorDataInputSupplier;

    /**
     * The factor model is not needed: the factor rows themselves are handed over with
     * setFactorDataInput.
     */
    public ShareRuleSourceService(ShareRuleSourceModel sourceModel, ShareRuleFactorModel factorModel) {
        this.sourceModel = sourceModel;
    }

    public void setKeepNoHitSourceData(boolean keepNoHitSourceData) {
        this.keepNoHitSourceData = keepNoHitSourceData;
    }

    @Override
    public void setFactorDataInput(Supplier<CustomizedInput> supplier) {
        this.factorDataInputSupplier = supplier;
    }

    @Override
    public CustomizedInput getFactorDataInput() {
        return factorDataInputSupplier == null ? null : factorDataInputSupplier.get();
    }

    /**
     * The rows are read into memory, so the input can be iterated more than once. The shared
     * metrics are multiplied by the adjustment ratio when one is set.
     */
    @Override
    public CustomizedInput queryShareSourceDataInput() {
        boolean isDebug = sourceModel.getShareRuleBaseModel().isDebug();
        EmrModelRequest request = sourceModel.getEmrModelRequest();
        EmrModelRequest refRequest = sourceModel.hasRefModel() ? sourceModel.getRefModelEmrModelRequest() : null;
        DataQueryService queryService = refRequest == null ? new BizModelQueryService(request, isDebug)
                : new BizModelQueryService(request, refRequest, sourceModel.getSourceFieldJoinRefField(), isDebug);
        CommonInput input;
        try {
            input = (CommonInput) queryService.queryData();
        } finally {
            EmrModelQueryServiceHelper.close(request.getSession());
            if (refRequest != null) {
                EmrModelQueryServiceHelper.close(refRequest.getSession());
            }
        }
        RowMeta rowMeta = input.getRowMeta();
        List<Object[]> rows = input.getRows();
        BigDecimal adjustRatio = sourceModel.getAdjustRatio();
        if (adjustRatio != null && adjustRatio.signum() != 0) {
            List<Integer> metricIndexes = getIndexes(rowMeta, sourceModel.getMetricNumbers());
            for (Object[] row : rows) {
                for (Integer i : metricIndexes) {
                    if (row[i] != null) {
                        row[i] = NumberUtil.toBigDecimal(row[i]).multiply(adjustRatio);
                    }
                }
            }
        }
        return new SourceInput(rows, rowMeta);
    }

    /**
     * Offset rows of the whole source (debug preview).
     */
    @Override
    public DataSet createOffsetDataSet() {
        try (CustomizedInput sourceDataInput = queryShareSourceDataInput()) {
            DataSet sourceDataSet = Algo.create(ShareRuleSourceService.class.getName())
                    .createDataSet(sourceDataInput.createIterator(), sourceDataInput.getRowMeta());
            return createOffsetDataSet(sourceDataSet);
        }
    }

    /**
     * One offset row per source row: the dimensions of the reverse storage setting take its
     * members, the shared metrics are negated, other metric columns are left out. Without a
     * reverse storage setting there is nothing to offset and the set is empty.
     */
    @Override
    public DataSet createOffsetDataSet(DataSet sourceDataSet) {
        Map<String, String> offsetMapping = CollectionUtils.isEmpty(sourceModel.getShareRuleOriginPageVo().getReverStorageValue())
                ? new HashMap<>() : sourceModel.getOffSetMapping();
        RowMeta sourceRowMeta = sourceDataSet.getRowMeta();
        if (offsetMapping.isEmpty()) {
            return ShareRuleSource.super.createOffsetDataSet(sourceDataSet);
        }
        List<String> metricNumbers = sourceModel.getMetricNumbers();
        Set<String> droppedFields = new HashSet<>(toLowerCase(sourceModel.getShareRuleBaseModel().getTargetRefSourceMetricFieldNumbers()));
        droppedFields.removeAll(toLowerCase(metricNumbers));

        List<Integer> keptIndexes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
            String name = sourceRowMeta.getFieldName(i);
            if (!droppedFields.contains(name.toLowerCase())) {
                keptIndexes.add(i);
                names.add(name);
                types.add(sourceRowMeta.getFieldDataType(i));
            }
        }
        RowMeta offsetRowMeta = RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
        Set<Integer> metricIndexes = new HashSet<>(getIndexes(offsetRowMeta, metricNumbers));
        Map<Integer, Object> offsetValues = new HashMap<>(offsetMapping.size());
        offsetMapping.forEach((fieldNumber, member) -> {
            int i = offsetRowMeta.getFieldIndex(fieldNumber, false);
            if (i >= 0) {
                offsetValues.put(i, DataType.DateType.equals(offsetRowMeta.getFieldDataType(i)) ? ShareRuleHelper.parseDate(member) : member);
            }
        });

        DataSetBuilder builder = Algo.create(ShareRuleSourceService.class.getName()).createDataSetBuilder(offsetRowMeta);
        try {
            for (Row row : sourceDataSet) {
                Object[] values = new Object[keptIndexes.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = row.get(keptIndexes.get(i));
                    if (offsetValues.containsKey(i)) {
                        value = offsetValues.get(i);
                    } else if (metricIndexes.contains(i) && value != null) {
                        value = NumberUtil.toBigDecimal(value).negate();
                    }
                    values[i] = value;
                }
                builder.append(values);
            }
        } finally {
            sourceDataSet.close();
        }
        return builder.build();
    }

    private static List<Integer> getIndexes(RowMeta rowMeta, List<String> fieldNumbers) {
        List<Integer> indexes = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            int i = rowMeta.getFieldIndex(fieldNumber, false);
            if (i >= 0 && !indexes.contains(i)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    private static List<String> toLowerCase(List<String> values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            values.forEach(v -> result.add(v.toLowerCase()));
        }
        return result;
    }

    /**
     * The group keys of the factor rows ("field|member,field|member"), by their list of source
     * fields: the joined members of each group. Null when every source row hits (a factor without
     * groups, or a group without conditions on source fields).
     */
    private Map<List<Integer>, Set<String>> getFactorGroups(RowMeta sourceRowMeta) {
        CustomizedInput factorInput = getFactorDataInput();
        int groupKeyIndex = factorInput.getRowMeta().getFieldIndex("$groupKey", false);
        if (groupKeyIndex < 0) {
            return null;
        }
        Map<List<Integer>, Set<String>> groups = new LinkedHashMap<>();
        Set<String> seenKeys = new HashSet<>();
        Iterator<Object[]> factorRows = factorInput.createIterator();
        while (factorRows.hasNext()) {
            String groupKey = (String) factorRows.next()[groupKeyIndex];
            if (!seenKeys.add(groupKey)) {
                continue;
            }
            List<Integer> fieldIndexes = new ArrayList<>();
            StringJoiner members = new StringJoiner("\u0001");
            if (groupKey != null && !groupKey.isEmpty()) {
                for (String key : groupKey.split(",")) {
                    String[] fieldMember = key.split("\\|", -1);
                    int i = fieldMember.length > 1 ? sourceRowMeta.getFieldIndex(fieldMember[0], false) : -1;
                    if (i >= 0) {
                        fieldIndexes.add(i);
                        members.add(fieldMember[1]);
                    }
                }
            }
            if (fieldIndexes.isEmpty()) {
                return null;
            }
            groups.computeIfAbsent(fieldIndexes, k -> new HashSet<>()).add(members.toString());
        }
        return groups;
    }

    private boolean isHit(Object[] row, RowMeta rowMeta, Map<List<Integer>, Set<String>> groups, boolean isMultiModel) {
        for (Map.Entry<List<Integer>, Set<String>> group : groups.entrySet()) {
            StringJoiner members = new StringJoiner("\u0001");
            for (Integer i : group.getKey()) {
                members.add(String.valueOf(RuleUtil.formatValue(rowMeta.getFieldDataType(i), row[i], isMultiModel)));
            }
            if (group.getValue().contains(members.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The source rows in memory; filtered by the factor groups at iteration time, when a factor
     * input has been handed over and no-hit rows are not kept.
     */
    private class SourceInput extends CommonInput {

        SourceInput(List<Object[]> rows, RowMeta rowMeta) {
            super(rows, rowMeta);
        }

        @Override
        public Iterator<Object[]> createIterator() {
            if (keepNoHitSourceData || factorDataInputSupplier == null || getFactorDataInput() == null) {
                return super.createIterator();
            }
            Map<List<Integer>, Set<String>> groups = getFactorGroups(getRowMeta());
            if (groups == null) {
                return super.createIterator();
            }
            boolean isMultiModel = sourceModel.getShareRuleBaseModel().getSourceBizModelBean().isMultiModel();
            List<Object[]> hitRows = new ArrayList<>();
            for (Object[] row : getRows()) {
                if (isHit(row, getRowMeta(), groups, isMultiModel)) {
                    hitRows.add(row);
                }
            }
            return hitRows.iterator();
        }
    }
}
