/*
 * Runs one trace query against the EMR model and groups the returned rows. queryData calls
 * doQueryData, which calls buildEmrModelRequest to turn the shared context into select fields,
 * filters and a consolidation entity. It then sends the request through
 * EmrModelQueryServiceHelper. Each returned row becomes a map holding the metric and the selected
 * fields. That map is added to a list under a key built from the context's buildUnikeyNums fields.
 */
package kd.epm.emr.business.datatrace.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DataTraceFormQueryHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class OlapDatatraceFormQueryService extends AbstractDatatraceQueryService{

    private static final Log logger = LogFactory.getLog(OlapDatatraceFormQueryService.class);

    public OlapDatatraceFormQueryService(DatatraceFormQueryContext datatraceFormQueryContext) {
        super(datatraceFormQueryContext);
    }

    @Override
    public Map<String, List<Map<String, Object>>> queryData() {
        try {
            // 封装查询参数
            BizResultDataSet bizResultDataSet = doQueryData();
            // A null dataset falls through to an empty immutable map; an empty dataset only logs
            // an error and returns an empty HashMap.
            if (bizResultDataSet != null) {
                Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
                List<String> selectFiledNums = ctx.getSelectFiledNums();
                List<String> buildUnikeyNums = ctx.getBuildUnikeyNums();
                if (!bizResultDataSet.hasNext()) {
                	logger.error("olap bizResultDataSet is empty");
                }
                while (bizResultDataSet.hasNext()) {
                    Row row = bizResultDataSet.next();
                    Map<String, Object> singleResultMap = new HashMap<>(16);
                    String uniqueKey = getUnikey(row, buildUnikeyNums);
                    // Read again for every row, and each read repeats the model cache lookup
                    // inside getMetricNum.
                    String metricNum = ctx.getMetricNum();
                    // If the metric number is also a select field, the loop below puts the same
                    // row value under that key again.
                    singleResultMap.put(metricNum, row.get(metricNum));
                    for (String selectFiledNum : selectFiledNums) {
                        singleResultMap.put(selectFiledNum, row.get(selectFiledNum));
                    }
                    // Rows whose key fields match land in one list, in the order the dataset
                    // returns them.
                    result.computeIfAbsent(uniqueKey, k -> new ArrayList<>(16)).add(singleResultMap);
                }
                return result;
            }
        } catch (Exception ex) {
            logger.error("DataTraceFormPlguin olapQueryData error", ex);
            // Logged here and then rethrown unchanged, so callers receive the original exception.
            throw ex;
        }
        return Collections.emptyMap();
    }


    /**
     * Builds the key as "field|value" pairs joined by commas, in list order. For fields entity and
     * account the key is "entity|x,account|y", where x and y are the row's formatted values. A
     * null value is first replaced by the STRING data type's default value, so rows with missing
     * key fields still produce a key.
     */
    private String getUnikey(Row row, List<String> buildUnikeyList ) {
        StringBuilder unikey = new StringBuilder();
        Object originalValue;
        for (String fieldNum : buildUnikeyList) {
            originalValue = row.get(fieldNum);
            if (DataTraceFormPluginHelper.isValueNull(originalValue)) {
                originalValue = BizModelErDataTypeEnum.STRING.getDefValue();
            }
            originalValue = DataTraceFormPluginHelper.formatValue(originalValue);
            unikey.append(fieldNum).append("|").append(originalValue).append(",");
        }
        // Drops the trailing comma; with an empty key list the key is "", and every row groups
        // under it.
        if (unikey.length() > 0) {
            unikey.deleteCharAt(unikey.length() - 1);
        }
        return unikey.toString();
    }

    /**
     * Closes the response session straight after the query and before checking success, so it is
     * closed on both paths. A failed response becomes a KDBizException carrying the response
     * message.
     */
    private BizResultDataSet doQueryData() {
        EmrModelRequest emrModelRequest = buildEmrModelRequest();
        BizDataModelResponse bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
        //用完后关闭
        EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
        if (bizDataModelResponse.isSuccess()) {
            return (BizResultDataSet) bizDataModelResponse.getData();
        } else {
            throw new KDBizException(bizDataModelResponse.getMessage());
        }
    }

    /**
     * Converts the context into a request. Both filter maps are iterated without a null check, so
     * each must be set. Each entry is passed to buildQFilter together with the filter built so
     * far, so the result accumulates across both maps. When both maps are empty, qFilter stays
     * null and the request carries no filters.
     */
    private EmrModelRequest buildEmrModelRequest() {
        List<String> selectFiledNums = ctx.getSelectFiledNums();
        //select字段
        List<BizDataModelRequest.SelectField> selectFields = selectFiledNums.stream().map(fieldNumber -> {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
            selectField.setName(fieldNumber);
            return selectField;
        }).collect(Collectors.toList());
        // Targets the model and business model named by the context's ids.
        EmrModelRequest emrModelRequest = new EmrModelRequest(ctx.getModelId(), ctx.getBizModelId());
        emrModelRequest.setSelects(selectFields);

        //过滤条件
        QFilter qFilter = null;
        Map<String, Object> singleFilterMemberMap = ctx.getSingleFilterMemberMap();
        for (Map.Entry<String, Object> entry : singleFilterMemberMap.entrySet()) {
            qFilter = DataTraceFormQueryHelper.buildQFilter(qFilter, entry.getKey(), entry.getValue(), false);
        }
        Map<String, List<Object>> listFilterMemberMap = ctx.getListFilterMemberMap();
        for (Map.Entry<String, List<Object>> entry : listFilterMemberMap.entrySet()) {
            qFilter = DataTraceFormQueryHelper.buildQFilter(qFilter, entry.getKey(), entry.getValue(), false);
        }
        if (qFilter != null) {
            emrModelRequest.setFilters(Arrays.asList(qFilter.recombine()));
            logger.info("filter:{}", emrModelRequest.getFilters());
        }

        //穿透报表单位
        emrModelRequest.setConsolidationEntityNumber(ctx.getReportEntityNumber());

        //转化过程
        emrModelRequest.setConvertProcess(true);

        return emrModelRequest;
    }
}
