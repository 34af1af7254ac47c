/*
 * Decides which report cells hold enum values and marks or clears their F7 or drop-down list style
 * on the spreadsheet. getEnumBean and getEnumValues serve a single-cell lookup: they resolve the
 * cell's enum and return its values, filtered by the typed text. loadEnumStyleCellForReport walks
 * every area setting, sends relation areas to list or pivot handling and scans the cells of other
 * areas. It collects enum cells into a map keyed by select type, which mergeRangeCommand turns
 * into merged range commands. markEnumStyleCellForReport repeats that work for a row or column
 * that was just inserted. Both batch entry points turn batching on first and call startToInvoke
 * last, so the commands queued by the helpers are sent together.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.emr.common.util.CellColorRangeUtils;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Holds no state; every member is static, and the only cache used is the per-thread select-type
 * cache in getEnumSelectTypeEnum.
 */
public class ReportEnumCellService {
    /**
     * Resolves the cell at row r, column c in one of three ways: through its member data type for
     * an MD cell, through the field of a relation cell, or through float cell info for any other
     * cell. isComplete records whether the cell resolved at all, and that decides which error
     * message is thrown.
     */
    public static EnumBean getEnumBean(ISheetManager sm, ReportContext context, int r, int c) {
        CellInfo cellInfo = new CellInfo(r, c, sm, context, true);
        long enumId = 0;
        boolean isComplete = false;
        if (cellInfo.isMDCell()) {
            MemberDataType dataType = MemberDataTypeHelper.getMemberDataType(context.getModelId(),
                        cellInfo.getAllDimMemMap(), cellInfo.getAreaSetting().getBizModelNum());
            if (MemberDataTypeEnum.ENUMTP == dataType.getMemberDataTypeEnum()) {
                // 维度为枚举
                enumId = LongUtil.toLong(dataType.getEnumId());
            }
            // This is set even when the data type is not an enum, so a resolved MD cell that is
            // not an enum gets the "no enum items" error rather than the invalid-cell error.
            isComplete = true;
        } else {
            String fieldNum;
            IDataAreaSetting dsa;
            if (cellInfo.isRelation()) {
                fieldNum = cellInfo.getFieldNum();
                dsa = cellInfo.getAreaSetting();
            } else {
                // 浮动成员反查
                FloatCellInfo floatCellInfo = sm.getFloatCellInfo(r, c);
                fieldNum = floatCellInfo != null ? floatCellInfo.getFieldNum() : null;
                dsa = floatCellInfo != null ? floatCellInfo.getIDataAreaSetting() : null;
            }
            if (StringUtils.isNotBlank(fieldNum) && dsa != null) {
                isComplete = true;
                String bizModelNum = dsa.getBizModelNum();
                BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(context.getModelId(), bizModelNum, fieldNum);
                // Only an ENUMTP field supplies an enum id; any other field type leaves enumId at
                // 0.
                if (rfb.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    enumId = rfb.getEnumId();
                }
            }
        }

        // A zero id means no enum was found. A cell that resolved but is not an enum gets "no enum
        // items", and a cell that never resolved to a dimension combination gets "select a valid
        // cell".
        if (enumId == 0) {
            if (isComplete) {
                throw new KDBizException(ResManager.loadKDString("没有枚举项。", "AbstractReportProcessPlugin_24", "epm-emr-formplugin"));
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin"));
            }
        }
        // The enum comes from the model-level cache; a missing cache entry or a missing enum ends
        // in the exception below, which reports the id.
        EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(context.getModelId(), enumId);
        if (enumCache != null && enumCache.getEnum() != null) {
            return enumCache.getEnum();
        }
        throw new KDBizException(String.format("enum 【%s】 is not exit", enumId));
    }

    /**
     * Builds the lookup reply: "data" holds one row of [id as text, number, name] per kept value,
     * and "r" and "c" echo the requested cell back. Rows follow the iteration order of the id map.
     */
    public static Map<String, Object> getEnumValues(LookUpDataArgs args, EnumBean enumBean) {

        Map<String, Object> data = new HashMap<>(16);
        List<Object> arrs = new ArrayList<>(16);
        boolean allowDetail = enumBean.getAllowDetail();
        for (Map.Entry<Long, EnumValueBean> enumValueBeanEntry : enumBean.getEnumValueBeanByIdMap().entrySet()) {
            EnumValueBean enumVal = enumValueBeanEntry.getValue();
            // When the enum allows detail, only leaf values can be picked, so group (non-leaf)
            // values are left out of the list.
            if (allowDetail && !enumVal.getLeaf()) {
                continue;
            }
            // A blank search text keeps every value; otherwise the match is a case-sensitive
            // substring test on the name, so "East" matches "North East" but not "Northeast".
            if (StringUtils.isBlank(args.getValue()) || enumVal.getNameString().contains(args.getValue())) {
                List<Object> list = new ArrayList<>(16);
                list.add(String.valueOf(enumVal.getId()));
                list.add(enumVal.getNumber());
                list.add(enumVal.getNameString());
                arrs.add(list);
            }
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        return data;
    }

    /**
     * A null rangeModel means the whole sheet; otherwise the area is skipped when checkIsInArea
     * rejects it against the requested range.
     */
    private static void loadEnumStyleCellForRelation(ISheetManager sm,
                                                     SpreadEasyInvoker easyInvoker,
                                                     RangeModel rangeModel,
                                                     IDataAreaSetting dsa,
                                                     ReportContext context,
                                                     boolean isMark,
                                                     Map<String, List<String>> colorLockMap) {
        RangeModel dataRangeMode = new RangeModel(dsa.getAreaRange());
        if (rangeModel != null && !rangeModel.checkIsInArea(dataRangeMode)) {
            return;
        }
        // 列表 or 透视分析表
        if (dsa.isRelationListMode()) {
            // 列表
            loadEnumStyleCellForListTable(sm, easyInvoker, dsa, context, isMark, colorLockMap);
        } else {
            // 透视表
            loadEnumStyleCellForPivotTable(sm, easyInvoker, dsa, context, isMark, colorLockMap, rangeModel);
        }
    }

    /**
     * Returns enum-typed dimension fields keyed by field number, but only for relation or extended
     * multi models; any other model yields an empty map.
     */
    public static Map<String, BizModelFieldBean> getEnumFieldMap(BizModelBean bizModelBean) {
        Map<String, BizModelFieldBean> enumFiledMap = new HashMap<>(16);
        // 看是否有维度项为枚举的
        if (bizModelBean.isRelationModelOrExtMultiModel()) {
            bizModelBean.getBizModelDimMap().forEach((k, v) -> {
                if (IDUtils.isNotNull(v.getEnumId())) {
                    enumFiledMap.put(v.getNumber(), (BizModelFieldBean) v);
                }
            });
        }
        return enumFiledMap;
    }

    // 列表
    public static void loadEnumStyleCellForListTable(ISheetManager sm,
                                                      SpreadEasyInvoker easyInvoker,
                                                      IDataAreaSetting dsa,
                                                      ReportContext context,
                                                      boolean isMark,
                                                      Map<String, List<String>> colorLockMap) {
        // In list mode, the header at index i owns sheet column x_start + i. Property headers are
        // skipped but i still advances, so columns stay aligned; for example, with the area
        // starting at column 3, an enum header at index 2 styles column 5.
        RangeModel dataRangeMode = new RangeModel(dsa.getAreaRange());

        if (isMark) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(context.getModelId()).getBizModelByNum(dsa.getBizModelNum());
            for (int i = 0; i < dsa.getColHeaders().size(); i++) {
                IHeaderInfo headerInfo = dsa.getColHeaders().get(i);
                if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                    continue;
                }

                String col = headerInfo.getNumber();
                BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, col);
                if (rfb == null || BizModelErDataTypeEnum.ENUMTP != rfb.getDataType()) {
                    continue;
                }
                // 0 selects the F7 picker style and 1 selects the drop-down list style, matching
                // the codes used in mergeRangeCommand.
                int dst = getEnumSelectTypeEnum(context.getModelId(), rfb.getEnumId()) == EnumSelectTypeEnum.F7 ? 0 : 1;
                // Styles the whole column below the header in one call: rowSize rows, starting at
                // the area's first row, one column wide.
                easyInvoker.setF7TypeCell(
                        dataRangeMode.getY_start(),
                        dataRangeMode.getX_start() + i,
                        dataRangeMode.getRowSize(), 1, 0, dst
                );
                // Only the first-row cell of the column is flagged as enum; the clearing branch
                // below looks only at that row to find the columns to reset.
                CellUserObjectHelper.setEnumCell(sm.getSheet().getCell(dataRangeMode.getY_start(), dataRangeMode.getX_start() + i), true);

            }
        } else {
            // The row count is read before the range is cut to its first row, so each flagged
            // first-row cell resets its whole column. For example, with area rows 10–19, rowSize
            // is 10, the scan covers row 10, and the reset spans rows 10–19.
            int rowSize = dataRangeMode.getRowSize();
            dataRangeMode.setY_end(dataRangeMode.getY_start()); // 只识别第一行
            clearRangeCellEnumStyle(easyInvoker, sm, colorLockMap, dataRangeMode, rowSize);
        }
    }

    // 透视表
    public static void loadEnumStyleCellForPivotTable(ISheetManager sm,
                                               SpreadEasyInvoker easyInvoker,
                                               IDataAreaSetting dsa,
                                               ReportContext context,
                                               boolean isMark, Map<String, List<String>> colorLockMap,
                                               RangeModel rangeModel) {
        // Pivot styling depends on the relation area info, which supplies the metric list; without
        // it nothing is marked or cleared.
        RelationAreaInfo relationAreaInfo = dsa.getRelationAreaInfo();
        if (relationAreaInfo == null) {
            return;
        }

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(context.getModelId()).getBizModelByNum(dsa.getBizModelNum());
        // 维度项为枚举的
        Map<String, BizModelFieldBean> enumFiledMap = getEnumFieldMap(bizModelBean);
        // Fields listed among the area's viewpoint entries are dropped, so only the remaining enum
        // fields are styled on rows or columns.
        dsa.getAreaViewpointmembentry().forEach(v -> {
            enumFiledMap.remove(v.getNumber());
        });
        // 透视表，只标记整个分析表，沿用加载枚举的逻辑哈
        if (rangeModel != null && !new RangeModel(dsa.getAreaRange()).equals(rangeModel)) {
            return;
        }
        if (isMark) {
            if (MapUtils.isNotEmpty(enumFiledMap)) {
                // 1.行上的枚举
                loadRowOrColEnumStyleCellForReport(easyInvoker, sm, dsa, true, enumFiledMap);
                // 2.列上的枚举
                loadRowOrColEnumStyleCellForReport(easyInvoker, sm, dsa, false, enumFiledMap);
            }
        } else {

            // Clearing passes a null invoker, so each flagged cell is queued in colorLockMap under
            // an empty key. The later mergeRangeCommand then resets these cells, since unmarking
            // resets every key.
            FloatLogicHelper.getValRangeModels(dsa, null).forEach(rm -> {
                clearRangeCellEnumStyle(null, sm, colorLockMap, rm, 0);
            });
        }

    }

    /**
     * Only headers that are neither property headers nor dimension headers are styled. A metric
     * header styles one full row or column of the data area for each enum header object. Any other
     * header styles the float span of every float whose scope for that header floats.
     */
    public static void loadRowOrColEnumStyleCellForReport(SpreadEasyInvoker easyInvoker, ISheetManager sm,
                                                           IDataAreaSetting dsa, boolean isRow,
                                                           Map<String, BizModelFieldBean> enumFiledMap) {
        RelationAreaInfo relationAreaInfo = dsa.getRelationAreaInfo();
        RangeModel dataRangeMode = new RangeModel(dsa.getAreaRange());
        List<IHeaderInfo> headerInfos = isRow ? dsa.getRowHeaders() : dsa.getColHeaders();
        for (int j = 0; j < headerInfos.size(); j++) {
            IHeaderInfo headerInfo = headerInfos.get(j);
            if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                continue;
            }
            if (headerInfo.isDimension()) {
                continue;
            }
            if (headerInfo.isMetricField()) {
                // 是度量模型
                if (relationAreaInfo.getMetrics().stream().noneMatch(v -> enumFiledMap.get(v) != null)) {
                    continue;
                }
                for (int i = 0; i < headerInfo.getHeaderObjects().size(); i++) {
                    IHeaderObject ho = headerInfo.getHeaderObjects().get(i);
                    BizModelFieldBean rfb;
                    if (ho != null && StringUtils.isNotBlank(ho.getNumber()) &&
                    (rfb = enumFiledMap.get(ho.getNumber())) != null) {
                        // Copies the loop index so the lambda can capture an effectively final
                        // value.
                        int i1 = i;
                        setRangeCellEnumStyle(easyInvoker, sm, rfb, () -> {
                            RangeModel rangeModel;
                            if (isRow) {
                                // The RangeModel arguments are x start, x end, y start, y end. For
                                // example, with area columns 2–8 and rows 5–20, header object 1 in
                                // row mode covers columns 2–8 on row 6.
                                rangeModel = new RangeModel(dataRangeMode.getX_start(), dataRangeMode.getX_end(), dataRangeMode.getY_start() + i1, dataRangeMode.getY_start() + i1);
                            } else {
                                rangeModel = new RangeModel(dataRangeMode.getX_start() + i1, dataRangeMode.getX_start() + i1, dataRangeMode.getY_start(), dataRangeMode.getY_end());
                            }
                            return rangeModel;
                        });
                    }
                }
            } else {
                // 维度
                BizModelFieldBean rfb;
                List<IFloatInfo> floatInfos;
                if ((rfb = enumFiledMap.get(headerInfo.getNumber())) == null ||
                        !CollectionUtils.isNotEmpty(floatInfos = dsa.getFloatInfos(isRow))) {
                    continue;
                }
                for (IFloatInfo floatInfo : floatInfos) {
                    Map<String, IScopeInfo> scopeInfoMap = floatInfo.groupFloatDimSetting();
                    IScopeInfo scopeInfo;
                    // Only floats whose scope for this header is marked floating carry the enum
                    // values.
                    if ((scopeInfo = scopeInfoMap.get(headerInfo.getNumber())) == null || !scopeInfo.isFloat()) {
                        continue;
                    }
                    QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
                    // The header's fixed coordinate is the float's other-axis start plus the
                    // header index j.
                    int otherFStart = qfb.getOtherFStart() + j;
                    setRangeCellEnumStyle(easyInvoker, sm, rfb, () -> {
                        RangeModel rangeModel;
                        if (isRow) {
                            // For row headers the range is the single column otherFStart over rows
                            // start to end of the float; for column headers it is the single row
                            // otherFStart over columns start to end.
                            rangeModel = new RangeModel(otherFStart, otherFStart, qfb.getStart(),qfb.getEnd());
                        } else {
                            rangeModel = new RangeModel(qfb.getStart(), qfb.getEnd(), otherFStart, otherFStart);
                        }
                        return rangeModel;
                    });
                }
            }
        }

    }

    /**
     * The select type comes from the field's own model id. The range is built by the supplier,
     * then styled in one command, and every cell in it is flagged as enum.
     */
    public static void setRangeCellEnumStyle(SpreadEasyInvoker easyInvoker, ISheetManager sm, BizModelFieldBean rfb, Supplier<RangeModel> supplier) {
        int dst = getEnumSelectTypeEnum(rfb.getModeId(), rfb.getEnumId()) == EnumSelectTypeEnum.F7 ? 0 : 1;
        RangeModel rangeModel = supplier.get();
        easyInvoker.setF7TypeCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize(), rangeModel.getColSize(), 0, dst);
        sm.getSheet().iteratorRangeCells(rangeModel, true, cell -> CellUserObjectHelper.setEnumCell(cell, true));
    }

    /**
     * Only cells already flagged as enum are unflagged. With an invoker, each cell's style is
     * reset at once, rc rows tall and one column wide. Without one, the cell is queued under an
     * empty key so a later mergeRangeCommand resets it.
     */
    public static void clearRangeCellEnumStyle(SpreadEasyInvoker easyInvoker, ISheetManager sm, Map<String, List<String>> colorLockMap, RangeModel dataRangeMode, int rc) {
        sm.getSheet().iteratorRangeCells(dataRangeMode, cell -> {
            if (CellUserObjectHelper.isEnumCell(cell)) {
                CellUserObjectHelper.setEnumCell(cell, false);
                if (easyInvoker != null) {
                    easyInvoker.resetCellStyle(cell.getRow(), cell.getCol(), rc, 1);
                } else {
                    CellColorRangeUtils.addColorLockCell(colorLockMap, "", cell.getRow(), cell.getCol());
                }

            }
        });
    }

    /**
     * Memoized per thread under this key together with the model and enum ids, so a scan over many
     * cells reads the enum cache once per enum. Any select type other than F7's maps to COMBO.
     */
    public static EnumSelectTypeEnum getEnumSelectTypeEnum(long modelId, long enumId) {
        return (EnumSelectTypeEnum) EpbsThreadCache.get("getEnumSelectTypeEnum", modelId, enumId, () -> {
            EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, enumId);
            EnumBean enumBean = enumCache.getEnum();
            return EnumSelectTypeEnum.F7.getType().equals(enumBean.getSelectType()) ? EnumSelectTypeEnum.F7 : EnumSelectTypeEnum.COMBO;// 1-下拉,0-F7
        });
    }

    public static void loadEnumStyleCellForReport(SpreadEasyInvoker easyInvoker,
                                                   ISheetManager sm,
                                                   ReportContext context,
                                                   RangeModel rangeModel,
                                                   boolean isMark, boolean isFromFloat) {
        // Batching is on, so the commands queued below are held until startToInvoke at the end.
        easyInvoker.setBatch(true);
        // The key is the select-type code and the value is the list of cell positions; cells
        // sharing a key get the same style and can be merged into ranges.
        Map<String, List<String>> colorLockMap = new HashMap<>(16);// K 样式（颜色 和锁定动作都一样可以合并）
        //遍历所有的区域设置
        sm.getAreaRanges().forEach(m -> {

            // Query tables are never marked or cleared.
            if (FloatLogicHelper.isQueryTable4Report(m, context.getModelId())) {
                return;
            }
            //需要切换报表上下文
            TranNumberHelper.updateReportContext(sm, m, context);
            // Relation areas use field metadata rather than member data types and are handled in
            // full by the relation path.
            if (m.isRelation()) {
                loadEnumStyleCellForRelation(sm, easyInvoker, rangeModel, m, context,
                        isMark, colorLockMap);
                return;
            }
            RangeModel dataRangeMode = new RangeModel(m.getAreaRange());
            if(rangeModel != null && !rangeModel.checkIsInArea(dataRangeMode)){
                return;
            }

            // These buffers are reused and cleared for each row to avoid allocating them again per
            // row.
            Map<String, IHeaderObject> headerInfoMap = new HashMap<>(16);
            List<String> members = new ArrayList<>(16);
            List<String> rowDims = m.getRowdims();
            // yStart turns the sheet row into an offset within the row headers.
            int yStart = dataRangeMode.getY_start();
            for (int y = dataRangeMode.getY_start(); y <= dataRangeMode.getY_end(); y++) {
                if(rangeModel != null && !rangeModel.isRowInArea(y)){
                    continue;
                }

                // When marking, a row's headers must resolve to one member per row dimension; a
                // row with a shorter combination cannot map to a member type and is skipped.
                if (isMark) {
                    headerInfoMap.clear();
                    members.clear();
                    ReportMDDataHelper.fillHeaderObject(m.getRowHeaders(), y - yStart, headerInfoMap);
                    TranNumberHelper.fillCombineKeys(members, headerInfoMap, rowDims, context, true);
                    if (rowDims.size() != members.size()) {
                        continue;
                    }
                }
                for (int x = dataRangeMode.getX_start(); x <= dataRangeMode.getX_end(); x++) {
                    if(rangeModel != null && !rangeModel.isColInArea(x)){
                        continue;
                    }
                    boolean isEnum = false;
                    Cell cell;
                    // COMBO is the default; when unmarking, the type only groups cells for reset,
                    // so it is never looked up.
                    EnumSelectTypeEnum enumSelectTypeEnum = EnumSelectTypeEnum.COMBO;
                    MemberDataType memberDataType;
                    if (isMark) {
                        CellInfo cellInfo = new CellInfo(y, x, sm, context, true);
                        memberDataType = null;
                        if (cellInfo.isMDCell()) {
                            // 1.获取成员类型
                            memberDataType = MemberDataTypeHelper.getMemberDataType(context.getModelId(),
                                    cellInfo.getAllDimMemMap(), m.getBizModelNum());
                            isEnum = MemberDataTypeEnum.ENUMTP == memberDataType.getMemberDataTypeEnum();
                            if (isEnum) {
                                // F7:0   文本列表:1
                                enumSelectTypeEnum = getEnumSelectTypeEnum(context.getModelId(), memberDataType.getEnumId());// 1-下拉,0-F7
                            }
                        }

                        cell = sm.getSheet().getCell(y, x, isEnum);
                        // Float-triggered loads check each non-blank existing value against the
                        // member data type.
                        if (isFromFloat && memberDataType != null && cell != null && cell.getValue() != null && StringUtils.isNotBlank(cell.getValue().toString())) {
                            // Catching Throwable means any failure to match a member clears the
                            // value in both the model and the sheet. It also sets the "mdtft"
                            // thread-cache flag, which is described as one-time.
                            try {
                                SpreadDataModelUtil.adjustMDValveFromCell(context.getModelId(), memberDataType, cell.getValue(), y, x);
                            } catch (Throwable e) {
                                // 成员与枚举配对失败，清除该值
                                cell.setValue(null);
                                easyInvoker.updataValue(y, x, null);
                                // 是否取该上下文，一次性
                                ThreadCache.put("mdtft", true);
                            }

                        }

                    } else {
                        // When unmarking, only cells already flagged as enum are collected.
                        cell = sm.getSheet().getCell(y, x, false);
                        isEnum = CellUserObjectHelper.isEnumCell(cell);

                    }
                    if (isEnum) {
                        CellColorRangeUtils.addColorLockCell(colorLockMap, enumSelectTypeEnum.getType(), y, x );
                        // Passing isMark sets the enum flag when marking and clears it when
                        // unmarking.
                        CellUserObjectHelper.setEnumCell(cell, isMark);
                    }
                }
            }
        });

        //合并区域操作
        mergeRangeCommand(colorLockMap, easyInvoker, isMark);
        // Sends every command queued during the scan and the merge.
        easyInvoker.startToInvoke();
    }

    /**
     * Each key's positions are merged into rectangles. Marking applies the F7 style when the key
     * equals F7's type, ignoring case, and the list style otherwise. Unmarking resets the style of
     * every rectangle whatever its key. An empty map sends nothing.
     */
    private static void mergeRangeCommand(Map<String, List<String>> colorLockMap, SpreadEasyInvoker invoker, boolean isMark) {
        if (MapUtils.isNotEmpty(colorLockMap)) {
            colorLockMap.forEach((k, v) -> {
                boolean isF7StyleEnum = EnumSelectTypeEnum.F7.getType().equalsIgnoreCase(k);
                CellColorRangeUtils.mergeCell(v).forEach(cellRange -> {
                    if (isMark) {
                        invoker.setF7TypeCell(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), 0, isF7StyleEnum ? 0 : 1);
                    } else {
                        invoker.resetCellStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc());
                    }
                });
            });
        }
    }

    /**
     * description: 标记枚举样式单元格
     * @return: void
     */
    public static void markEnumStyleCellForReport(ReportContext context, AskExcuteInfo askExcuteInfo,
            SpreadEasyInvoker easyInvoker, ISheetManager sm, boolean isMark) {
        // Deletions are ignored and so are sheets without float areas; only insert operations go
        // on to restyle the new row or column.
        if (RowColExcuteEnum.DELETECOL == askExcuteInfo.getMethod()
                || RowColExcuteEnum.DELETEROW == askExcuteInfo.getMethod()) {
            return;
        }
        if (!sm.hasFloatAreaRange()) {
            return;
        }
        int index;
        // Without batch data, the position is the first operation entry, or the smallest entry
        // when isCon is set; the list is copied before sorting so the request data is not
        // reordered. For example, [7, 4, 5] with isCon gives 4.
        if (askExcuteInfo.getBatchOperationData().isEmpty()) {
            List<Integer> datas = new ArrayList<>(askExcuteInfo.getOperationdata());
            if (askExcuteInfo.isCon()) {
                Collections.sort(datas);
            }
            index = datas.get(0);
        } else {
            // With batch data, the first batch operation's position is used.
            index = askExcuteInfo.getBatchOperationData().getBatchOperateInfos().get(0).getOprtPosition();
        }
        easyInvoker.setBatch(true);

        // 插入行
        boolean isRow = RowColExcuteEnum.INSERTROW == askExcuteInfo.getMethod();
        Map<String, List<String>> colorLockMap = new HashMap<>(16);
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {
            // 关联区域直接过滤
            if (dsa.isRelation() || DataAreaUsageEnum.QUERY == dsa.getUsage()) {
                continue;
            }
            RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
            // For a row insert this requires the index to lie within the area's rows, and for a
            // column insert within its columns.
            if ((!isRow || rangeModel.isRowInArea(index)) && (isRow || rangeModel.isColInArea(index))) {
                int start = isRow ? rangeModel.getY_start() : rangeModel.getX_start();
                // The float is looked up by the index's offset from the area start along the
                // insert direction.
                IFloatInfo floatInfo = dsa.getFloatInfo(index - start, isRow);
                if (floatInfo != null) {
                    QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
                    // 所有的单元格枚举都需要标记处理
                    Cell cell;
                    // Walks the float's span on the other axis; for a row insert each cell is
                    // (index, i), and for a column insert it is (i, index).
                    for (int i = qfb.getOtherStart(); i <= qfb.getOtherEnd(); i++) {
                        cell = sm.getSheet().getCell(isRow ? index : i, isRow ? i : index, false);
                        // Only cells already flagged as enum are re-queued, and their select type
                        // is found again from the member type.
                        if (CellUserObjectHelper.isEnumCell(cell)) {
                            CellInfo cellInfo = new CellInfo(cell.getRow(), cell.getCol(), sm, context, true);
                            EnumSelectTypeEnum enumSelectTypeEnum = EnumSelectTypeEnum.COMBO;
                            if (cellInfo.isMDCell()) {
                                // 1.获取成员类型
                                MemberDataType memberDataType = MemberDataTypeHelper.getMemberDataType(context.getModelId(),
                                        cellInfo.getAllDimMemMap(), dsa.getBizModelNum());
                                // The enum id, not the data-type enum, decides here whether to
                                // look up the select type; MD cells without an id stay COMBO.
                                if (IDUtils.isNotNull(memberDataType.getEnumId())) {
                                    // F7:0   文本列表:1
                                    enumSelectTypeEnum = getEnumSelectTypeEnum(context.getModelId(), memberDataType.getEnumId());
                                }
                            }
                            CellColorRangeUtils.addColorLockCell(colorLockMap, enumSelectTypeEnum.getType(), cell.getRow(), cell.getCol());
                        }
                    }
                }
                // Stops after the first area that contains the index, whether or not a float was
                // found there.
                break;
            }
        }
        //合并区域操作
        mergeRangeCommand(colorLockMap, easyInvoker, isMark);
        easyInvoker.startToInvoke();
    }

}
