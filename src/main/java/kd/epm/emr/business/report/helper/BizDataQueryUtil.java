/*
 * Builds, adjusts, runs and logs queries against a business-data model, and reads their result
 * datasets. queryAndLog ties the steps together: beforeQuery runs dealQFilters, which cancels the
 * request if any filter tests the id field with "=" -1. Otherwise dealQFilters drops id "!=" -1
 * filters and converts filter values to the dimension data types of the model bean. Only a request
 * that is not cancelled is sent to EmrModelQueryServiceHelper. Dataset readers (asMap, getListRow)
 * iterate a BizResultDataSet and then call resetIterator, so a later reader such as printResponse
 * sees every row again. The shared logger's watch is started just before the query.
 */
package kd.epm.emr.business.report.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BizDataQueryUtil {


    /**
     * Shared by all query helpers: queryAndLog starts its watch right before the service call, and
     * the request and response are logged through it.
     */
    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BizDataQueryUtil.class);
    /**
     * Name of the money field; asMap treats every other result column as part of the key and this
     * one as the value.
     */
    public static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    public static final String REQUEST_ID = "requestId";

    /**
     * The new row keeps the source row's meta and all its values by index, then writes vals into
     * the columns named by dims by position. Example: dims [a, b] with vals [x, y] sets column a
     * to x and column b to y, so vals must hold at least as many items as dims. The source row
     * itself is not changed.
     */
    public static Row copyRow(Row row, List<Object> vals, List<String> dims, boolean isClearMeasure) {
        RowMeta rowMeta = BizDataQueryUtil.getRowMeta(row);
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            values[i] = row.get(i);
        }
        for (int i = 0; i < dims.size(); i++) {
            int colIndex = rowMeta.getFieldIndex(dims.get(i));
            values[colIndex] = vals.get(i);
        }
        if (isClearMeasure) {
            int colIndex = rowMeta.getFieldIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
            values[colIndex] = null;
        }
        return new PersistedArrayRow(rowMeta, values, true);
    }

    /**
     * Only AbstractRow exposes its meta; any other Row type throws, and copyRow and
     * BizDataSaveUtil.printRequest depend on this.
     */
    public static RowMeta getRowMeta(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).getRowMeta();
        }
        throw new RuntimeException("RowMeta not support.");
    }

    /**
     * Returns the select field names in request order; a null request gives an empty list.
     */
    public static List<String> getSelects(BizDataModelRequest request) {
        if (request != null) {
            return request.getSelects().stream().map(e -> e.getName()).collect(Collectors.toList());
        }
        return new ArrayList<>(16);
    }

    /**
     * Defaults to returning a deep copy.
     */
    public static Collection<String> getCollectionValue(Object value) {
        return getCollectionValue(value, false);
    }

    /**
     * @param returnOrigin 为true时会有并发修改问题
     */
    public static Collection<String> getCollectionValue(Object value, boolean returnOrigin) {
        // A collection is deep-copied unless returnOrigin is set, so the caller's collection is
        // not shared with a filter. Any other non-null value becomes a one-element list of its
        // toString, and null becomes an empty list.
        if (value instanceof Collection) {
            return returnOrigin ? (Collection<String>) value : (Collection<String>) ObjectSerialUtil.deepCopy(value);
        }
        if (value != null) {
            return Lists.newArrayList(value.toString());
        }
        return Lists.newArrayList();
    }

    /**
     * Always appends a new "in" filter, even when one already exists for the same dimension; the
     * filter list is created first if absent.
     */
    public static void addMemberFilter(BizDataModelRequest request, String dimNumber, Object members) {
        if (request != null) {
            if (request.getFilters() == null) {
                request.setFilters(new ArrayList<>());
            }
            request.getFilters().add(new QFilter(dimNumber, "in", getCollectionValue(members)));
        }
    }


    /**
     * Every top-level filter whose property matches dimNumber, ignoring case, gets members as its
     * value while keeping its operator; nested filters are not visited. Only when nothing matched
     * is a new "in" filter added. Null members becomes an empty set, which hasEmptyFilter then
     * reports.
     */
    public static void replaceOrAddFilter(BizDataModelRequest request, String dimNumber, Set<String> members) {
        if (request != null && dimNumber != null) {
            if (request.getFilters() == null) {
                request.setFilters(new ArrayList<>());
            }
            if (members == null) {
                members = new HashSet<>(16);
            }
            boolean isReplace = false;
            for (QFilter f : request.getFilters()) {
                if (dimNumber.equalsIgnoreCase(f.getProperty())) {
                    f.__setValue(members);
                    isReplace = true;
                }
            }
            if (!isReplace) {
                QFilter newFilter = new QFilter(dimNumber, "in", members);
                request.getFilters().add(newFilter);
            }
        }
    }

    /**
     * Uses "|" to join key parts.
     */
    public static Map<String, Object> asMap(BizDataModelResponse response) {
        return asMap(response, "|");
    }

    /**
     * Each row is keyed by its dimension values, joined in row-meta order, and mapped to its money
     * value. Example: a row with org=A, account=X, money=5 gives "A|X" -> 5. A later row with the
     * same key overwrites the earlier one. An empty response gives an empty map.
     */
    public static Map<String, Object> asMap(BizDataModelResponse response, String joinSign) {
        Map<String, Object> kvMap = new HashMap<>(16);
        if (isEmpty(response)) {
            return kvMap;
        }
        BizResultDataSet ds = (BizResultDataSet) response.getData();
        RowMeta rowMeta = ds.getRowMeta();
        List<String> selectDims = Arrays.stream(rowMeta.getFieldNames()).filter(fieldName -> !fieldName.equals(MEASURE))
                .collect(Collectors.toList());
        List<String> keys = new ArrayList<>(selectDims.size());
        while (ds.hasNext()) {
            // One key buffer is reused, so it must be cleared for each row.
            keys.clear();
            Row row = ds.next();
            for (String d : selectDims) {
                keys.add(row.getString(d));
            }
            kvMap.put(String.join(joinSign, keys), row.get(MEASURE));
        }
        // Rewinds the dataset so callers can read it again after this pass.
        ds.resetIterator();
        return kvMap;
    }

    /**
     * Also collects matching nested filters.
     */
    public static List<QFilter> getQFilter(BizDataModelRequest request, String dimNumber) {
        return getQFilter(request, dimNumber, true);
    }

    public static List<QFilter> getQFilter(BizDataModelRequest request, String property, boolean getNests) {
        return getQFilter(request.getFilters(), property, getNests);
    }

    /**
     * Returns an empty list when there are no filters or property is null.
     */
    public static List<QFilter> getQFilter(List<QFilter> fromFilters, String property, boolean getNests) {
        List<QFilter> qFilters = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(fromFilters) && property != null) {
            for (QFilter f : fromFilters) {
                getQFilterByProperty(property, f, qFilters, getNests);
            }
        }
        return qFilters;
    }

    /**
     * Adds f when its property matches, ignoring case. Nests are searched only below a matching
     * filter, and then recursively; a nest whose parent has a different property is never reached.
     */
    public static void getQFilterByProperty(String property, QFilter f, List<QFilter> qFilters, boolean getNests) {
        if (property != null && f != null && qFilters != null && property.equalsIgnoreCase(f.getProperty())) {
            qFilters.add(f);
            if (getNests && CollectionUtils.isNotEmpty(f.getNests(false))) {
                for (QFilter.QFilterNest nest : f.getNests(false)) {
                    getQFilterByProperty(property, nest.getFilter(), qFilters, true);
                }
            }
        }
    }


    /**
     * True when any top-level filter's value is an empty collection, e.g. the "in" filter from
     * replaceOrAddFilter with null members. Nested filters are not checked.
     */
    public static boolean hasEmptyFilter(BizDataModelRequest request) {
        if (request != null && request.getFilters() != null) {
            return request.getFilters().stream()
                    .anyMatch(f -> f.getValue() instanceof Collection && ((Collection<String>) f.getValue()).isEmpty());
        }
        return false;
    }

    /**
     * true(1=1),false(1<>1)
     */
    public static boolean hasTrueOrFalseFilter(BizDataModelRequest request, boolean isAlwaysTrue) {
        // Looks at top-level filters and their first-level nests only; deeper nesting is not
        // searched. isAlwaysTrue picks the id "!=" -1 marker, otherwise the id "=" -1 marker.
        if (request != null && request.getFilters() != null) {
            for (QFilter f : request.getFilters()) {
                if (isAlwaysTrueOrFalse(f, isAlwaysTrue)) {
                    return true;
                }
                // Guards against null entries in the filter list.
                List<QFilter.QFilterNest> nests = f == null ? null : f.getNests(true);
                if (CollectionUtils.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        if (isAlwaysTrueOrFalse(nest.getFilter(), isAlwaysTrue)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The id "!=" -1 markers are removed from the top-level list and from each remaining filter's
     * first-level nests. The id "=" -1 markers are left in place.
     */
    public static void removeUnnecessaryFilter(BizDataModelRequest request) {
        if (request != null && CollectionUtils.isNotEmpty(request.getFilters())) {
            request.getFilters().removeIf(f -> isAlwaysTrueOrFalse(f, true));
            if (CollectionUtils.isNotEmpty(request.getFilters())) {
                for (QFilter f : request.getFilters()) {
                    List<QFilter.QFilterNest> nests = f.getNests(true);
                    if (CollectionUtils.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            if (isAlwaysTrueOrFalse(nest.getFilter(), true)) {
                                nest.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A marker needs the exact property IRdQueryService.ID_FIELD, the exact operator and an
     * Integer value of -1. A Long -1 or a string "-1" is not matched.
     */
    public static boolean isAlwaysTrueOrFalse(QFilter f, boolean isAlwaysTrue) {
        if (isAlwaysTrue) {
            return f != null && IRdQueryService.ID_FIELD.equals(f.getProperty())
                    && "!=".equals(f.getCP())
                    && f.getValue() instanceof Integer && -1 == (Integer) f.getValue();
        } else {
            return f != null && IRdQueryService.ID_FIELD.equals(f.getProperty())
                    && "=".equals(f.getCP())
                    && f.getValue() instanceof Integer && -1 == (Integer) f.getValue();
        }
    }

    /**
     * Acts only when filters exist and both model ids are set. The cancel check runs before
     * removal and retyping, so an id "=" -1 filter cancels the request and the filters stay
     * untouched. A request that is already cancelled skips the check but still gets the clean-up.
     * The same instance is returned.
     */
    public static BizDataModelRequest dealQFilters(BizDataModelRequest request) {
        if (request != null && CollectionUtils.isNotEmpty(request.getFilters())
                && IDUtils.isNotNull(request.getBizModelId()) && IDUtils.isNotNull(request.getModelId())) {
            if (!request.isCancel() && hasTrueOrFalseFilter(request, false)) {
                request.setCancel(true);
                return request;
            }
            // Markers are dropped before retyping, so retyping only sees the filters that remain.
            removeUnnecessaryFilter(request);
            correctQFilterDataType(request);
        }
        return request;
    }

    /**
     * Reads the model bean from the model cache; only relation or extended multi models are
     * retyped. Property lookup in the type map is exact-case, unlike the case-insensitive matching
     * elsewhere. Top-level filters and their first-level nests are processed.
     */
    public static void correctQFilterDataType(BizDataModelRequest request) {
        BizModelBean bmb = EpbsModelCacheHelper.get(request.getModelId())
                .getBizModelById(request.getBizModelId());
        if (bmb.isRelationModelOrExtMultiModel()) {
            Map<String, BizModelErDataTypeEnum> fieldDataTypeMap = new HashMap<>(16);
            bmb.getBizModelDimMap().forEach((k, v) -> fieldDataTypeMap.put(k, v.getDataType()));
            for (QFilter filter : request.getFilters()) {
                transDataType(filter, fieldDataTypeMap.get(filter.getProperty()));
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                if (CollectionUtils.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        transDataType(nest.getFilter(), fieldDataTypeMap.get(nest.getFilter().getProperty()));
                    }
                }
            }
        }
    }

    /**
     * Numeric data types turn values into BigDecimal, and DATETIME turns them into Date. Single
     * strings are converted directly; arrays and collections are converted element by element,
     * with "=" and "!=" first switched to their list forms. Other single values, and types without
     * a case, are left as they are.
     */
    public static void transDataType(QFilter filter, BizModelErDataTypeEnum dataType) {
        if (filter != null && dataType != null && filter.getValue() != null) {
            Object value = filter.getValue();
            switch (dataType) {
                case NUMBER:
                case INTEGER:
                case LONG:
                case CURRENCY:
                case RATIO: {
                    // A failed conversion is swallowed and leaves the value unchanged. Because
                    // correctMultiValueCP runs before the conversion, the operator may already be
                    // changed. An Object[] that is not a String[] fails the cast the same way.
                    try {
                        if (value instanceof String) {
                            filter.__setValue(getBigDecimal(value));
                        } else if (value instanceof Object[]) {
                            correctMultiValueCP(filter);
                            filter.__setValue(
                                    Arrays.stream((String[]) (Object[]) value).map(v -> getBigDecimal(v)).collect(Collectors.toList()));
                        } else if (value instanceof Collection) {
                            correctMultiValueCP(filter);
                            filter.__setValue(
                                    ((Collection) value).stream().map(v -> getBigDecimal(v)).collect(Collectors.toList()));
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                }
                case DATETIME: {
                    // getDate returns null instead of throwing, so an unparsable date becomes a
                    // null value or list element rather than ending the conversion.
                    try {
                        if (filter.getValue() instanceof String) {
                            filter.__setValue(getDate(value));
                        } else if (value instanceof Object[]) {
                            correctMultiValueCP(filter);
                            filter.__setValue(
                                    Arrays.stream((String[]) (Object[]) value).map(v -> getDate(v)).collect(Collectors.toList()));
                        } else if (value instanceof Collection) {
                            correctMultiValueCP(filter);
                            filter.__setValue(((Collection) value).stream().map(v -> getDate(v)).collect(Collectors.toList()));
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                }
            }
        }

    }

    /**
     * List values need list operators: "=" becomes "in", and "!=" or "<>" becomes "not in"; any
     * other operator is kept.
     */
    public static void correctMultiValueCP(QFilter filter) {
        if (filter != null) {
            switch (filter.getCP()) {
                case "=":
                    filter.__setCP("in");
                    break;
                case "!=":
                case "<>":
                    filter.__setCP("not in");
                    break;
            }
        }
    }

    /**
     * A BigDecimal is returned as is, text is parsed (e.g. "12.50" gives 12.50), other values go
     * through toString, and null gives null. Unparsable text throws NumberFormatException.
     */
    public static BigDecimal getBigDecimal(Object value){
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof String) {
            return new BigDecimal((String) value);
        } else if (value != null) {
            return new BigDecimal(value.toString());
        }
        return null;
    }

    /**
     * Returns null on any parse failure instead of throwing.
     */
    public static Date getDate(Object value) {
        try {
            return OlapDateUtils.getDate(value);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Each select field uses the dimension name as both name and alias.
     */
    public static List<BizDataModelRequest.SelectField> getSelectFields(List<String> selectDims) {
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(selectDims)) {
            selectDims.forEach(s -> selectFields.add(new BizDataModelRequest.SelectField(s, s)));
        }
        return selectFields;
    }

    /**
     * A String becomes a one-element array and a Collection is copied into an array. Anything
     * else, including null, gives an empty array.
     */
    public static String[] toStringArray(Object value) {
        if (value instanceof String) {
            return new String[]{value.toString()};
        }
        if (value instanceof Collection) {
            return ((Collection<String>) value).toArray(new String[0]);
        }
        return new String[0];
    }

    public static List<Row> getListRow(BizResultDataSet ds) {
        return getListRow(ds, -1);
    }

    /**
     * A negative maxSize means no limit. Reading stops after maxSize rows, and the dataset is
     * rewound afterwards so the rows can be read again. printResponse passes 10.
     */
    public static List<Row> getListRow(BizResultDataSet ds, int maxSize) {
        List<Row> rows = new ArrayList<>(16);
        if (maxSize < 0) {
            maxSize = Integer.MAX_VALUE;
        }
        int i = 0;
        if (ds != null && ds.hasNext()) {
            while (ds.hasNext() && i < maxSize) {
                rows.add(ds.next());
                i++;
            }
            ds.resetIterator();
        }
        return rows;
    }

    /**
     * Also counts a response as empty when its dataset cursor is already at the end, so this
     * depends on the dataset having been rewound.
     */
    public static boolean isEmpty(BizDataModelResponse response) {
        return response == null || response.getData() == null || !((BizResultDataSet) response.getData()).hasNext();
    }


    /**
     * Rows on the current page. A single page gives the total. The last page gives total mod
     * pageSize, or a full page when it divides evenly: total 25 with pageSize 10 gives 5, and
     * total 30 gives 10. Other pages give pageSize, and a null pager gives 0.
     */
    public static int getFetchSize(EPDMDataResponse.Pager p) {
        if (p != null) {
            if (p.getMaxPage() <= 1) {
                return p.getTotal();
            } else if (p.getCurrPage() == p.getLast()) {
                int mod = p.getTotal() % p.getPageSize();
                return mod != 0 ? mod : p.getPageSize();
            } else {
                return p.getPageSize();
            }
        }
        return 0;
    }

    /**
     * The default 200/SUCCESS response with no data is returned when the request is null or was
     * cancelled by beforeQuery.
     */
    public static BizDataModelResponse queryAndLog(EmrModelRequest request) {
        BizDataModelResponse response = new BizDataModelResponse(200, "SUCCESS");
        beforeQuery(request);
        if (request != null && !request.isCancel()) {
            logger.startWatch();
            response = EmrModelQueryServiceHelper.query(request);
        }
        afterQuery(response);
        return response;
    }

    public static void afterQuery(BizDataModelResponse response) {
        logger.info(String.format("BizDataQueryUtil#queryAndLog:%s", BizDataQueryUtil.printResponse(response)));
    }

    /**
     * A failure in dealQFilters is logged and swallowed. The request is still logged and may be
     * queried with only part of its filters processed.
     */
    public static void beforeQuery(BizDataModelRequest request) {
        if (request == null) {
            logger.info("BizDataQueryUtil#queryAndLog: request is null");
            return;
        }
        try {
            dealQFilters(request);
        } catch (Exception e) {
            logger.error("BizDataQueryUtil#queryAndLog: dealQFilters error", e);
        }
        logger.info(String.format("BizDataQueryUtil#queryAndLog:%s", BizDataQueryUtil.printRequest(request)));
        if (request.isCancel()) {
            logger.info("BizDataQueryUtil#queryAndLog: request is canceled");
        }
    }

    /**
     * Builds the request's log text; a null request gives an empty string.
     */
    public static String printRequest(BizDataModelRequest request) {
        StringBuilder sb = new StringBuilder();
        if (request != null) {
            sb.append(" customParam:").append(request.getCustomParam());
            sb.append(" selects:").append(request.getSelects());
            sb.append(" group:{").append(request.getGroup()).append("}");
            sb.append(" orderBy:{").append(request.getOrderBy()).append("}");
            sb.append(" filters:").append(request.getFilters());
            if (CollectionUtils.isNotEmpty(request.getDefaultAllFilters())) {
                sb.append(" defaultAllFilters:").append(request.getDefaultAllFilters());
            }
        }
        return sb.toString();
    }

    /**
     * For a success, the pager JSON, the row meta and the first 10 rows are logged; getListRow
     * rewinds the dataset, so callers still read every row. For a failure, the whole response is
     * appended.
     */
    public static String printResponse(BizDataModelResponse response) {
        StringBuilder sb = new StringBuilder();
        if (response != null) {
            sb.append(" customParam:").append(response.getCustomParam());
            if (response.isSuccess()) {
                sb.append(response.getPager() == null ? "null" : JSON.toJSONString(response.getPager()));
                if (!BizDataQueryUtil.isEmpty(response)) {
                    BizResultDataSet ds = (BizResultDataSet) response.getData();
                    sb.append(ds.getRowMeta());
                    int maxSize = 10;
                    sb.append(String.format(" values (top %d): ", maxSize))
                            .append(BizDataQueryUtil.getListRow(((BizResultDataSet) response.getData()), maxSize));
                }
            } else {
                sb.append(response);
            }
        }
        return sb.toString();
    }


    /**
     * Goes through getOriginalValue with date conversion, so a Date field comes back as the text
     * of its OA date value.
     */
    public static String getStringValue(Row row, String field) {
        Object val = getOriginalValue(row, field, true);
        return val == null ? null : val.toString();
    }


    public static Object getOriginalValue(Row row, String field) {
        return getOriginalValue(row, field, true);
    }

    /**
     * Any exception while reading the field is swallowed and gives null, as do a null row and a
     * blank field. With isTransDate, Date values are converted to an OA date value.
     */
    public static Object getOriginalValue(Row row, String field, boolean isTransDate) {
        Object val = null;
        if (row != null && StringUtils.isNotBlank(field)) {
            try {
                val = row.get(field);
                if (isTransDate && val instanceof Date) {
                    val = DateTimeUtils.convertToOADate((Date) val);
                }
            } catch (Exception ignore) {
            }
        }
        return val;
    }

    /**
     * Each request gets a generated global id under REQUEST_ID in its custom params, which
     * getRequestId reads back. Export requests also get a random UUID session.
     */
    public static EmrModelRequest newEmrModelRequest(Long modelId, Long bizModelId, boolean isUseExport) {
        EmrModelRequest request = new EmrModelRequest(modelId, bizModelId);
        request.setCustomParam(MapInitHelper.ofMap(REQUEST_ID, GlobalIdUtil.genGlobalLongId()));
        if (isUseExport) {
            request.setSession(UUID.randomUUID().toString());
        }
        return request;
    }

    /**
     * Ignored when the key is blank or the value is null; the custom-param map is created on first
     * use.
     */
    public static void addCustomParam(BizDataModelRequest request, String key, Object value) {
        if (request != null && StringUtils.isNotBlank(key) && value != null) {
            if (request.getCustomParam() == null) {
                request.setCustomParam(MapInitHelper.ofMap(key, value));
            } else {
                request.getCustomParam().put(key, value);
            }
        }
    }

    /**
     * Returns the id stored by newEmrModelRequest, converted through IDUtils.toLong; null when the
     * request or its params are missing.
     */
    public static Long getRequestId(BizDataModelRequest request) {
        if (request != null && request.getCustomParam() != null) {
            return IDUtils.toLong(request.getCustomParam().get(REQUEST_ID));

        }
        return null;
    }

    /**
     * When the request has no filter list, it is set to the given list; otherwise the filters are
     * appended. An empty input changes nothing.
     */
    public static void addFilters(BizDataModelRequest request, List<QFilter> rcFilter) {
        if (request != null && CollectionUtils.isNotEmpty(rcFilter)) {
            if (request.getFilters() == null) {
                request.setFilters(rcFilter);
            } else {
                request.getFilters().addAll(rcFilter);
            }
        }
    }
}
