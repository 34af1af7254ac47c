/*
 * Builds the rows of a share-rule factor input, keyed by member combination and by group. Static
 * and amortize factors take their numerator maps ready-made from the model. Other factor types
 * query a data set instead. For those, accumulateTotal sums the metric per group key and per
 * member key, then divides each sum by its group total. queryShareFactorDataInput turns each entry
 * into a row holding the key values, any mapped values, the factor value and the group key. It
 * also records the largest group size, which getMaxGroupFactorCount reads afterwards.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.emr.business.enums.ShareFactorNegativeValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleBaseModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel.ShareMappingProcessDTO;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.support.dataset.CommonInput;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class ShareRuleFactorService implements ShareRuleFactor{

    private static final Log LOG = LogFactory.getLog(ShareRuleFactorService.class);

    private final ShareRuleFactorModel factorModel;

    /**
     * Largest number of member keys seen in one group; it stays zero until
     * queryShareFactorDataInput has run.
     */
    private int maxGroupFactorCount;

    public ShareRuleFactorService(ShareRuleFactorModel factorModel) {
        this.factorModel = factorModel;
    }

    @Override
    public CustomizedInput queryShareFactorDataInput() {
        // The trace span covers the whole build and is closed by try-with-resources, even if
        // building fails.
        try (TraceSpan traceSpan = Tracer.create("ShareRuleFactor", "query")){
            EmrModelRequest emrModelRequest = null;
            Map<String, Map<String, BigDecimal>> numerator;
            ShareFactorTypeEnum type = factorModel.getType();
            // For STATIC and AMORTIZE, emrModelRequest stays null, so there is no query session to
            // close at the end.
            if(type == ShareFactorTypeEnum.STATIC) {
                numerator = factorModel.getNumeratorMap();
            } else if (type == ShareFactorTypeEnum.AMORTIZE) {
                numerator = factorModel.getAmortizeNumberatorMap();
            } else {
                emrModelRequest = factorModel.getEmrModelRequest();
                // With no request, the numerator is empty and the returned input has no rows.
                if (emrModelRequest == null){
                    numerator = new HashMap<>();
                }else{
                    DataQueryService dataQueryService = new BizModelQueryService(emrModelRequest);
                    // accumulateTotal closes this data set itself, in its finally block.
                    numerator = accumulateTotal(dataQueryService.queryDataSet(true));
                }
            }
            RowMeta rowMeta = factorModel.getRowMeta();

            Map<String, Long> fieldMappingIdMap = factorModel.getFieldMappingIdMap();
            Map<Long, Map<String, String>> mappingKeyMap;
            Map<Integer, Long> fieldIndex2MappingIdMap ;
            // When fields are mapped, the mapped value goes in right after its source value, so a
            // row grows by one column per mapped field. Without mappings, both lookups are null
            // and rows keep their key layout.
            if(!fieldMappingIdMap.isEmpty()) {
                mappingKeyMap = factorModel.getMappingKeyMap();
                fieldIndex2MappingIdMap = factorModel.getFieldIndex2MappingIdMap(rowMeta, fieldMappingIdMap);
            }else {
                mappingKeyMap = null;
                fieldIndex2MappingIdMap = null;
            }
            List<Object[]> rows = new ArrayList<>();
            long modelId = factorModel.getShareRuleBaseModel().getModelId();
            long bizModelId = factorModel.getBizModelId();
	    BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            for (Map.Entry<String, Map<String, BigDecimal>> entry : numerator.entrySet()) {
                entry.getValue().forEach((k, v) -> {
                    // The limit of -1 keeps trailing empty segments, so "A|" gives two values and
                    // the columns stay aligned with rowMeta.
                    String[] values = k.split("\\|", -1);
                    String[] newValues = new String[values.length + fieldMappingIdMap.size()];
                    int newIndex = 0;
                    for (int index = 0; index < values.length; index++) {
                        newValues[newIndex++] = values[index];

                        // The key is looked up by the value's position in the split key; a value
                        // with no mapping entry puts null in the inserted column.
                        if(mappingKeyMap != null && fieldIndex2MappingIdMap != null && mappingKeyMap.containsKey(fieldIndex2MappingIdMap.get(index))) {
                            Map<String, String> mappingMap = mappingKeyMap.get(fieldIndex2MappingIdMap.get(index));
                            newValues[newIndex++] = mappingMap.get(values[index]);
                        }
                    }

                    // Row layout is the key values plus mapped columns, then the factor value,
                    // then the group key, e.g. key "A|B", value 0.4, group "g" gives
                    // ["A","B",0.4,"g"].
                    Object[] row = new Object[newValues.length + 2];
                    System.arraycopy(newValues, 0, row, 0, newValues.length);
                    row[newValues.length] = v;
                    row[newValues.length + 1] = entry.getKey();
                    for (int i = 0; i < row.length; i++) {
                        // The literal text "null" becomes a real null when the biz model is
                        // multi-model or the column has a date type. For this, rowMeta must have a
                        // field for every row position.
                        if("null".equals(row[i]) && (bizModelBean.isMultiModel() || DataType.DateType.equals(rowMeta.getField(i).getDataType()))) {
                            row[i] = null;
                        }
                    }
                    rows.add(row);
                });

                // Takes the size of each group's member map, so the field ends up as the count of
                // the largest group.
                maxGroupFactorCount = Math.max(entry.getValue().size(), maxGroupFactorCount);

            }
            // Only the computed-factor branch opens a session, and it is closed once all rows are
            // built.
            if (emrModelRequest != null) {
                EmrModelQueryServiceHelper.close(emrModelRequest.getSession());
            }
            return new CommonInput(rows, rowMeta);
        }
    }

    /**
     * Returns group key mapped to (member key mapped to ratio). totalMap holds the summed
     * denominator of each group between the two phases.
     */
    private Map<String, Map<String, BigDecimal>> accumulateTotal(DataSet dataSet) {
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        Map<String, BigDecimal> totalMap = new HashMap<>(16);
        Field[] fields = dataSet.getRowMeta().getFields();

        // Without a page VO, both settings stay null: negative values are kept as they are, and
        // null is passed on as the all-zero handling.
        String factorNegativeVal = null, allZeroVal = null;
        ShareRuleBaseModel shareRuleBaseModel = factorModel.getShareRuleBaseModel();
        ShareRulePageVo shareRulePageVo = shareRuleBaseModel.getShareRulePageVo();
        if (shareRulePageVo != null) {
            factorNegativeVal = shareRulePageVo.getFactorNegativeVal();
            allZeroVal = shareRulePageVo.getFactorAllZeroVal();
        }
        try {
            long bizModelId = factorModel.getBizModelId();
            BizModelBean bizModelBean = EmrModelCacheHelper.get(shareRuleBaseModel.getModelId()).getBizModelById(bizModelId);
            List<IBizModelDim> bizModelDims = getiBizModelDims(fields, bizModelBean);
            Map<String, Long> fieldMappingIdMap = factorModel.getFieldMappingIdMap();
            Map<String, BigDecimal> dataMap = new HashMap<>(16);
            // In the mapping branch, dealMappingLogic fills dataMap with sums keyed by mapping
            // key, and the grouping reads values from there. In the other branch, each raw row is
            // wrapped with no key.
            boolean isMappingShare = fieldMappingIdMap != null && !fieldMappingIdMap.isEmpty();
            // 数据集 映射后的数据
            List<ShareMappingProcessDTO> rowList;
            if (isMappingShare) {
                rowList = factorModel.dealMappingLogic(dataSet, bizModelDims, dataMap);
            } else {
                rowList = new ArrayList<>(16);
                if (dataSet.hasNext()) {
                    dataSet.iterator().forEachRemaining(row -> rowList.add(new ShareMappingProcessDTO(row)));
                }
            }
            processGroupCalculation(rowList, dataMap, factorNegativeVal, map, totalMap, fields);
        } finally {
            dataSet.close();
        }

        processFinalResult(map, allZeroVal, totalMap);

        return map;
    }

    /**
     * Keeps only fields that the biz model knows as dimensions, so metric columns are left out of
     * the list.
     */
    private static List<IBizModelDim> getiBizModelDims(Field[] fields, BizModelBean bizModelBean) {
        List<IBizModelDim> bizModelDims = new ArrayList<>(fields.length);
        for (Field field : fields) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getName());
            if (bizModelDim != null) {
                bizModelDims.add(bizModelDim);
            }
        }
        return bizModelDims;
    }

    private void processGroupCalculation(List<ShareMappingProcessDTO> rowList,
                                         Map<String, BigDecimal> dataMap,
                                         String factorNegativeVal,
                                         Map<String, Map<String, BigDecimal>> map,
                                         Map<String, BigDecimal> totalMap,
                                         Field[] fields) {
        String sumMetricName = factorModel.sumMetricName();
        boolean isMappingShare = factorModel.getFieldMappingIdMap() != null && !factorModel.getFieldMappingIdMap().isEmpty();
        long modelId = factorModel.getShareRuleBaseModel().getModelId();
        long bizModelId = factorModel.getBizModelId();
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
	    Map<String, String> groupAccordingRefMap = factorModel.getGroupAccordingRefMap();
        Set<String> groupByHash = new HashSet<>(factorModel.getGroupBy());

        for (ShareMappingProcessDTO processDTO : rowList) {
            Row row = processDTO.getRow();
            // Mapped rows take their pre-summed value by mapping key; other rows read the sum
            // metric from the row itself.
            BigDecimal sumValue = isMappingShare ? dataMap.get(processDTO.getMappingKey()) : factorModel.getSumValue(row, sumMetricName);
            // A row with no value adds to neither its member sum nor its group total.
            if (sumValue == null) {
                continue;
            }
            // ABSOLUTE flips the sign and DROPOUT skips the row; any other setting keeps the
            // negative value. For values 10 and -4, the total is 14 with ABSOLUTE, 10 with DROPOUT
            // and 6 otherwise.
            if (sumValue.compareTo(BigDecimal.ZERO) < 0) {
                if (ShareFactorNegativeValueHandleMethodEnum.ABSOLUTE.getCode().equals(factorNegativeVal)) {
                    sumValue = sumValue.multiply(new BigDecimal("-1"));
                } else if (ShareFactorNegativeValueHandleMethodEnum.DROPOUT.getCode().equals(factorNegativeVal)) {
                    continue;
                }
            }

            StringJoiner stringJoiner = new StringJoiner("|");
            // Each group-according field renders as "<ref>|<formatted value>", and these parts are
            // joined by commas. With no such fields, the key is "" and all rows fall into one
            // group.
            String groupAccordingKey = groupAccordingRefMap.isEmpty() ? "" : groupAccordingRefMap.entrySet().stream()
                    .map(entry -> {
                        String fieldNumber = entry.getKey();
                        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
                        return entry.getValue() + "|" + RuleUtil.formatValue(bizModelDim.getDataType(), row.get(fieldNumber), bizModelBean.isMultiModel());
                    })
                    .collect(Collectors.joining(","));

            // A new group map is created on first sight and stored by the put at the end of the
            // loop.
            Map<String, BigDecimal> numerator = map.getOrDefault(groupAccordingKey, new LinkedHashMap<>(16));
            BigDecimal total = totalMap.getOrDefault(groupAccordingKey, BigDecimal.ZERO);

            // The member key follows the data set's field order, not the order of the group-by
            // list; date fields are formatted through the helper.
            for (Field field : fields) {
                if (groupByHash.contains(field.getName())) {
                    if (field.getDataType() == DataType.DateType) {
                        stringJoiner.add(ShareRuleHelper.formatDate(row.getDate(field.getName())));
                    } else {
                        stringJoiner.add(row.getString(field.getName()));
                    }
                }
            }
            // Rows with the same member key in the same group add up, e.g. 10 and 20 give 30.
            numerator.putIfAbsent(stringJoiner.toString(), BigDecimal.ZERO);
            BigDecimal finalSumValue = sumValue;
            numerator.computeIfPresent(stringJoiner.toString(), (k, v) -> v.add(finalSumValue));
            total = total.add(finalSumValue);
            totalMap.put(groupAccordingKey, total);
            map.put(groupAccordingKey, numerator);
        }
    }

    /**
     * Turns each group's sums into ratios of the group total, in place.
     */
    private void processFinalResult(Map<String, Map<String, BigDecimal>> map, String allZeroVal, Map<String, BigDecimal> totalMap) {

        map.replaceAll((groupAccordingKey, numerator) -> {
            // When the factor value must be part of the key, the plain sum is appended, e.g. "A|B"
            // with 30.00 becomes "A|B|30". If two keys collide, the first value is kept.
            Map<String, BigDecimal> newNumerator = factorModel.isNeedAddFactorDataField() ? numerator.entrySet().stream()
                    .collect(Collectors.toMap(
                            e -> e.getKey() + "|" + e.getValue().stripTrailingZeros().toPlainString(),
                            Map.Entry::getValue,
                            (v1, v2) -> v1,
                            LinkedHashMap::new
                    )) : new LinkedHashMap<>(numerator);

            // An empty map also counts as all zero here, since allMatch on no elements is true.
            boolean isAllZero = newNumerator.values().stream().allMatch(b -> b.compareTo(BigDecimal.ZERO) == 0);
            if (isAllZero) {
                return factorModel.dealFactorAllZeroNumberator(allZeroVal, newNumerator);
            }

            // A zero total can occur with non-zero members when signs cancel, e.g. 5 and -5. In
            // that case the group's result is replaced by an empty map.
            BigDecimal denominator = totalMap.get(groupAccordingKey);
            if (denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
                if(denominator == null) {
                    LOG.warn(ResManager.loadKDString("分组key[%s]分母不存在，因子计算结果置空。", "ShareRuleFactorService_2",
                            "epm-emr-business", groupAccordingKey));
                }else {
                    LOG.warn(ResManager.loadKDString("分组key[%s]分母为0，因子计算结果为0。", "ShareRuleFactorService_1",
                            "epm-emr-business", groupAccordingKey));
                }
                return new HashMap<>();
            }
            // Each sum is divided at scale 15 with HALF_UP, e.g. 30 of a total of 90 gives
            // 0.333333333333333.
            newNumerator.replaceAll((k, v) -> v.divide(denominator, 15, RoundingMode.HALF_UP));
            return newNumerator;
        });
    }

    @Override
    public int getMaxGroupFactorCount() {
        return maxGroupFactorCount;
    }
}
