/*
 * Checks and converts cell values entered into one data area of a report sheet.
 * getCrossCellDataVerifyResult splits the incoming cell maps: cells inside the area's range are
 * converted one by one through adjustCellValue, while the rest are grouped by float area and
 * header index. matchSingleFloatArea then resolves each float area's dimension inputs to member
 * ids through matchDimMember and clears the cells whose values found no member, while other fields
 * are converted by type. All outcomes accumulate in one shared DataVerifyResult. The relation
 * permission service, the member helper and the metric index map are each built on first use and
 * then reused.
 */
package kd.epm.emr.business.report.verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.report.service.ReportCellUpdateService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.FloatInfoHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 默认的校验策略
 */
public class DefaultVerificationStrategy implements VerificationStrategy {
    private ReportContext ctx;

    private ISheetManager sm;

    private IDataAreaSetting dsa;

    /**
     * Only stored and exposed through isClearData(); nothing in this class reads it.
     */
    private boolean isClearData;

    /**
     * Built on first use from the model id and the area's business model number; every field-list
     * getter below goes through it.
     */
    private RelationDataPermService raps;

    /**
     * Parsed once from the data area's range string; it decides which cells count as inside the
     * area and supplies the start row and column for index maps.
     */
    private RangeModel rangeModel;

    private BizModelMemberServiceHelper memberServiceHelper;

    /**
     * Cache of sheet row or column index to metric field number; it is built once and never
     * rebuilt, so later changes to the area setting are not seen.
     */
    private Map<Integer, String> index2MetricFieldMap;

    public DefaultVerificationStrategy(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa, boolean isClearData) {
        this.ctx = ctx;
        this.sm = sm;
        this.dsa = dsa;
        this.isClearData = isClearData;
        // dsa must not be null, because its range is read here.
        this.rangeModel = new RangeModel(dsa.getAreaRange());
    }

    public ReportContext getContext() {
        return ctx;
    }

    public ISheetManager getSm() {
        return sm;
    }

    public IDataAreaSetting getDsa() {
        return dsa;
    }

    public boolean isClearData() {
        return isClearData;
    }

    public RelationDataPermService getRelationDataPermService() {
        // Lazily created and then reused for the life of this strategy.
        if (this.raps == null) {
            this.raps = RelationDataPermService.getInstance(getContext().getModelId().longValue(), getDsa().getBizModelNum());
        }
        return this.raps;
    }

    public List<String> getUniqueCheckFields() {
        return getRelationDataPermService().getUniqueCheckFields();
    }

    public Set<String> getMetricFields() {
        return getRelationDataPermService().getMetricFields();
    }

    public Set<String> getMustInputFields() {
        return getRelationDataPermService().getMustInputFields();
    }

    public Map<String, Object> getAllFieldDefVals() {
        return getRelationDataPermService().getAllFieldDefVals();
    }

    public ISheet getEffectiveSheet() {
        return getSm().getSheet();
    }

    public RangeModel getRangeModel() {
        return this.rangeModel;
    }


    public BizModelMemberServiceHelper getMemberServiceHelper() {
    	// Same lazy pattern as the permission service, keyed by the same model id and business
    	// model number.
    	if (this.memberServiceHelper == null) {
    		this.memberServiceHelper = new BizModelMemberServiceHelper(getContext().getModelId().longValue(), getDsa().getBizModelNum());
    	}
    	
    	return this.memberServiceHelper;
    }

    // 默认实现的校验方法
    @Override
    public VerifyResult execute() {
        // Returns a new, empty result without inspecting any cell.
        return new VerifyResult();
    }

    @Override
	public DataVerifyResult verifyUpdateValues(List<Map<String, Object>> cellValues, boolean isNeedModify) {
        // Returns a new, empty result; cellValues and isNeedModify are not read.
        return new DataVerifyResult();
    }

    /**
     * 获取数值类型
     *
     * @param dimMap
     * @return
     */
    public MemberDataType getCellDataType(Map<String, String> dimMap) {
    	// Looks up the data type from a map of dimension numbers to members, as built by CellInfo.
    	return this.getMemberServiceHelper().getMemberDataType(dimMap);
    }

    /**
     * 获取单元格所对应维度和预算项信息
     *
     * @param r
     * @param c
     * @return
     */
    public CellInfo getCellInfo(int r, int c) {
        // A new CellInfo is built on every call; nothing is cached per cell.
        return new CellInfo(r, c, getSm(), getContext(), getDsa(), true);
    }

    /**
     * 根据类型校验或转换值
     *
     * @param cellValue
     * @param result
     * @param bizModelDim
     * @param isNeedModify
     */
    public void adjustCellValue(Map<String, Object> cellValue, DataVerifyResult result, IBizModelDim bizModelDim, boolean isNeedModify) {
        // Converts the entered value according to the cell's kind and writes it back into the same
        // map. A change sets the modified flag, and an out-of-limit value or any exception sends
        // the map to the clear list along with a tip.
        Object uVal = ReportCellUpdateService.getValue(cellValue);
        try {
            int r = ReportCellUpdateService.getRow(cellValue);
            int c = ReportCellUpdateService.getCol(cellValue);
            // Passing false looks the cell up without creating it; the suppliers below hand over
            // getCell(r, c) instead whenever this returns null.
            Cell cell = getEffectiveSheet().getCell(r, c, false); // 只用来获取单元格类型
            // Stays null for a detail-template cell that is not a detail cell, and for a relation
            // cell with no metric dimension; the value is then written back unchanged and no limit
            // tip is added.
            Pair<Object, Boolean> pair = null;
            if (!getDsa().isRelation()) { // 处理明细模板
                CellInfo cellInfo = getCellInfo(r, c);
                if (cellInfo.isMDCell()) { // 是明细单元格
                    MemberDataType memberDataType = getCellDataType(cellInfo.getAllDimMemMap());
                    // pair.p1 holds the converted value and pair.p2 whether it stayed within the
                    // allowed limits.
                    pair = SpreadDataModelUtil.adjustMDValveFromCell(getContext().getModelId(), memberDataType, uVal, r, c);
                    uVal = SpreadDataModelUtil.getShowVal(pair.p1, () -> cell == null ? getEffectiveSheet().getCell(r, c) : cell);
                }
            } else if (bizModelDim != null){ // 处理关联模板
                // The dimension is cast to a field bean, so for relation areas callers must pass a
                // field-backed dimension; the area range string is sent along for the check.
                pair = SpreadDataModelUtil.adjustRelationValFromCell(getContext().getModelId(),
                        (BizModelFieldBean) bizModelDim,
                        uVal,
                        getRangeModel().toString(),
                        true,
                        true);
                uVal = SpreadDataModelUtil.getShowVal(pair.p1, () -> cell == null ? getEffectiveSheet().getCell(r, c) : cell);
            }
            // 更新值
            ReportCellUpdateService.putValue(cellValue, uVal);
            // 没有被修改的 并且更改的数值与当前数值不同 需要更新状态
            if(isNeedModify && !result.isModified() && !ReportCellUpdateService.compareObject(r, c, getEffectiveSheet(), uVal)) {
                result.setModified(true);
            }
            // A limit failure keeps the converted value in the map but also queues the map for
            // clearing, with a localized tip that names the value.
            if (pair != null && !pair.p2) { // 处理校验结果
                result.getClearCellValues().add(cellValue);
                result.getTips().add(ResManager.loadKDString("超过限制数值【%s】。", "MDDataHandlerServiceImpl_5", "epm-emr-formplugin", uVal));
            }
        } catch (Exception e) {
            // Any failure, including a failed cast or lookup, turns into a tip plus a clear entry
            // instead of propagating to the caller.
            result.getTips().add(e.getMessage());
            result.getClearCellValues().add(cellValue);
        }
    }

    /**
     * 根据行列方向分组相应的headerInfoMap
     *
     * @param isRow true 获取行方向 false 获取列方向
     * @param start 字段或维度所对应起始索引
     */
    public Map<Integer, IHeaderInfo> groupIndex2HeaderInfoMap(boolean isRow, int start) {
        // Keys are start plus header position. For example, start 3 with row headers [A, B] gives
        // {3: A, 4: B}; column headers are used when isRow is false.
        Map<Integer, IHeaderInfo> col2FieldMap = new HashMap<>(16);
        List<IHeaderInfo> headerInfos = isRow ? getDsa().getRowHeaders() : getDsa().getColHeaders();
        for (int i = 0; i < headerInfos.size(); i++) {
            col2FieldMap.put(start + i, headerInfos.get(i));
        }
        return col2FieldMap;
    }

    /**
     * 匹配维度单元格值对应成员ID
     *
     * @param inputValues 需要匹配的成员值
     * @param fieldNum 维度字段编码
     * @param result 校验结果
     * @param entry
     */
    public void matchDimMember(DataVerifyResult result, IPageDimensionEntry entry, String fieldNum, Set<Object> inputValues) {
        IBizModelDim bizModelDim = getBizModelDim(fieldNum);
        // Inputs are compared as text, so 12 and "12" collapse into one entry; null inputs are
        // dropped.
        Set<String> stringValues = new HashSet<>(inputValues.size());
        for (Object value : inputValues) {
            if (value != null) {
                stringValues.add(value + "");
            }
        }
        Collection<DynamicObject> docs = SpreadMemberHelper.loadFloatDimFieldData(entry, bizModelDim, getContext(), stringValues);
        // When nothing loads, no entry is stored for fieldNum, and filterInvalidCellValues will
        // then clear every cell of that field.
        if (CollectionUtils.isNotEmpty(docs)) {
            Map<String, List<DynamicObject>> number2DocMap = new HashMap<>(16);
            Map<String, List<DynamicObject>> name2DocMap = new HashMap<>(16);
            for (DynamicObject dyo : docs) {
                // Members are indexed by number and by name separately, so an input matches if it
                // equals either one.
                number2DocMap.computeIfAbsent(dyo.getString("number"), k -> new ArrayList<>(16)).add(dyo);
                name2DocMap.computeIfAbsent(dyo.getString("name"), k -> new ArrayList<>(16)).add(dyo);
            }

            stringValues.forEach(v -> {
                // The set merges number and name hits, so a member found both ways is counted
                // once.
                Set<DynamicObject> dynamicObjects = new HashSet<>(16);
                List<DynamicObject> numDyos = number2DocMap.get(v);
                List<DynamicObject> nameDyos = name2DocMap.get(v);
                if (numDyos != null) {
                    dynamicObjects.addAll(numDyos);
                }
                if (nameDyos != null) {
                    dynamicObjects.addAll(nameDyos);
                }
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    DynamicObject dynamicObject = dynamicObjects.iterator().next();
                    if (dynamicObjects.size() > 1) {
                        // An input that hits members with different numbers, such as one member's
                        // number and another's name, is left unresolved and gets no entry.
                        if (dynamicObjects.stream().map(e -> e.getString("number")).distinct().count() > 1) { // 成员number不同
                            return;
                        }
                        // 多条记录编码相同时，优先匹配非共享记录，若均为共享，使用第一条
                        Optional<DynamicObject> optional = dynamicObjects.stream().filter(e -> !MemberRefTypeEnum.SHARE.getValue().equals(e.getString("reftype"))).findFirst();
                        if (optional.isPresent()) {
                            dynamicObject = optional.get();
                        }
                    }
                    // The map lives in result, so matches from earlier float areas with the same
                    // field number stay visible to later ones.
                    result.getDimFieldMemMap().computeIfAbsent(fieldNum, k -> new HashMap<>(16)).put(v, dynamicObject.getLong("id"));
                }
            });
        }
    }

    public Map<Integer, String> groupIndex2MetricFieldMap() {
        // Built once; it stays empty for detail areas, for relation areas in list mode, and when
        // no metric header exists.
        if (this.index2MetricFieldMap == null) {
            index2MetricFieldMap = new HashMap<>(16);
            if (this.dsa.isRelation() && !this.dsa.isRelationListMode()) {

                Optional<IHeaderInfo> optional = this.dsa.getMetricHeaderInfo();
                if (optional.isPresent()) {
                    boolean metricInRow = getDsa().getRelationAreaInfo().isMetricInRow();
                    // With metrics in rows the keys start at the area's first row, otherwise at
                    // its first column. For example, Y_start 5 with header objects [m1, null, m3]
                    // gives {5: m1, 7: m3}.
                    int start = metricInRow ? getRangeModel().getY_start() : getRangeModel().getX_start();
                    IHeaderInfo headerInfo = optional.get();
                    for (int i = 0; i < headerInfo.getHeaderObjects().size(); i++) {
                        IHeaderObject ho = headerInfo.getHeaderObjects().get(i);
                        // Null or blank header objects leave a gap in the indexes rather than
                        // shifting later metrics.
                        if (ho != null && StringUtils.isNotBlank(ho.getNumber())) {
                            index2MetricFieldMap.put(start + i, ho.getNumber());
                        }
                    }

                }
            }
        }

        return this.index2MetricFieldMap;
    }

    public IBizModelDim getBizModelDim(String fieldNum) {
        return getRelationDataPermService().getModelBean().getBizModelDim(fieldNum);
    }

    public IBizModelDim getMetricBizModelDim(int r, int c) {
        // Returns null when no metric map exists or the cell's row, for metrics in rows, or
        // column, otherwise, has no metric, so adjustCellValue leaves relation cells unconverted.
        Map<Integer, String> metricFieldMap = groupIndex2MetricFieldMap();
        IBizModelDim bizModelDim = null;
        if (MapUtils.isNotEmpty(metricFieldMap)) {
            boolean metricInRow = getDsa().getRelationAreaInfo().isMetricInRow();
            String metricNum = metricFieldMap.get(metricInRow ? r : c);
            if (metricNum != null) {
                bizModelDim = getBizModelDim(metricNum);
            }
        }

        return bizModelDim;
    }

    public DataVerifyResult getCrossCellDataVerifyResult(List<Map<String, Object>> cellValues, boolean isNeedModify, DataVerifyResult result) {
        // An empty or null list returns the passed result unchanged.
        if (CollectionUtils.isNotEmpty(cellValues)) {
            boolean isRowFloat = getDsa().hasFloat(true);
            RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
            // A row float indexes its cells by the first row, a column float by the first column;
            // this start only feeds the float-area membership check.
            int start = isRowFloat ? dataRangeModel.getY_start() : dataRangeModel.getX_start();
            Map<IFloatInfo, Map<Integer, Set<Object>>> floatInfoFieldValMap = new HashMap<>(16);
            Map<IFloatInfo, Map<Integer, List<Map<String, Object>>>> floatDimMemValMap = new HashMap<>(16);
            IFloatInfo lastFloatInfo = null;
            for (Map<String, Object> m : cellValues) {
                int r = ReportCellUpdateService.getRow(m);
                int c = ReportCellUpdateService.getCol(m);
                // Cells inside the area range go straight to type conversion, while everything
                // outside is treated as belonging to a float area.
                if (getRangeModel().checkIsInArea(r, c)) { // 在数据区区域 调用通用校验方法
                    adjustCellValue(m, result, getMetricBizModelDim(r, c), isNeedModify);
                }else {
                    // The last float area is reused while consecutive cells stay inside it, so
                    // lists ordered by area need fewer lookups.
                    if (lastFloatInfo == null) {
                        lastFloatInfo = FloatInfoHelper.getFloatInfo(getDsa(), isRowFloat, r, c, true);
                    } else {
                        if (!FloatInfoHelper.isInFloatArea(lastFloatInfo, isRowFloat, r, c, start)) {
                            lastFloatInfo = FloatInfoHelper.getFloatInfo(getDsa(), isRowFloat, r, c, true);
                        }
                    }
                    // 需要把同一个浮动区域的数据放在一起处理
                    floatDimMemValMap.computeIfAbsent(lastFloatInfo, k -> new HashMap<>())
                            .computeIfAbsent((isRowFloat ? c : r), k -> new ArrayList<>()).add(m);
                    // 仅对浮动浮动单元格预算项/维度/临时维度过滤
                    floatInfoFieldValMap.computeIfAbsent(lastFloatInfo, k -> new HashMap<>())
                            .computeIfAbsent((isRowFloat ? c : r), k -> new HashSet<>()).add(ReportCellUpdateService.getValue(m));
                }
            }

            // Both maps receive entries for the same cells, so they are filled or empty together.
            if (MapUtils.isNotEmpty(floatDimMemValMap) && MapUtils.isNotEmpty(floatInfoFieldValMap)) {
                floatDimMemValMap.forEach((k, v) -> {
                    Map<Integer, Set<Object>> fieldValMap = floatInfoFieldValMap.get(k);
                    if (fieldValMap != null) {
                        matchSingleFloatArea(k, result, isRowFloat, fieldValMap, v, isNeedModify);
                    }
                });
            }
        }
        return result;
    }

    public void matchSingleFloatArea(IFloatInfo floatInfo, DataVerifyResult result, boolean isRowFloat,
                                     Map<Integer, Set<Object>> fieldValMap, Map<Integer, List<Map<String, Object>>> floatDimMemValues, boolean isNeedModify) {
        // Header indexes start at the float's other-direction start, so they line up with the
        // column or row keys built by the caller.
        QuickFloatBean qfb = new QuickFloatBean(getDsa(), floatInfo);
        Map<Integer, IHeaderInfo> headerInfoMap = groupIndex2HeaderInfoMap(isRowFloat, qfb.getOtherFStart());
        // Scope settings are keyed by dimension number, which lets a dimension header find its
        // member range.
        Map<String, IScopeInfo> scopeInfoMap = qfb.getFloatInfo().groupFloatDimSetting();
        fieldValMap.forEach((k, v) -> {
            IHeaderInfo headerInfo = headerInfoMap.get(k);
            List<Map<String, Object>> mapList = floatDimMemValues.get(k);
            // Property fields, unknown indexes and indexes with no cell maps are skipped.
            if (headerInfo == null || headerInfo.isProperty() || CollectionUtils.isEmpty(mapList)) { // 属性字段、值为空不处理
                return;
            }
            if (headerInfo.isDimension()) { // 维度字段
                IScopeInfo scopeInfo = scopeInfoMap.get(headerInfo.getNumber());
                if (scopeInfo != null) { // 找到维度设置关联行
                    // Members are matched only when the float has a scope for this dimension.
                    // Without one, the filter below still runs and clears every cell whose value
                    // no earlier area matched for the same field.
                    matchDimMember(result, scopeInfo.getRowColDimensionEntry(), headerInfo.getNumber(), v);
                }
                filterInvalidCellValues(result, headerInfo.getNumber(), mapList); // 过滤非法成员
            } else {
                // Non-dimension fields are converted by type, just as cells inside the area are.
                IBizModelDim bizModelDim = getBizModelDim(headerInfo.getNumber());
                mapList.forEach(m -> adjustCellValue(m, result, bizModelDim, isNeedModify));
            }
        });
    }

    public void filterInvalidCellValues(DataVerifyResult result, String fieldNum, List<Map<String, Object>> cellValues) {
        // The map is read once, so it reflects whatever matchDimMember stored before this call.
        Map<String, Long> dimMemMap = result.getDimFieldMemMap().get(fieldNum);
        cellValues.forEach(m -> {
            // A cell is cleared when its field has no matches at all or its value, as text, has none.
            Object value = ReportCellUpdateService.getValue(m);
            if (dimMemMap == null || value == null || dimMemMap.get(value + "") == null) {
                result.getClearCellValues().add(m);
            }
        });
    }
}
