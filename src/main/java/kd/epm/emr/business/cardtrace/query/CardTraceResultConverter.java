/*
 * Converts card-trace query responses into list card data: column definitions taken from the
 * business model, and one insertion-ordered map per result row. In each row map, dimension and
 * enum fields show display names while the raw code goes under a "$field$code" key, and sum fields
 * are flagged under "$field$sum". Each row also gets "$genType", plus "$dataId" for relational
 * models. The generation type comes from a batch trace-info lookup keyed by row id and sourcetype
 * for relational models, and from the source-measure column for multidimensional ones, and
 * conditional-sum logic forces D7. The remaining static helpers (D7 trace info, amount formatting,
 * code-key maps) are used by the query service and other callers.
 */
package kd.epm.emr.business.cardtrace.query;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.cardtrace.dto.ColumnDefDTO;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.query.request.CardTraceRequestBuilder;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Tuple;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询结果转换器
 * 负责将 BizDataModelResponse + BizModelBean 转换为 ListCardDataDTO 等结果对象。
 * 字段映射规则：显示值优先，编码存放于 $num$code 字段。
 */
public class CardTraceResultConverter {

    /**
     * These three strings are the possible ColumnDefDTO type values that buildColumnDefDTO
     * assigns.
     */
    private static final String COL_TYPE_MEASURE = "measure";
    private static final String COL_TYPE_DIMENSION = "dimension";
    private static final String COL_TYPE_FIELD = "field";
    /**
     * These two prefixes namespace the ThreadCache entries that hold the code-key and sum-key
     * strings, so the two kinds of key cannot collide for the same field.
     */
    private static final String CODE_KEY_PREFIX = "cardTraceCodeKey$";
    private static final String SUM_KEY_PREFIX = "cardTraceSumKey$";

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private CardTraceResultConverter() {
    }

    /**
     * 将查询响应转换为 ListCardDataDTO
     */
    public static ListCardDataDTO<Map<String, Object>> toListCardData(BizDataModelResponse response,
                                                                                   CardTraceQueryContext ctx,
                                                                                   CardTraceRequestBuilder requestBuilder) {
        ListCardDataDTO<Map<String, Object>> result = new ListCardDataDTO<>();
        result.setPageIndex(ctx.getPageIndex());
        result.setPageSize(ctx.getPageSize());

        BizModelBean bizModel = ctx.getBizModel();
        // Columns are built before the null-response check, so an empty response still returns its
        // column definitions.
        result.setColumns(buildColumns(bizModel, ctx.getTargetDimNum(), ctx.getMetricNum(), requestBuilder));
        if (response == null || response.getData() == null) {
            result.setRows(Collections.emptyList());
            result.setTotal(0);
            return result;
        }

        // The batch trace-info lookup is used only for a non-null relational (not
        // multidimensional) model; multidimensional rows carry their own source-measure field
        // instead.
        boolean needBatchQueryGenType = bizModel != null && !bizModel.isMultiModel();
        List<Row> rowList = BizDataQueryUtil.getListRow(((BizResultDataSet) response.getData()));
        // buildRows reads values by position, so index i in these field names must match index i
        // in every row.
        String[] fieldNames = ((BizResultDataSet) response.getData()).getRowMeta().getFieldNames();

        // 关系型模型批量查询 traceInfo，用于设置 gentype
        Map<Long, TraceInfo> traceInfoMap = needBatchQueryGenType ? buildTraceInfoMap(rowList, requestBuilder.hasCondSumLogic()) : null;

        List<Map<String, Object>> rows = buildRows(rowList, fieldNames, bizModel, requestBuilder, ctx, traceInfoMap);
        result.setRows(rows);

        // Without a pager, the total falls back to the number of rows converted.
        result.setTotal(response.getPager() != null ? response.getPager().getTotal() : rows.size());
        return result;
    }

    private static List<Map<String, Object>> buildRows(List<Row> rowList, String[] fieldNames, BizModelBean bizModel,
                                                       CardTraceRequestBuilder requestBuilder,
                                                       CardTraceQueryContext ctx, Map<Long, TraceInfo> traceInfoMap) {
        Map<String, String> sumTitleFieldMap = requestBuilder.getSumTitleFieldMap();
        boolean isRelation = !bizModel.isMultiModel();
        // Only multidimensional models need the source-measure column name, because relational
        // rows get their type from traceInfoMap.
        String srcFieldName = isRelation ? null : FacTabFieldDefEnum.getSourceMeasureName(ctx.getMetricNum());
        List<Map<String, Object>> rows = new ArrayList<>(rowList.size());
        Set<String> sumFields = requestBuilder.getSumFields();
        boolean hasCondSumLogic = requestBuilder.hasCondSumLogic();
        for (Row row : rowList) {
            // Capacity is doubled because each dimension or enum field adds a second, code entry.
            // LinkedHashMap keeps the columns in query order.
            Map<String, Object> rowMap = new LinkedHashMap<>(fieldNames.length * 2);
            for (int i = 0; i < fieldNames.length; i++) {
                Object rawValue = row.get(i);
                convertFieldValue(fieldNames[i], rawValue, bizModel, sumTitleFieldMap, rowMap, sumFields);
            }
            // isRelation is passed as needBatchQueryGenType, which selects the trace-info-map path
            // in getGenType.
            String genType = getGenType(row, traceInfoMap, srcFieldName, isRelation, hasCondSumLogic);
            rowMap.put("$genType", genType);
            if (isRelation) {
                // 关系型模型另外记录流水 id
                rowMap.put("$dataId", row.getString("id"));
            }
            rows.add(rowMap);
        }
        return rows;
    }

    /**
     * 将字段转换结果放入 rowMap。
     *
     * <p>以维度字段为例：
     * <pre>{@code
     * // 原始行数据
     * { "comp": 2, "period": 85, ... }
     *
     * // 转换后
     * {
     *   "comp": "示例公司", "$comp$code": 2,
     *   "period": "202312", "$period$code": 85, ...
     * }
     * }</pre>
     * </p>
     */
    public static void convertFieldValue(String fieldNum, Object val, BizModelBean bizModelBean,
                                         Map<String, String> sumTitleFieldMap, Map<String, Object> rowMap,
                                         Set<String> sumFields) {
        // Sum fields are handled before the null check, so a sum field with a null value still
        // gets its sum flag and title.
        if (applySumField(fieldNum, val, sumTitleFieldMap, rowMap, sumFields)) return;
        if (val == null) {
            rowMap.put(fieldNum, null);
            return;
        }
        // Fields that are not part of the business model are copied through unchanged.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        if (bizModelDim == null) {
            rowMap.put(fieldNum, val);
            return;
        }
        // A non-zero dimension id takes precedence over the enum id; a field with both ids at zero
        // keeps its raw value.
        if (bizModelDim.getDimensionId().longValue() != 0) {
            // 处理维度字段
            putDimFieldValue(fieldNum, val, bizModelDim, rowMap);
        } else if (bizModelDim.getEnumId().longValue() != 0) {
            // 处理枚举字段
            putEnumFieldValue(fieldNum, val, bizModelDim, rowMap);
        } else {
            rowMap.put(fieldNum, val);
        }
    }

    /**
     * Returns true, meaning the field was handled, whenever the field is in sumFields. Given
     * sumTitleFieldMap {comp: T}, the row gets comp = T and $comp$sum = "true". A sum field with
     * no title and a null value gets only the flag, with no entry under its own name.
     */
    private static boolean applySumField(String fieldNum, Object val, Map<String, String> sumTitleFieldMap, Map<String, Object> rowMap, Set<String> sumFields) {
        if (!sumFields.contains(fieldNum))
            return false;
        rowMap.put(getSumKey(fieldNum), "true");
        String sumTitle = sumTitleFieldMap.get(fieldNum);
        if (sumTitle != null) {
            rowMap.put(fieldNum, sumTitle);
        } else if (val != null) {
            rowMap.put(fieldNum, val);
        }
        return true;
    }

    private static void putDimFieldValue(String fieldNum, Object val, IBizModelDim bizModelDim, Map<String, Object> rowMap) {
        // The member is looked up by the code's string form; when it is not found, the raw code is
        // shown as the display value.
        MemberBean member = bizModelDim.getMember(val.toString());
        rowMap.put(fieldNum, member != null ? member.getNameString() : val);
        rowMap.put(getCodeKey(fieldNum), val);
    }

    private static void putEnumFieldValue(String fieldNum, Object val, IBizModelDim bizModelDim, Map<String, Object> rowMap) {
        // p2 of the tuple is the enum value bean; when it is null, the raw value is shown. The
        // code key is always written.
        Tuple<String, EnumValueBean, String> tuple = SpreadDataModelUtil.getEnumValue(bizModelDim.getModeId(), bizModelDim.getEnumId(), val);
        rowMap.put(fieldNum, tuple.p2 != null ? tuple.p2.getNameString() : val);
        rowMap.put(getCodeKey(fieldNum), val);
    }

    /**
     * 获取编码字段 key（$num$code）
     */
    public static String getCodeKey(String fieldNum) {
        // The key is cached per thread under a prefixed name, so each field's string is built at
        // most once per thread. For example, "comp" gives "$comp$code".
        return ThreadCache.get(CODE_KEY_PREFIX + fieldNum, () -> "$" + fieldNum + "$code");
    }

    /**
     * 获取汇总字段 key（$num$sum）
     */
    public static String getSumKey(String fieldNum) {
        // This works the same way as getCodeKey, for example "comp" gives "$comp$sum".
        return ThreadCache.get(SUM_KEY_PREFIX + fieldNum, () -> "$" + fieldNum + "$sum");
    }

    /**
     * A null model gives no columns. Without a target dimension, there is one column per select
     * field, skipping fields outside the model; with one, there is just that dimension. The metric
     * column is always appended last.
     */
    public static List<ColumnDefDTO> buildColumns(BizModelBean bizModel, String targetDimNum,
                                                   String metricNum, CardTraceRequestBuilder requestBuilder) {
        if (bizModel == null)
            return Collections.emptyList();
        List<ColumnDefDTO> columns = new ArrayList<>(16);
        if (targetDimNum == null) {
            requestBuilder.getSelectFields().forEach(f -> addColumnDefDTO(columns, bizModel, f, false));
        } else {
            addColumnDefDTO(columns, bizModel, targetDimNum, false);
        }
        addColumnDefDTO(columns, bizModel, metricNum, true);
        return columns;
    }

    /**
     * 将业务属性字段、维度和度量转换为列定义
     *
     * <p>示例 1 - 维度列：
     * <pre>{@code
     * ColumnDefDTO col = {
     *     id: "party",
     *     name: "申报企业",
     *     number: "party",
     *     type: "dimension",
     *     filterable: true
     * };
     * }</pre>
     * </p>
     *
     * <p>示例 2 - 度量列：
     * <pre>{@code
     * ColumnDefDTO col = {
     *     id: "actualdatas",
     *     name: "含税金额",
     *     number: "actualdatas",
     *     type: "measure",
     *     filterable: false
     * };
     * }</pre>
     * </p>
     */
    public static void addColumnDefDTO(List<ColumnDefDTO> columns, BizModelBean bizModelBean, String fieldNum, boolean isMetric) {
        // A metric column is always added, using the localized "度量" label when the metric is not
        // in the model. Non-metric fields outside the model produce no column, and a field counts
        // as a dimension when it has a dimension bean.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        if (isMetric) {
            String metricName = bizModelDim != null ? bizModelDim.getNameString() : ResManager.loadKDString("度量", "DataQueryAnalysisHelper_9", "epm-emr-business", new Object[0]);
            columns.add(buildColumnDefDTO(fieldNum, metricName, false, true));
        } else {
            // 不属于业务模型的字段不生成列
            if (bizModelDim == null)
                return;
            columns.add(buildColumnDefDTO(fieldNum, bizModelDim.getNameString(), bizModelDim.getDimensionBean() != null, false));
        }
    }

    /**
     * Measure columns return early, so filterable is never set on them. Only dimension columns are
     * marked filterable.
     */
    private static ColumnDefDTO buildColumnDefDTO(String fieldNum, String fieldName, boolean isDim, boolean isMetric) {
        ColumnDefDTO columnDefDTO = new ColumnDefDTO();
        columnDefDTO.setId(fieldNum);
        columnDefDTO.setNumber(fieldNum);
        columnDefDTO.setName(fieldName);
        if (isMetric) {
            columnDefDTO.setType(COL_TYPE_MEASURE);
            return columnDefDTO;
        }

        if (isDim) {
            columnDefDTO.setType(COL_TYPE_DIMENSION);
            columnDefDTO.setFilterable(true);
        } else {
            columnDefDTO.setType(COL_TYPE_FIELD);
        }
        return columnDefDTO;
    }

    /**
     * 批量构建按 id 索引的 traceInfo Map
     *
     * <p>从结果行中提取 id 和 sourcetype，批量查询 traceInfo。</p>
     *
     * @param rowList         查询结果集
     * @param hasCondSumLogic 是否存在条件求和，存在时返回空 Map
     * @return Map&lt;id, traceInfo&gt;，无 traceInfo 时返回空 Map
     */
    public static Map<Long, TraceInfo> buildTraceInfoMap(List<Row> rowList, boolean hasCondSumLogic) {
        // Conditional sum returns an immutable empty map without any lookup, and getGenType then
        // yields D7 anyway.
        if (hasCondSumLogic)
            return Collections.emptyMap();
        Map<Long, String> idTypeMap = new LinkedHashMap<>(rowList.size());
        for (Row row : rowList) {
            Long id = row.getLong("id");
            String sourcetype = row.getString("sourcetype");
            // A row needs both an id and a non-blank sourcetype to be looked up. For a repeated
            // id, the last sourcetype wins.
            if (id != null && StringUtils.isNotBlank(sourcetype)) {
                idTypeMap.put(id, sourcetype);
            }
        }
        if (idTypeMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, TraceInfo> traceInfoMap = DataTraceHelper.batchQueryTraceInfo(idTypeMap);
        // A null result from DataTraceHelper is normalised to an empty map, so callers only need
        // an emptiness check.
        return traceInfoMap != null ? traceInfoMap : Collections.emptyMap();
    }

    /**
     * 获取行数据的凭证类型编码 gentype
     *
     * @param row             单行查询结果
     * @param traceInfoMap    批量查询的 traceInfo Map
     * @param hasCondSumLogic 是否存在条件求和，存在时返回 D7
     * @return 凭证类型编码，取不到时返回 null
     */
    public static String getGenType(Row row, Map<Long, TraceInfo> traceInfoMap, String srcFieldName, boolean needBatchQueryGenType, boolean hasCondSumLogic) {
        // 存在条件动态求和，统一转D7
        if (hasCondSumLogic)
            return EventTypeEnum.D7.getType();
        // 关系型依赖批量传入的 traceInfoMap 查询 gentype
        if (needBatchQueryGenType) {
            // When the map is null or empty, every row gets a null gen type rather than a default.
            if (traceInfoMap == null || traceInfoMap.isEmpty())
                return null;
            TraceInfo traceInfo = traceInfoMap.get(row.getLong("id"));
            return traceInfo != null && traceInfo.getEventType() != null ? traceInfo.getEventType().getType() : null;
        }
        // 多维模型直接从行数据中取原始 srcmeasure 字段计算获取 gentype
        EventTypeEnum eventType = parseEventTypeFromRow(row, srcFieldName);
        return eventType != null ? eventType.getType() : null;
    }

    /**
     * 多维模型从行数据的原始 srcmeasure 字段中解析 gentype，解析不到时返回 D7
     */
    public static EventTypeEnum parseEventTypeFromRow(Row row, String srcFieldName) {
        // A null or non-numeric source value falls back to D7. A numeric code yields whatever
        // getEventTypeEnumByCode returns, and getGenType guards against that being null.
        Object srcVal = row.get(srcFieldName);
        if (srcVal != null) {
            try {
                return EventTypeEnum.getEventTypeEnumByCode(Integer.parseInt(srcVal.toString()));
            } catch (NumberFormatException ignore) {
            }
        }
        return EventTypeEnum.D7;
    }

    /**
     * 构建带默认 D7 凭证的 TraceInfo（动态计算流水追踪）
     */
    public static TraceInfo buildDynamicCalcTraceInfo() {
        // Only the event type is set; the query service returns this trace info for
        // conditional-sum cells and dynamic-calculation members.
        TraceInfo traceInfo = new TraceInfo();
        traceInfo.setEventType(EventTypeEnum.D7);
        return traceInfo;
    }

    /**
     * 格式化金额，保留2位小数，千分符
     */
    public static String formatAmount(BigDecimal amount) {
        // Null prints as "0.00". The US locale gives comma grouping and a dot decimal separator,
        // so 1234567.891 becomes "1,234,567.89" and 5 becomes "5.00".
        if (amount == null)
            return "0.00";
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(amount);
    }

    /**
     * 构建字段到编码字段 key 的映射。
     * <p>
     * 例如传入 { "comp", "departmenthr" }，
     * 得到 { "comp": "$comp$code", "departmenthr": "$departmenthr$code" }
     * </p>
     */
    public static Map<String, String> buildCodeKeyMap(String[] fieldNames) {
        // Duplicate field names collapse into one entry, and each value comes from the
        // thread-cached getCodeKey.
        Map<String, String> codeKeyMap = new HashMap<>(fieldNames.length);
        for (String fieldNum : fieldNames)
            codeKeyMap.put(fieldNum, getCodeKey(fieldNum));
        return codeKeyMap;
    }
}
