/*
 * Base template for data-trace form strategies. execute stores the context, loads the model's
 * dimension field metadata, runs the subclass's process and returns its error message. Subclasses
 * use the shared helpers for several jobs: filling the origin column (column 1) of sheet rows with
 * trace event names, inserting rows on the client and keeping per-parent open-row counts in step.
 * Other helpers build filter-member maps and format metric values. All helpers read the model,
 * sheet and view from ctx and the field metadata from allDimFieldMap.
 */
package kd.epm.emr.business.datatrace.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormContext;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public abstract class AbstractDataTraceFormStrategy implements  DatatraceFormEventStrategy{

    /**
     * Set by execute or setCtx; every helper dereferences it, so it must be assigned before any of
     * them is called.
     */
    protected DatatraceFormContext ctx;
    /**
     * Field attribute maps keyed by field number, filled in beforeProcess; the "datatype" entry
     * drives date conversion in fillOriginCell and enum display in formatMerticValue.
     */
    protected Map<String, Map<String, String>> allDimFieldMap;
    protected String periodDimFieldNum;

    private static final Log logger = LogFactory.getLog(AbstractDataTraceFormStrategy.class);
    /**
     * ThreadCache key recording that an OLAP trace error was already shown, so later failing cells
     * on the same thread do not repeat the notification.
     */
    private static final String ALERDAY_SHOWERRORTIP = "alerday_showerrortip";

    /**
     * Final so the order is fixed: ctx is assigned first because beforeProcess reads the model ids
     * from it, and process relies on the metadata beforeProcess loads.
     */
    @Override
    public final String execute(DatatraceFormContext context) {
        this.ctx = context;
        beforeProcess();
        String errorMsg = process();
        afterProcess();
        return errorMsg;
    }

    /**
     * A subclass overriding this must still fill allDimFieldMap, or the date and enum handling in
     * the helpers sees null maps.
     */
    protected  void beforeProcess(){
        allDimFieldMap = DataTraceFormPluginHelper.getAllDimFieldMap(ctx.getModelId(), ctx.getBizModelId());
        periodDimFieldNum = DataTraceFormPluginHelper.getPeriodNum(ctx.getModelId(), ctx.getBizModelId());
    }

    protected abstract String process();

    protected void afterProcess(){}

    protected abstract DataTraceStrategyTypeEnum getTypeEnum();

    /**
     * Passes isDyn true, so only the fixed "dynamic calculation" text path runs and the null
     * hyperlink set and maps are never read.
     */
    protected void fillOriginCell(ISheet sheet, int rowNum, List<Map<String, Object>> cellValues) {
        fillOriginCell(sheet, rowNum, cellValues, true, null, null, 0L, false,null, null);
    }


    /**
     * Two paths. Non-dynamic relational rows are looked up in one batch and written to the rows
     * given by idRowNumMap. Any other case writes the single rowNum, using fixed text when dynamic
     * and an OLAP trace lookup otherwise. Each written cell is also appended to cellValues for the
     * client update.
     */
    protected void fillOriginCell(ISheet sheet, int rowNum, List<Map<String, Object>> cellValues, boolean isDyn, Set<Integer> hyperlinkSet,
                                  Map<String, Object> filterMemberMap, Long periodViewId, boolean isRelation, Map<Long, Integer> idRowNumMap, Map<Long, String> idTypeMap) {
        // 关系数据批量查询
        if (!isDyn && isRelation) {
            try {
                // 过滤掉类型为空的数据后再批量查询
                idTypeMap = idTypeMap.entrySet().stream()
                        .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                if (!idTypeMap.isEmpty()) {
                    Map<Long, TraceInfo> traceInfoMap = DataTraceHelper.batchQueryTraceInfo(idTypeMap);
                    for (Map.Entry<Long, TraceInfo> traceInfoEntry : traceInfoMap.entrySet()) {
                        Long id = traceInfoEntry.getKey();
                        TraceInfo traceInfo = traceInfoEntry.getValue();
                        // Trace results whose id has no row in idRowNumMap are ignored.
                        Integer idRowNum = idRowNumMap.get(id);
                        if (idRowNum != null) {
                            Cell originCell = sheet.getCell(idRowNum, 1);
                            originCell.setUserObject("traceInfo", JSONUtils.toString(traceInfo));
                            String originValue = "";
                            EventTypeEnum eventType = traceInfo.getEventType();
                            if (eventType != null){
                                originValue = eventType.getEventName();
                            }
                            // originValue为空时记录日志
                            if (StringUtils.isBlank(originValue)) {
                                logger.info("originValue is null! traceId : {}", traceInfo.getTraceId());
                            }
                            originCell.setValue(originValue);
                            cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(idRowNum, 1, originValue));
                            //添加超链接坐标
                            hyperlinkSet.add(idRowNum);
                            originCell.setUserObject("isHyperLink","true");
                        }
                    }
                }
            } catch (Exception e) {
                // Unlike the OLAP path, a batch failure shows its notification every time, and
                // rows already written before the exception keep their values.
                logger.error("DataTraceFormPlguin relationQueryData error", e);
                //查询报错时关闭进度条
                ctx.getView().hideLoading();
                ctx.getView().showErrorNotification(e.getMessage());
            }
            // 其他情况按单元格查询
        } else {
            Cell originCell = sheet.getCell(rowNum, 1);
            String originValue = "";
            if (isDyn) {
                originValue = ResManager.loadKDString("动态计算", "AbstractDataTraceFormStrategy_1", "epm-emr-business");
            } else {
                Long bizModelId = ctx.getBizModelId();
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(ctx.getModelId());
                BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
                Map<String, String> resultMap;
                if (bizModel.isExtMultiModel()) {
                    // Collectors.toMap rejects null values, so null or null-like members become
                    // the literal "NULL" instead of being dropped; dates are converted to the OLAP
                    // format.
                    resultMap = filterMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                        String key = entry.getKey();
                        Map<String, String> dimFieldMap = allDimFieldMap.get(key);
                        // 日期类型需转换为olap日期格式
                        Object value = entry.getValue();
                        if (value == null || "NULL".equals(value) || DataTraceFormPluginHelper.isValueNull(value)) {
                            return "NULL";
                        }
                        if (dimFieldMap != null && BizModelErDataTypeEnum.DATETIME.getCode().equals(dimFieldMap.get("datatype"))) {
                            if (value instanceof Date) {
                                return OlapDateUtils.parseOlapDate((Date) value);
                            } else if (value instanceof String) {
                                return OlapDateUtils.getOlapDateString((String) value);
                            } else if (value instanceof Long){
                                Date date = new Date((Long) value);
                                return OlapDateUtils.parseOlapDate(date);
                            } else{
                                return value.toString();
                            }
                        } else {
                            return value.toString();
                        }
                    }));
                } else {
                    // Outside the extended multi-model, null members are dropped rather than
                    // mapped, which also keeps toMap from failing on null values.
                    resultMap = filterMemberMap.entrySet().stream().filter(entry -> entry.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()));
                }

                try {
                    // Falls back to the model's default Period view when no view id was given; the
                    // short overload passes 0L.
                    if (IDUtils.isNull(periodViewId)) {
                        periodViewId = EpbsModelCacheHelper.get(ctx.getModelId()).getDefaultView(DimTypeEnum.Period.name()).getId();
                    }
                    // With no cube, or no trace found, originValue stays an empty string, but the
                    // row is still marked as a hyperlink below.
                    if (bizModel.getCube() != null) {
                        TraceInfo traceInfo = DataTraceHelper.getOlapTraceInfo(ctx.getModelId(), bizModel.getCube(), resultMap, periodViewId);
                        if (traceInfo != null) {
                            originCell.setUserObject("traceInfo", JSONUtils.toString(traceInfo));
                            EventTypeEnum eventType = traceInfo.getEventType();
                            if (eventType != null) {
                                originValue = eventType.getEventName();
                            }
                            // originValue为空时记录日志
                            if (StringUtils.isBlank(originValue)) {
                                logger.info("originValue is null! traceId : {}", traceInfo.getTraceId());
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("DataTraceFormPlguin olapQueryData error", e);
                    //如果olap查询后报错,关闭进度条
                    ctx.getView().hideLoading();
                    // The flag is stored as the string "true"; a missing entry parses as false, so
                    // only the first failure on this thread shows an error.
                    boolean isShowErrorTip = Boolean.parseBoolean((String) ThreadCache.get(ALERDAY_SHOWERRORTIP));
                    if (!isShowErrorTip) {
                        ThreadCache.put(ALERDAY_SHOWERRORTIP, "true");
                        ctx.getView().showErrorNotification(e.getMessage());
                    }
                }
                //添加超链接坐标
                hyperlinkSet.add(rowNum);
                originCell.setUserObject("isHyperLink", "true");
            }
            originCell.setValue(originValue);
            // Uses the cell's own row for the client update, whereas the relational branch uses
            // the mapped row number.
            cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(originCell.getRow(), 1, originValue));
        }
    }


    /**
     * Inserts insertRowCount empty rows directly below rowNumber, both in the server sheet and,
     * through the client invoker, in the spread control.
     */
    protected void insertSpaceRow(int rowNumber, int insertRowCount, ISheet sheet) {
        // 插入并返回插入行的行号
        Map<String,Object> map = new LinkedHashMap<>(16);
        map.put("status",true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertRowCount);
        int insertRowNumber = rowNumber + 1;
        // Each iteration inserts at the same index, so new rows stack under rowNumber, and the
        // list sent to the client repeats that index insertRowCount times (count 2 after row 5
        // gives [6, 6]).
        for (int j = 0; j < insertRowCount; j++) {
            insertRowNumbers.add(insertRowNumber);
            sheet.insertRow(insertRowNumber);
        }
        map.put("data",insertRowNumbers);
        SpreadClientInvoker.invokeInsertRow(ctx.getClientViewProxy(), ctx.getSpreadKey(), map);
    }

    /**
     * 	根据所选数据构建数据溯源参数,仅需选中的过滤成员及公共成员
     */
    protected Map<String, Object> buildCurFilterMemberMap(List<String> commonkeyList,Map<String, Object> singleMap) {
        Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
        Map<String, Object> curFilterMemberMap = new HashMap<>(16);
        // Takes the union of the context filter keys and the common keys, without duplicates,
        // minus the not-filtered numbers. In the extended multi-model, metric fields are also
        // dropped. Values come from singleMap and may be null when a key is absent there.
        Stream.concat(ctx.getFilterMemberMap().keySet().stream(), commonkeyList.stream()).distinct()
                .filter(key -> !notFilterNumbers.contains(key))
                .filter(key -> !ctx.isExtMultiModel() || !DataTraceFormPluginHelper.fieldIsMetric(allDimFieldMap, key))
                .forEach(key -> curFilterMemberMap.put(key, singleMap.get(key)));
        if (ctx.isExtMultiModel()) {
            // The single Metric entry replaces the removed metric fields, using the sheet's metric
            // number.
            curFilterMemberMap.put("Metric", DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
        }
        return curFilterMemberMap;
    }

    /**
     * Walks up the chain of expanded parents through each cell's serialized parentCellPos, adding
     * or subtracting newOpenCount on every ancestor's openCount. It stops after updating the first
     * ancestor that has no openParent marker itself.
     */
    protected void updateDataTraceParenOpenRowCount(ISheet sheet, Cell cell, int newOpenCount, boolean isAdd) {
        String openParent =
                (String) cell.getUserObject("openParent");
        if(openParent != null){
            String parentCellPosStr = (String) cell.getUserObject("parentCellPos");
            // Deserialized as a (row, column) pair; a missing or unreadable position ends the walk
            // silently.
            Pair<Integer, Integer> posPair = (Pair<Integer, Integer>) ObjectSerialUtil.deSerializedBytes(parentCellPosStr);
            if(posPair != null){
                Cell tempCell = sheet.getCell(posPair.p1, posPair.p2);
                if(tempCell != null){
                    if(tempCell.getUserObject("openParent") != null){
                        updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                        updateDataTraceParenOpenRowCount(sheet,tempCell,newOpenCount, isAdd);
                    }else {
                        updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                    }
                }
            }
        }
    }

    /**
     * A missing openCount counts as 0. For example, openCount 4 with newOpenCount 3 becomes 7 when
     * adding and 1 when removing.
     */
    protected static void updateSingleParentOpenRowCount(int newOpenCount,
            Cell tempCell, boolean isAdd) {
        int oldOpenRowCount = 0;
        if(tempCell.getUserObject("openCount") != null) {
            oldOpenRowCount = (int) tempCell.getUserObject("openCount");
        }
        if(isAdd){
            tempCell.setUserObject("openCount", oldOpenRowCount + newOpenCount);
        }else {
            tempCell.setUserObject("openCount", oldOpenRowCount - newOpenCount);
        }
    }

    /**
     * 将通用成员的Map转化为FieldScope的Map
     */
    protected Map<String,FieldScope> getCommonFilterMapFromCommonMap(Map<String, Object> commonMemberMap) {
        // Non-FieldScope values are skipped; on a duplicate key the first value is kept.
        return commonMemberMap.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof FieldScope)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> (FieldScope) entry.getValue(),
                        (existing, replacement) -> existing)); // 保留第一个出现的键
    }

    /**
     * 将通用成员的List<Map>转化为List<FieldScope>的Map
     */
    protected Map<String,List<FieldScope>> getCommonFilterMapFromCommonMapList(List<Map<String, Object>> commonMemberMapList) {
        Map<String, List<FieldScope>> result = new LinkedHashMap<>();
        Set<String> filterSet = new HashSet<>(16);
        // Deduplicates by key plus scope entries, so identical scopes under one key are kept once,
        // while different scopes for the same key accumulate in first-seen order.
        commonMemberMapList.forEach(map -> map.forEach((key, value) -> {
            if (value instanceof FieldScope) {
                if (filterSet.add(key + CondFilterHelper.transScopeEntries(((FieldScope) value).getScopes()))) {
                    result.computeIfAbsent(key, k -> new ArrayList<>()).add((FieldScope) value);
                }
            }
        }));
        return result;
    }

    /**
     * Allows helpers to be used without execute, for example when one strategy delegates to
     * another.
     */
    public void setCtx(DatatraceFormContext ctx) {
        this.ctx = ctx;
    }
    /**
     * 根据指标内容,格式化指标值
     */
    protected Object formatMerticValue(Object measureValue) {
        // BigDecimal drops trailing zeros (12.500 becomes 12.5, 100.0 becomes 1E+2); dates become
        // formatted strings.
        if (measureValue instanceof BigDecimal) {
            measureValue = ((BigDecimal) measureValue).stripTrailingZeros();
        } else if (measureValue instanceof Date) {
            measureValue = DateTimeUtils.format((Date) measureValue);
        }
        if (ctx.isRelationModelOrExtMultiModel()) {
            String metricNumber = DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet());
            Map<String, String> dimFieldMap = allDimFieldMap.get(metricNumber);
            // Only enum-typed metrics in relational or extended multi-models are turned into
            // display names; all other values return as formatted above.
            if (dimFieldMap != null && BizModelErDataTypeEnum.ENUMTP.getCode().equals(dimFieldMap.get("datatype"))) {
                return DataTraceFormPluginHelper.getEnumName(ctx.getModelId(), metricNumber, measureValue, dimFieldMap);
            }
        }
        return measureValue;
    }


    /**
     * 获取所选行的指标
     */
    protected DataTraceLinkParams.Measure getCurrentRowMeasure(int rowNum) {
        ISheet sheet = ctx.getSheet();
        Cell metricCell = sheet.getCell(rowNum, 0);
        // Column 0 of each row holds the metric cell with its serialized measure scope; a missing
        // scope yields whatever the JSON parser returns for null.
        FieldScope measureScope = JSONUtils.parse((String) metricCell.getUserObject("measureScope"), FieldScope.class);
        DataTraceLinkParams.Measure measure = new DataTraceLinkParams.Measure();
        measure.setMeasureNumber(DataTraceFormPluginHelper.getMetricNumber(sheet));
        measure.setFieldScope(measureScope);
        return measure;
    }


    /**
     * 将点击行中汇总条目的子项标记填充到插入行
     */
    protected void fillInsertRowsScopeChild(ISheet sheet,Integer clickColNum,Integer clickRowNum,int insertRowCount){
        // Scope columns start at column 3; the clicked column is skipped because its cell is the
        // one being expanded.
        for (int col = 3; col < sheet.getMaxColumnCount(); col++) {
            if (col == clickColNum) {
                continue;
            }
            Cell colCell = sheet.getCell(clickRowNum, col);
            if (colCell == null) {
                // Returns rather than continues, so the first missing cell ends the scan for all
                // later columns.
                return;
            }
            if (Boolean.parseBoolean((String) colCell.getUserObject("isScopeChild"))) {
                for (int i = 1; i <= insertRowCount; i++) {
                    Optional.ofNullable(sheet.getCell(clickRowNum + i, col)).ifPresent(scopeChildCell -> {
                        scopeChildCell.setUserObject("isScopeChild","true");
                        FieldScope scopeValue = JSONUtils.parse((String) colCell.getUserObject("scopeValue"), FieldScope.class);
                        if(scopeValue != null) {
                            // Inserted rows are detail children, so their copied scope is marked
                            // as not summed; each row gets its own parsed copy.
                            scopeValue.setSum(false);
                            scopeChildCell.setUserObject("scopeValue",JSONUtils.toString(scopeValue));
                        }
                    });

                }
            }
        }
    }

}
