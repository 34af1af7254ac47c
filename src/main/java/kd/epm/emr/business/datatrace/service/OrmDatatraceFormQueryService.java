/*
 * Runs a data-trace query against a business data model through the EMR model query service and
 * groups the returned rows by a dimension key. queryData calls doQueryData, which builds a request
 * from the shared context, sends it, closes the response session and returns the result set or
 * throws. Each row is then copied into a field map and filed under a key from getUnikey. Building
 * the request changes context collections: it drops unsupported sum fields from the sum set and,
 * without summing, appends extra fields to the select list that queryData reads afterwards.
 */
package kd.epm.emr.business.datatrace.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DataTraceFormQueryHelper;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * <p>
 * <b>  数据穿透表单查询实现类 （维度数据查询 - orm） </b> <br>
 * <p>
 */
public class OrmDatatraceFormQueryService extends AbstractDatatraceQueryService {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(OrmDatatraceFormQueryService.class);

    public OrmDatatraceFormQueryService(DatatraceFormQueryContext ctx) {
        super(ctx);
    }

    /**
     * Rows with the same unique key go into one list in arrival order. An empty data set is logged
     * and yields an empty mutable map. A null data set yields the immutable empty map.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryData() {
        BizResultDataSet bizResultDataSet = doQueryData();

        if (bizResultDataSet != null) {
            // 存放某唯一维度组合号下，所有的对应的结果集
            Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
            // This is read only after doQueryData has run, so in the non-sum case it already holds
            // the metric field and, for non-extended models, id and sourcetype.
            List<String> selectFiledNums = ctx.getSelectFiledNums();
            List<String> buildUnikeyNums = ctx.getBuildUnikeyNums();
            if (!bizResultDataSet.hasNext()) {
                log.error("orm bizResultDataSet is empty");
            }
            while (bizResultDataSet.hasNext()) {
                Row row = bizResultDataSet.next();
                // 单个结果集的维度组合值
                Map<String, Object> rowValueMap = new HashMap<>(16);
                // 唯一维度组合值
                String uniqueKey = getUnikey(row, buildUnikeyNums);
                // A field listed twice in the select list simply overwrites the same map entry.
                for (String num : selectFiledNums) {
                    // a summed field comes back under its SUM alias (buildBizDataModelRequest)
                    rowValueMap.put(num, row.get(ctx.isNeedSum() && ctx.getNeedSumNumbers().contains(num)
                            ? DataTraceFormPluginHelper.getSumFieldName(num) : num));
                }
                result.computeIfAbsent(uniqueKey, k -> new ArrayList<>(16)).add(rowValueMap);
            }
            return result;
        }
        return Collections.emptyMap();
    }


    /**
     * Builds "field|value" pairs joined by commas. For keys [entity, period] with row values E1
     * and P1, the key is "entity|E1,period|P1" if formatValue leaves those strings unchanged. An
     * empty or null key list gives a fresh random id, so every row becomes its own group.
     */
    private String getUnikey(Row row, List<String> buildUnikeyList) {
        if (CollectionUtils.isEmpty(buildUnikeyList)) {
            return GlobalIdUtil.genStringId();
        }

        // The dimension field map is fetched again on every call, once per row.
        Map<String, Map<String, String>> allDimFieldMap = DataTraceFormPluginHelper.getAllDimFieldMap(ctx.getModelId(), ctx.getBizModelId());

        StringBuilder unikey = new StringBuilder();
        for (String s : buildUnikeyList) {
            Object value = row.get(s);

            Map<String, String> dimFieldMap = allDimFieldMap.get(s);
            // Date-time fields are normalised first, so rows holding the same date in different
            // forms produce the same key.
            if (dimFieldMap != null && BizModelErDataTypeEnum.DATETIME.getCode().equals(dimFieldMap.get("datatype"))) {
                value = RuleUtil.convertDate(value);
            }

            // 判空处理
            if (DataTraceFormPluginHelper.isValueNull(value)) {
                // A null value is replaced by the field's default, so the key never carries a raw
                // empty value.
                value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, s, ctx.isExtMultiModel());
            }
            value = DataTraceFormPluginHelper.formatValue(value);
            unikey.append(s).append("|").append(value).append(",");
        }
        // This drops the trailing comma left by the last pair.
        if (unikey.length() > 0) {
            unikey.deleteCharAt(unikey.length() - 1);
        }
        return unikey.toString();
    }

    /**
     * Correcting filter data types must happen after the request is built and before it is sent.
     * The response session is closed right after the call. A failed response raises KDBizException
     * carrying the service message.
     */
    private BizResultDataSet doQueryData() {
        EmrModelRequest emrModelRequest = buildBizDataModelRequest();

        // 修正过滤条件的数据类型
        BizDataQueryUtil.correctQFilterDataType(emrModelRequest);

        BizDataModelResponse bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
        EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
        if (bizDataModelResponse.isSuccess()) {
            return (BizResultDataSet) bizDataModelResponse.getData();
        }
        throw new KDBizException(bizDataModelResponse.getMessage());
    }



    /**
     * Filters are combined in a fixed order: single values, single scopes, scope lists, then value
     * lists. Each helper call receives the filter built so far and returns the extended filter.
     * The select list and grouping depend on whether summing is on.
     */
    private EmrModelRequest buildBizDataModelRequest() {
        Long modelId = ctx.getModelId();
        Long bizModelId = ctx.getBizModelId();
        EmrModelRequest emrModelRequest = new EmrModelRequest(modelId, bizModelId);
        boolean isExtMultiModel = ctx.isExtMultiModel();

        Map<String, Map<String, String>> allDimFieldMap = DataTraceFormPluginHelper.getAllDimFieldMap(modelId, bizModelId);
        boolean needSum = ctx.isNeedSum();
        // 除刷新数据外， 过滤条件中不过滤要汇总的字段
        boolean isIgnoreNeedSumFields = needSum || ctx.getTypeEnum() != DataTraceStrategyTypeEnum.REFRESH_DATA;
        // The set returned by the context is trimmed in place further down, so later reads through
        // the context may see the smaller set.
        Set<String> needSumNumbers = ctx.getNeedSumNumbers();
        // 不参与过滤的字段
        Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
        // 单值过滤条件
        Map<String, Object> singleFilterMemberMap = ctx.getSingleFilterMemberMap();
        QFilter qFilter = null;
        BizModelBean bizModelBean = ctx.getBizModel();
        // Measure columns are only looked up for extended multi-dimensional models; otherwise the
        // support check gets an empty set.
        Set<String> measureCols = bizModelBean.isExtMultiModel() ?
                BizModelServiceHelper.getColsByDimType(((ModelBean) bizModelBean
                                .getModelCache().getModel()).getId(),
                        bizModelBean.getId(), MDDimTypeEnum.MEASURE) : new HashSet<>(16);
        // Fields that cannot be summed for this model are removed, so they are neither aggregated
        // nor skipped as filters below.
        needSumNumbers.removeIf(needSumNumber -> !FloatLogicHelper.isSupportSum(needSumNumber, bizModelBean, measureCols, bizModelBean.isExtMultiModel()));
        if (singleFilterMemberMap != null) {
            for (Map.Entry<String, Object> entry : singleFilterMemberMap.entrySet()) {
                String number = entry.getKey();
                // A field is left out of the filter when it is a summed field and summed fields
                // are being ignored, or when it is marked as not to be filtered.
                if ((isIgnoreNeedSumFields && needSumNumbers.contains(number)) || notFilterNumbers.contains(number)) {
                    continue;
                }
                Object value = entry.getValue();
                // 判空处理
                if (DataTraceFormPluginHelper.isValueNull(value)) {
                    value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, number, isExtMultiModel);
                }
                qFilter = DataTraceFormQueryHelper.buildQFilter(qFilter, number, value, isExtMultiModel);
            }
        }

        Map<String, FieldScope> conditionfilterMemberMap = ctx.getConditionfilterMemberMap();
        if (conditionfilterMemberMap != null) {
            for (Map.Entry<String, FieldScope> entry : conditionfilterMemberMap.entrySet()) {
                String number = entry.getKey();
                Map<String, String> dimFieldMap = allDimFieldMap.get(number);
                // Scope conditions are never skipped for summed fields. The data type is passed as
                // null when the field is not in the dimension map.
                qFilter = DataTraceFormQueryHelper.buildQFilterScope(qFilter, number, entry.getValue(), isExtMultiModel,
                        dimFieldMap == null ? null : BizModelErDataTypeEnum.getBizModelErTypeEnum(dimFieldMap.get("datatype")));
            }
        }

        Map<String, List<FieldScope>> listConditionfilterMemberMap = ctx.getListConditionfilterMemberMap();
        if (listConditionfilterMemberMap != null) {
            for (Map.Entry<String, List<FieldScope>> entry : listConditionfilterMemberMap.entrySet()) {
                String number = entry.getKey();
                Map<String, String> dimFieldMap = allDimFieldMap.get(number);
                // Same as the single-scope loop, but each field carries a list of scopes.
                qFilter = DataTraceFormQueryHelper.buildQFilterScopes(qFilter, number, entry.getValue(), isExtMultiModel,
                        dimFieldMap == null ? null : BizModelErDataTypeEnum.getBizModelErTypeEnum(dimFieldMap.get("datatype")));
            }
        }


        Map<String, List<Object>> listFilterMemberMap = ctx.getListFilterMemberMap();
        if (listFilterMemberMap != null) {
            for (Map.Entry<String, List<Object>> entry : listFilterMemberMap.entrySet()) {
                String number = entry.getKey();
                // This uses the same skip rule as the single-value filters.
                if ((isIgnoreNeedSumFields && needSumNumbers.contains(number)) || notFilterNumbers.contains(number)) {
                    continue;
                }
                qFilter = DataTraceFormQueryHelper.buildQFilter(qFilter, number, entry.getValue(), isExtMultiModel);
            }
        }


        List<String> selectFiledNums = ctx.getSelectFiledNums();
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(selectFiledNums.size());
        String metricNum = ctx.getMetricNum();
        // In sum mode every non-summed field becomes a group-by field and each summed field is
        // selected as SUM under its alias. For example, select [entity, amount] with amount summed
        // groups by "entity" and selects entity and SUM(amount). The metric, id and sourcetype are
        // not added in this branch.
        if (needSum) {
            List<String> groupFieldNums = selectFiledNums.stream().filter(fieldNum -> !needSumNumbers.contains(fieldNum)).collect(Collectors.toList());
            String groupNumbers = String.join(",", groupFieldNums);
            for (String selectFiledNum : selectFiledNums) {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(selectFiledNum);
                if (needSumNumbers.contains(selectFiledNum)) {
                    selectField.setAlias(DataTraceFormPluginHelper.getSumFieldName(selectFiledNum));
                    selectField.setFunc("SUM");
                }
                selectFields.add(selectField);
            }
            emrModelRequest.setGroup(groupNumbers);
        } else {
            // 补充度量字段
            selectFiledNums.add(metricNum);
            if(!isExtMultiModel){
                // 非扩展多维模型时补充id和sourcetype
                selectFiledNums.add("id");
                selectFiledNums.add("sourcetype");
            }
            selectFields = selectFiledNums.stream().distinct().map(fieldNumber -> {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(fieldNumber);
                return selectField;
            }).collect(Collectors.toList());
        }
        emrModelRequest.setModelId(modelId);
        emrModelRequest.setBizModelId(bizModelId);
        emrModelRequest.setSelects(selectFields);
        if (qFilter != null) {
            // The accumulated filter is recombined into the request's filter list. When no filter
            // was built, the request carries no filters.
            emrModelRequest.setFilters(Arrays.asList(qFilter.recombine()));
            log.info("filter:" + emrModelRequest.getFilters().toString());
        }
        emrModelRequest.setConvertProcess(true);
        // 设置报表实体编码
        emrModelRequest.setConsolidationEntityNumber(ctx.getReportEntityNumber());
        return emrModelRequest;
    }
}
