/*
 * Supports floating rows and columns in report data areas. It groups and sorts query rows by
 * member keys, builds insert and delete requests, and finds floating rows or columns that are
 * repeated, incomplete or empty. It also converts member ids and scope settings into display
 * members and QFilter conditions, and works out which cells to lock after an insert. One state is
 * shared through ThreadCache under two keys: getAskExcuteInfo with an area stores the matched area
 * there, matchFloatOrRelationArea reads it back before computing its own match, and
 * markSpecialCells removes it once marking is done. Most checks walk a QuickFloatBean's float
 * positions while moving a header offset in step, so the index and the offset must advance
 * together.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.report.cache.MatchFloatOrRelationAreaInfo;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.model.BlockFloatInfo;
import kd.epm.emr.business.report.model.BlockInfo;
import kd.epm.emr.business.report.service.CrossTabReportQueryBuilder;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.RelationAreaLockService;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.MetricInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Holds only static members; the only state kept between calls is what the cache methods place in
 * ThreadCache for the current thread.
 */
public class FloatLogicHelper {

    /**
     * Returned by getLastEffectFloatRowOrCol when no row or column in the float range qualifies;
     * -1 can never be a real sheet index.
     */
    public static final int NO_FLOAT_DATA = -1;

    /**
     * 按维度成员编码默认排序
     */
    public static void defaultSortForRow(List<Row> rows, List<String> dims) {
        // Does nothing when either list is null or empty. The comparator checks dims in order, and
        // the first dimension where both values are non-null and differ decides; a null on either
        // side makes that dimension count as equal. Example with dims [A, B]: rows (a1, b2) and
        // (a1, b1) tie on A, so b1 < b2 puts the second row first. Values compare as strings, so
        // "10" sorts before "9". List.sort is stable, so rows that tie on every dimension keep
        // their input order.
        if (CollectionUtils.isNotEmpty(rows) && CollectionUtils.isNotEmpty(dims)) {
            rows.sort((v1, v2) -> {
                for (String dimNum : dims) {
                    String mem01 = BizDataQueryUtil.getStringValue(v1, dimNum);
                    String mem02 = BizDataQueryUtil.getStringValue(v2, dimNum);
                    if (mem01 != null && mem02 != null && mem01.compareTo(mem02) != 0) {
                        return mem01.compareTo(mem02);
                    }
                }
                return 0;
            });
        }
    }

    public static Map<List<Object>, List<Row>> groupRdRowMap(List<String> dims,
                                                             List<Row> rdRows) {
        // Same as the three-argument form with no business model, so raw row values form the key
        // and no relation field conversion happens.
        return groupRdRowMap(dims, rdRows, null);
    }

    public static Map<List<Object>, List<Row>> groupRdRowMap(List<String> dims,
                                                             List<Row> rdRows,
                                                             BizModelBean bizModelBean) {
        // 分组保持原来排序
        Map<List<Object>, List<Row>> groupKeyMap = new LinkedHashMap<>(16);
        // Returns a fresh empty map instead of the one above; callers get an empty map and never
        // null.
        if (CollectionUtils.isEmpty(rdRows)) {
            return new LinkedHashMap<>();
        }
        // Each key is the list of one value per entry in dims, in dims order. List keys compare
        // element by element, so rows with equal values on every dimension land in one group; rows
        // keep their input order inside the group, and groups keep first-seen order.
        rdRows.forEach(r -> {
            List<Object> memKeys = new ArrayList<>(16);
            dims.forEach(d -> {
                Object val = BizDataQueryUtil.getOriginalValue(r, d);
                // With a business model, each raw value is passed through getRelationFieldValve
                // with the model id, so rows whose raw values convert to the same value share one
                // group.
                if (bizModelBean != null) {
                    val = SpreadDataModelUtil.getRelationFieldValve(((ModelBean) bizModelBean.getModelCache()
                            .getModel())
                            .getId(), bizModelBean, d, val);
                }
                memKeys.add(val);
            });
            groupKeyMap.computeIfAbsent(memKeys, k -> new ArrayList<>())
                    .add(r);
        });
        return groupKeyMap;

    }

    public static Map<MemberGroupKey, List<Row>> groupRowMap(List<String> fixDim,
                                                             List<Row> rows) {
        // An empty list returns at once, which also keeps rows.get(0) below from failing.
        if (rows.isEmpty()) {
            return new LinkedHashMap<>();
        }

        // Field positions are resolved once from the first row's meta and reused for every row, so
        // every row must share that RowMeta and be an AbstractRow.
        RowMeta rowMeta = ((AbstractRow) rows.get(0)).getRowMeta();

        // colIndeies[i] is the position of fixDim[i]; the group key is built from the row at these
        // positions, so fixDim order decides key order.
        int[] colIndeies = new int[fixDim.size()];
        for (int i = 0; i < fixDim.size(); i++) {
            colIndeies[i] = rowMeta.getFieldIndex(fixDim.get(i));
        }
        Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<>(16);
        // LinkedHashMap keeps groups in first-seen order and rows in input order inside each
        // group.
        rows.forEach(r -> {
            rowMap.computeIfAbsent(MemberGroupKey.create(colIndeies, r), k -> new ArrayList<>(16))
                    .add(r);
        });
        return rowMap;

    }

    public static void groupHeaders(List<IHeaderInfo> headerInfos,
                                    Map<String, Integer> indexMap,
                                    Map<String, IHeaderInfo> headerInfoMap) {
        // index counts every header, dimension or not, so indexMap gives a header's place in the
        // full list. Example: headers [dim A, metric M, dim B] give A→0 and B→2. A repeated number
        // overwrites the earlier entry in both maps.
        int index = 0;
        for (IHeaderInfo header : headerInfos) {
            if (header.isDimension()) {
                indexMap.put(header.getNumber(), index);
                headerInfoMap.put(header.getNumber(), header);
            }
            index++;
        }
    }

    public static void fixOriginalRange(ISheetManager sm, boolean isFromReport) {
        // Outside a report, the original range is always reset to the current range. From a
        // report, it is filled only when still empty, so a range recorded before float rows were
        // inserted survives.
        sm.getAreaRanges().forEach(m -> {
            // 填充区域的原始范围
            if (!isFromReport || StringUtils.isEmpty(m.getOriginalAreaRange())) {
                m.setOriginalAreaRange(m.getAreaRange());
            }
            // Both directions are handled because an area can float in rows, in columns, or both.
            fixOriginalRange(m, isFromReport, true);
            fixOriginalRange(m, isFromReport, false);
        });
    }

    private static void fixOriginalRange(IDataAreaSetting dsa, boolean isFromReport, boolean isRow) {
        // The float range is derived from the area's current range, so it has to be called after
        // the area's original range has been settled.
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        if (dsa.hasFloat(isRow)) {
            dsa.getFloatInfos(isRow).forEach(f -> {
                // Uses the same rule as the area: always overwrite outside a report, fill only
                // when empty from a report.
                if (!isFromReport || StringUtils.isEmpty(f.getOriginalRange())) {
                    f.setOriginalRange(dsa.getFloatRange(f, rangeModel).getAreaRangeStr());
                }
            });
        }
    }

    public static AskExcuteInfo getAskExcuteInfo(boolean isRow, boolean isAdd, List<Integer> datas,
                                                 boolean isCon, IDataAreaSetting m, IFloatInfo f,
                                                 boolean isExport) {
        // The cached entry uses the method chosen by the request, so a later
        // matchFloatOrRelationArea on this thread returns an area match that agrees with the
        // operation.
        AskExcuteInfo askExcuteInfo = getAskExcuteInfo(isRow, isAdd, datas, isCon);
        cacheMatchFloatOrRelationAreaInfos(m, f, askExcuteInfo.getMethod(), datas, isExport);
        return askExcuteInfo;
    }

    public static AskExcuteInfo getAskExcuteInfo(boolean isRow, boolean isAdd, List<Integer> datas,
                                                 boolean isCon) {
        // operation is 0 for rows and 1 for columns; matchFloatOrRelationArea reads 0 as a row
        // operation.
        int operation;
        RowColExcuteEnum excuteEnum;
        if (isRow) {
            operation = 0;
            excuteEnum = isAdd ? RowColExcuteEnum.INSERTROW : RowColExcuteEnum.DELETEROW;
        } else {
            operation = 1;
            excuteEnum = isAdd ? RowColExcuteEnum.INSERTCOL : RowColExcuteEnum.DELETECOL;
        }
        AskExcuteInfo askExcuteInfo;
        // A consecutive request with two or more indices becomes one batch that starts at the
        // smallest index and has a count equal to the list size. Example: [7, 5, 6] becomes a
        // batch at 5 of size 3. Only the start and the count are sent, so the indices are treated
        // as one run.
        if (isCon && CollectionUtils.isNotEmpty(datas) && datas.size() > 1) {
            AskExcuteInfo.BatchOperationList batchOperationData =
                    new AskExcuteInfo.BatchOperationList();
            // Sorts a copy, so the caller's list keeps its order.
            List<Integer> list = new ArrayList<>(datas);
            Collections.sort(list);
            batchOperationData.addBatchOperationInfo(list.get(0), list.size());
            askExcuteInfo = new AskExcuteInfo(operation, excuteEnum, batchOperationData);
        } else {
            // A single index, or indices that are not marked consecutive, are passed through
            // unchanged as separate positions.
            askExcuteInfo = new AskExcuteInfo(operation, excuteEnum, datas);
        }
        askExcuteInfo.setCon(isCon);
        // Every request built here is flagged as reversed and as an automatic float, whatever the
        // caller passes in.
        askExcuteInfo.setRev(true);
        askExcuteInfo.setAutoFloat(true);
        return askExcuteInfo;
    }

    public static String getDisplayValue(FloatMemberDisplayEnum displayEnum, String number,
                                         String name, String simpleName) {
        String value = null;
        // An empty simpleName falls back to name, so the SIMPLENAME cases still show text.
        if (StringUtils.isEmpty(simpleName)) {
            simpleName = name;
        }
        // The combined forms join the two parts with '|'. Example: number "1001" and name "Cash"
        // under NUMBERANDNAME give "1001|Cash". A display type not listed here returns null.
        switch (displayEnum) {
            case NUMBER:
                value = number;
                break;
            case NAME:
                value = name;
                break;
            case NAMEANDNUMBER:
                value = name + '|' + number;
                break;
            case NUMBERANDNAME:
                value = number + '|' + name;
                break;
            case SIMPLENAME:
                value = simpleName;
                break;
            case NUMBERANDSIMPLENAME:
                value = number + '|' + simpleName;
                break;
            case SIMPLENAMEANDNUMBER:
                value = simpleName + '|' + number;
                break;
            default:
                break;
        }
        return value;
    }

    public static void addEmptyFloatRowOrCol(QuickFloatBean qfb, List<Integer> list) {
        int oriFSize = qfb.getOriFSize();
        int curFSize = qfb.getfSize();
        // index is how many positions the float has grown past its original size; when it has not
        // grown, nothing is checked.
        int index = curFSize - oriFSize;
        if (index <= 0) {
            return;
        }
        // Works from a copy of the indices already marked, so entries added below are not looked
        // up again.
        Set<Integer> deletes = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(list)) {
            deletes.addAll(list);
        }
        int offset = qfb.getEOffset();
        // Walks back from the last position over the index newly added positions. offset starts at
        // the end offset and drops once per position, skipped ones included, so it always matches
        // i. Example: original size 3, current 5, end 20: positions 20 and 19 are checked.
        int start = qfb.getEnd() - index;
        Map<String, IHeaderObject> floatDimMap = new HashMap<>(16);
        for (int i = qfb.getEnd(); i > start; i--) {
            if (!deletes.contains(i)) {
                floatDimMap.clear();
                BizStatusHelper.fillHeaderObject(qfb.getHeaderInfos(), offset, floatDimMap);
                // Stops at the first position, counting from the end, that has any float member
                // filled in. Only empty trailing positions are appended, so an added row that was
                // filled keeps every row above it.
                if (!MapUtils.isEmpty(floatDimMap)) {
                    return;
                }
                list.add(i);
            }
            offset--;
        }
    }

    public static void doFloatParamFilter(QuickFloatBean qfb, ISheet sheet, List<Integer> deletes,
                                          long modelId, boolean isUseExport) {
        if (FloatTypeEnum.ROWCOL != qfb.getDataAreaSetting()
                .getFloatOnWhere() && !qfb.getFloatInfo().isBlockFloat() && qfb
                        .getDataAreaSetting().isRelation()
                && qfb.getFloatInfo().getFloatCounts() > 0) {
            // 仅关联区域中非分块、非行列同时浮动的浮动参与过滤

            Set<Integer> cols = getCheckFixCols(qfb, modelId);
            // floats is a copy of the deletions at entry, so indices added in this loop are not
            // read back as already deleted.
            Set<Integer> floats = new HashSet<>(deletes);
            RelationAreaInfo relationAreaInfo = qfb.getDataAreaSetting().getRelationAreaInfo();
            int floatCounts = qfb.getFloatInfo().getFloatCounts();
            // The relation rows are kept in step only for list-mode edit areas outside export,
            // where a removed sheet row must also leave the relation data.
            boolean needAdjustRelation = !isUseExport && qfb.getDataAreaSetting()
                    .isRelationListMode()
                    && DataAreaUsageEnum.EDIT == qfb.getDataAreaSetting()
                            .getUsage();
            // With no check columns, no row is removed.
            if (CollectionUtils.isNotEmpty(cols)) {
                // Covers exactly floatCounts positions from the float start. Example: start 10
                // with 3 floats checks 10, 11 and 12.
                int end = qfb.getStart() + floatCounts - 1;
                for (int i = qfb.getStart(); i <= end; i++) {
                    if (!floats.contains(i)) {
                        int row = i;
                        // A position is removed when none of its check cells holds a value; a cell
                        // counts only if it is non-null, not blank, and compareObject does not
                        // match it to 0. Row floats read (row, col) and column floats read (col,
                        // row).
                        if (cols.stream().noneMatch(col -> {
                            Cell cell;
                            if (qfb.isRowFloat()) {
                                cell = sheet.getCell(row, col);
                            } else {
                                cell = sheet.getCell(col, row);
                            }
                            return cell != null && cell.getValue() != null
                                    && StringUtils.isNotBlank(cell.getValue()
                                            .toString())
                                    && !SpreadDataModelUtil.compareObject(cell.getValue(), 0);
                        })) {
                            deletes.add(i);
                            // 列表模式的编辑区域中，被删除的行同步从关联区域中移除
                            if (needAdjustRelation) {
                                // The relation data id is read from the cell at the float index
                                // and the first column of the data part; 0 means the cell carries
                                // no relation row, and nothing is removed.
                                Cell cell = sheet.getCell(i, qfb.getOtherStart());
                                if (cell != null) {
                                    long relationDataId = CellUserObjectHelper
                                            .getAutoFloatRelationDataId(cell);
                                    if (relationDataId != 0L && relationAreaInfo != null) {
                                        relationAreaInfo.removeRow(relationDataId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static Set<Integer> getCheckFixCols(QuickFloatBean qfb, long modelId) {
        IDataAreaSetting dsa = qfb.getDataAreaSetting();
        IFloatInfo floatInfo = qfb.getFloatInfo();
        // Starts from the hide-zero columns, given as offsets inside the data area; they are
        // shifted to sheet positions at the end.
        Set<Integer> fixCols =
                new HashSet<>(TemplateProcessHelper.getHideZeroCols(qfb.getFloatInfo(),
                        dsa.getAreaRange()));
        boolean isAllFix = false;// 是否固定行/列全判
        // Metric columns are added only when the float does not show text; otherwise just the
        // hide-zero columns are used.
        if (!floatInfo.isShowText()) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId)
                    .getBizModelByNum(dsa.getBizModelNum());
            // 业务模型中非文本类型的度量字段
            Set<String> metrics = MemberDataTypeHelper.getMetricFieldsWithOutText(bizModelBean);
            if (CollectionUtils.isNotEmpty(metrics)) {
                // In list mode, every column header that is not a property and whose number is a
                // non-text metric is checked, at its position among the column headers.
                if (dsa.isRelationListMode()) {
                    for (int i = 0; i < dsa.getColHeaders().size(); i++) {
                        IHeaderInfo info = dsa.getColHeaders().get(i);
                        if (!info.isProperty() && metrics.contains(info.getNumber())) {// 度量字段参与空值判断
                            fixCols.add(i);
                        }
                    }
                } else {
                    // When metrics run along the float direction, the float carries the metric
                    // itself; a non-text first metric makes every cross position count, through
                    // isAllFix.
                    if (dsa.getRelationAreaInfo().isMetricInRow() == qfb.isRowFloat()) {
                        // 度量位于浮动方向时，整行/列参与判断
                        List<MetricInfo> metricInfos = getMetricInfosFromFloat(floatInfo);
                        if (CollectionUtils.isNotEmpty(metricInfos) && metrics
                                .contains(metricInfos.get(0).getNumber())) {
                            isAllFix = true;
                        }
                    } else {
                        // Otherwise only the first fixed header marked as a metric field is used,
                        // and each of its header objects that names a non-text metric adds that
                        // position.
                        Optional<IHeaderInfo> optional = qfb.getFixInfos().stream()
                                .filter(IHeaderInfo::isMetricField)
                                .findFirst();
                        if (optional.isPresent()) {
                            IHeaderInfo info = optional.get();
                            for (int i = 0; i < info.getHeaderObjects()
                                    .size(); i++) {
                                IHeaderObject ho = info.getHeaderObjects()
                                        .get(i);
                                if (ho != null && StringUtils.isNotBlank(
                                        ho.getNumber())
                                        && metrics.contains(ho.getNumber())) {// 度量字段参与空值判断
                                    fixCols.add(i);
                                }
                            }
                        }
                    }
                }
            }
        }

        Set<Integer> cols = new HashSet<>(16);
        // isAllFix takes every cross index of the float data range, already in sheet positions.
        // Otherwise offsets are shifted by otherStart. Example: offsets {0, 2} with otherStart 3
        // give {3, 5}.
        if (isAllFix) {
            cols.addAll(qfb.getFloatDataRange()
                    .getAllRowOrCols(!qfb.isRowFloat()));
        } else {
            fixCols.forEach(col -> cols.add(col + qfb.getOtherStart()));
        }
        return cols;
    }

    public static String getRepeatFloatDataTips(boolean isRowFloat, RangeModel rangeModel,
                                                int firstIndex, int secondIndex) {
        // Row numbers are shown 1-based (index 4 shows as 5); columns go through
        // ExcelUtils.int2pos to a column label. The area range fills the first slot, the earlier
        // index the second.
        if (isRowFloat) {
            return String.format(ResManager.loadKDString("保存失败，数据区域【%1$s】存在重复浮动行：行%2$s，行%3$s；请调整。",
                    "FloatLogicHelper_0", "epm-emr-business",
                    new Object[0]),
                    rangeModel.getAreaRangeStr(), firstIndex + 1, secondIndex + 1);
        } else {
            return String.format(ResManager.loadKDString("保存失败，数据区域【%1$s】存在重复浮动列：列%2$s，列%3$s；请调整。",
                    "FloatLogicHelper_1", "epm-emr-business",
                    new Object[0]),
                    rangeModel.getAreaRangeStr(), ExcelUtils.int2pos(firstIndex),
                    ExcelUtils.int2pos(secondIndex));
        }
    }

    public static boolean verifyMustInputTips(BizModelBean bizModelBean, RangeModel rangeModel,
                                              VerifyResult vr, String fieldNum, Object val,
                                              String rowColInfo) {
        // The check fails only when the value is null and the field exists in the business model.
        // A non-null value, a null field number or a field unknown to the model all pass.
        if (val == null && fieldNum != null) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
            if (bizModelDim != null) {
                vr.addVerifyMsg(String.format(ResManager.loadKDString("数据区域【%1$s】中的字段【%2$s】是必录项（%3$s），请补充完整信息后再保存。",
                        "MDDataHandlerServiceImpl_2", "epm-emr-formplugin",
                        new Object[0]),
                        rangeModel.getAreaRangeStr(),
                        String.join("|", bizModelDim.getNumber(), bizModelDim.getNameString()),
                        rowColInfo));
                return false;
            }
        }
        return true;
    }

    // 多维存储时校验度量字段至少填写一个
    public static boolean verifyMetricHasValue(Supplier<String> metricInfoSupplier,
                                               VerifyResult vr, boolean isStoreByMDD,
                                               Set<String> metricFields,
                                               Map<String, Object> valMap, RangeModel rangeModel,
                                               int index) {
        // Fails only when data is stored multi-dimensionally, metric fields are configured, and
        // every one of them maps to null in valMap; a missing key counts as null. The supplier
        // runs only when the message is built, and the row is shown 1-based.
        if (isStoreByMDD && CollectionUtils.isNotEmpty(metricFields) && metricFields.stream()
                .noneMatch(m -> valMap.get(m) != null)) {
            vr.addVerifyMsg(
                    String.format(ResManager.loadKDString("数据区域【%1$s】第%2$s行中度量字段【%3$s】至少填写一个，请补充完整信息后再保存。",
                            "MDDataHandlerServiceImpl_7", "epm-emr-formplugin",
                            new Object[0]),
                            rangeModel.getAreaRangeStr(), (index + 1),
                            metricInfoSupplier.get()));
            return false;
        } else {
            return true;
        }
    }

    public static List<Integer> getRepeatFloatRowForRD(QuickFloatBean qfb,
                                                       BlockFloatInfo blockFloatInfo,
                                                       ISheet sheet) {
        // Returns positions to drop: rows rejected by the year check, every row of a block with no
        // data, and rows whose group key was already seen.
        List<Integer> list = new ArrayList<>(16);
        int offset = qfb.getSOffset();
        Set<MemberGroupKey> floatMems = new HashSet<>(16);
        Map<String, IHeaderObject> allHeaderInfoMap = new HashMap<>(16);
        List<String> groupFields = qfb.getGroupFields();
        // size is how many accepted consecutive positions make one block; start counts rows in the
        // block now being filled.
        int size = blockFloatInfo.getBlockFloatSize();
        boolean hasYearOrPeriod = blockFloatInfo.hasYearOrPeriod();
        int start = 0;
        boolean hasData4Group = false;
        List<Integer> oneGroupRows = new ArrayList<>(16);
        List<List<Object>> oneGroupMems = new ArrayList<>(16);
        for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
            allHeaderInfoMap.clear();
            // The returned metric field is appended after the group members, so one member
            // combination under different metrics gives different keys.
            String metricField = ReportMDDataHelper.fillHeaderObjectMap(qfb.getHeaderInfos(),
                    offset, allHeaderInfoMap);
            // offset is advanced right after use, so it follows i whichever branch is taken below.
            offset++;
            if (MapUtils.isNotEmpty(allHeaderInfoMap)) {
                List<Object> mems = new ArrayList<>(16);
                // A group field with no header object at this offset puts null in the key, so a
                // partly filled row still gets a key.
                groupFields.forEach(f -> {
                    IHeaderObject ho = allHeaderInfoMap.get(f);
                    mems.add(ho != null ? ho.getNumber() : null);
                });
                // 度量字段追加在分组成员之后
                if (metricField != null) {
                    mems.add(metricField);
                }
                if (CollectionUtils.isNotEmpty(mems)) {
                    // The year check only runs when the block has year or period members. A
                    // rejected row is added to list by yearInFloatMemberRange and is not counted
                    // toward the block.
                    if (!hasYearOrPeriod || yearInFloatMemberRange(qfb, blockFloatInfo, mems,
                            list, i)) {
                        start++;
                        oneGroupRows.add(i);
                        oneGroupMems.add(mems);
                        if (isExitDataFromWholeRC(qfb, sheet, i)) {
                            hasData4Group = true;
                        }
                        // When a block is full it is judged and the state is reset. A trailing
                        // block with fewer than size accepted rows is never judged, so its rows
                        // are neither dropped nor deduplicated.
                        if (start == size) {
                            if (!hasData4Group) {
                                // 整组没有数据时，整组浮动行视为无效
                                list.addAll(oneGroupRows);
                            } else {
                                // Each row of a full block with data is reported when its key
                                // already occurred in an earlier block. The first occurrence is
                                // kept. Each repeat is reported at the row it was read from.
                                for (int k = 0; k < oneGroupMems.size(); k++) {
                                    // floatMems keeps every key seen so far across the whole
                                    // float, so a key repeated inside the same block is also
                                    // reported. Example: size 2 with rows 10–13 keyed K1, K2, K1,
                                    // K2, all holding data, reports 12 and 13.
                                    if (!floatMems.add(MemberGroupKey.create(oneGroupMems.get(k)))) {
                                        list.add(oneGroupRows.get(k));
                                    }
                                }
                            }
                            start = 0;
                            hasData4Group = false;
                            oneGroupRows.clear();
                            oneGroupMems.clear();
                        }
                    }
                }
            }
        }
        return list;
    }

    public static List<Integer> getRepeatFloatRow(QuickFloatBean qfb,
                                                  BlockFloatInfo blockFloatInfo) {
        List<Integer> list = new ArrayList<>(16);
        // 不存在年份或期间浮动成员，则不需要参与重复判断
        if (!blockFloatInfo.hasYearOrPeriod()) {
            return list;
        }
        int offset = qfb.getSOffset();
        Set<MemberGroupKey> floatMems = new HashSet<>(16);
        Map<String, IHeaderObject> floatDimMap = new HashMap<>(16);
        for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
            floatDimMap.clear();
            BizStatusHelper.fillHeaderObject(qfb.getHeaderInfos(), offset, floatDimMap);
            if (MapUtils.isNotEmpty(floatDimMap)) {
                // A row whose members are not all filled is added to list by getFloatMems and gets
                // an empty key, so the checks below skip it.
                List<Object> mems = getFloatMems(qfb, floatDimMap, list, i);
                if (CollectionUtils.isNotEmpty(mems)) {
                    if (yearInFloatMemberRange(qfb, blockFloatInfo, mems, list, i)) {
                        // The first row with a key is kept and each later one is listed. Example:
                        // keys K1, K2, K1 at rows 5, 6, 7 list only 7.
                        if (!floatMems.add(MemberGroupKey.create(mems))) {
                            list.add(i);
                        }
                    }
                }
            }
            offset++;
        }
        return list;
    }

    public static void clearNoDataFloatRowOrCols4BlockFloat(ISheet sheet, QuickFloatBean qfb,
                                                            BlockFloatInfo blockFloatInfo,
                                                            List<Integer> list) {
        // 分块浮动 + 浮动成员仅有效成员时才需要清理无效浮动行
        if (blockFloatInfo.hasBlockFloat() && !blockFloatInfo.getFloatInfo().isShowAll()) {
            int offset = qfb.getSOffset();

            // The block size is the number of fixed dimension member combinations, so each run of
            // that many complete positions forms one block.
            int size = blockFloatInfo.getFixDimMems().size();
            int start = 0;
            boolean hasData4Group = false;
            List<Integer> oneGroupRows = new ArrayList<>(16);
            Map<String, IHeaderObject> floatDimMap = new HashMap<>(16);
            for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
                // 已在列表中的行不再处理
                if (!list.contains(i)) {
                    floatDimMap.clear();
                    BizStatusHelper.fillHeaderObject(qfb.getHeaderInfos(), offset, floatDimMap);
                    if (MapUtils.isNotEmpty(floatDimMap)) {
                        // Incomplete positions are added to list by getFloatMems and do not count
                        // toward the block.
                        List<Object> mems = getFloatMems(qfb, floatDimMap, list, i);
                        if (CollectionUtils.isNotEmpty(mems)) {
                            oneGroupRows.add(i);
                            start++;
                            if (isExitDataFromWholeRC(qfb, sheet, i)) {
                                hasData4Group = true;
                            }
                            // A full block with no data in any of its positions is dropped as a
                            // whole; a trailing partial block is left alone.
                            if (start == size) {
                                start = 0;
                                if (!hasData4Group) {
                                    // 整组没有数据时，整组浮动行视为无效
                                    list.addAll(oneGroupRows);
                                }
                                hasData4Group = false;
                                oneGroupRows.clear();
                            }
                        }
                    }
                }
                offset++;
            }
        }
    }

    public static boolean yearInFloatMemberRange(QuickFloatBean qfb, BlockFloatInfo blockFloatInfo,
                                                 List<Object> mems, List<Integer> list, int i) {
        // 年份不在浮动成员的范围中，则不会参与判断重复
        String yearDimNum = blockFloatInfo.getAreaContext()
                .getYearDimNum();
        // The year value is found by the year dimension's place in getDimNums, so mems has to be
        // ordered like getDimNums. When the year dimension is not in the float, or mems is
        // shorter, the row passes.
        int index = qfb.getDimNums()
                .indexOf(yearDimNum);
        if (index != -1 && mems.size() > index) {
            Object val = mems.get(index);
            // 只有在浮动成员范围中的，才参与判断浮动是否重复
            if (val == null || !blockFloatInfo.isYearInFloatMemRange(val.toString())) {
                list.add(i);
                return false;
            }
        }
        return true;
    }

    public static int getLastEffectFloatRowOrCol(IDataAreaSetting m, IFloatInfo f, ISheet sheet) {
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        boolean relationListMode = m.isRelationListMode();
        // Scans from the last position back and returns the first one found, which is the last one
        // that qualifies.
        int offset = qfb.getEOffset();
        for (int i = qfb.getEnd(); i >= qfb.getStart(); i--) {
            // In list mode, a row qualifies when any non-property column header cell holds a
            // non-null value. col moves for every header, properties included, so it stays at that
            // header's sheet column.
            if (relationListMode) {
                int col = qfb.getOtherStart();
                for (int x = 0; x < m.getColHeaders().size(); x++) {
                    IHeaderInfo headerInfo = m.getColHeaders().get(x);
                    if (!headerInfo.isProperty()) {
                        Cell cell = sheet.getCell(i, col, false);
                        if (cell != null && cell.getValue() != null) {
                            return i;
                        }
                    }
                    col++;
                }
                // The continue skips offset--; offset is read only in the branch for areas not in
                // list mode.
                continue;
            } else {
                // Outside list mode, a position qualifies when every dimension header has a member
                // number at that offset, whatever the cells contain.
                if (!isNotCompleteMemRC(qfb.getHeaderInfos(), offset)) {
                    return i;
                }
            }
            offset--;
        }
        return NO_FLOAT_DATA;
    }

    public static VerifyResult verifyFloatRC(ISheetManager sm, IDataAreaSetting m, IFloatInfo f) {
        VerifyResult vr = new VerifyResult();
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        List<Integer> dataList = new ArrayList<>(16);
        int offset = qfb.getSOffset();

        List<Integer> list = new ArrayList<>(16);

        // Maps each complete member key to the first position that used it, so a repeat can name
        // both positions.
        Map<MemberGroupKey, Integer> floatDimMap = new HashMap<>(16);
        Map<String, IHeaderObject> floatHeaderMap = new HashMap<>(16);
        // Only a ROW float type counts as row floating here; any other type is reported in column
        // form.
        boolean isRowFloat = FloatTypeEnum.ROW == f.getFloatType();
        for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
            floatHeaderMap.clear();
            BizStatusHelper.fillHeaderObject(qfb.getHeaderInfos(), offset, floatHeaderMap);
            boolean isCompleteMem = false;
            if (MapUtils.isNotEmpty(floatHeaderMap)) {
                List<Object> mems = getFloatMems(qfb, floatHeaderMap, list, i);
                if (CollectionUtils.isNotEmpty(mems)) {
                    isCompleteMem = true;
                    // putIfAbsent returns the earlier position for a repeated key. Validation
                    // stops at the first repeat with one message naming both positions.
                    Integer index = floatDimMap.putIfAbsent(MemberGroupKey.create(mems), i);
                    if (index != null) {
                        vr.addVerifyMsg(
                                getRepeatFloatDataTips(isRowFloat, qfb.getDataRange(), index, i));
                        return vr;
                    }
                }
            }
            // Positions with incomplete members that still hold data are gathered and reported
            // together after the loop; cells that hold only formulas do not count as data.
            if (!isCompleteMem
                    && isExitDataFromWholeRC(qfb, sm.getSheet(), i, true)) {
                dataList.add(i);
            }
            offset++;
        }
        if (CollectionUtils.isNotEmpty(dataList)) {
            vr.addVerifyMsg(ResManager.loadKDString(
                    "数据区域【%1$s】中%2$s请输入浮动成员，否则该数据不会存储。", "MDDataHandlerServiceImpl_1",
                    "epm-emr-formplugin", m.getAreaRange(),
                    ExcelUtils
                            .spiltToExcelIndex(dataList,
                                    FloatTypeEnum.ROW == f.getFloatType())
                            .toString()));
        }
        return vr;
    }

    private static boolean isNotCompleteMemRC(List<IHeaderInfo> infos, int offset) {
        // True when any dimension header lacks a usable member at offset: no header objects, a
        // null object at that offset, or an empty number. Non-dimension headers are ignored.
        return infos.stream()
                .anyMatch(info -> info.isDimension() && ((CollectionUtils
                        .isEmpty(info.getHeaderObjects())
                        || info.getHeaderObjects()
                                .get(offset) == null
                        || StringUtils.isEmpty(info.getHeaderObjects()
                                .get(offset)
                                .getNumber()))));
    }

    public static List<Integer> getHasMemNotValueRC(ISheet sheet, IDataAreaSetting m,
                                                    IFloatInfo f, BlockFloatInfo blockFloatInfo) {
        // Collects positions that should not be saved: incomplete members, members without data,
        // years outside range, and repeated keys.
        List<Integer> list = new ArrayList<>(16);
        QuickFloatBean quickFloatBean = new QuickFloatBean(m, f);
        int offset = quickFloatBean.getSOffset();
        Set<MemberGroupKey> floatMems = new HashSet<>(16);
        Map<String, IHeaderObject> floatDimMap = new HashMap<>(16);
        for (int i = quickFloatBean.getStart(); i <= quickFloatBean.getEnd(); i++) {
            floatDimMap.clear();
            BizStatusHelper.fillHeaderObject(quickFloatBean.getHeaderInfos(), offset, floatDimMap);
            if (MapUtils.isNotEmpty(floatDimMap)) {
                List<Object> mems = getFloatMems(quickFloatBean, floatDimMap, list, i);
                if (CollectionUtils.isNotEmpty(mems)) {
                    // A complete row with no data is listed. Only rows with data go on to the year
                    // and repeat checks, and only when the float has year or period members.
                    if (!isExitDataFromWholeRC(quickFloatBean, sheet, i)) {
                        list.add(i);
                    } else if (blockFloatInfo.hasYearOrPeriod()) {
                        if (yearInFloatMemberRange(quickFloatBean, blockFloatInfo, mems, list, i)) {
                            // The first row with data for a key is kept, and later ones are
                            // listed.
                            if (!floatMems.add(MemberGroupKey.create(mems))) {
                                list.add(i);
                            }
                        }
                    }
                }
            }
            offset++;
        }
        return list;
    }

    private static List<Object> getFloatMems(QuickFloatBean quickFloatBean,
                                             Map<String, IHeaderObject> floatDimMap,
                                             List<Integer> list,
                                             int i) {
        // Keys follow the order of getDimNums, so two positions match only when every float
        // dimension has equal numbers.
        List<Object> mems = new ArrayList<>(16);
        for (String dimNum : quickFloatBean.getDimNums()) {
            IHeaderObject ho = floatDimMap.get(dimNum);
            // A missing header object for any float dimension marks the position as incomplete. It
            // is recorded in list, and an empty list is returned instead of null, so callers skip
            // it with a single isNotEmpty check.
            if (ho == null) {
                // 成员未填充完整时记录该行，并返回空成员
                list.add(i);
                mems.clear();
                return mems;
            }
            // A header object with a null number still counts as filled and puts null into the
            // key.
            mems.add(ho.getNumber());
        }
        return mems;
    }

    public static boolean isExitDataFromWholeRC(QuickFloatBean qfb, ISheet sheet, int fIndex) {
        // Formula cells count as data in this form.
        return isExitDataFromWholeRC(qfb, sheet, fIndex, false);
    }

    public static boolean isExitDataFromWholeRC(QuickFloatBean qfb, ISheet sheet, int fIndex,
                                                boolean isExcludeFormula) {
        // Checks every cross position from otherStart to otherEnd, both included. For a row float
        // the cell is (fIndex, j); for a column float it is (j, fIndex).
        for (int j = qfb.getOtherStart(); j <= qfb.getOtherEnd(); j++) {
            Cell cell = sheet.getCell(qfb.isRowFloat() ? fIndex : j,
                    qfb.isRowFloat() ? j : fIndex, false);
            // A value counts only if its text is not blank. With isExcludeFormula, a cell that has
            // a formula never counts, so data typed by the user can be told apart from computed
            // values.
            if (cell != null && cell.getValue() != null
                    && StringUtils.isNotBlank(cell.getValue()
                            .toString())
                    && !(isExcludeFormula && cell.hasFormula())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 维度编码转换为维度
     */
    public static IDimension dimNumToIDimension(long modelId, String dimNum) {
        // Reads the dimension from the model cache for modelId and converts it to the spread-side
        // type.
        DimensionBean dimBean =
                EpbsModelCacheHelper.get(modelId)
                        .getDimension(dimNum);
        IDimension dimension = ObjectConvertUtils.dimBeanToIDimension(dimBean);
        return dimension;
    }

    /**
     * 成员ID转成成员
     */
    public static List<IDimMember> memberIdToDimMembers(long modelId, String dimNum,
                                                        List<Long> ids) {
        // The dimension is resolved once and shared by every member built below.
        List<IDimMember> dimMembers = new ArrayList<>(16);
        IDimension dimension = dimNumToIDimension(modelId, dimNum);
        // Ids with no member bean, or whose view cannot be found, are skipped without error. The
        // result can be shorter than ids, and positions may not line up; found members keep the
        // order of ids.
        ids.forEach(id -> {
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimNum, id);
            if (memberBean != null) {
                ViewBean vb = EpbsThreadCache.findViewBeanById(modelId, memberBean.getViewId());
                if (vb != null) {
                    dimMembers.add(ObjectConvertUtils.memBeanToDimMember(memberBean, dimension,
                            vb.getNumber()));
                }
            }
        });
        return dimMembers;
    }

    public static IDimMember memberIdToDimMember(long modelId, String dimNum, long id) {
        // Returns null when the id does not resolve to a member with a known view.
        List<IDimMember> members = memberIdToDimMembers(modelId, dimNum, Collections.singletonList(id));
        if (CollectionUtils.isNotEmpty(members)) {
            return members.get(0);
        } else {
            return null;
        }
    }

    /**
     * 选择多个成员返回 IDimMember 集合
     */
    public static List<IDimMember> selectMemberToDimMembers(long modelId, MultiF7Result result,
                                                            FloatCellInfo floatCellInfo) {
        // Member ids are taken in selection order; the dimension comes from the float cell, not
        // from the selection.
        List<Long> ids = new ArrayList<>(16);
        List<EpbsSelectedMember> selectedMembers = result.getSelectedMemberList();
        selectedMembers.forEach(s -> ids.add(s.getId()));
        return memberIdToDimMembers(modelId, floatCellInfo.getDimNum(), ids);
    }

    public static void clearThreadCacheForExport() {
        // Passing null removes each key, clearing both the regular and the export match caches for
        // this thread.
        cacheMatchFloatOrRelationAreaInfos(null, "matchfloatorrelationareainfo");
        cacheMatchFloatOrRelationAreaInfos(null, "matchareainfosforexport");
    }

    public static void cacheMatchAreaInfosForExport(MatchFloatOrRelationAreaInfo areaInfo) {
        // A null entry is ignored. Otherwise the export list is read or created, appended to, and
        // put back, so it stays stored under its key even when the list was first made by the
        // supplier.
        if (areaInfo != null) {
            List<MatchFloatOrRelationAreaInfo> matchAreaInfosForExport =
                    getMatchAreaInfosForExport();
            matchAreaInfosForExport.add(areaInfo);
            cacheMatchFloatOrRelationAreaInfos(matchAreaInfosForExport,
                    "matchareainfosforexport");
        }
    }

    public static List<MatchFloatOrRelationAreaInfo> getMatchAreaInfosForExport() {
        // Falls back to a new empty list when nothing is cached; the cast is unchecked and relies
        // on only this helper class writing this key.
        return (List<MatchFloatOrRelationAreaInfo>) ThreadCache
                .get("matchareainfosforexport", () -> {
                    return new ArrayList<>(16);
                });
    }

    public static void cacheMatchFloatOrRelationAreaInfos(List<MatchFloatOrRelationAreaInfo> infos,
                                                          String cacheKey) {
        // An empty or null list removes the key, so an empty result never leaves an older match in
        // the cache.
        if (CollectionUtils.isNotEmpty(infos)) {
            ThreadCache.put(cacheKey, infos);
        } else {
            ThreadCache.remove(cacheKey);
        }
    }

    public static void cacheMatchFloatOrRelationAreaInfos(IDataAreaSetting m, IFloatInfo f,
                                                          RowColExcuteEnum rowColExcuteEnum,
                                                          List<Integer> datas, boolean isExport) {
        MatchFloatOrRelationAreaInfo matchFloatOrRelationAreaInfo;
        // Without a float info, the entry describes the area as a whole, as for relation list
        // areas.
        if (f != null) {
            matchFloatOrRelationAreaInfo =
                    new MatchFloatOrRelationAreaInfo(m, f, rowColExcuteEnum);
        } else {
            matchFloatOrRelationAreaInfo = new MatchFloatOrRelationAreaInfo(m, rowColExcuteEnum);
        }
        matchFloatOrRelationAreaInfo.setRowOrCols(datas);
        // Export entries pile up across calls. Otherwise the cache is replaced by a one-element
        // list, so only the latest request is kept.
        if (isExport) {
            cacheMatchAreaInfosForExport(matchFloatOrRelationAreaInfo);
        } else {
            cacheMatchFloatOrRelationAreaInfos(
                    Collections.singletonList(matchFloatOrRelationAreaInfo),
                    "matchfloatorrelationareainfo");
        }
    }

    /**
     * 匹配关联区域或者浮动区域
     */
    public static List<MatchFloatOrRelationAreaInfo> matchFloatOrRelationArea(ISheetManager sm,
                                                                              AskExcuteInfo askExcuteInfo) {
        // Returns what this thread has already cached under the key, such as the entry stored by
        // getAskExcuteInfo; only when nothing is cached is the match computed from the sheet's
        // areas.
        return (List<MatchFloatOrRelationAreaInfo>) ThreadCache
                .get("matchfloatorrelationareainfo", () -> {
                    List<MatchFloatOrRelationAreaInfo> mfras = new ArrayList<>(16);
                    // Works on copies of the single indices and batch entries, since fillRowOrCols
                    // removes each index it claims. An index is therefore given to at most one
                    // area or float, and the first in getAreaRanges order wins.
                    List<Integer> datas = new ArrayList<>(askExcuteInfo.getOperationdata());
                    List<AskExcuteInfo.BatchOperateInfo> batchOperateInfos = new ArrayList<>(askExcuteInfo
                            .getBatchOperationData()
                            .getBatchOperateInfos());
                    boolean isRow = askExcuteInfo.getOperation() == 0;
                    for (IDataAreaSetting m : sm.getAreaRanges()) {
                        // Stops once every index and batch has been claimed.
                        if (CollectionUtils.isEmpty(datas)
                                && CollectionUtils.isEmpty(batchOperateInfos)) {
                            break;
                        }
                        RangeModel rangeModel = new RangeModel(m.getAreaRange());
                        // Relation list areas float only in rows, so column operations skip them.
                        if (m.isRelationListMode()) {
                            if (!isRow) {
                                continue;
                            }
                            MatchFloatOrRelationAreaInfo mfraInfo =
                                    new MatchFloatOrRelationAreaInfo(m,
                                            askExcuteInfo.getMethod());
                            fillRowOrCols(datas.iterator(), batchOperateInfos.iterator(), mfraInfo,
                                    rangeModel::isRowInArea);
                            if (CollectionUtils.isNotEmpty(mfraInfo.getRowOrCols())) {
                                mfras.add(mfraInfo);
                            }
                        } else {
                            if (CollectionUtils.isNotEmpty(m.getFloatInfos())) {
                                for (IFloatInfo f : m.getFloatInfos()) {
                                    RangeModel floatRange = m.getFloatRange(f, rangeModel);
                                    MatchFloatOrRelationAreaInfo mfraInfo =
                                            new MatchFloatOrRelationAreaInfo(m, f,
                                                    askExcuteInfo.getMethod());
                                    // A row operation matches a float that is not column-only and
                                    // whose float range holds the row; a column operation matches
                                    // a float that is not row-only and whose range holds the
                                    // column.
                                    fillRowOrCols(datas.iterator(), batchOperateInfos.iterator(),
                                            mfraInfo,
                                            index -> (isRow && FloatTypeEnum.COL != f
                                                    .getFloatType()
                                                    && floatRange.isRowInArea(index)) || (!isRow
                                                            && FloatTypeEnum.ROW != f.getFloatType()
                                                            && floatRange
                                                                    .isColInArea(index)));
                                    if (CollectionUtils.isNotEmpty(mfraInfo.getRowOrCols())) {
                                        mfras.add(mfraInfo);
                                    }
                                }
                            }
                        }
                    }
                    return mfras;
                });
    }

    private static void fillRowOrCols(Iterator<Integer> iterator,
                                      Iterator<AskExcuteInfo.BatchOperateInfo> batchIterator,
                                      MatchFloatOrRelationAreaInfo mfraInfo,
                                      Predicate<Integer> predicate) {
        // Matching single indices are moved out of the shared copy through the iterator, so later
        // areas cannot claim them.
        List<Integer> datas = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Integer data = iterator.next();
            if (predicate.test(data)) {
                datas.add(data);
                iterator.remove();
            }
        }
        // A batch is judged by its start position only. A match adds that start once per inserted
        // item. Example: a batch at 8 of size 3 adds 8, 8, 8, the same form getInsertDatas builds.
        while (batchIterator.hasNext()) {
            AskExcuteInfo.BatchOperateInfo batchOperateInfo = batchIterator.next();
            int start = batchOperateInfo.getOprtPosition();
            if (predicate.test(start)) {
                for (int i = 0; i < batchOperateInfo.getSize(); i++) {
                    datas.add(start);
                }
                batchIterator.remove();
            }
        }
        // rowOrCols is set only when something matched, and callers use that to drop areas with no
        // match.
        if (CollectionUtils.isNotEmpty(datas)) {
            mfraInfo.setRowOrCols(datas);
        }
    }

    public static void markSpecialCells(ISheetManager sm, SpreadEasyInvoker easyInvoker,
                                        AskExcuteInfo askExcuteInfo, boolean isMark) {
        List<MatchFloatOrRelationAreaInfo> matchFloatOrRelationAreaInfos =
                matchFloatOrRelationArea(sm, askExcuteInfo);
        if (CollectionUtils.isNotEmpty(matchFloatOrRelationAreaInfos)) {
            boolean isDealPoint = false;
            // Lock and editability marks are applied only for inserts, and only when marking;
            // deletes reach only the special-cell marking below.
            if (RowColExcuteEnum.INSERTROW == askExcuteInfo.getMethod()
                    || RowColExcuteEnum.INSERTCOL == askExcuteInfo.getMethod()) {
                if (isMark) {
                    matchFloatOrRelationAreaInfos.forEach(info -> {
                        List<Integer> rowOrCols = info.getRowOrCols();
                        // The range starts at the first matched index and ends that index plus the
                        // count. Example: [8, 8, 8] gives start 8 and end 11.
                        int start = rowOrCols.get(0).intValue();
                        int end = rowOrCols.get(0).intValue() + rowOrCols.size();
                        Tuple<List<RangeModel>, List<RangeModel>> tuple = null;
                        boolean isRowFloat = true;
                        // The first part of the returned ranges can be edited unless the area is a
                        // report query area; the second part, the fixed part, is always locked.
                        boolean editable4Report = !info
                                        .getAreaSetting()
                                        .isQueryArea4Report();
                        if (info.getAreaSetting().isRelationListMode()) {// 列表模式
                            tuple = info.getAreaSetting()
                                    .getRelationFloatRanges(start, end);
                        } else if (info.getFloatInfo() != null) {// 浮动区域
                            tuple = info.getAreaSetting()
                                    .getFloatDimRanges(info.getFloatInfo(), start, end);
                            // isRowFloat stays true for list-mode areas, which float only in rows.
                            isRowFloat = info.getFloatInfo()
                                    .getFloatType() == FloatTypeEnum.ROW;
                        }
                        if (tuple != null) {
                            easyInvoker.doF7OrLockCell(editable4Report, tuple.k);
                            // 锁定固定部分
                            easyInvoker.doF7OrLockCell(false, tuple.v);
                        }
                        // 非自动浮动插行列时，锁定插入范围内的数据区域
                        if (!askExcuteInfo.isAutoFloat()) {
                            easyInvoker.doF7OrLockCell(false,
                                    getLockDataArea(info, isRowFloat, start, end));
                        }
                    });
                }
                isDealPoint = true;
            }
            // Special cells are marked for every insert, marked or not, and for deletes only when
            // marking.
            if (isDealPoint || isMark) {
                MarkSpecialCellHelper.markSpecialCells(matchFloatOrRelationAreaInfos, easyInvoker,
                        isMark);
            }
            if (!askExcuteInfo.isAutoFloat()) {
                // 非自动浮动插行列时，处理序号列
                SequenceSettingHelper.markSeqAreaCells(sm, isMark, easyInvoker);
            }
            // Called once, after every call for the matched areas has been queued on the invoker.
            easyInvoker.startToInvoke();
        }
        // After marking, the match cache is cleared so the next operation on this thread computes
        // its match again.
        if (isMark) {
            cacheMatchFloatOrRelationAreaInfos(null,
                    "matchfloatorrelationareainfo");
        }
    }

    public static List<RangeModel> getLockDataArea(MatchFloatOrRelationAreaInfo info,
                                                   boolean isRowFloat, int start, int end) {
        RangeModel dataRM = new RangeModel(info.getAreaSetting().getAreaRange());

        List<RangeModel> effectRMs = new ArrayList<>(16);
        // Query areas and floats with non-dimension conditions lock the whole span. For a row
        // float that is the full width of the data area over start..end; for a column float, the
        // full height over start..end.
        if (info.getAreaSetting().isQueryArea4Report()
                || (info.getFloatInfo() != null && info.getFloatInfo()
                        .hasNotDimFiledCondition())) {// 查询区域或浮动含非维度字段条件时，整行/列锁定
            RangeModel effectRM;
            if (isRowFloat) {
                effectRM = new RangeModel(dataRM.getX_start(), dataRM.getX_end(), start, end);
            } else {
                effectRM = new RangeModel(start, end, dataRM.getY_start(), dataRM.getY_end());
            }
            effectRMs.add(effectRM);
        } else {
            RelationAreaLockService rals = new RelationAreaLockService(info.getAreaSetting());
            // Otherwise only fixed columns (row float) or fixed rows (column float) reported
            // locked are covered. They are compared against sheet positions inside the data range.
            // Example: data columns 2–5, locked {3, 5}, rows 8–11 give two one-column ranges.
            Set<Integer> lockFixRC = rals.getLockFixRC(!isRowFloat);
            if (CollectionUtils.isNotEmpty(lockFixRC)) {
                for (int i = isRowFloat ? dataRM.getX_start() : dataRM.getY_start(); i <= (
                        isRowFloat ? dataRM.getX_end()
                                : dataRM.getY_end()); i++) {
                    if (lockFixRC.contains(i)) {
                        if (isRowFloat) {
                            effectRMs.add(new RangeModel(i, i, start, end));
                        } else {
                            effectRMs.add(new RangeModel(start, end, i, i));
                        }
                    }
                }
            }
        }
        return effectRMs;
    }

    /**
     * Builds size copies of one position. Example: size 3 at 12 gives [12, 12, 12], matching how
     * fillRowOrCols expands a batch.
     */
    public static List<Integer> getInsertDatas(int size, int endDataIndex) {
        List<Integer> datas = new ArrayList<>(16);
        for (int i = 0; i < size; i++) {
            datas.add(endDataIndex);
        }
        return datas;
    }

    public static Set<SimpleDimMember> getDimMemMapFromRDFloat(IRowColDimensionEntry rcEntry,
                                                               long modelId,
                                                               FloatParameterSetting fps,
                                                               boolean isNeedPermCheck) {
        Set<SimpleDimMember> sdmSet = new HashSet<>(16);
        // Returns an empty set when the entry, its dimension or its member list is missing.
        if (rcEntry != null && rcEntry.getDimension() != null && CollectionUtils
                .isNotEmpty(rcEntry.getMembers())) {
            String dimNum = rcEntry.getDimension()
                    .getNumber();

            // 浮动成员需要进行去重处理
            Map<String, Set<String>> viewMemNums = new HashMap<>(16);
            rcEntry.getMembers()
                    .forEach(m -> {
                        if (QuoteTypeEnum.VAR.getValue()
                                .equals(m.getType())) {
                            sdmSet.add(VarLogicHelper.getSimpleDimMember(dimNum, m));
                        } else {
                            addMemberNums(modelId, dimNum, m, viewMemNums);
                        }
                    });

            if (MapUtils.isNotEmpty(viewMemNums)) {
                viewMemNums.forEach((viewNum, memNums) -> {
                    // 开启隐藏无权限成员时，过滤无权限成员
                    if (isNeedPermCheck && fps != null && fps.isHideNoperMember()) {
                        CrossTabReportQueryBuilder.filterNoPermMember(modelId, dimNum, viewNum,
                                memNums);
                    }
                    memNums.forEach(
                            m -> sdmSet.add(new SimpleDimMember(m, viewNum, dimNum)));
                });
            }
        }
        return sdmSet;
    }

    public static void addMemberNums(long modelId, String dimNum, IDimensionMember member,
                                     Map<String, Set<String>> memNums) {
        // The scope value picks how far from the member the range reaches; the view comes from the
        // member itself.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(member.getScope());
        String viewNum = member.getViewNumber();
        PropertyValueEntry valueEntry;
        // Without a property value, members come from the member number. ONLY keeps the number
        // itself, and any other range expands it through MemberRangeItem. An empty number still
        // creates the view's set but adds nothing.
        if ((valueEntry = member.getPropertyValue()) == null) {
            String tranNumber = member.getNumber();
            Set<String> numberSet = memNums.computeIfAbsent(viewNum, k -> {
                return new HashSet<>(16);
            });
            if (StringUtils.isNotEmpty(tranNumber)) {
                if (RangeEnum.ONLY == rangeEnum) {
                    numberSet.add(tranNumber);
                } else {
                    numberSet.addAll(
                            new MemberRangeItem(modelId, dimNum, viewNum, tranNumber, rangeEnum,
                                    true).getMemberNums());
                }
            }
        } else {// 按属性值取成员
            // With a property value, members are chosen by that property, its value and its filter
            // condition in the same range, and added to the same per-view set.
            MemberRangeItem rangeItem =
                    new MemberRangeItem(modelId, dimNum, viewNum, valueEntry.getPropNum(),
                            valueEntry.getNumber(), rangeEnum, valueEntry.getFilterCondition(),
                            valueEntry.getId(), true);
            memNums.computeIfAbsent(viewNum, k -> {
                return new HashSet<>(16);
            }).addAll(rangeItem.getMemberNums());
        }
    }

    public static QFilter getRdFilterFromFieldScopes(IScopeInfo scopeInfo) {
        // Scope filters are joined with OR by default.
        return getRdFilterFromFieldScopes(scopeInfo, true);
    }

    public static QFilter getRdFilterFromFieldScopes(IScopeInfo scopeInfo, boolean isOr) {
        QFilter filter = null;
        // Field scopes are used only when the scope has both a number and field scopes; otherwise
        // the metric infos, if any, are joined with AND.
        if (StringUtils.isNotEmpty(scopeInfo.getNumber()) && CollectionUtils
                .isNotEmpty(scopeInfo.getFieldScopes())) {
            String number = scopeInfo.getNumber();
            List<QFilter> entryFilters = new LinkedList<>();
            boolean isSum = false;
            for (FieldScope fieldScope : scopeInfo.getFieldScopes()) {
                QFilter entryFilter = null;
                // Entries chain onto the first entry's filter in order, each joining by its own OR
                // flag. Example: e1, e2 (or), e3 (and) gives e1.or(e2).and(e3). The return values
                // of or and and are ignored, so the chaining relies on the filter changing in
                // place.
                for (FieldScope.ScopeEntry entry : fieldScope.getScopes()) {
                    if (entryFilter == null) {
                        entryFilter = CondFilterHelper.getQFilter(number, entry);
                    } else {
                        if (entry.isOr()) {
                            entryFilter.or(CondFilterHelper.getQFilter(number, entry));
                        } else {
                            entryFilter.and(CondFilterHelper.getQFilter(number, entry));
                        }
                    }
                }
                // isSum stays true once any field scope is a sum scope.
                if (!isSum) {
                    isSum = fieldScope.isSum();
                }
                if (entryFilter != null) {
                    entryFilters.add(entryFilter);
                }
            }
            // A sum scope that produced no entries still gets a match-all filter, so the field
            // does not narrow the query.
            if (CollectionUtils.isEmpty(entryFilters) && isSum) {
                entryFilters.add(getCommonQFilter(true));
            }
            if (!entryFilters.isEmpty()) {
                // Filters of the separate field scopes are joined onto the first one with OR or
                // AND as isOr says; when none were built, null is returned.
                for (QFilter ef : entryFilters) {
                    if (filter == null) {
                        filter = ef;
                    } else {
                        if (isOr) {
                            filter.or(ef);
                        } else {
                            filter.and(ef);
                        }
                    }
                }
            }

        } else if (CollectionUtils.isNotEmpty(scopeInfo.getMetricInfos())) {
            return getRdFilterFromMetricScopes(scopeInfo.getMetricInfos(), false);
        }
        return filter;
    }

    /**
     * 根据字段范围生成过滤条件
     */
    public static QFilter getQFilterByFieldScope(FieldScope fieldScope, String fieldNum) {
        QFilter qFilter = null;
        // Chains the entries onto the first one with each entry's own OR flag, like
        // getRdFilterFromFieldScopes; a null or empty scope returns null.
        if (fieldScope != null && CollectionUtils.isNotEmpty(fieldScope.getScopes())) {
            for (FieldScope.ScopeEntry entry : fieldScope.getScopes()) {
                if (qFilter == null) {
                    qFilter = CondFilterHelper.getQFilter(fieldNum, entry);
                } else {
                    if (entry.isOr()) {
                        qFilter.or(CondFilterHelper.getQFilter(fieldNum, entry));
                    } else {
                        qFilter.and(CondFilterHelper.getQFilter(fieldNum, entry));
                    }
                }
            }
        }
        return qFilter;
    }

    public static QFilter getRdFilterFromMetricScopes(List<MetricInfo> metricInfos, boolean isOr) {
        QFilter filter = null;
        if (CollectionUtils.isNotEmpty(metricInfos)) {
            List<QFilter> entryFilters = new LinkedList<>();
            // Each metric is wrapped in a temporary scope holding its number and field scope, so
            // the field scope rules above are reused. Metrics that yield no filter are dropped.
            metricInfos.forEach(m -> {
                IScopeInfo scopeInfo = new ScopeInfo();
                scopeInfo.setNumber(m.getNumber());
                scopeInfo.getFieldScopes()
                        .add(m.getFieldScope());
                QFilter f = getRdFilterFromFieldScopes(scopeInfo);
                if (f != null) {
                    entryFilters.add(f);
                }
            });
            // When every metric yields no filter, the result is null rather than a match-all
            // filter.
            if (!entryFilters.isEmpty()) {

                for (QFilter ef : entryFilters) {
                    if (filter == null) {
                        filter = ef;
                    } else {
                        if (isOr) {
                            filter.or(ef);
                        } else {
                            filter.and(ef);
                        }
                    }
                }
            }
        }

        return filter;
    }

    public static QFilter getCommonQFilter(boolean isAlwaysTrue) {
        // true gives ID_FIELD != -1, used where nothing narrows the query; false gives ID_FIELD =
        // -1, used where a dimension resolves to no members so the query returns nothing.
        return new QFilter(IRdQueryService.ID_FIELD, isAlwaysTrue ? "!=" : "=", -1);
    }

    public static List<QFilter> getRdFilterFromFloatInfo(Long modelId,
                                                         IFloatInfo floatInfo,
                                                         Map<String, Set<SimpleDimMember>> memMap,
                                                         Set<String> dimPermFields) {
        List<QFilter> floatFilter = new ArrayList<>(16);
        // A null float info or partition returns an empty list, with no match-all filter.
        if (floatInfo != null && floatInfo.getPartition() != null) {
            for (IScopeInfo scopeInfo : floatInfo.getPartition()
                    .getRowColScopeInfos()) {
                QFilter rdFilter = null;
                if (scopeInfo.getRowColDimensionEntry() != null) {
                    // A dimension scope adds no filter here. Its resolved members go into memMap
                    // under the scope number, and the permission check applies only to fields
                    // listed in dimPermFields.
                    Set<SimpleDimMember> dimMembers = getDimMemMapFromRDFloat(
                            scopeInfo.getRowColDimensionEntry(), modelId,
                            floatInfo.getFloatParameterSettingInfo(),
                            dimPermFields.contains(scopeInfo.getNumber()));
                    if (CollectionUtils.isNotEmpty(dimMembers)) {
                        memMap.put(scopeInfo.getNumber(), dimMembers);
                    } else {
                        // A dimension that resolves to no members discards every filter built so
                        // far and returns only the match-nothing filter.
                        return Lists.newArrayList(getCommonQFilter(false));
                    }
                } else {
                    rdFilter = getRdFilterFromFieldScopes(scopeInfo);
                }

                // 非浮动字段将多个等值or条件合并为in
                if (!scopeInfo.isFloat()) {
                    rdFilter = transOrToIn(rdFilter);
                }

                if (rdFilter != null) {
                    floatFilter.add(rdFilter);
                }
            }
            // A partition whose scopes produce no filter still returns a match-all filter, never
            // an empty list.
            if (CollectionUtils.isEmpty(floatFilter)) {
                floatFilter.add(getCommonQFilter(true));
            }
        }
        return floatFilter;
    }

    private static QFilter transOrToIn(QFilter rdFilter) {
        // Rewrites only when the root uses "=", has at least one OR nest, and every nest also uses
        // "=". Example: a=1 or a=2 or a=3 becomes a in {1, 2, 3}. The value set removes
        // duplicates, and the root's property names the new filter.
        if (rdFilter != null && "=".equals(rdFilter.getCP()) && hasNested(rdFilter, false)
                && rdFilter.getNests(false)
                        .stream()
                        .allMatch(n -> "=".equals(n.getFilter()
                                .getCP()))) {
            Set<Object> inValues = new HashSet<>(16);
            inValues.add(rdFilter.getValue());
            rdFilter.getNests(false)
                    .forEach(n -> {
                        inValues.add(n.getFilter()
                                .getValue());
                    });
            return new QFilter(rdFilter.getProperty(), "in", inValues);
        }
        return rdFilter;
    }

    public static boolean hasNested(QFilter qFilter, boolean isAnd) {
        if (qFilter != null) {
            // With isAnd true, the result is whether any nest joins by AND; with false, whether
            // any joins by OR. A null filter gives false.
            List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            return CollectionUtils.isNotEmpty(nests)
                    && nests.stream()
                            .anyMatch(n -> isAnd ? n.isAnd() : !n.isAnd());
        }
        return false;
    }

    public static List<Tuple<BlockInfo, List<Row>>> queryMDBlockInfos(List<Tuple<BlockInfo, List<Row>>> tupleList,
                                                                      int offset, boolean isRow) {

        // Keeps the tuples whose block covers offset on the chosen axis; order is kept.
        return tupleList.stream()
                .filter(p -> getPredicate(offset, isRow).test(p.k))
                .collect(Collectors.toList());
    }

    private static Predicate<BlockInfo> getPredicate(int offset, boolean isRow) {
        return blockInfo -> {
            Tuple<Integer, Integer> oriRowOffset = blockInfo.getOriRowOffset();
            Tuple<Integer, Integer> oriColOffset = blockInfo.getOriColOffset();
            // Blocks without both original offsets never match.
            if (oriRowOffset == null || oriColOffset == null) {
                return false;
            }
            // Both ends are inclusive. Example: row offsets (3, 6) match offsets 3 through 6.
            if ((isRow && ((oriRowOffset.k.intValue() <= offset)
                    && (oriRowOffset.v.intValue() >= offset))) || (!isRow
                            && ((oriColOffset.k.intValue() <= offset)
                                    && (oriColOffset.v.intValue() >= offset)))) {
                return true;
            }
            return false;
        };
    }

    public static Map<MemberGroupKey, Object> groupMetricMap(List<Row> rdRowList,
                                                             List<String> allFields,
                                                             BizModelBean bizModelBean,
                                                             List<String> metricList) {
        Map<MemberGroupKey, Object> metricMap = new HashMap<>(16);
        rdRowList.forEach(row -> {
            // The key starts with every field value converted through the relation field bean, in
            // allFields order; the metric name is then added, so each metric keeps its own entry.
            List<Object> mems = new ArrayList<>(16);
            allFields.forEach(f -> {
                mems.add(SpreadDataModelUtil.getValveFromCell(((ModelBean) bizModelBean.getModelCache()
                        .getModel())
                        .getId()
                        .longValue(),
                        RelationModelBeanProvider.getRelationFieldBean(bizModelBean, f),
                        BizDataQueryUtil.getOriginalValue(row, f), "groupMetricMap"));
            });

            metricList.forEach(m -> {
                List<Object> keys = new ArrayList<>(mems);
                Object value = BizDataQueryUtil.getOriginalValue(row, m);
                // Null metric values add nothing, so a key appears only when some row has a value.
                if (value != null) {
                    keys.add(m);
                    MemberGroupKey groupKey = MemberGroupKey.create(keys);
                    // Values under the same key are summed when both are BigDecimal. Example: 5
                    // and 7 give 12. For any other type the later row's value replaces the earlier
                    // one.
                    Object val = metricMap.remove(groupKey);
                    // 相同分组的数值累加
                    if (val instanceof BigDecimal && value instanceof BigDecimal) {
                        value = ((BigDecimal) val).add((BigDecimal) value);
                    }
                    metricMap.put(groupKey, value);
                }
            });

        });
        return metricMap;
    }

    public static List<String> getAllFieldNames(IDataAreaSetting dsa, boolean isRow) {
        List<String> rFieldNames = new ArrayList<>(16);
        List<IHeaderInfo> headers = isRow ? dsa.getRowHeaders()
                : dsa.getColHeaders();
        headers.forEach(h -> {
            // Only headers of type "Dimension" or "RelField" count; metric and other headers are
            // left out, and header order is kept.
            if ("Dimension".equals(h.getType())
                    || "RelField".equals(h.getType())) {
                rFieldNames.add(h.getNumber());
            }
        });
        return rFieldNames;
    }

    public static List<String> getMetricFields(IFloatInfo floatInfo) {
        List<String> metric = new ArrayList<>(16);
        // Keeps the order of the metric infos; an empty list comes back when the float has no
        // metric scope.
        List<MetricInfo> metricInfos = getMetricInfosFromFloat(floatInfo);
        if (CollectionUtils.isNotEmpty(metricInfos)) {
            metricInfos.forEach(m -> metric.add(m.getNumber()));
        }
        return metric;
    }

    public static List<MetricInfo> getMetricInfosFromFloat(IFloatInfo floatInfo) {
        // Returns the metric infos of the first scope whose number is a metric, or a new empty
        // list when there is none.
        for (IScopeInfo scopeInfo : floatInfo.getPartition()
                .getRowColScopeInfos()) {
            if (FloatAreaHandler.isMetric(scopeInfo.getNumber())) {
                return scopeInfo.getMetricInfos();
            }
        }
        return new ArrayList<>(16);
    }

    public static List<String> getSumFields(IFloatInfo floatInfo) {
        List<String> sumFields = new ArrayList<>(16);
        for (IScopeInfo scopeInfo : floatInfo.getPartition()
                .getRowColScopeInfos()) {
            // A field is listed when its scope has a field scope flagged as a sum.
            if (scopeInfo.getFieldScope() != null && scopeInfo.getFieldScope()
                    .isSum()) {
                sumFields.add(scopeInfo.getNumber());
            }
        }
        return sumFields;
    }

    public static void clearHeaderObj4Float(ISheetManager sm) {
        // Clears both row and column floats of every area; a sheet without area ranges is left as
        // it is.
        if (sm.hasAreaRange()) {
            sm.getAreaRanges().forEach(m -> {
                clearHeaderObj4Float(m, true);
                clearHeaderObj4Float(m, false);
            });
        }
    }

    public static void clearHeaderObj4Float(IDataAreaSetting dsa, boolean isRow) {
        List<IFloatInfo> floatInfos = dsa.getFloatInfos(isRow);
        List<IHeaderInfo> rowHeaders = isRow ? dsa.getRowHeaders()
                : dsa.getColHeaders();
        // Clears each float over its own start and end offsets on the matching header axis.
        floatInfos.forEach(f -> clearHeaderObjs(dsa, rowHeaders,
                isRow ? f.getRow_offset() : f.getCol_offset(),
                isRow ? f.getRowEnd_offset() : f.getColEnd_offset()));
    }

    public static void clearHeaderObjs(IDataAreaSetting dsa, List<IHeaderInfo> headerInfos,
                                       int sOffset, int eOffet) {
        headerInfos.forEach(info -> {
            List<IHeaderObject> headerObjects = info.getHeaderObjects();
            // Both offsets are inclusive. Each header object in that span is set to null, except
            // metric headers outside list mode, whose metric labels must stay in place.
            for (int i = sOffset; i <= eOffet; i++) {
                // 非列表模式下保留度量表头
                boolean isMetric = "Metric"
                        .equals(info.getType()) && !dsa.isRelationListMode();
                if (!isMetric) {
                    headerObjects.set(i, null);
                }

            }
        });
    }

    public static void appendDimLibAndModelFilter(BizDataModelRequest request, List<QFilter> rcFilter,
                                                  Set<String> rowColFields) {
        // rcFilter is added only when there are row or column fields; otherwise the request is
        // left unchanged.
        if (CollectionUtils.isNotEmpty(rowColFields)) {
            BizDataQueryUtil.addFilters(request, rcFilter);
        }
    }

    public static void collectValueFromEPDMFilter(QFilter filter, Set<String> vals,
                                                  Set<String> notVals, boolean isRetain) {
        Set<String> numbers = new HashSet<>(16);
        boolean isNotIn = false;
        // "=" and "!=" carry one value, which is cast to String; "in" and "not in" take either a
        // String array or a collection. Any other operator adds no values.
        switch (filter.getCP()) {
            case "=":
            case "!=":
                isNotIn = StringUtils.equals(filter.getCP(), "!=");
                numbers.add((String) filter.getValue());
                break;
            case "in":
            case "not in":
                isNotIn = StringUtils.equals(filter.getCP(), "not in");
                if (filter.getValue() instanceof String[]) {
                    numbers.addAll(Sets.newHashSet((String[]) filter.getValue()));
                } else {
                    numbers.addAll((Collection<String>) filter.getValue());
                }
                break;
            default:
                break;
        }

        // Negated values go to notVals. Positive values are intersected with vals when isRetain is
        // true and added otherwise. Example: vals {A, B} with in [B, C] and retain gives {B}. With
        // retain, an operator that adds no values leaves an empty set, so vals is emptied.
        if (isNotIn) {
            notVals.addAll(numbers);
        } else {
            if (isRetain) {
                vals.retainAll(numbers);
            } else {
                vals.addAll(numbers);
            }
        }
    }

    public static QFilter queryEPDMFilter(String field, QFilter filter, Set<String> qcpSet) {
        if (filter == null) {
            return null;
        }
        // Depth first: the filter itself is tested first, then each nested filter in turn. The
        // first one on field whose operator is in qcpSet is returned.
        if (field.equals(filter.getProperty()) && qcpSet.contains(filter.getCP())) {
            return filter;
        }

        for (QFilter eFilter : CondFilterHelper.getNestFilters(filter, true)) {
            QFilter filter1 = queryEPDMFilter(field, eFilter, qcpSet);
            if (filter1 != null) {
                return filter1;
            }
        }
        return null;
    }

    public static List<QFilter> queryEPDMFilters(String field, List<QFilter> filters,
                                                 Set<String> qcpSet) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(filters)) {
            QFilter qFilter;
            // Gives at most one match per top-level filter, in the order of the list.
            for (QFilter filter : filters) {
                if ((qFilter = queryEPDMFilter(field, filter, qcpSet)) != null) {
                    qFilterList.add(qFilter);
                }
            }
        }
        return qFilterList;
    }

    public static QFilter queryEPDMFilters4One(String field, List<QFilter> filters,
                                               Set<String> qcpSet) {
        List<QFilter> qFilters = queryEPDMFilters(field, filters, qcpSet);
        return CollectionUtils.isNotEmpty(qFilters) ? qFilters.get(0) : null;
    }

    public static Set<String> getDimMemsFromEPDMFilter(QFilter filter) {
        Set<String> mems = new HashSet<>(16);
        // Negated values go into a throwaway set, so a "!=" or "not in" filter returns an empty
        // set.
        collectValueFromEPDMFilter(filter, mems, new HashSet<>(16), false);
        return mems;
    }

    /**
     * 修改已有filter或生成新的filter
     * 
     * @param filter 已有filter
     * @param field 属性
     * @param numbers numbers
     * @return 修改或生成的filter
     */
    public static QFilter modifyOrGenerateEPDMFilter(QFilter filter, String field,
                                                     Set<String> numbers) {
        int size = numbers.size();
        String qcp = "=";
        Object value = numbers;
        // No numbers makes a match-nothing filter on ID_FIELD = -1, whatever field was asked for.
        // One number makes an "=" filter on that value, and two or more make an "in" filter on the
        // whole set.
        if (size == 0) {
            field = IRdQueryService.ID_FIELD;
            value = -1;
        } else if (size == 1) {
            value = numbers.iterator()
                    .next();
        } else {
            qcp = "in";
        }
        if (filter == null) {
            filter = new QFilter(field, qcp, value);
        } else {
            // An existing filter is changed in place, so every holder of that filter sees the new
            // field, operator and value.
            filter.__setProperty(field);
            filter.__setCP(qcp);
            filter.__setValue(value);
        }
        return filter;
    }

    public static EPDMFilter getEPDMFilterForPV(Map<String, Object> pvMap,
                                                BizModelBean bizModelBean) {
        EPDMFilter pvFilter = null;
        // Every entry is joined with AND onto the first one, in map iteration order; an empty map
        // returns null.
        for (Map.Entry<String, Object> entry : pvMap.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            EPDMFilter epdmFilter = new EPDMFilter(field, "=", value);
            // A null value on a field known to the model becomes an is-null check built for that
            // field's data type; on an unknown field it stays as "= null".
            if (value == null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                if (bizModelDim != null) {
                    epdmFilter = CondFilterHelper.getIsNullFilter(bizModelBean.isExtMultiModel(),
                            field, bizModelDim.getDataType());
                }
            } else if (value instanceof String && StringUtils.isBlank(value.toString())) {
                // A blank string is replaced by the string type's default value, so blank and
                // default compare alike.
                epdmFilter.setValue(BizModelErDataTypeEnum.STRING.getDefValue());
            }
            if (pvFilter == null) {
                pvFilter = epdmFilter;
            } else {
                pvFilter.and(epdmFilter);
            }
        }
        return pvFilter;
    }

    public static void addCustomFilter(QFilter customFilter, BizDataModelRequest request) {
        if (request != null && customFilter != null) {
            // A missing filter list is created first, so the custom filter is never dropped.
            if (request.getFilters() == null) {
                request.setFilters(new ArrayList<>(16));
            }
            request.getFilters().add(customFilter);
        }
    }

    public static boolean isSupportSum(String fieldName, BizModelBean bizModelBean,
                                       Set<String> measureCols, boolean storeByMDD) {
        // A non-empty measure set restricts summing to its members. An empty or null set places no
        // limit; then multi-dimensional storage always allows summing, and otherwise the model
        // field must exist and have a numeric data type.
        if (!CollectionUtils.isEmpty(measureCols) && !measureCols.contains(fieldName)) {
            return false;
        } else {
            if (storeByMDD) {
                return true;
            } else {
                IBizModelDim bean = bizModelBean.getBizModelDim(fieldName);
                return bean != null ? (bean.getDataType().isDigital()) : false;
            }
        }
    }

    public static void updateValByDataArea(ISheetManager sm, IDataAreaSetting dsa,
                                           SpreadEasyInvoker easyInvoker) {
        // Covers the whole area range plus each float range, from getValRangeModels with no float
        // info.
        List<RangeModel> floatRangeModels = getValRangeModels(dsa, null);
        Consumer<Cell> consumer = cell -> {
            // The flag is cleared before the value is sent, so a cell that lies in two overlapping
            // ranges is sent only once.
            if (cell.isChangeVal()) {
                cell.setChangeVal(false);
                easyInvoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
            }
        };
        if (CollectionUtils.isNotEmpty(floatRangeModels)) {
            floatRangeModels.forEach(f -> {
                sm.getSheet().iteratorRangeCells(f, cell -> consumer.accept(cell));
            });
        } else {
            // With no ranges, which only happens when dsa is null, every cell of the sheet is
            // visited.
            sm.getSheet().iteratorRangeCells(null, cell -> consumer.accept(cell));
        }
    }

    public static List<RangeModel> getValRangeModels(IDataAreaSetting dsa, IFloatInfo floatInfo) {
        List<RangeModel> rangeModelList = new ArrayList<>(16);
        if (dsa != null) {
            // For one float, gives its data range first and its float range second.
            if (floatInfo != null) {
                QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
                rangeModelList.add(qfb.getFloatDataRange());
                rangeModelList.add(qfb.getFloatRange());
            } else {
                rangeModelList.add(new RangeModel(dsa.getAreaRange()));
                // Float ranges in both directions are added except in relation list mode, where
                // only the area range is kept.
                if (!dsa.isRelationListMode()) {
                    dsa.getFloatInfos(true).forEach(f -> rangeModelList
                            .add(new QuickFloatBean(dsa, f).getFloatRange()));
                    dsa.getFloatInfos(false).forEach(f -> rangeModelList
                            .add(new QuickFloatBean(dsa, f).getFloatRange()));
                }
            }

        }
        return rangeModelList;
    }

    public static String getVarMemStr4SimpleDimMember(SimpleDimMember sdm, boolean isNeedView) {
        // A variable member is written in variable form, with its scope when one is set; a plain
        // member is written with its view or as its bare number, as isNeedView says.
        if (sdm instanceof SimpleVarDimMember) {
            SimpleVarDimMember svdm = (SimpleVarDimMember) sdm;
            Integer scope;
            if ((scope = svdm.getScope()) != null) {
                return DimMemberTranUtils.getVariableMem(svdm.getNumber(), svdm.getViewNum(),
                        svdm.getOffset(), scope);
            } else {
                return DimMemberTranUtils.getVariableMem(svdm.getNumber(), svdm.getViewNum(),
                        svdm.getOffset());
            }
        } else {
            return isNeedView ? DimMemberTranUtils.getCommonMem(sdm.getNumber(), sdm.getViewNum())
                    : sdm.getNumber();
        }
    }

    public static String getVarMemStr4IHeaderObject(IHeaderObject ho, boolean isNeedView) {
        String value = ho.getNumber();
        // Variable header objects are always written in variable form; plain ones get their view
        // only when isNeedView is true, and otherwise the bare number is returned.
        if (ho.isVarType()) {
            if (ho.getVarScope() == null) {
                value = DimMemberTranUtils.getVariableMem(ho.getNumber(), ho.getViewNumber(),
                        ho.getOffset());
            } else {
                value = DimMemberTranUtils.getVariableMem(ho.getNumber(), ho.getViewNumber(),
                        ho.getOffset(), ho.getVarScope());
            }
        } else if (isNeedView) {
            value = DimMemberTranUtils.getCommonMem(ho.getNumber(), ho.getViewNumber());
        }
        return value;
    }

    public static Map<String, List<IHeaderObject>> getFixDimHeaderObjectMap(AreaContext ctx,
                                                                            BlockFloatInfo blockFloatInfo) {
        Map<String, List<IHeaderObject>> fixHeaderObjectMap = new HashMap<>(16);
        // Only block floats have fixed members; for any other float an empty map is returned.
        if (blockFloatInfo.hasBlockFloat()) {
            BizModelBean bizModelBean =
                    EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
            blockFloatInfo.getFloatInfo()
                    .groupFloatDimSetting().forEach((k, v) -> {
                        // Metric and float settings are skipped, so only the fixed, non-metric
                        // dimensions and fields get entries.
                        if (!FloatAreaHandler.isMetric(k) && !v.isFloat()) {
                            List<IHeaderObject> headerObjects = fixHeaderObjectMap.computeIfAbsent(k, k1 -> {
                                return new ArrayList<>();
                            });
                            IRowColDimensionEntry dimensionEntry;
                            // A dimension entry yields one header object per configured member, in
                            // member order.
                            if ((dimensionEntry = v.getRowColDimensionEntry()) != null) {
                                dimensionEntry.getMembers().forEach(m -> {
                                    headerObjects.add(dimMemberToIHeaderObject(ctx, m, dimensionEntry.getDimension().getNumber()));
                                });
                            } else {
                                for (FieldScope f : v.getFieldScopes()) {
                                    // The return leaves only this key's lambda. Header objects
                                    // already added stay, and later scopes of the key are skipped.
                                    // Example: scopes [v1, sum, v2] keep only v1.
                                    if (f.isSum()) {
                                        return;
                                    }
                                    IHeaderObject ho = new HeaderObject();
                                    ho.setFloat(false);
                                    // A field scope's single value is converted with
                                    // getRelationFieldValve; a null result leaves the number null.
                                    Object fieldValve = SpreadDataModelUtil.getRelationFieldValve(ctx.getModelId(), bizModelBean, k, CondFilterHelper.getSingleValue(f));
                                    ho.setNumber(fieldValve != null ? fieldValve.toString() : null);
                                    headerObjects.add(ho);
                                }
                            }
                        }
                    });
        }
        return fixHeaderObjectMap;
    }

    public static IHeaderObject dimMemberToIHeaderObject(AreaContext ctx, IDimensionMember dimMember, String dimNum) {
        IHeaderObject ho = new HeaderObject();
        String viewNum = dimMember.getViewNumber();
        String memNum = dimMember.getNumber();
        // Only variable members on a dimension the area treats as variable get their offset
        // resolved. Any other member keeps its own number and view.
        if (QuoteTypeEnum.VAR.getValue().equals(dimMember.getType())
                && ctx.getVarDims().contains(dimNum)) {
            ho.setType(dimMember.getType());
            ho.setOffset(dimMember.getOffset());
            SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dimNum);
            if (sdm != null) {
                // The offset is applied to the area's member for this dimension, with a flag
                // saying whether the dimension is the year dimension. The view always switches to
                // the area member's view, but the number changes only when an offset member is
                // found.
                MemberBean offsetMemberBean =
                        VarLogicHelper.getOffsetMemberBean(sdm, ctx.getModelId(),
                                dimMember.getOffset(), ctx.getYearDimNum().equals(dimNum));
                viewNum = sdm.getViewNum();
                if (offsetMemberBean != null) {
                    memNum = offsetMemberBean.getNumber();
                }
            }
        }
        ho.setViewNumber(viewNum);
        ho.setNumber(memNum);
        ho.setFloat(false);
        return ho;
    }

    public static List<RangeModel> getRangeByCommands(ISheetManager sm, NotifyEvent notifyEvent) {
        List<LinkedHashMap<String, Object>> linkedHashMaps =
                ((SpreadPostDataInfo) notifyEvent.getSource()).getValues();
        List<RangeModel> rangeModels = new ArrayList<>(16);
        FloatTypeEnum floatTypeEnum = null;
        // The float direction comes from the first area that floats at all and is then used for
        // every area.
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {
            if ((floatTypeEnum = dsa.getFloatOnWhere()) != FloatTypeEnum.NONE) {
                break;
            }
        }
        // No float, or rows and columns floating together, gives an empty list.
        if (floatTypeEnum != null && FloatTypeEnum.NONE != floatTypeEnum
                && FloatTypeEnum.ROWCOL != floatTypeEnum) {
            boolean isRowFloat = FloatTypeEnum.ROW == floatTypeEnum;
            Map<String, List<RangeModel>> areaRangeMap = groupAreaRange(isRowFloat, sm);
            Set<Integer> indexSet = new HashSet<>(16);
            Map<String, List<Integer>> areaMap = new HashMap<>(16);
            linkedHashMaps.forEach(m -> {
                Integer row = (Integer) m.get("r");
                Integer col = (Integer) m.get("c");
                Cell cell = sm.getSheet().getCell(row, col, false);
                // Cells that have a formula are ignored, so computed values do not widen the
                // range.
                if (cell != null && cell.hasFormula()) {
                    return;
                }
                for (Map.Entry<String, List<RangeModel>> entry : areaRangeMap.entrySet()) {
                    // A posted cell goes to the first area, in map order, whose area or float
                    // ranges contain it. indexSet keeps a row or column from being recorded twice,
                    // even under a different area.
                    Integer index = isRowFloat ? row : col;
                    if (entry.getValue()
                            .stream()
                            .anyMatch(p -> p.checkIsInArea(row, col))
                            && indexSet.add(index)) {
                        areaMap.computeIfAbsent(entry.getKey(), k -> {
                            return new ArrayList<>(16);
                        })
                                .add(index);
                        return;
                    }
                }
            });
            areaMap.forEach((k, v) -> {
                // Each area gets one range from its smallest to its largest recorded index across
                // the area's full span. Example: a row float with edited rows 7, 4 and 5 in
                // columns 1–4 gives columns 1–4 over rows 4–7, the untouched row 6 included.
                v.sort(Comparator.comparingInt(o -> (o)));
                RangeModel rangeModel = new RangeModel(k);
                RangeModel floatRange;
                if (isRowFloat) {
                    floatRange = new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(),
                            v.get(0), v.get(v.size() - 1));
                } else {
                    floatRange = new RangeModel(v.get(0), v.get(v.size() - 1), rangeModel.getY_start(),
                            rangeModel.getY_end());
                }
                rangeModels.add(floatRange);
            });
            return rangeModels;
        }
        return rangeModels;
    }

    public static Map<String, List<RangeModel>> groupAreaRange(boolean isRowFloat, ISheetManager sm) {
        Map<String, List<RangeModel>> areaRangeMap = new HashMap<>(16);
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {
            // Query areas are left out, so edits there never produce float ranges.
            if (DataAreaUsageEnum.QUERY == dsa.getUsage()) {
                continue;
            }
            RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
            List<RangeModel> rangeModelList = dsa.getFloatRangeModels(isRowFloat);
            // The whole area range is added after the float ranges, so a cell outside every float
            // still matches its area.
            rangeModelList.add(rangeModel);
            areaRangeMap.put(dsa.getAreaRange(), rangeModelList);
        }
        return areaRangeMap;
    }

    public static boolean isNeedSaveSpreadJson(ISheetManager sm, IPageCache pageCache) {
        // The spread JSON is saved only when no area uses paging and no edit area has a float
        // whose current size has reached the single page size.
        boolean isNotExitPage =
                PagingService.getMultiAreaPageResult(pageCache).getAreaPageResultMap()
                        .entrySet()
                        .stream()
                        .noneMatch(m -> m.getValue().isExitPage());
        Integer pageSize = ReportParmProvider.getEMR001VO().getSinglePageSize();
        return isNotExitPage && sm.getAreaRanges()
                .stream()
                .noneMatch(d -> DataAreaUsageEnum.EDIT == d.getUsage() && d.getFloatInfos()
                        .stream()
                        .anyMatch(f -> new QuickFloatBean(d, f).getfSize() >= pageSize));
    }

    public static void populateDimViewInfo(List<String> groupFields,
                                           List<Object> allFieldVals,
                                           Map<String, IHeaderObject> allHeaderInfoMap,
                                           AreaContext ctx) {
        // Nothing changes when either list is null or empty.
        if (CollectionUtils.isNotEmpty(groupFields) && CollectionUtils.isNotEmpty(allFieldVals)) {
            for (int i = 0; i < groupFields.size(); i++) {
                String fieldNum = groupFields.get(i);
                // Only fields mapped to a dimension are rewritten. The view comes from the header
                // object when it has one, and otherwise from the area's member for that field.
                if (ctx.getField2DimMap().get(fieldNum) != null) {
                    IHeaderObject ho = allHeaderInfoMap.get(fieldNum);
                    String viewNum = null;
                    if (ho != null && StringUtils.isNotBlank(ho.getViewNumber())) {
                        viewNum = ho.getViewNumber();
                    } else {
                        SimpleDimMember sdm;
                        if ((sdm = ctx.getAreaDimMemMap().get(fieldNum)) != null) {
                            viewNum = sdm.getViewNum();
                        }
                    }
                    // Only String values at the same position are replaced with the member in
                    // common form; other values and positions past the end of allFieldVals are
                    // left alone.
                    if (viewNum != null && allFieldVals.size() > i) {
                        Object object = allFieldVals.get(i);
                        if (object instanceof String) {
                            allFieldVals.set(i, DimMemberTranUtils.getCommonMem(object.toString(), viewNum));
                        }
                    }
                }
            }
        }

    }

    public static boolean isQueryTable4Report(IDataAreaSetting dsa, long modelId) {
        // A report area is treated as a query table when its usage is QUERY, or when either status
        // check returns a non-blank message.
        return DataAreaUsageEnum.QUERY == dsa.getUsage() ||
                (StringUtils.isNotBlank(BizStatusHelper.checkBizModelStatusByNumber(modelId, dsa.getBizModelNum()))
                        || StringUtils.isNotBlank(BizStatusHelper.checkAreaViewCondition(dsa, modelId)));
    }

    public static Pair<Set<String>, Set<String>> getSumFieldsByViewPoint(BizModelBean bizModelBean,
                                                                         IDataAreaSetting dsa) {
        Set<String> sumFields = new HashSet<>(16);
        Set<String> hideFields = new HashSet<>(16);
        // Only relation areas are handled; any other area returns two empty sets.
        if (dsa.isRelation()) {// 关联模式
            Set<String> effectFields = dsa.getSelectFieldsForReport(true);
            dsa.getAreaViewpointmembentry().forEach(view -> {
                String fieldNum = view.getNumber();
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
                // Viewpoint fields missing from the business model are skipped.
                if (bizModelDim == null) { // 模型中不存在该字段时跳过
                    return;
                }
                // 未设置成员和字段范围的基础资料字段：查询区域中隐藏
                if (view.getMember() == null && view.getFieldScope() == null
                        && bizModelDim.getRelationType() == RelationTypeEnum.BASICDATA) {
                    if (DataAreaUsageEnum.QUERY == dsa.getUsage()) {
                        hideFields.add(fieldNum);
                    }
                    return;
                }

                // A field backed by a real dimension, with a non-zero dimension id, is hidden only
                // when it has no member.
                if (bizModelDim.getDimensionId().longValue() != 0L) {// 普通维度
                    if (view.getMember() == null) {// 不存在成员信息
                        hideFields.add(fieldNum);
                    }
                    return;
                }

                // 设置了非汇总的字段范围
                if (view.getFieldScope() != null && !view.getFieldScope().isSum()) {
                    if (bizModelDim.isMetric()) {
                        effectFields.remove(fieldNum);
                    }
                    return;
                }
                // Any remaining viewpoint field, such as one with a sum scope, is hidden.
                hideFields.add(fieldNum);
            });
            // Outside list mode, fields placed on rows or columns are not summed.
            if (!dsa.isRelationListMode()) {
                effectFields.removeAll(dsa.getRelationAreaInfo().getRows());
                effectFields.removeAll(dsa.getRelationAreaInfo().getCols());
            }
            // Sum fields are worked out only when something is hidden; each remaining field must
            // pass isSupportSum, using the model's multi-dimensional flag as the storage mode.
            if (CollectionUtils.isNotEmpty(hideFields)) {
                Set<String> measureCols = MemberDataTypeHelper.getMetricFields(bizModelBean, false);
                effectFields.forEach(e -> {
                    if (isSupportSum(e, bizModelBean, measureCols, bizModelBean.isExtMultiModel())) {
                        sumFields.add(e);
                    }
                });
            }
        }
        return Pair.onePair(hideFields, sumFields);
    }

    // 获取度量字段Filter
    public static QFilter getMetricFieldFilter(long modelId, FloatCellInfo floatCellInfo) {
        // Always limits by model and business model number; the metric number filter is added only
        // when the float has metric fields, otherwise every field of that business model matches.
        List<String> metricFields = getMetricFields(floatCellInfo.getiFloatInfo());
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel.number", "=", floatCellInfo.getIDataAreaSetting().getBizModelNum());
        if (CollectionUtils.isNotEmpty(metricFields)) {
            qFilter.and("number", "in", metricFields);
        }
        return qFilter;
    }

    public static void generateMultiMetricFloatValMap(AreaContext ctx, IDataAreaSetting dsa, ISheet sheet) {
        RelationAreaLockService lockService = new RelationAreaLockService(dsa);
        RelationDataPermService raps = RelationDataPermService.getInstance(ctx.getModelId(), ctx.getBizModelId());
        // 清空历史浮动数据
        dsa.clearHistoryFloatData();
        RangeModel dataRangeMode = new RangeModel(dsa.getAreaRange());
        List<String> rows = getAllFieldNames(dsa, true);
        List<String> cols = getAllFieldNames(dsa, false);
        List<IHeaderInfo> rowHeaders = dsa.getRowHeaders();
        List<IHeaderInfo> colHeaders = dsa.getColHeaders();
        Map<String, IHeaderObject> headerInfoMap = new LinkedHashMap<>(16);
        Map<String, IHeaderObject> allHeaderInfoMap = new HashMap<>(16);
        boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
        List<String> rcFields = ctx.getRowColDims();
        dsa.getFloatInfos().forEach(f -> {
            // Block floats and floats with non-dimension conditions are skipped.
            if (f.isBlockFloat() || f.hasNotDimFiledCondition()) {
                // 分块浮动或含非维度字段条件的浮动不解析
                return;
            }
            QuickFloatBean qfb = new QuickFloatBean(dsa, f);
            sheet.iteratorRangeCells(qfb.getFloatDataRange(), cell -> {
                // Locked cells are skipped, as are cells with no value.
                if (lockService.isLock(cell.getRow(), cell.getCol())) {
                    // 锁定单元格不解析
                    return;
                }
                if (cell.getValue() != null) {
                    headerInfoMap.clear();
                    // Row headers are read at the cell's row offset inside the data area. Example:
                    // an area starting at row 5 and a cell in row 8 give offset 3.
                    String rowMetricNum = ReportMDDataHelper.fillHeaderObjectMap(rowHeaders,
                            cell.getRow() - dataRangeMode.getY_start(), headerInfoMap,
                            raps.getMustInputFields());
                    // Every row field has to resolve, and so does every column field below; a cell
                    // with an unfilled header is skipped.
                    if (headerInfoMap.size() != rows.size()) {
                        return;
                    }
                    allHeaderInfoMap.putAll(headerInfoMap);
                    List<Object> allFieldVals = new ArrayList<>(16);
                    headerInfoMap.clear();
                    String colMetricNum = ReportMDDataHelper.fillHeaderObjectMap(colHeaders,
                            cell.getCol() - dataRangeMode.getX_start(), headerInfoMap,
                            raps.getMustInputFields());
                    if (headerInfoMap.size() != cols.size()) {
                        return;
                    }
                    // The metric comes from whichever axis holds metrics. A blank or hidden metric
                    // skips the cell.
                    String metricFieldNum = metricInRow ? rowMetricNum:colMetricNum;
                    if(StringUtils.isBlank(metricFieldNum) || raps.getHiddenFields().contains(metricFieldNum)){
                        return;
                    }
                    allHeaderInfoMap.putAll(headerInfoMap);
                    ReportMDDataHelper.collectHeaderMember(ctx.getModelId(),allHeaderInfoMap, allFieldVals,ctx.getBizModelBean(), rcFields);
                    // A member that fails to convert skips only this cell; other cells go on.
                    try {
                        TranNumberHelper.exchangeDimMemForRD(rcFields, allFieldVals, ctx,ctx.getBizModelBean());                    
                    } catch (Exception e) {
                        // 成员转换失败时忽略该单元格
                        return;
                    }
                    // The metric name is added after the row and column member values, so the key
                    // is those values plus the metric, and the cell's value is stored under it.
                    allFieldVals.add(metricFieldNum);
                    FloatLogicHelper.populateDimViewInfo(rcFields, allFieldVals, allHeaderInfoMap,ctx);
                    dsa.addMultiMetricFloatValMap(allFieldVals, CellUserObjectHelper.getEnumCellVal(cell));
                }
            });
        });
    }
}
