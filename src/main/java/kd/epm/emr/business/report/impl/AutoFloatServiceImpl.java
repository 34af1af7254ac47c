/*
 * Fills the float (auto-expanding) rows and columns of report data areas with queried data and
 * keeps the sheet model, the header objects and, in interactive mode, the browser spread in step.
 * The autoFloat entry points clear earlier float content, fetch multidimensional and relation
 * responses, and send each area to one of three paths: relation list mode, block-based cross-tab
 * floating, or single-direction floating with grouped rows. Each path groups result rows by float
 * dimensions, inserts or deletes rows and columns so slots match groups, then writes member
 * headers, values and dimension property values. Every row or column change goes through
 * doAskExcuteInfo, which picks the interactive input path or the export path by whether input is
 * null. Cell pushes are batched between initEasyInvoker and startToInvoke on one lazily created
 * invoker, and paging state is kept in the context and written back to the page cache.
 */
package kd.epm.emr.business.report.impl;

import com.grapecity.documents.excel.Workbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.cache.NoPluginCache;
import kd.epm.emr.business.report.export.helper.GCExcelHelper;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.model.AutoFloatResultInfo;
import kd.epm.emr.business.report.model.BlockFloatInfo;
import kd.epm.emr.business.report.model.BlockInfo;
import kd.epm.emr.business.report.model.GroupRow;
import kd.epm.emr.business.report.model.RdOrderRow;
import kd.epm.emr.business.report.service.CrossTabReportQueryBuilder;
import kd.epm.emr.business.report.service.FloatMemberDisplayService;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.RelationAreaLockService;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.report.service.floatreport.AutoFloatInput;
import kd.epm.emr.business.report.service.floatreport.IAutoFloatService;
import kd.epm.emr.business.report.service.floatreport.IFloatDataProviderService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.DimGroupKey;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.emr.common.util.PinYinComparator;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

/**
 * Runs in two modes chosen by the constructor. With an AutoFloatInput, UI pushes go through a
 * SpreadEasyInvoker and row/column changes go through the input. With only a NoPluginCache
 * (export), input stays null, getSpreadEasyInvoker returns null, and only the sheet model, area
 * settings and GrapeCity workbook are changed.
 */
public class AutoFloatServiceImpl implements IAutoFloatService, IReportConstant {
    Log logger = LogFactory.getLog(AutoFloatServiceImpl.class);
    /**
     * Created lazily by getFloatDataProviderService from the current context. Subclasses may
     * assign it beforehand to swap the query and filter logic.
     */
    protected IFloatDataProviderService providerService;

    protected ISheetManager sm;
    private ReportContext context;
    /**
     * Null in export mode. doAskExcuteInfo, getAskExcuteInfo, getSpreadEasyInvoker and
     * checkAndFloatData all branch on it to tell interactive from export behaviour.
     */
    protected AutoFloatInput input;
    private IPageCache pageCache;
    private SpreadEasyInvoker invoker;
    /**
     * While false, checkAndFloatData filters, clears, sorts and reconciles existing slots before
     * grouping. When true, that block is skipped and grouped rows are written straight away.
     */
    private boolean isNextPage = false;
    //点击下一页时表页信息
    private ReportTabInfo reportTabInfo;
    /**
     * Receives the same insert/delete instructions as the sheet model in adjustSheetModelAndJs, so
     * an exported workbook keeps its rows and columns aligned with the float result.
     */
    private Workbook gcWorkBook;

    public Workbook getGcWorkBook() {
        return gcWorkBook;
    }

    public void setGcWorkBook(Workbook gcWorkBook) {
        this.gcWorkBook = gcWorkBook;
    }

    public AutoFloatServiceImpl(ISheetManager sm, ReportContext context, AutoFloatInput input) {
        // Interactive constructor. The paging result stored in the page cache is put back into the
        // context here, so single-area paging requests can find their AreaPageResult before any
        // floating starts.
        this.sm = sm;
        this.context = context;
        this.input = input;
        //自动换行清除登录时的EpbsThreadCache中的modelId
        FloatLogicHelper.clearThreadCacheForExport();
        reportTabInfo = input.getReportTabInfo();
        //设置分页上下文
        this.context.setMultiAreaPageResult(PagingService.getMultiAreaPageResult(input.getPageCache()));
    }

    /**
     * 导出用构造函数
     */
    public AutoFloatServiceImpl(ISheetManager sm, ReportContext context, NoPluginCache pageCache) {
        // Export constructor. The page cache is set directly and reportTabInfo stays null, so
        // updatePageCacheKey does nothing and no paging result is restored into the context.
        this.sm = sm;
        this.context = context;
        this.pageCache = pageCache;
        //自动换行清除登录时的EpbsThreadCache中的modelId,但不清除正在导出的cube实体的modelId
        FloatLogicHelper.clearThreadCacheForExport();
    }

    public ReportContext getContext() {
        return context;
    }

    /**
     * 刷新相关服务类
     *
     * @return
     */
    public IFloatDataProviderService getFloatDataProviderService() {
        // Built once and reused. It captures the context as it is at first call, so later context
        // replacement is not seen by the provider.
        if (providerService == null) {
            providerService = new FloatDataProviderServiceImpl(getContext());
        }
        return providerService;
    }

    public IPageCache getPageCache() {
        // In interactive mode the cache comes from the input on first use. In export mode it was
        // set by the constructor, and input is null anyway.
        if (pageCache == null && input != null) {
            pageCache =  input.getPageCache();
        }
        return pageCache;
    }

    public void updatePageCacheKey(String key, boolean isAdd) {
        // Records or drops a page-cache key on the current report tab so the tab's cached pages
        // can be cleared later. Does nothing in export mode.
        if (reportTabInfo != null) {
            reportTabInfo.updatePageCacheKey(key, isAdd);
        }
    }

    public long getModelId() {
        return getContext().getModelId();
    }

    /**
     * 对全表页浮动
     */
    @Override
    public void autoFloat() {
        // checkAndPrepareData always fixes original ranges first. It returns true when the sheet
        // has no float area or no context, and then nothing is cleared or queried.
        if (checkAndPrepareData()) {
            return;
        }
        //清除当前表页对应的分页数据
        PagingService.clearPageCacheByReportTabInfo(reportTabInfo, getPageCache());

        clearFloatData();

        // Both responses are fetched once for the whole sheet and shared by all areas. The
        // multidimensional map is read by each float info's original range; the relation map is
        // read by area original range in list mode and by BlockInfo key strings in cross mode.
        Map<String, BizDataModelResponse> mdResponseMap = getFloatDataProviderService().queryMDResultSetForReport(sm);
        Map<String, BizDataModelResponse> rdResponseMap = getFloatDataProviderService().queryRelationData(sm);
        sm.getAreaRanges().forEach(m -> autoFloat(m, mdResponseMap, rdResponseMap));

        // Persists the multi-area paging result gathered during floating back into the page cache.
        afterLoadPageData();
    }

    /**
     * 对单区域浮动
     *
     * @param dsa
     * @param areaPageResult
     */
    @Override
    public void autoFloat(IDataAreaSetting dsa, AreaPageResult areaPageResult) {
        // Both maps start empty. On a paging request only relation data is re-queried, so the
        // multidimensional map handed on stays empty.
        Map<String, BizDataModelResponse> mdResponseMap = new HashMap<>(16);
        Map<String, BizDataModelResponse> rdResponseMap = new HashMap<>(16);
        if (areaPageResult != null) {
            // A paging request only works on an area whose page result is already in the context.
            // Without one the method returns before floating and before afterLoadPageData.
            AreaPageResult pageResult = getContext().getMultiAreaPageResult().getAreaPageResult(areaPageResult.getAreaId());
            if (pageResult == null) {
                return;
            }
            // The requested page size and page number overwrite the stored result, and both the
            // area result and the container are marked as existing, so the relation query reads
            // the wanted page.
            pageResult.setPageSize(areaPageResult.getPageSize());
            pageResult.setCurrentPage(areaPageResult.getCurrentPage());
            pageResult.setNotExit(false);
            getContext().getMultiAreaPageResult().setNotExit(false);
            rdResponseMap.putAll(getFloatDataProviderService().queryRelationData(sm, dsa));
            //分页和刷新，不需要存快照
            pageResult.setNeedCacheData(false);
        } else {
            //直接请求多区域刷新或者relation无分页刷新逻辑，清除单个多区域分页缓存结果
            if (dsa.isRelationListMode()) {
                // A full refresh of a relation list area restarts paging, so its stored page
                // result is removed before querying.
                getContext().getMultiAreaPageResult().removeAreaPageResult(dsa.getAreaRangeId());
            }
            mdResponseMap = getFloatDataProviderService().queryMDResultSetForReport(sm, dsa);
            rdResponseMap = getFloatDataProviderService().queryRelationData(sm, dsa);
        }

        autoFloat(dsa, mdResponseMap, rdResponseMap);

        afterLoadPageData();
    }

    protected void afterLoadPageData() {
        // Skipped when there is no page cache, as in export mode without one.
        if (getPageCache() != null) {
            PagingService.cacheMultiAreaPageResult(getPageCache(), getContext().getMultiAreaPageResult(), null);
        }
    }

    /**
     * 清空浮动数据
     */
    public void clearFloatData() {
        // Called before the sheet-wide refresh so every float area shrinks back to its template
        // size before new rows are inserted.
        sm.getAreaRanges().forEach(dsa -> clearFloatRelationData(dsa));
    }

    public void clearFloatRelationData(IDataAreaSetting dsa) {
        if (dsa.isRelationListMode()) {
            // List areas are cut back to their original row count with needInvoker false. Header
            // objects are reset and cells flagged through updateCellsChange, but cell values are
            // not cleared here.
            clearNoValueRowOrCol(dsa, null, false);
        } else if (DataAreaUsageEnum.QUERY == dsa.getUsage() || dsa.isRelation()) {
            dsa.getFloatInfos(true).forEach(f -> clearNoValueRowOrCol(dsa, f, false));
            dsa.getFloatInfos(false).forEach(f -> clearNoValueRowOrCol(dsa, f, false));
            SpreadMemberHelper.updateCellsChange(sm, dsa, null);
        }
    }

    public void autoFloat(IDataAreaSetting dsa, Map<String, BizDataModelResponse> mdResponseMap, Map<String, BizDataModelResponse> rdResponseMap) {
        // The report context is aligned with this area before any member lookup, because the
        // helpers below read area-specific state from it.
        TranNumberHelper.updateReportContext(sm, dsa, getContext());
        // Relation areas are fully handled here. The branch below runs only for non-relation areas
        // whose float dimensions are all fixed.
        autoFloatRelationDataArea(dsa, rdResponseMap);
        if (!dsa.isRelation() && dsa.isCompleteFixDim()) {
            //完整固定维的浮动区域
            if (FloatTypeEnum.ROWCOL == dsa.getFloatOnWhere()) {
                autoFloatCrossTabReport(dsa, mdResponseMap);
            } else {
                dsa.getFloatInfos().forEach(f -> {
                    List<String> floatDimNums = f.getDims(false);
                    //查询报表行列派不一定能飘在一起
                    if (CollectionUtils.isNotEmpty(f.getSortDimInfos()) || f.isBlockFloat() || DataAreaUsageEnum.QUERY == dsa.getUsage()) {
                        clearFloatMemberAndValue(dsa, f);
                    }

                    List<Row> rows = getFloatDataProviderService().getResultRowByFloatArea(sm, mdResponseMap, dsa, f);
                    // Empty result and empty response, while the first slot still holds a full
                    // member set from an earlier load: the float is cut back to its template size
                    // with values cleared instead of being refilled.
                    if (CollectionUtils.isEmpty(rows) && isNoRecord(mdResponseMap, dsa, f) && exitHistoryFloatData(dsa, f)) {
                        //删除切片维度不为空的数据行
                        clearNoValueRowOrCol(dsa, f, true);
                    } else {
                        checkAndFloatData(floatDimNums, rows, dsa, f);
                        //这个无法走异步
                        refreshPropertyValueForFloat(dsa, f);
                        // Flushes the batched property updates queued by
                        // refreshPropertyValueForFloat.
                        startToInvoke();
                    }

                });
            }
        }
    }

    /**
     * 刷新维度属性值，主要用于查询数据
     *
     * @param dsa
     */
    private void refreshPropertyValue(IDataAreaSetting dsa) {
        // Row floats are refreshed before column floats. Each call covers its float's full offset
        // span from sOffset to eOffset.
        dsa.getFloatInfos(true).forEach(f -> refreshPropertyValueForFloat(dsa, f));
        dsa.getFloatInfos(false).forEach(f -> refreshPropertyValueForFloat(dsa, f));
    }

    /**
     * Picks the relation-map entries that belong to this area by parsing each key as a BlockInfo
     * and matching area range id. Non-relation areas also have rows filtered by fixed members in
     * both directions and get virtual rows for block floats. Order follows map iteration;
     * autoFloatCrossTabReport sorts the list afterwards.
     */
    public List<Tuple<BlockInfo, List<Row>>> getBlockInfoRows(ISheetManager sm, IDataAreaSetting dsa,
                                                              Map<String, BizDataModelResponse> relationDataMap) {
        List<Tuple<BlockInfo, List<Row>>> list = new ArrayList<>(16);
        String areaRangeId = dsa.getAreaRangeId();
        relationDataMap.forEach((k, v) -> {
            BlockInfo blockInfo = BlockInfo.fromString(k);
            if (StringUtils.equals(blockInfo.getAreaRangeId(), areaRangeId)) {
                List<Row> rows = BizDataQueryUtil.getListRow(v == null ? null : (BizResultDataSet) v.getData());
                //block浮动区域，如果是固定封闭维，直接过滤掉数据
                if (!dsa.isRelation()) {
                    // Filtering runs in place on the list stored in the tuple, so later steps see
                    // only rows that match the fixed members.
                    filterByFixMembers(rows, sm, dsa, blockInfo, true);
                    filterByFixMembers(rows, sm, dsa, blockInfo, false);
                    //取相关浮动设置维度等
                    addVirtualRowForBlockFloat(rows, dsa, blockInfo);
                }
                list.add(Tuple.newOne(blockInfo, rows));
            }
        });
        return list;
    }

    /**
     * 交叉维度block浮动需要给虚拟浮动行和列
     *
     * @param rows
     * @param dsa
     * @param blockInfo
     */
    protected void addVirtualRowForBlockFloat(List<Row> rows, IDataAreaSetting dsa, BlockInfo blockInfo) {
        // The float infos are looked up at the block's row and column start offsets; the provider
        // adds virtual rows for each direction.
        IFloatInfo rowFloatInfo = dsa.getFloatInfo(blockInfo.getRow_offset(), true);
        IFloatInfo colFloatInfo = dsa.getFloatInfo(blockInfo.getCol_offset(), false);
        getFloatDataProviderService().addVirtualRowForBlockFloat(rows, dsa, rowFloatInfo);
        getFloatDataProviderService().addVirtualRowForBlockFloat(rows, dsa, colFloatInfo);
    }

    protected void filterByFixMembers(List<Row> rows, ISheetManager sm, IDataAreaSetting dsa, BlockInfo blockInfo, boolean isRow) {
        // Only the direction in which the block floats is filtered; a block fixed in that
        // direction keeps its rows.
        if ((isRow && blockInfo.isRowFloat()) || (!isRow && blockInfo.isColFloat())) {
            int offset = blockInfo.getStartOffset(isRow);
            IFloatInfo floatInfo = dsa.getFloatInfo(offset, isRow);
            List<Row> filtered = getFloatDataProviderService().filterByFixMembers(rows, sm, dsa, floatInfo);
            // The result is copied back into the caller's list rather than returned, because the
            // list is shared with the BlockInfo tuple. Nothing is copied when the provider hands
            // back the same list.
            if (rows != null && filtered != rows) {
                rows.clear();
                if (filtered != null) {
                    rows.addAll(filtered);
                }
            }
        }
    }

    /**
     * Multidimensional version of the insert check. Rows are grouped by the direction's
     * dimensions, and any surplus of groups over current float slots becomes inserts at dStart +
     * eOffset. Example: 5 groups, 3 slots gives size 2, two inserts. The middle item is the
     * float's sOffset, which dealMDSingleBlockInfoFloat adds to dStart as its start position.
     */
    protected ThreeTuple<Boolean, Integer, List<Integer>> getInsetFloatTuple(BlockInfo blockInfo, List<Row> rdRows, IDataAreaSetting m, boolean isRow) {
        int offset = blockInfo.getStartOffset(isRow);
        IFloatInfo floatInfo = m.getFloatInfo(offset, isRow);
        List<String> floatDims = isRow ? m.getRowdims() : m.getColdims();
        QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
        int lastDataRow = qfb.getSOffset();
        int eOffset = qfb.getEOffset();
        int index = qfb.getDStart();
        //获取插入行或者列
        Map<MemberGroupKey, List<Row>> mapData = FloatLogicHelper.groupRowMap(floatDims, rdRows);
        List<Integer> datas = new ArrayList<>(16);
        //计算插入的行列
        int size = mapData.size() - qfb.getfSize();
        boolean isNeedInsert;
        if (size > 0) {
            isNeedInsert = true;
            // FloatLogicHelper.getInsertDatas builds the positions for the surplus count, starting
            // at the last slot of the float.
            datas = FloatLogicHelper.getInsertDatas(size, index + eOffset);
        } else {
            isNeedInsert = false;
        }
        return new ThreeTuple(isNeedInsert, lastDataRow, datas);
    }

    /**
     * Sorts the rows by the float's sort setting, groups them by float dimensions and writes one
     * group key per slot from dStart + startIndex onward. The group map keeps the sorted order
     * when writing.
     */
    protected void dealMDSingleBlockInfoFloat(BlockInfo blockInfo, List<Row> rowList, IDataAreaSetting m
            , boolean isRow, int startIndex) {
        int offset = blockInfo.getStartOffset(isRow);
        IFloatInfo floatInfo = m.getFloatInfo(offset, isRow);
        QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
        getFloatDataProviderService().sortSingleDirectRowsBySortSetting(rowList, m, floatInfo);
        int start = qfb.getDStart().intValue() + startIndex;
        List<String> floatDims = isRow ? m.getRowdims() : m.getColdims();
        Map<MemberGroupKey, List<Row>> groupRowMap = FloatLogicHelper.groupRowMap(floatDims, rowList);
        DimGroupKey dimGroupKey = new DimGroupKey(floatDims);
        RangeModel floatRange = qfb.getFloatRange();
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), floatInfo);
        for (MemberGroupKey key : groupRowMap.keySet()) {
            updateSheetModel(key, start, floatRange, dimGroupKey, m, floatInfo, blockFloatInfo);
            start++;
        }
    }

    /**
     * Fills values of a multidimensional cross-tab area. Each block's rows become a map from
     * joined select-dimension members to the money field. Then every cell in the block rebuilds
     * its full cross member set from row and column headers and looks up that key.
     */
    protected void loadMDCrossCellVal(List<Tuple<BlockInfo, List<Row>>> tupleList, IDataAreaSetting dsa) {
        if (CollectionUtils.isEmpty(tupleList)) {
            return;
        }
        Map<String, IHeaderInfo> rowColMap = new HashMap<>(16);
        //过滤具体的rowColHeader
        if (!ReportMDDataHelper.filterIHeaderInfo(dsa.getRowHeaders(), rowColMap) ||
                !ReportMDDataHelper.filterIHeaderInfo(dsa.getColHeaders(), rowColMap)) {
            return;
        }
        // Offsets in BlockInfo are relative to the area's top-left corner taken here.
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        int startRow = rangeModel.getY_start();
        int startCol = rangeModel.getX_start();

        tupleList.forEach(t -> {
            Map<String, Object> valMap = new HashMap<>(16);
            List<Row> rows = t.v;
            if (CollectionUtils.isEmpty(rows)) {
                return;
            }
            BlockInfo blockInfo = t.k;
            rows.forEach(row -> {
                List<String> mems = new ArrayList<>(16);
                blockInfo.getSelectDims().forEach(dim -> mems.add(BizDataQueryUtil.getStringValue(row, dim)));
                valMap.put(TranNumberHelper.getCombineKey(mems), BizDataQueryUtil.getOriginalValue(row, FacTabFieldDefEnum.FIELD_MONEY.getField()));
            });
            if (MapUtils.isNotEmpty(valMap)) {
                for (int i = blockInfo.getRow_offset(); i <= blockInfo.getRowEnd_offset(); i++) {
                    int row = startRow + i;
                    for (int j = blockInfo.getCol_offset(); j <= blockInfo.getColEnd_offset(); j++) {
                        int col = startCol + j;
                        Map<String, SimpleDimMember> rcDimMap = TranNumberHelper.getOrignalCrossDimMemMap(dsa, row, col);
                        // Cells whose row and column members cannot be combined are skipped, as
                        // are cells whose member set gives no key over the select dimensions.
                        if (!MapUtils.isEmpty(rcDimMap)) {
                            //获取交叉维度完整的成员
                            Map<String, SimpleDimMember> crossDimMemMap = TranNumberHelper.getCompleteDimMemMap(rcDimMap, dsa, getContext());
                            if (!MapUtils.isEmpty(crossDimMemMap)) {
                                //selectDim过滤成员
                                List<String> keys = TranNumberHelper.getRowColDimMembs(crossDimMemMap, blockInfo.getSelectDims(), false);
                                if (!CollectionUtils.isEmpty(keys)) {
                                    String combineKey = TranNumberHelper.getCombineKey(keys);
                                    Object value = valMap.get(combineKey);
                                    if (value != null) {
                                        // The value is converted to the cell's member data type.
                                        // Any failure keeps the raw query value instead of
                                        // stopping the loop.
                                        try {
                                            MemberDataType dataType = MemberDataTypeHelper.getMemberDataType(getContext().getModelId(), TranNumberHelper.getDimMemMap(crossDimMemMap), dsa.getBizModelNum());
                                            Pair<Object, Boolean> pair = SpreadDataModelUtil.adjustMDValveFromCell(getContext().getModelId(), dataType, value, row, col);
                                            if (pair.p1 != null) {
                                                value = pair.p1;
                                            }
                                        } catch (Throwable e) {

                                        }
                                        // Written as a data-area value, so nulls are ignored. When
                                        // the sheet cell exists only the model cell takes the
                                        // value and no spread push is made.
                                        updateCellVal(false, row, col, value, true, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


    }

    /**
     * 升级成如果不是完全封闭维的数据，则多维数据的浮动只处于查询，报表数据为空，因此会走到autoFloatEntry的逻辑
     * 由于查询会调用到此，多维数据浮动不能改变原有行列的一定要进行判断，只有编辑才处理数据，这里只有编辑才可以能改变行数
     *
     * @param floatDims
     * @param rows
     * @param m
     * @param f
     */
    public void checkAndFloatData(List<String> floatDims, List<Row> rows, IDataAreaSetting m, IFloatInfo f) {
        //只有封闭维度才能进行浮动
        if (!m.isCompleteFixDim()) {
            // A float with any open dimension is not grouped here. Such data is only shown through
            // query paths and must not change row counts.
            return;
        }
        IFloatDataProviderService dataProviderService = getFloatDataProviderService();
        //初始化行列浮动数
        initEasyInvoker();
        if (!isNextPage) {
            // Subclasses may drop rows for hidden dimensions before the fixed-member filter, which
            // may return a different list.
            filterRowsForHideDim(rows, m, f);
            //维度过滤
            rows = dataProviderService.filterByFixMembers(rows, sm, m, f);
            QuickFloatBean qfb = new QuickFloatBean(m, f);
            if (CollectionUtils.isEmpty(rows)) {
                // The old float data range is cleared and flushed in both branches. With no rows
                // left the float stays cleared and the method stops.
                clearRangeModelCellValue(m, qfb.getFloatDataRange());
                startToInvoke();
                return;
            }
            clearRangeModelCellValue(m, qfb.getFloatDataRange());
            startToInvoke();
            dataProviderService.sortSingleDirectRowsBySortSetting(rows, m, f);

            // checkHasFloat matches rows against slots that already hold members. True means every
            // group already has a slot, so nothing new is placed. Otherwise rows now hold only the
            // unmatched groups.
            if (checkHasFloat(m, f, rows)) {
                return;
            }
        }

        //浮动逻辑
        Map<MemberGroupKey, List<Row>> rowMap = FloatLogicHelper.groupRowMap(floatDims, rows);
        // Interactive mode stops on an empty group map. In export mode (input null) it goes on
        // with zero groups, so insertRank and the final flush still run.
        if (MapUtils.isEmpty(rowMap) && input != null) {
            return;
        }
        // The rows list is rebuilt in group order so later users of it see rows ordered like the
        // written slots.
        rows.clear();
        for (Map.Entry<MemberGroupKey, List<Row>> entry : rowMap.entrySet()) {
            rows.addAll(entry.getValue());
        }
        DimGroupKey dimGroupKey = new DimGroupKey(floatDims);
        AtomicBoolean exitData = new AtomicBoolean(false);
        //过滤成员后行号有误，不能简单offset+offset
        int insert2Index = findStart2insertIndex(f, m, exitData);
        insertRank(insert2Index, rowMap.size(), m, f, exitData);
        RangeModel floatRange = m.getFloatRange(f, new RangeModel(m.getAreaRange()));
        //如果存在数据行，从已有数据的下一行开始填充
        if (exitData.get()) {
            // When existing data was found, writing starts on the slot after it so current members
            // are kept.
            insert2Index++;
        }
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), f);
        for (MemberGroupKey key : rowMap.keySet()) {
            updateSheetModel(key, insert2Index, floatRange, dimGroupKey, m, f, blockFloatInfo);
            insert2Index++;
        }
        //浮动完毕
        startToInvoke();
        // Hook for subclasses, given the number of groups written; it does nothing here.
        clearNoValueRowOrCol2(rowMap.size());
    }

    protected void clearNoValueRowOrCol2(int dataSize) {
    }

    /**
     * 数据刷新成功，更新sheetModel数据
     *
     * @param dimlist
     * @param startIndex
     * @param floatRange
     * @param dimkey
     * @param m
     */
    private void updateSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel floatRange, DimGroupKey dimkey, IDataAreaSetting m, IFloatInfo f, BlockFloatInfo blockFloatInfo) {
        // Writes one group key into slot startIndex. curOffset is the slot's index in the header
        // object lists. Example: dStart 10, startIndex 12 gives curOffset 2. Only the
        // float-direction coordinate comes from startIndex; the other comes from the float range
        // start plus the dimension's header position.
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        boolean isRowFloat = qfb.isRowFloat();
        List<IHeaderInfo> headerInfos = qfb.getHeaderInfos();
        int row = 0;
        int col = 0;
        int offset = 0;
        int curOffset = startIndex - qfb.getDStart();
        if (isRowFloat) {
            row = startIndex;
        } else {
            col = startIndex;
        }
        //dimNumber 和表头下标
        Map<String, Integer> indexMap = new HashMap<>(16);
        //dimNumber 和headerInfo
        Map<String, IHeaderInfo> headerInfoMap = new HashMap<>(16);
        FloatLogicHelper.groupHeaders(headerInfos, indexMap, headerInfoMap);
        int index = 0;
        // For block floats the index of this key's fixed-dimension combination is looked up in the
        // block's fixed member list. It is -1 when absent and is passed to the variable helper to
        // mark the header object.
        if (blockFloatInfo.hasBlockFloat()) {
            List<Object> mems = new ArrayList<>(16);
            //循环固定维度
            blockFloatInfo.getFixDims().forEach(d -> mems.add(dimlist.getValue(dimkey.getIndex(d))));
            // 获取固定维度成员下标
            index = blockFloatInfo.getFixDimMems().indexOf(mems);
        }
        for (IScopeInfo scopeInfo : f.getPartition().getRowColScopeInfos()) {
            String dimNum = scopeInfo.getRowColDimensionEntry().getDimension().getNumber();
            Object value = dimlist.getValue(dimkey.getIndex(dimNum));
            String memNum = value == null ? null : value.toString();
            List<IDimensionMember> memberList = scopeInfo.getRowColDimensionEntry().getMembers();
            // A view number is resolved for the member against the scope's member list; if none is
            // found the scope entry's own view number is used.
            String viewNum = SpreadMemberHelper.getViewNumber(getModelId(), dimNum, memNum, memberList);
            if (viewNum == null) {
                viewNum = scopeInfo.getRowColDimensionEntry().getViewNumber();
            }
            offset = indexMap.get(dimNum);
            if (isRowFloat) {
                col = floatRange.getX_start() + offset;
            } else {
                row = floatRange.getY_start() + offset;
            }
            FloatMemberDisplayEnum displayEnum = scopeInfo.getRowColDimensionEntry().getMemberDisplay();
            IHeaderInfo headerInfo = headerInfoMap.get(dimNum);
            HeaderObject headerObject = new HeaderObject(true, memNum, viewNum);
            VarLogicHelper.updateHeaderObject4VarFloat(dimNum, headerObject, index, blockFloatInfo);
            //查询的时候编辑为true
            fillSingleFloatMember(dimNum, headerObject, row, col, displayEnum, DataAreaUsageEnum.EDIT == m.getUsage(), true);
            //位置不变
            headerInfo.getHeaderObjects().set(curOffset, headerObject);
        }
    }

    /**
     * 同一个浮动行需要添加开始行号
     *
     * @param start2insert
     * @param size
     */
    public void insertRank(int start2insert, int size, IDataAreaSetting m, IFloatInfo f, AtomicBoolean exitData) {
        // Works out how many slots are missing between the write start and the float end. Example:
        // end 20, start 18, 5 groups, existing data: writing begins at 19, two slots remain, so 3
        // inserts. Without existing data writing begins at 18 itself, three slots remain, so 2
        // inserts.
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        RangeModel rangeModel = qfb.getFloatRange();
        int end = qfb.isRowFloat() ? rangeModel.getY_end() : rangeModel.getX_end();
        size = size - (end - start2insert);
        if (!exitData.get()) {
            size--;
        }
        if (size > 0) {
            doAskExcuteInfo(getAskExcuteInfo(qfb.isRowFloat(), true, FloatLogicHelper.getInsertDatas(size, start2insert), true, m, f));
        }
    }

    public AskExcuteInfo getAskExcuteInfo(boolean isRow, boolean isAdd, List<Integer> datas, boolean isCon, IDataAreaSetting m, IFloatInfo f) {
        // The final flag is true only in export mode, letting the helper build the instruction for
        // the direct sheet adjustment path.
        return FloatLogicHelper.getAskExcuteInfo(isRow, isAdd, datas, isCon, m, f, input == null);
    }

    /**
     * 过滤成员后行号有误，需要过滤成员后再记下开始行号
     * 开始行号真正行号，还是偏移量号根据iheaderinfo定位
     *
     * @param f
     * @param m
     * @return
     */
    public int findStart2insertIndex(IFloatInfo f, IDataAreaSetting m, AtomicBoolean exitData) {
        // Scans from the last slot down to the first and returns dStart + i for the first slot
        // where every dimension header has a non-empty member number, also setting exitData. If no
        // slot is full it returns the float start and leaves exitData false.
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        int start = qfb.getDStart();
        List<IHeaderInfo> headerInfos = qfb.getHeaderInfos();
        List<String> dims = qfb.getDimNums();
        List<Object> mems = new ArrayList<>(16);
        //后面的行号更大
        for (int i = qfb.getEOffset(); i >= qfb.getSOffset(); i--) {
            mems.clear();
            for (IHeaderInfo info : headerInfos) {
                if (info.isDimension() && CollectionUtils.isNotEmpty(info.getHeaderObjects())) {
                    IHeaderObject headerObject = info.getHeaderObjects().get(i);
                    if (headerObject != null && StringUtils.isNotEmpty(headerObject.getNumber())) {
                        mems.add(headerObject.getNumber());
                    }
                }
            }
            // Only dimension headers with a non-empty object list count. A slot is full when the
            // count of filled members equals the number of float dimensions.
            if (mems.size() == dims.size()) {
                exitData.set(true);
                return start + i;
            }
        }
        return qfb.getStart();
    }

    /**
     * 刷新成员属性值
     *
     * @param m
     * @param f
     * @param sOffset
     * @param eOffset
     */
    @Override
    public void refreshPropertyValue(IDataAreaSetting m, IFloatInfo f, int sOffset, int eOffset) {
        // Writes display property values beside their dimension headers for slots sOffset to
        // eOffset inclusive. sr and sc are the cell origin: for a row float sr is the data start
        // row and sc the first header column. List mode uses the area's top-left with column
        // headers. Any other call without a float info leaves the header list empty and returns
        // with no writes.
        initEasyInvoker();
        List<IHeaderInfo> headerInfos = new ArrayList<>(16);
        int sr = 0;
        int sc = 0;
        boolean isRowFloat = true;
        if (f != null) {
            QuickFloatBean qfb = new QuickFloatBean(m, f);
            sr = qfb.isRowFloat() ? qfb.getDStart() : qfb.getOtherFStart();
            sc = qfb.isRowFloat() ? qfb.getOtherFStart() : qfb.getDStart();
            headerInfos = qfb.getHeaderInfos();
            isRowFloat = qfb.isRowFloat();
        } else if (m.isRelationListMode()) {
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            sr = rangeModel.getY_start();
            sc = rangeModel.getX_start();
            headerInfos = m.getColHeaders();
        }
        Map<String, IHeaderInfo> dimHeaderInfoMap = new HashMap<>(16);
        // Maps each property header index to its dimension number, and collects the dimension
        // headers by number in dimHeaderInfoMap.
        Map<Integer, String> map = DimPropertyHelper.groupProIndexToDimMap(headerInfos, dimHeaderInfoMap);
        if (MapUtils.isEmpty(map) || MapUtils.isEmpty(dimHeaderInfoMap)) {
            return;
        }
        //编辑将值记住
        boolean isEdit = DataAreaUsageEnum.EDIT == m.getUsage();
        EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            int k = entry.getKey();
            IHeaderInfo proInfo = headerInfos.get(k);
            IHeaderInfo dimInfo = dimHeaderInfoMap.get(entry.getValue());
            if (dimInfo == null || proInfo == null) {
                // A missing property or dimension header ends the whole refresh, including entries
                // not yet processed.
                return;
            }
            String dimNum = dimInfo.getDimNumber();
            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(getModelId(), dimNum);
            for (int i = sOffset; i <= eOffset; i++) {
                IHeaderObject headerObject = dimInfo.getHeaderObjects().get(i);
                String proVal = null;
                // Slots without a view number keep proVal null, and the cell is cleared because
                // property cells are not data-area writes.
                if (headerObject != null && StringUtils.isNotEmpty(headerObject.getViewNumber())) {
                    proVal = DimPropertyHelper.getDisplayPropertyValue(modelCache, epbsPropCache, dimNum, headerObject.getViewNumber(), headerObject.getNumber(), proInfo.getNumber());
                }
                int r;
                int c;
                // Example for a row float: sr 10, sc 2, property header k 3, slot i 4 gives cell
                // row 14, column 5.
                if (isRowFloat) {
                    r = sr + i;
                    c = sc + k;
                } else {
                    r = sr + k;
                    c = sc + i;
                }
                // Enum values go through display handling only for editable areas.
                updateCellVal(isEdit, r, c, proVal, false, true);
            }
        }
    }

    /**
     * 存在维度隐藏时过滤数据行，默认不处理
     *
     * @param rows
     * @param m
     * @param f
     */
    public void filterRowsForHideDim(List<Row> rows, IDataAreaSetting m, IFloatInfo f) {
    }

    /**
     * 查看是否存在浮动
     *
     * @param
     */
    public boolean checkHasFloat(IDataAreaSetting m, IFloatInfo f, List<Row> rowslimitfix) {
        // Multidimensional version. Existing slots are reconciled with the grouped rows by
        // scanning from the last slot down. Full slots whose key matches a group keep it and take
        // that group out of the map. Full slots without a match are deleted. Partial slots are
        // deleted only below the highest full slot.
        Map<MemberGroupKey, List<Row>> mapData = null;
        List<Integer> delDatas = new ArrayList<>(16);
        QuickFloatBean qfb = new QuickFloatBean(m, f);
        boolean gobyfilter = false;
        List<IHeaderInfo> headerInfos = qfb.getHeaderInfos();
        List<String> dims = qfb.getDimNums();
        int sOffset = qfb.getSOffset();
        int eOffset = qfb.getEOffset();
        int index = qfb.getDStart();
        Map<String, IHeaderObject> headerInfoMap = new HashMap<>(16);
        List<String> members = new ArrayList<>(16);
        List<Object> mems = new ArrayList<>(16);
        List<Integer> hasDataFloatRows = new ArrayList<>(16);
        initEasyInvoker();
        boolean isExitData = false;
        for (int i = eOffset; i >= sOffset; i--) {
            headerInfoMap.clear();
            members.clear();
            mems.clear();
            ReportMDDataHelper.fillHeaderObject(headerInfos, i, headerInfoMap);
            TranNumberHelper.fillCombineKeys(members, headerInfoMap, dims, getContext(), false);
            if (dims.size() != members.size()) {
                //存在数据需要移除
                if (isExitData) {
                    delDatas.add(index + i);
                }
            } else {
                gobyfilter = true;
                if (mapData == null) {
                    // Rows are grouped only when a full slot exists, so a float with no filled
                    // slots leaves the row list unchanged.
                    mapData = FloatLogicHelper.groupRowMap(dims, rowslimitfix);
                }
                mems.addAll(members);
                isExitData = true;
                List<Row> rowList = mapData.remove(MemberGroupKey.create(mems));
                if (CollectionUtils.isEmpty(rowList)) {
                    delDatas.add(index + i);
                } else {
                    hasDataFloatRows.add(i);
                }
            }
        }
        // Member display is refreshed for slots that kept their data, before any rows are removed.
        new FloatMemberDisplayService(getPageCache(), sm, getSpreadEasyInvoker(), getContext()).refreshHistoryFloatMemberDisplay(qfb, hasDataFloatRows);
        if (CollectionUtils.isNotEmpty(delDatas)) {
            // Inserts are issued before the deletions so the float never drops below its template
            // size. Example: template size 3, current 5, 4 deletions gives 3 - (5 - 4) = 2 inserts
            // at the last slot position.
            int size = qfb.getOriFSize() - (qfb.getfSize() - delDatas.size());
            if (size > 0) {
                doAskExcuteInfo(getAskExcuteInfo(qfb.isRowFloat(), true, FloatLogicHelper.getInsertDatas(size, index + eOffset), true, m, f));
            }
            doAskExcuteInfo(getAskExcuteInfo(qfb.isRowFloat(), false, delDatas, false, m, f));
        }
        if (gobyfilter) {
            // True when every group already has a slot. Otherwise the caller's list is refilled
            // with only the unmatched groups, to be appended after existing data.
            if (MapUtils.isEmpty(mapData)) {
                return true;
            }
            rowslimitfix.clear();
            mapData.forEach((k, v) -> rowslimitfix.addAll(v));
        }
        return false;
    }

    private void doAskExcuteInfo(AskExcuteInfo askExcuteInfo) {
        // In interactive mode the instruction is marked reversed and special cells are marked
        // first. Then the sheet model is adjusted and the input updates its row/column layout, in
        // that order, so values are adjusted before the template uses them.
        if (input != null) {
            //此处刷新数据用的AskExcuteInfo，需要先调整值之后，再给模板调用
            askExcuteInfo.setRev(true);
            input.markSpecialCells(askExcuteInfo, false);
            SpreadDataModelUtil.adjustSheet(askExcuteInfo, sm);
            input.updateRowAndCol(askExcuteInfo);
        } else {
            // Export mode changes the sheet model, area settings and workbook directly.
            adjustSheetModelAndJs(askExcuteInfo);
        }
    }

    /**
     * 有数据插入时需要行插入
     */
    protected void initEasyInvoker() {
        // Switches the invoker to batch mode; pushes are held until startToInvoke. Both do nothing
        // in export mode.
        if (getSpreadEasyInvoker() != null) {
            getSpreadEasyInvoker().setBatch(true);
        }
    }

    public void startToInvoke() {
        if (getSpreadEasyInvoker() != null) {
            getSpreadEasyInvoker().startToInvoke();
        }
    }

    /**
     * 清除最后一行数据后面的多余数据行
     * 对于区域浮动，首先需要针对浮动行列进行浮动，浮动完成后去掉多余的行列
     * ；列表浮动直接去掉所有行，查询时做，浮动逻辑已经做完了
     */
    protected void clearNoValueRowOrCol(IDataAreaSetting m, IFloatInfo floatInfo, boolean isNeedClearVal) {
        // Deletes slots beyond the template size, highest first, then clears the members and
        // possibly values of what remains. Example: start 10, template size 3, end 15 gives index
        // 12 and deletes 15, 14, 13. Without a float info the whole area is treated as a row
        // float, measured against its original row count.
        int start;
        int end;
        int index;
        List<Integer> delIndexs = new ArrayList<>(16);
        boolean isRowFloat = true;
        if (floatInfo != null) {
            QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
            delIndexs = new ArrayList<>(16);
            start = qfb.getStart();
            end = qfb.getEnd();
            //选中记录不大于原始表头记录时，获取模板中原始记录的的offset
            index = start + qfb.getOriFSize() - 1;
            isRowFloat = qfb.isRowFloat();
        } else {
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            RangeModel oriRangeModel = new RangeModel(m.getOriginalAreaRange());
            start = rangeModel.getY_start();
            end = rangeModel.getY_end();
            index = start + oriRangeModel.getRowSize() - 1;
        }

        for (int i = end; i > index; i--) {
            delIndexs.add(i);
        }
        if (CollectionUtils.isNotEmpty(delIndexs)) {
            doAskExcuteInfo(getAskExcuteInfo(isRowFloat, false, delIndexs, true, m, floatInfo));
        }
        // isNeedClearVal is passed on as needInvoker; it decides whether cell values are cleared
        // or only cell change markers refreshed.
        clearFloatMemberAndValue(m, floatInfo, isNeedClearVal);
    }

    public void adjustSheetModelAndJs(AskExcuteInfo excuteInfo) {
        // Applies one row/column instruction to the sheet model, the JS area settings and the
        // GrapeCity workbook, in that order. Each distinguishes the start column of cross
        // dimensions in its own way.
        SpreadDataModelUtil.adjustSheet(excuteInfo, sm);
        //更新js,js区分交合维开始列
        TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), sm, excuteInfo, true);
        //调整excel，excel区分开始列
        GCExcelHelper.adjustWorkBook(getGcWorkBook(), excuteInfo);
    }

    protected boolean checkAndPrepareData() {
        // Runs before the emptiness check, so original ranges are fixed even when the method
        // reports nothing to float.
        FloatLogicHelper.fixOriginalRange(sm, true);
        return !sm.hasFloatAreaRange() || getContext() == null;
    }

    public SpreadEasyInvoker getSpreadEasyInvoker() {
        // Created once and only when an input exists. Every null check on the invoker therefore
        // doubles as an export-mode check.
        if (input != null && invoker == null) {
            invoker = input.createSpreadEasyInvoker();
        }
        return invoker;
    }

    /**
     * 清除制定数据区域
     *
     * @param m
     * @param floatInfo
     */
    protected void clearFloatMemberAndValue(IDataAreaSetting m, IFloatInfo floatInfo) {
        // Clears both the data cells and the float member cells, then resets header objects.
        clearFloatMemberAndValue(m, floatInfo, true);
    }

    /**
     * Resets a float's cells and header objects. With needInvoker true the data range and float
     * header range cells are cleared. With false cell values are kept and only change markers are
     * refreshed through updateCellsChange. Header objects between sOffset and eOffset are always
     * reset. Without a float info the whole area and its column headers are used.
     */
    protected void clearFloatMemberAndValue(IDataAreaSetting m, IFloatInfo floatInfo, boolean needInvoker) {
        initEasyInvoker();
        int sOffset;
        int eOffset;
        List<IHeaderInfo> headerInfos;
        if (floatInfo != null) {
            QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
            if (needInvoker) {
                clearRangeModelCellValue(m, qfb.getFloatDataRange());
                clearRangeModelCellValue(m, qfb.getFloatRange());
            }
            sOffset = qfb.getSOffset();
            eOffset = qfb.getEOffset();
            headerInfos = qfb.getHeaderInfos();
        } else {
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            sOffset = 0;
            eOffset = rangeModel.getRowSize() - 1;
            headerInfos = m.getColHeaders();
            if (needInvoker) {
                clearRangeModelCellValue(m, rangeModel);
            }
        }
        // Flushes any batched clears before header objects change, so the spread is cleared for
        // the old layout.
        startToInvoke();
        if (!needInvoker) {
            SpreadMemberHelper.updateCellsChange(sm, m, floatInfo);
        }
        FloatLogicHelper.clearHeaderObjs(m, headerInfos, sOffset, eOffset);
    }

    /**
     * 编辑状态需要清除模型数据
     * 由于起点位是动态的，每次都需要重新计算，利用精简计算类
     *
     * @param dsa
     * @param rangeModel
     */
    protected void clearRangeModelCellValue(IDataAreaSetting dsa, RangeModel rangeModel) {
        // A null range means the whole area. Ranges are rebuilt on each call because float
        // positions move as rows are inserted.
        if (rangeModel == null) {
            rangeModel = new RangeModel(dsa.getAreaRange());
        }
        int r = rangeModel.getY_start();
        int c = rangeModel.getX_start();
        boolean isQuery = DataAreaUsageEnum.QUERY == dsa.getUsage();
        ISheet sheet = sm.getSheet();
        for (int y = 0; y < rangeModel.getRowSize(); y++) {
            for (int x = 0; x < rangeModel.getColSize(); x++) {
                //维度浮动信息挪到cell的userObj中了
                Cell cell = sheet.getCell(y + r, x + c, false);
                boolean isExitVal = false;
                if (cell != null) {
                    // Records whether the cell shows anything, a value, a change mark or a
                    // no-permission marker, before the cell is reset.
                    isExitVal = cell.getValue() != null || cell.isChangeVal();
                    cell.setValue(null);
                    cell.setChangeVal(false);
                    if (!isExitVal) {
                        isExitVal = CellUserObjectHelper.isNoPermCell(cell);
                    }
                    // Float dimension data lives in the cell's user objects, so they are cleared
                    // along with the value.
                    cell.clearAllUserObject();
                }
                //查询或者单元格原有值时才清空界面内容
                if (isQuery || isExitVal) {
                    if (getSpreadEasyInvoker() != null) {
                        getSpreadEasyInvoker().updataValue(y + r, x + c, null);
                    }
                }
            }
        }
    }

    /**
     * 编辑情况下将模板内的属性值赋值到存储结构，查看数据赋值到UI
     *  @param isNeedDealEnum
     * @param r
     * @param c
     * @param val
     * @param isDataArea
     */
    public void updateCellVal(boolean isNeedDealEnum, int r, int c, Object val, boolean isDataArea, boolean isSetNotChange) {
        // Null into a data-area cell is ignored so an empty query result does not wipe stored
        // values. Non-data cells accept null to clear them.
        if (val == null && isDataArea) {
            return;
        }
        boolean isNeedUpdate = true;
        // A cell is created only for non-null values or in export mode; otherwise only existing
        // cells are updated.
        Cell cell = sm.getSheet().getCell(r, c, isCreateCell(val != null));
        if (cell != null) {
            boolean isEnum = val instanceof EnumValueBean;
            // The enum helper writes the value into the cell and may return a different value for
            // display.
            val = CellUserObjectHelper.updateEnumCellVal(cell, val, (o) -> cell.updateValue(o));
            //枚举类型处理，如果设置了枚举数值模式，需要转成编号
            if (isNeedDealEnum && isEnum && FloatMemberDisplayEnum.NUMBER == getContext().getDisplayEnum()) {
                val = CellUserObjectHelper.getEnumCellVal(cell);
            }
            // Data-area values stop at the model cell when it exists; other values also go to the
            // spread, with the change flag cleared if requested.
            isNeedUpdate = !isDataArea;
            //模板数据不需要更新
            if (isSetNotChange && isNeedUpdate && getSpreadEasyInvoker() != null) {
                cell.setChangeVal(false);
            }
        }
        if (isNeedUpdate && getSpreadEasyInvoker() != null) {
            if (isDataArea) {
                // When no model cell was returned, a data-area value is pushed only if its text is
                // not blank.
                if (val != null && StringUtils.isNotBlank(val.toString())) {
                    //数据区域不写空值
                    getSpreadEasyInvoker().updataValue(r, c, val);
                }
            } else {
                getSpreadEasyInvoker().updataValue(r, c, val);
            }
        }
    }

    /**
     * 编辑的时候如果已创建的cell才更新值，节约内存
     *
     * @param isEdit
     * @return
     */
    private boolean isCreateCell(boolean isEdit) {
        // Export mode always creates cells because the model is the only output.
        return isEdit || getSpreadEasyInvoker() == null;
    }

    /**
     * 判断是否已无数据
     *
     * @param responseMap
     * @param m
     * @return
     */
    private boolean isNoRecord(Map<String, BizDataModelResponse> responseMap, IDataAreaSetting m, IFloatInfo floatInfo) {
        // Multidimensional responses are stored per float info's original range string.
        BizDataModelResponse response = responseMap.get(floatInfo.getOriginalRange());
        return BizDataQueryUtil.isEmpty(response);
    }

    /**
     * 判断是否存浮动行有数据
     *
     * @param m
     * @param floatInfo
     * @return
     */
    private boolean exitHistoryFloatData(IDataAreaSetting m, IFloatInfo floatInfo) {
        // Checks only the first slot. It is true when every float dimension header there holds a
        // float member with a non-empty number.
        QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
        int offset = qfb.getSOffset();
        List<IHeaderInfo> headers = qfb.getHeaderInfos();
        if (CollectionUtils.isNotEmpty(headers)) {
            List<String> members = new ArrayList<>(16);
            for (IHeaderInfo headerInfo : headers) {
                if (headerInfo.isDimension()) {
                    IHeaderObject h = headerInfo.getHeaderObjects().get(offset);
                    if (h != null && h.isFloat() && StringUtils.isNotEmpty(h.getNumber())) {
                        members.add(h.getNumber());
                    }
                }
            }
            return qfb.getDimNums().size() == members.size();
        }
        return false;
    }

    //清除浮动区域无数据的行列,查询不进行数据最后一行缩进
    public void clearNoDataRowOrColsForFloat() {
        // Sheet-wide clean-up with isDelete false, so no empty float rows are added back.
        sm.getAreaRanges().forEach(m -> clearNoDataRowOrColsForFloat(m, false));
    }

    //清除浮动区域无数据的行列,查询不进行数据最后一行缩进
    public void clearNoDataRowOrColsForFloat(IDataAreaSetting m, boolean isDelete) {
        // Relation areas are handled by afterAutoFloatRelationData instead.
        if (m.isRelation()) {
            return;
        }
        if (CollectionUtils.isNotEmpty(m.getFloatInfos())) {
            //更新上下文
            TranNumberHelper.updateReportContext(sm, m, getContext());
            m.getRowColFloatInfos().forEach(f -> {
                QuickFloatBean qfb = new QuickFloatBean(m, f);
                BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), f);
                List<Integer> deleteList;
                // Show-all and block floats delete repeated rows found by the helper, which also
                // clears those rows. Other floats delete rows that have members but no values.
                if (f.isShowAll() || f.isBlockFloat()) {
                    deleteList = FloatLogicHelper.getRepeatFloatRow(qfb, blockFloatInfo);
                    FloatLogicHelper.clearNoDataFloatRowOrCols4BlockFloat(sm.getSheet(), qfb, blockFloatInfo, deleteList);
                } else {
                    deleteList = FloatLogicHelper.getHasMemNotValueRC(sm.getSheet(), m, f, blockFloatInfo);
                }
                // When isDelete is set the helper adds empty float rows to the delete list as
                // well.
                if (isDelete) {
                    FloatLogicHelper.addEmptyFloatRowOrCol(qfb, deleteList);
                }
                clearFloatRowOrCols(m, f, qfb, deleteList);
            });
        }
    }

    /**
     * Deletes the given slots, keeping at least one, then inserts at the end until the float is
     * back to its template size. Example: 4 slots, template 3, all 4 listed: the first is kept, 3
     * are deleted, 2 are inserted, and the kept slot is cleared.
     */
    private void clearFloatRowOrCols(IDataAreaSetting m, IFloatInfo f, QuickFloatBean qfb, List<Integer> deleteList) {
        //删除空行，保留第一行有值的行
        if (CollectionUtils.isEmpty(deleteList)) {
            return;
        }
        boolean isAllClear = qfb.getfSize() == deleteList.size();
        //至少保留一行或者一列
        if (isAllClear) {
            deleteList.remove(0);
        }
        doAskExcuteInfo(getAskExcuteInfo(qfb.isRowFloat(), false, deleteList, false, m, f));
        // The bean is rebuilt because the deletion changed the float's size and end.
        qfb = new QuickFloatBean(m, f);
        List<Integer> insertDatas = new ArrayList<>(16);
        for (int i = qfb.getfSize(); i < qfb.getOriFSize(); i++) {
            //指定位置加行
            insertDatas.add(qfb.getEnd());
        }
        if (CollectionUtils.isNotEmpty(insertDatas)) {
            doAskExcuteInfo(getAskExcuteInfo(qfb.isRowFloat(), true, insertDatas, true, m, f));
        }
        if (isAllClear) {
            clearFloatMemberAndValue(m, f);
        }
    }

    /**
     * 获取插入的行列数
     *
     * @param dimMembers
     * @param floatCellInfo
     * @return
     */
    private int getInsertRCCounts(List<IDimMember> dimMembers, FloatCellInfo floatCellInfo) {
        // Relation cells always float as rows; other cells use their float info's type.
        boolean isRowFloat = floatCellInfo.isRelation();
        if (!isRowFloat) {
            isRowFloat = FloatTypeEnum.ROW == floatCellInfo.getiFloatInfo().getFloatType();
        }
        //第一个成员就是空直接清空，不需要插入
        boolean isClearVal = dimMembers.get(0) == null || StringUtils.isEmpty(dimMembers.get(0).getNumber());
        boolean exitBlockFloat = floatCellInfo.isExitBlockFloat();
        boolean isDoBlockSetting = floatCellInfo.getCounts() > 1;
        int counts = 0;
        // Block settings repeat each member getCounts() times. Example: 3 members, block size 2,
        // no existing block float gives 3×2−1 = 5 inserts, the clicked row being reused. With an
        // existing block float the first member only removes the setting: (3−1)×2 = 4.
        if (isDoBlockSetting && !isClearVal) {
            int size = dimMembers.size();
            //如果存在固定设置，第一个成员是用来移除固定设置
            if (exitBlockFloat) {
                size -= 1;
            }
            //可能清空固定设置
            if (size > 0) {
                counts = size * floatCellInfo.getCounts();
                if (!exitBlockFloat) {
                    counts -= 1;
                }
            }
        } else {
            // Without block settings, or when the first member is empty, one row per extra member
            // is inserted.
            counts = dimMembers.size() - 1;
        }
        //同样行数据插入
        if (counts > 0) {
            List<Integer> insertDatas = new ArrayList<>(16);
            // Every insert goes at the clicked start index.
            for (int i = 0; i < counts; i++) {
                insertDatas.add(floatCellInfo.getStartIndex());
            }
            doAskExcuteInfo(getAskExcuteInfo(isRowFloat, true, insertDatas, true, floatCellInfo.getIDataAreaSetting(), floatCellInfo.getiFloatInfo()));
        }
        return counts;
    }

    /**
     * 填充成员传入的参数isFill如果是全部维度成员时可能不需要进行填充成员
     *
     * @param dimMembers
     * @param floatCellInfo
     * @return
     */
    public RangeModel fillFloatMembers(List<IDimMember> dimMembers, FloatCellInfo floatCellInfo, boolean isMultiUpdateVal) {
        // Places members chosen for a float cell. Rows or columns are inserted, member headers are
        // filled and properties refreshed. Returns the range covering the clicked slot and the new
        // ones, or null when members, cell info or context are missing.
        RangeModel drm = null;
        if (!CollectionUtils.isEmpty(dimMembers) && floatCellInfo != null && getContext() != null) {
            // Multi-value updates and fixed-dimension cells ignore block settings: one slot per
            // member and no block float to remove.
            if (isMultiUpdateVal || floatCellInfo.isFixDim()) {
                floatCellInfo.setCounts(1);
                floatCellInfo.setExitBlockFloat(false);
            }
            boolean exitBlockFloat = floatCellInfo.isExitBlockFloat();
            boolean isDoBlockSetting = floatCellInfo.getCounts() > 1;
            // This call also performs the inserts, so the offsets below already see the enlarged
            // float.
            int counts = getInsertRCCounts(dimMembers, floatCellInfo);
            int curOffset, oIndex, start, otherFStart;
            boolean rowFloat;
            Map<String, IScopeInfo> infoMap;
            List<IHeaderInfo> headerInfos;
            // 如果是关系报表
            if (floatCellInfo.isRelation()) {
                // Relation cells float as rows over the whole area width. Start and offsets come
                // from the area range, not a float bean.
                infoMap = floatCellInfo.getRelationAreaInfo().getFieldScopes();
                headerInfos = floatCellInfo.getIDataAreaSetting().getColHeaders();
                RangeModel dataRangeModel = new RangeModel(floatCellInfo.getIDataAreaSetting().getAreaRange());
                start = dataRangeModel.getY_start();
                otherFStart = dataRangeModel.getX_start();
                curOffset = floatCellInfo.getRow() - start;
                oIndex = floatCellInfo.getCol() - dataRangeModel.getX_start();
                rowFloat = true;
                // 关系| 横浮动
                drm = new RangeModel(dataRangeModel.getX_start(), dataRangeModel.getX_end(),
                        floatCellInfo.getRow(), floatCellInfo.getRow() + counts);
            } else {
                QuickFloatBean qfb = new QuickFloatBean(floatCellInfo.getIDataAreaSetting(), floatCellInfo.getiFloatInfo());
                headerInfos = qfb.getHeaderInfos();
                rowFloat = qfb.isRowFloat();
                start = qfb.getDStart();
                otherFStart = qfb.getOtherFStart();
                curOffset = (rowFloat ? floatCellInfo.getRow() : floatCellInfo.getCol()) - start;
                oIndex = (rowFloat ? floatCellInfo.getCol() : floatCellInfo.getRow()) - qfb.getOtherFStart();
                infoMap = floatCellInfo.getiFloatInfo().groupFloatDimSetting();
                // 非关系浮
                if (rowFloat) {
                    drm = new RangeModel(qfb.getDataRange().getX_start(),
                            qfb.getDataRange().getX_end(),
                            floatCellInfo.getRow(),
                            floatCellInfo.getRow() + counts);
                } else {
                    drm = new RangeModel(floatCellInfo.getCol(),
                            floatCellInfo.getCol() + counts,
                            qfb.getDataRange().getY_start(),
                            qfb.getDataRange().getY_end());
                }
            }
            List<IDimMember> members = new ArrayList<>(dimMembers);
            // An existing block float consumes the first member in fillBlockFloatDimMem. The
            // normal fill then starts one block further on, with one fewer slot.
            if (isDoBlockSetting && exitBlockFloat) {
                fillBlockFloatDimMem(members, floatCellInfo, headerInfos, oIndex, infoMap, start, curOffset,
                        otherFStart, rowFloat);
                curOffset += floatCellInfo.getCounts();
                counts -= 1;
            }
            // The fill runs on a copy of the members, because fillBlockFloatDimMem removes from
            // the list it is given.
            fillDimMemsForFloat(members, floatCellInfo, headerInfos, oIndex, infoMap, start, curOffset,
                    otherFStart, rowFloat, counts);
            // Properties are refreshed for slots curOffset to curOffset+counts, the same span just
            // filled.
            refreshPropertyValue(floatCellInfo.getIDataAreaSetting(), floatCellInfo.getiFloatInfo(),
                    curOffset, curOffset + counts);
            return drm;
        }
        return drm;
    }

    /**
     * 填充成员--应用于非块状浮动或者块状浮动配置已清空!
     *
     * @param dimMembers    成员
     * @param floatCellInfo 浮动单元信息
     * @param headerInfos   表头信息
     * @param oIndex        父表偏移量
     * @param infoMap       <维度编码, 信息>
     * @param start         浮动的第一个行(列)号
     * @param curOffset     当前偏移量
     * @param otherFStart   浮动在横(竖)的第一个列(行)号
     * @param rowFloat      是否是浮动行
     * @param counts        浮动的行(列)数
     */
    private void fillDimMemsForFloat(List<IDimMember> dimMembers, FloatCellInfo floatCellInfo,
                                     List<IHeaderInfo> headerInfos, int oIndex, Map<String, IScopeInfo> infoMap,
                                     int start, int curOffset, int otherFStart,
                                     boolean rowFloat, int counts) {
        // Fills counts+1 slots from curOffset. cIndex cycles through 1..getCounts() and index
        // moves to the next member after each full cycle. Example with getCounts 2: slots 0..3 get
        // member 0, 0, 1, 1 with cIndex 1, 2, 1, 2.
        boolean exitBlockFloat = floatCellInfo.isExitBlockFloat();
        boolean isDoBlockSetting = floatCellInfo.getCounts() > 1;
        if (CollectionUtils.isNotEmpty(dimMembers)) {
            BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), floatCellInfo.getiFloatInfo());
            //单元格浮动有可能成员是空，仅仅做变量设置和删除属性
            boolean isClear = dimMembers.stream().anyMatch(d -> StringUtils.isEmpty(d.getNumber()));
            ISheet sheet = sm.getSheet();
            int index = 0;
            int cIndex = 0;
            for (int i = 0; i <= counts; i++) {
                if (cIndex > floatCellInfo.getCounts() - 1) {
                    cIndex = 1;
                    //下一组维度成员数据填充
                    index++;
                } else {
                    cIndex++;
                }
                for (int j = 0; j < headerInfos.size(); j++) {
                    IHeaderObject copyIHeaderObject = null;
                    IHeaderInfo info = headerInfos.get(j);
                    if (info.isDimension()) {
                        IScopeInfo scopeInfo = infoMap.get(info.getNumber());
                        boolean isFloat = true;
                        IRowColDimensionEntry rcDimEntry = null;
                        FloatMemberDisplayEnum displayEnum = FloatMemberDisplayEnum.NAME;
                        if (scopeInfo != null) {
                            isFloat = scopeInfo.isFloat();
                            rcDimEntry = scopeInfo.getRowColDimensionEntry();
                            displayEnum = rcDimEntry.getMemberDisplay();
                        }
                        boolean isLockProperty = false;
                        //oIndex 为父表的偏移量, 即父表中单元格所在行(列)的号
                        if (j == oIndex) {
                            //同一行(列), 填充 浮动设置的成员编码
                            IDimMember member = dimMembers.get(index);
                            if (member != null) {
                                copyIHeaderObject = new HeaderObject(member.getNumber(),
                                        member.getParentNum(), member.getViewNumber(),
                                        isFloat);
                                //如果是变量也需要放在块状附加信息中
                                VarLogicHelper.updateHeaderObject4VarFloat(info.getDimNumber(), copyIHeaderObject,
                                        blockFloatInfo.getFixDimMemIndex(info.getDimNumber(), member.getNumber()), blockFloatInfo);
                            }
                        } else {
                            if (isClear) {
                                continue;
                            }
                            //判断是否是需要将本次浮动过多数据填充为维度切换的数据
                            if (!isFloat && rcDimEntry != null && CollectionUtils.isNotEmpty(rcDimEntry.getMembers())
                                    && (isDoBlockSetting || rcDimEntry.getMembers().size() == 1)) {
                                //如果固定维度设置两个及以上成员则需要横向填充，指定这个成员
                                IDimensionMember fixMem = rcDimEntry.getMembers().get(cIndex - 1);
                                copyIHeaderObject = new HeaderObject(fixMem.getNumber(),
                                        fixMem.getParentNum(), fixMem.getViewNumber(),
                                        false);
                                replaceVarForHeaderObject(info.getDimNumber(), copyIHeaderObject, fixMem, null);
                            } else if (info.isDimension() && (i != 0 || (isDoBlockSetting && exitBlockFloat))) {
                                //父表保持不变则需要复制原数据
                                IHeaderObject headerObject = info.getHeaderObjects().get(curOffset);
                                if (headerObject != null) {
                                    copyIHeaderObject = HeaderObject.copyIHeaderObject(headerObject);
                                }
                            } else if (!info.isDimension()) {
                                isLockProperty = true;
                            }
                        }
                        if (copyIHeaderObject != null) {
                            setSingleDimMember(info, sheet, start, curOffset + i, otherFStart + j,
                                    copyIHeaderObject, displayEnum, rowFloat, isLockProperty);
                        }
                    }
                }
            }
        }
    }


    /**
     * Only members of variable type are changed. The header takes the member's type and offset,
     * and its number comes from the given member or, when none is given, from the member resolved
     * by that offset, along with its view.
     */
    private void replaceVarForHeaderObject(String dimNum, IHeaderObject headerObject, IDimensionMember dimMember, IDimMember member) {
        if (StringUtils.equals(QuoteTypeEnum.VAR.getValue(), dimMember.getType())) {
            //隐含设置的维度数据变量被切换了，需要更新变量
            headerObject.setType(dimMember.getType());
            headerObject.setOffset(dimMember.getOffset());
            if (member != null) {
                headerObject.setNumber(member.getNumber());
            } else {
                MemberBean offsetMember = SpreadMemberHelper.getOffsetMember(getContext(), dimNum, dimMember.getOffset());
                if (offsetMember != null) {
                    headerObject.setNumber(offsetMember.getNumber());
                    headerObject.setViewId(offsetMember.getViewId());
                    ViewBean viewBean = EpbsThreadCache.findViewBeanById(getContext().getModelId(), offsetMember.getViewId());
                    if (viewBean != null) {
                        headerObject.setViewNumber(viewBean.getNumber());
                    }
                }
            }

        }
    }

    /**
     * 填充块状设置维度--如果块状浮动配置已清空则不会调用该方法
     *
     * @param dimMembers
     * @param floatCellInfo
     * @param headerInfos
     * @param oIndex
     * @param infoMap
     * @param start
     * @param curOffset
     * @param otherFStart
     * @param rowFloat
     */
    private void fillBlockFloatDimMem(List<IDimMember> dimMembers, FloatCellInfo floatCellInfo, List<IHeaderInfo> headerInfos,
                                      int oIndex, Map<String, IScopeInfo> infoMap, int start, int curOffset,
                                      int otherFStart, boolean rowFloat) {
        // Writes the first member into the first moreFixSize slots at the clicked header and
        // removes it from the caller's list. An empty member clears one slot's setting and returns
        // at once. Other dimension members from the first slot are remembered for the slot after
        // the block.
        Map<String, IHeaderObject> headerObjectMap = new HashMap<>(16);
        IDimMember member = dimMembers.remove(0);
        boolean isClear = StringUtils.isEmpty(member.getNumber());
        ISheet sheet = sm.getSheet();
        int moreFixSize = floatCellInfo.getMoreFixSize();
        if (isClear) {
            moreFixSize = 1;
        }
        for (int i = 0; i < moreFixSize; i++) {
            for (int j = 0; j < headerInfos.size(); j++) {
                IHeaderInfo info = headerInfos.get(j);
                if (info.isDimension()) {
                    if (j == oIndex) {
                        IScopeInfo scopeInfo = infoMap.get(info.getNumber());
                        IRowColDimensionEntry rcDimEntry = scopeInfo.getRowColDimensionEntry();
                        IHeaderObject copyIHeaderObject = new HeaderObject(member.getNumber(),
                                member.getParentNum(), member.getViewNumber(),
                                true);
                        setSingleDimMember(info, sheet, start, curOffset + i, otherFStart + j,
                                copyIHeaderObject, rcDimEntry.getMemberDisplay(), rowFloat, false);
                        //需要清空则只删除一行固定配置,清空配置即可
                        if (isClear) {
                            return;
                        }
                    } else {
                        if (i == 0) {
                            IHeaderObject ho = info.getHeaderObjects().get(curOffset + i);
                            if (ho != null && StringUtils.isNotEmpty(ho.getNumber())) {
                                headerObjectMap.put(info.getNumber(), ho);
                            }
                        }
                    }
                }
            }
        }
        //如果存在多余的添加固定维设置向下移动
        curOffset = curOffset + floatCellInfo.getCounts();
        if (CollectionUtils.isNotEmpty(dimMembers)) {
            for (IHeaderInfo info : headerInfos) {
                IHeaderObject ho;
                if (info.isDimension() && (ho = headerObjectMap.get(info.getNumber())) != null) {
                    info.getHeaderObjects().set(curOffset, HeaderObject.copyIHeaderObject(ho));
                }
            }
        }
    }

    /**
     * 单独设置成员选择
     *
     * @param info
     * @param sheet
     * @param start
     * @param offset
     * @param otherIndex
     * @param copyIHeaderObject
     * @param displayEnum
     * @param rowFloat
     * @param isLockProperty
     */
    private void setSingleDimMember(IHeaderInfo info, ISheet sheet, int start, int offset, int otherIndex,
                                    IHeaderObject copyIHeaderObject, FloatMemberDisplayEnum displayEnum, boolean rowFloat, boolean isLockProperty) {
        // Converts the float offset and cross position into a cell. The header stores the member
        // under the referenced dimension when one is set, otherwise under its own number.
        int r;
        int c;
        if (rowFloat) {
            r = start + offset;
            c = otherIndex;
        } else {
            r = otherIndex;
            c = start + offset;
        }
        String dimNum = info.getRefDimension();
        if (StringUtils.isEmpty(dimNum)) {
            dimNum = info.getNumber();
        }
        //headerinfo 中为编号
        info.getHeaderObjects().set(offset, copyIHeaderObject);
        // A slot's non-dimension header is locked so its property cell cannot be edited.
        if (isLockProperty && getSpreadEasyInvoker() != null) {
            getSpreadEasyInvoker().lockCell(r, c, 1, 1);
        }
        fillSingleFloatMember(dimNum, copyIHeaderObject, r, c, displayEnum, true, false);
    }

    /**
     * 同一个浮动行需要添加的值和序号
     *
     * @param dimNum
     * @param headerObject
     * @param r
     * @param c
     * @param isEdit
     */
    public void fillSingleFloatMember(String dimNum, IHeaderObject headerObject, int r, int c, FloatMemberDisplayEnum displayEnum, boolean isEdit, boolean isSetNotChange) {
        // Writes the member display text as a non-data cell, so null clears the cell.
        String val = getDimMemDisplay(headerObject.getNumber(), headerObject, dimNum, displayEnum);
        updateCellVal(true, r, c, val, false, isSetNotChange);
    }

    @Override
    public void autoFloatRelationDataArea(IDataAreaSetting m, Map<String, BizDataModelResponse> relationDataMap) {
        //执行关系数据区域刷新
        if (m.isRelation()) {
            //说明是list浮动
            if (m.isRelationListMode()) {
                // List mode writes records row by row; other relation areas use the block-based
                // cross-tab path.
                autoFloatRelationDataArea_listMode(m, relationDataMap);
                //交叉
            } else {
                autoFloatCrossTabReport(m, relationDataMap);
            }
        }
    }

    /**
     * 根据数据能力设置的排序以及二维维度来进行排序
     *
     * @param floatInfo
     * @param response
     * @param bizModelBean
     * @param areaPageResult
     */
    @SuppressWarnings("ConstantConditions")
    private void sortRowsBySettingListModel(IFloatInfo floatInfo, BizDataModelResponse response
            , BizModelBean bizModelBean, AreaPageResult areaPageResult, RelationAreaInfo relationAreaInfo) {
        //没有排序设置
        if (floatInfo == null || CollectionUtils.isEmpty(floatInfo.getSortDimInfos())
                || BizDataQueryUtil.isEmpty(response)) {
            return;
        }
        List<SortDiminfo> sortDimInfos = floatInfo.getSortDimInfos();
        List<RdOrderRow> orderRowList = new ArrayList<>(16);

        BizResultDataSet ds = (BizResultDataSet) response.getData();
        RowMeta rowMeta = ds.getRowMeta();
        for (Iterator iterator = ds.iterator(); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            RdOrderRow orderRow = new RdOrderRow(row);
            for (SortDiminfo sortDimInfo : sortDimInfos) {
                String orderBy = sortDimInfo.getOrderBy();
                BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, orderBy);
                if (fieldBean == null) {
                    orderRow.addOrderValue(null);
                    continue;
                }
                //显示值
                if ("0".equals(sortDimInfo.getSortOrder()) || "1".equals(sortDimInfo.getSortOrder())) {
                    if (IDUtils.isNotNull(fieldBean.getDimensionId())) {
                        MemberBean memberBean = getMemberBean(floatInfo, fieldBean, orderBy, BizDataQueryUtil.getStringValue(row, orderBy));
                        if (memberBean != null) {
                            orderRow.addOrderValue(FloatLogicHelper.getDisplayValue(relationAreaInfo.getFloatMemberDisplayEnum(orderBy), memberBean.getNumber(), memberBean.getNameString(), memberBean.getBaseMemberBean().getShortName()));
                        } else {
                            orderRow.addOrderValue(null);
                        }
                    } else {
                        String colName = orderBy;
                        // Fields missing from the row meta are read from their summed column name.
                        if (rowMeta.getFieldIndex(orderBy) == -1) {
                            colName = ReportMDDataHelper.getSumFieldName(orderBy);
                        }
                        Object value = BizDataQueryUtil.getOriginalValue(row, colName);
                        // Null decimals sort as zero.
                        if (fieldBean.isDecimal() && value == null) {
                            value = 0;
                        }
                        orderRow.addOrderValue(value);
                    }
                } else if ("2".equals(sortDimInfo.getSortOrder())) {
                    MemberBean memberBean = getMemberBean(floatInfo, fieldBean, orderBy, BizDataQueryUtil.getStringValue(row, orderBy));
                    List<Integer> allSeqs = new ArrayList<>(16);
                    if (memberBean != null) {
                        allSeqs.add(memberBean.getDseq());
                        MemberBean temp = memberBean.getParent();
                        while (temp != null) {
                            allSeqs.add(temp.getDseq());
                            temp = temp.getParent();
                        }
                    }
                    orderRow.addOrderValue(allSeqs);
                }
            }
            orderRowList.add(orderRow);
        }
        //汉字排序
        Comparator<RdOrderRow> rdOrderRowComparator = null;
        PinYinComparator comparator = new PinYinComparator();
        int listIndex = 0;
        for (SortDiminfo sortDimInfo : sortDimInfos) {
            Comparator<RdOrderRow> comparing = null;
            int finalIndex = listIndex;
            if ("2".equals(sortDimInfo.getSortOrder())) {
                // Sequence lists are stored leaf first and compared from the root end. Example:
                // [5,1] vs [2,1] ties on 1, then 5 > 2. A parent [1] sorts before its child [5,1]
                // because on a shared prefix the shorter list wins.
                comparing = Comparator.comparing(k -> (List<Integer>) k.getOrderValues().get(finalIndex), (m, m2) -> {
                    int miniSize = Math.min(m.size(), m2.size());
                    for (int index = 1; index <= miniSize; index++) {
                        Integer m1Int = m.get(m.size() - index);
                        Integer m2Int = m2.get(m2.size() - index);
                        if (!m1Int.equals(m2Int)) {
                            return m1Int.compareTo(m2Int);
                        }
                    }
                    return Integer.compare(m.size(), m2.size());
                });
            } else {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(sortDimInfo.getOrderBy());
                if (bizModelDim == null) {
                    // Settings without a model dimension are skipped, but listIndex still advances
                    // so later settings read their own order value.
                    listIndex++;
                    continue;
                }
                if (BizModelErDataTypeEnum.STRING == bizModelDim.getDataType()) {
                    // Order 0 sorts ascending with the pinyin comparator; any other order sorts
                    // descending.
                    Comparator<String> stringComparator = (m, m2) -> ("0".equals(sortDimInfo.getSortOrder())) ?
                            comparator.compare(m, m2) : -comparator.compare(m, m2);
                    comparing = Comparator.comparing((k) -> ((String) k.getOrderValues().get(finalIndex)), stringComparator);
                } else {
                    Comparator<Variant> dataComparator = (o1, o2) ->
                            ("0".equals(sortDimInfo.getSortOrder())) ? o1.compareTo(o2) : -o1.compareTo(o2);
                    comparing = Comparator.comparing((k) -> {
                        return (k.getOrderValues().get(finalIndex) == null ? Variant.nullVariant : new Variant(k.getOrderValues().get(finalIndex)));
                    }, dataComparator);
                }
            }
            if (comparing != null) {
                rdOrderRowComparator = rdOrderRowComparator == null ? comparing :
                        rdOrderRowComparator.thenComparing(comparing);
            }
            listIndex++;
        }
        if (rdOrderRowComparator != null) {
            orderRowList.sort(rdOrderRowComparator);
        }
        //不分页，按照排序TOP条截取
        Integer top = floatInfo.getTop();
        // Top is applied only when the area is not paged. The absolute value is used, so -5 keeps
        // 5 records, and the pager total is set to the kept count.
        if (top != null && top != 0 && (areaPageResult == null || !areaPageResult.isExitPage())) {
            orderRowList = orderRowList.stream().limit(Math.abs(top)).collect(Collectors.toList());
            response.getPager().setTotal(orderRowList.size());
        }
        //排序后的记录集替代原始记录集
        DataSetBuilder dsb = Algo.create("sortRowsBySettingListModel")
                .createDataSetBuilder(rowMeta);
        orderRowList.stream().map(RdOrderRow::getRow).forEach(row -> dsb.append(row));
        response.setData(new BizResultDataSet(dsb.build(), rowMeta));
    }

    /**
     * Finds the float scope whose dimension number equals the sort field and resolves the member
     * through its entry, passing a null entry when no scope matches.
     */
    private MemberBean getMemberBean(IFloatInfo floatInfo, BizModelFieldBean fieldBean, String orderBy, String value) {
        IPageDimensionEntry pageDimEntry = null;
        if (floatInfo.getPartition() != null) {
            Optional<IScopeInfo> entry = floatInfo.getPartition().getRowColScopeInfos().stream().
                    filter(e -> e != null
                            && e.getRowColDimensionEntry() != null
                            && e.getRowColDimensionEntry().getDimension() != null
                            && e.getRowColDimensionEntry().getDimension().getNumber().equals(orderBy)).findFirst();
            if (entry.isPresent()) {
                pageDimEntry = entry.get().getRowColDimensionEntry();
            }
        }
        return (MemberBean) SpreadMemberHelper.getMemberBeanForRelation(pageDimEntry, fieldBean, getModelId(), value).p2;
    }

    public void autoFloatCrossTabReport(IDataAreaSetting m, Map<String, BizDataModelResponse> responseMap) {
        //对应区域的数据保存
        RangeModel orignalRangeModel = new RangeModel(m.getAreaRange());
        List<Tuple<BlockInfo, List<Row>>> tupleList = getBlockInfoRows(sm, m, responseMap);
        if (CollectionUtils.isNotEmpty(tupleList)) {
            //先按行偏移量，再按列偏移量排序
            Comparator<Tuple<BlockInfo, List<Row>>> firstComparator = Comparator.comparingInt(s -> s.k.getRow_offset());
            Comparator<Tuple<BlockInfo, List<Row>>> thanComparator = Comparator.comparingInt(s -> s.k.getCol_offset());
            tupleList.sort(firstComparator.thenComparing(thanComparator));
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(m.getBizModelNum());
        //开始初始化行列浮动
        initEasyInvoker();
        // Rows float before columns. Each pass shifts block offsets by its own inserts before
        // values are loaded.
        autoFloatSingleDirectionFloat(tupleList, bizModelBean, orignalRangeModel, m, true);
        autoFloatSingleDirectionFloat(tupleList, bizModelBean, orignalRangeModel, m, false);
        if (m.isRelation()) {
            loadCrossCellVal(tupleList, bizModelBean, m);
        } else {
            loadMDCrossCellVal(tupleList, m);
        }
        //刷新属性值
        refreshPropertyValue(m);
        //结束行列浮动
        startToInvoke();
        if (m.isRelation()) {
            // Relation areas remove repeated or filtered rows; multidimensional areas remove empty
            // ones and add back template rows.
            afterAutoFloatRelationData(m);
        } else {
            clearNoDataRowOrColsForFloat(m, true);
        }
    }

    /**
     * After relation floating, each row and column float drops repeated rows (not in list mode)
     * and parameter-filtered rows, then is cut back to template size. If a non-block float lost
     * rows, the stored multi-metric edit values are rebuilt for editable one-direction areas,
     * because their positions changed.
     */
    public void afterAutoFloatRelationData(IDataAreaSetting m) {
        AtomicBoolean exitDel = new AtomicBoolean(false);
        m.getRowColFloatInfos().forEach(f -> {
            QuickFloatBean qfb = new QuickFloatBean(m, f);
            List<Integer> list = new ArrayList<>(16);
            //列表式中有排序和限制行数,直接删除
            if (!m.isRelationListMode()) {
                BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), f);
                list = FloatLogicHelper.getRepeatFloatRowForRD(qfb, blockFloatInfo, sm.getSheet());
            }
            // The parameter filter may add more positions to the same delete list.
            FloatLogicHelper.doFloatParamFilter(qfb, sm.getSheet(), list, getModelId(), getContext().isUseExport());
            if (CollectionUtils.isNotEmpty(list) && !f.isBlockFloat()) {
                exitDel.set(true);
            }
            clearFloatRowOrCols(m, f, qfb, list);
        });
        if (exitDel.get() && FloatTypeEnum.ROWCOL != m.getFloatOnWhere() && !m.isRelationListMode()
                && !FloatLogicHelper.isQueryTable4Report(m, getModelId())) {
            //删除了行列后重新生成存储的交叉编辑值
            FloatLogicHelper.generateMultiMetricFloatValMap(getContext().getAreaContext(), m, sm.getSheet());
        }
    }

    /**
     * 刷新浮动属性
     *
     * @param dsa
     * @param floatInfo
     */
    private void refreshPropertyValueForFloat(IDataAreaSetting dsa, IFloatInfo floatInfo) {
        QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
        refreshPropertyValue(dsa, floatInfo, qfb.getSOffset(), qfb.getEOffset());
    }

    /**
     * 加载两个方向同时浮动的值
     *
     * @param tupleList
     */
    protected void loadCrossCellVal(List<Tuple<BlockInfo, List<Row>>> tupleList, BizModelBean bizModelBean, IDataAreaSetting m) {
        // Fills values of a relation cross-tab block by block. Metric values are keyed by
        // select-dimension members plus the metric field. Each block cell builds its key from the
        // row header members, the column header members and the metric number, and is written only
        // on a hit.
        if (CollectionUtils.isEmpty(tupleList)) {
            return;
        }
        RangeModel rangeModel = new RangeModel(m.getAreaRange());
        List<String> rows = FloatLogicHelper.getAllFieldNames(m, true);
        List<String> cols = FloatLogicHelper.getAllFieldNames(m, false);
        List<IHeaderInfo> rowHeaders = m.getRowHeaders();
        List<IHeaderInfo> colHeaders = m.getColHeaders();
        Map<String, IHeaderObject> headerInfoMap = new LinkedHashMap<>(16);
        Map<String, IHeaderObject> allHeaderInfoMap = new HashMap<>(16);
        boolean metricInRow = m.getRelationAreaInfo().isMetricInRow();
        // Values are recorded for saving only when the area is not a query table.
        boolean isEdit = !FloatLogicHelper.isQueryTable4Report(m, getContext().getModelId());
        List<String> measureCols = m.getRelationAreaInfo().getMetrics();
        //单字段隐藏支持
        RelationDataPermService rdPermService = RelationDataPermService.getInstance(getContext().getModelId(), getContext().getBizModelId());
        RelationAreaLockService rals = new RelationAreaLockService(m);
        tupleList.forEach(t -> {
            if (CollectionUtils.isEmpty(t.v)) {
                return;
            }
            BlockInfo blockInfo = t.k;
            boolean isEditFloat = true;
            boolean isFloat = false;
            if (blockInfo.isRowFloat() || blockInfo.isColFloat()) {
                isFloat = true;
                RangeModel floatDataRM = new RangeModel(rangeModel.getX_start() + blockInfo.getCol_offset(),
                        rangeModel.getX_start() + blockInfo.getColEnd_offset(),
                        rangeModel.getY_start() + blockInfo.getRow_offset(),
                        rangeModel.getY_start() + blockInfo.getRowEnd_offset());
                // A float block whose data range equals a locked float range is not recorded for
                // editing.
                if (rals.getFloatLockRMs().stream().anyMatch(rm -> rm.equals(floatDataRM))) {
                    isEditFloat = false;
                }
            }
            //按照维度成员作为key，将度量数据提前封装为map
            Map<MemberGroupKey, Object> metricMap = FloatLogicHelper.groupMetricMap(t.v, blockInfo.getSelectDims(), bizModelBean, measureCols);
            for (int i = blockInfo.getRow_offset(); i <= blockInfo.getRowEnd_offset(); i++) {
                headerInfoMap.clear();
                //只对一个度量进行赋值，返回一个编码
                String rowMetricNum = ReportMDDataHelper.fillHeaderObjectMap(rowHeaders, i, headerInfoMap);
                // Rows with a missing header member, or with no metric when metrics sit in rows,
                // are skipped; columns get the same check.
                if (headerInfoMap.size() != rows.size() || (metricInRow && rowMetricNum == null)) {
                    continue;
                }
                //去掉不是交叉浮动维度的成员
                filterFieldVals(blockInfo.getSelectDims(), headerInfoMap);
                allHeaderInfoMap.putAll(headerInfoMap);
                for (int j = blockInfo.getCol_offset(); j <= blockInfo.getColEnd_offset(); j++) {
                    List<Object> allFieldVals = new ArrayList<>(16);
                    headerInfoMap.clear();
                    String colMetricNum = ReportMDDataHelper.fillHeaderObjectMap(colHeaders, j, headerInfoMap);
                    if (headerInfoMap.size() != cols.size() || (!metricInRow && colMetricNum == null)) {
                        continue;
                    }
                    filterFieldVals(blockInfo.getSelectDims(), headerInfoMap);
                    allHeaderInfoMap.putAll(headerInfoMap);
                    ReportMDDataHelper.collectHeaderMember(getModelId(), allHeaderInfoMap, allFieldVals, bizModelBean, blockInfo.getSelectDims());
                    String metricFieldNum;
                    try {
                        //将行列维度成员度量全部变换为实际的字段编码和值
                        TranNumberHelper.exchangeDimMemForRD(blockInfo.getSelectDims(), allFieldVals, getContext().getAreaContext(), bizModelBean);
                        metricFieldNum = metricInRow ? rowMetricNum : colMetricNum;
                    } catch (Exception e) {
                        getContext().getMessages().add(e.getMessage());
                        continue;
                    }
                    if (StringUtils.isBlank(metricFieldNum)) {
                        continue;
                    }
                    //添加字段
                    allFieldVals.add(metricFieldNum);
                    Object val = metricMap.get(MemberGroupKey.create(allFieldVals));
                    if (val != null) {
                        // Hidden fields show the hidden marker and are never recorded for saving.
                        if (rdPermService.getHiddenFields().contains(metricFieldNum)) {
                            //如果是隐藏字段则赋值为隐藏标志
                            val = "******";
                        } else {
                            EnumValueBean enumValueBean = ReportMDDataHelper.getEnumValueBean(bizModelBean, metricFieldNum, val);
                            if (enumValueBean != null) {
                                val = enumValueBean;
                            }
                            if (isEdit) {
                                //浮动需要记录下真正的维度编码给后端使用
                                if (isFloat && isEditFloat && !rals.isLock(rangeModel.getY_start() + i, rangeModel.getX_start() + j)) {
                                    FloatLogicHelper.populateDimViewInfo(blockInfo.getSelectDims(), allFieldVals,
                                            allHeaderInfoMap, getContext().getAreaContext());
                                    m.addMultiMetricFloatValMap(allFieldVals, val instanceof EnumValueBean ? ((EnumValueBean) val).getNumber() : val);
                                }
                            }
                        }

                        // Written as data-area values, so the model cell takes the value and the
                        // spread is pushed only when no cell exists.
                        updateCellVal(false, rangeModel.getY_start() + i, rangeModel.getX_start() + j, val, true, false);
                    }
                }
            }
        });
    }

    public void filterFieldVals(List<String> groupFields, Map<String, IHeaderObject> headerInfoMap) {
        // Removes header entries whose dimension is not one of the block's select fields, so keys
        // hold only grouped dimensions.
        Iterator<Map.Entry<String, IHeaderObject>> iterator = headerInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IHeaderObject> next = iterator.next();
            if (!groupFields.contains(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 单方面浮动
     *
     * @param tupleList
     * @param bizModelBean
     * @param rangeModel
     * @param m
     * @param isRow
     */
    protected void autoFloatSingleDirectionFloat(List<Tuple<BlockInfo, List<Row>>> tupleList
            , BizModelBean bizModelBean, RangeModel rangeModel, IDataAreaSetting m, boolean isRow) {
        // Walks the area one offset at a time in one direction and floats the blocks found there.
        // count keeps the rows or columns inserted so far, so later blocks on the same line are
        // shifted before their own inserts.
        int count = 0;
        int sOffset = isRow ? rangeModel.getRowSize() : rangeModel.getColSize();
        //开始逐个同行或者同列的进行浮动
        for (int i = 0; i < sOffset; i++) {
            //计算获取同行或者同列所有的blockInfo的领域数据
            List<Tuple<BlockInfo, List<Row>>> tuples = FloatLogicHelper.queryMDBlockInfos(tupleList, i, isRow);
            if (CollectionUtils.isEmpty(tuples)) {
                continue;
            }
            boolean isOneFloat = false;
            List<Row> rowList = new ArrayList<>(16);
            BlockInfo blockInfo = null;
            //获取所有的浮动数据
            for (Tuple<BlockInfo, List<Row>> tuple : tuples) {
                // Rows from all blocks on the line are pooled. blockInfo ends up as the last
                // block, which drives offsets and inserts.
                blockInfo = tuple.k;
                if (CollectionUtils.isEmpty(tuple.v)) {
                    continue;
                }
                rowList.addAll(tuple.v);
            }
            if (blockInfo != null) {
                //先按已插入的行列数调整偏移量
                if ((isRow && blockInfo.isRowFloat()) || (!isRow && blockInfo.isColFloat())) {
                    // The block is first moved by inserts made on earlier lines.
                    blockInfo.adjustOffset(+count, isRow, false);
                }
                if (CollectionUtils.isNotEmpty(rowList) && ((isRow && blockInfo.isRowFloat()) || (!isRow && blockInfo.isColFloat()))) {
                    if (m.isRelation()) {
                        // Relation rows are also filtered against the block's fixed settings
                        // before counting.
                        rowList = getFloatDataProviderService().filterRDRow(m, blockInfo, rowList, isRow);
                    }
                    if (CollectionUtils.isNotEmpty(rowList)) {
                        ThreeTuple<Boolean, Integer, List<Integer>> threeTuple;
                        if (m.isRelation()) {
                            threeTuple = checkHasFloat(tuples, blockInfo, rowList, m, isRow, bizModelBean);
                        } else {
                            threeTuple = getInsetFloatTuple(blockInfo, rowList, m, isRow);
                        }
                        isOneFloat = true;
                        if (threeTuple.item1) {
                            List<Integer> insetDatas = threeTuple.item3;
                            //行列不为空时浮动行列
                            if (CollectionUtils.isNotEmpty(insetDatas)) {
                                doAskExcuteInfo(getAskExcuteInfo(isRow, true, insetDatas
                                        , true, m, m.getFloatInfo(blockInfo.getStartOffset(isRow), isRow)));
                            }
                            count += insetDatas.size();
                            // The block is widened by its own inserts so later offset arithmetic
                            // sees the new end.
                            blockInfo.adjustOffset(insetDatas.size(), isRow, true);
                        }
                        if (m.isRelation()) {
                            dealSingleBlockInfoFloat(blockInfo, rowList, bizModelBean, m, isRow, threeTuple.item2);
                        } else {
                            dealMDSingleBlockInfoFloat(blockInfo, rowList, m, isRow, threeTuple.item2);
                        }
                    }
                }
            }
            // The loop continues from the position returned here, taken from the block's original
            // offset, so lines inside a block already handled are not visited again.
            i = getNextOffsetAndAdjustBlockInfo(blockInfo, tuples, isRow, count, isOneFloat);
        }
    }

    /**
     * 获取下一次需要浮动的位置，并调整同一方向上各blockInfo的偏移量
     *
     * @param blockInfo
     * @param tuples
     * @param isRow
     * @return
     */
    public int getNextOffsetAndAdjustBlockInfo(BlockInfo blockInfo, List<Tuple<BlockInfo, List<Row>>> tuples, boolean isRow, int count, boolean isFloat) {
        // After a line has floated, every block on it takes the floated block's offsets. Otherwise
        // they are shifted by the total inserted so far.
        int offset = 0;
        if (blockInfo != null) {
            offset = isRow ? blockInfo.getOriRowOffset().v : blockInfo.getOriColOffset().v;
            for (Tuple<BlockInfo, List<Row>> tuple : tuples) {
                BlockInfo info = tuple.k;
                if (isFloat) {
                    info.setOffset(isRow, blockInfo);
                } else {
                    info.adjustOffset(+count, isRow, false);
                }
            }
        }
        return offset;
    }

    /**
     * 查看是否存在浮动
     *
     * @param tuples
     * @param blockInfo
     * @param rdRows
     * @param m
     * @param bizModelBean
     * @return
     */
    protected ThreeTuple<Boolean, Integer, List<Integer>> checkHasFloat(List<Tuple<BlockInfo, List<Row>>> tuples
            , BlockInfo blockInfo, List<Row> rdRows, IDataAreaSetting m, boolean isRow, BizModelBean bizModelBean) {
        // Relation version of the insert check. Rows are sorted by settings, or by float
        // dimensions when no setting exists. They are grouped by block float dimensions or all
        // field names, and the float count is set to groups × block size. Example: 4 groups, block
        // size 2, 3 slots gives 5 inserts at dStart + eOffset.
        int offset = blockInfo.getStartOffset(isRow);
        IFloatInfo floatInfo = m.getFloatInfo(offset, isRow);
        //根据排序设置对查询报表的数据行进行排序
        sortRowsBySettingPivotTable(m, floatInfo, tuples, rdRows, bizModelBean);
        if (CollectionUtils.isEmpty(floatInfo.getSortDimInfos()) && floatInfo.getPartition() != null) {
            List<String> floatDims = new ArrayList<>(16);
            floatInfo.getPartition().getRowColScopeInfos().forEach(s -> {
                if (s.isFloat() && s.getRowColDimensionEntry() != null) {
                    floatDims.add(s.getNumber());
                }
            });
            FloatLogicHelper.defaultSortForRow(rdRows, floatDims);
        }
        QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
        int sOffset = qfb.getSOffset();
        int eOffset = qfb.getEOffset();
        int index = qfb.getDStart();
        //最后一个数据的行位置
        int lastDataRow = sOffset;
        //获取插入行或者列
        List<Integer> datas = new ArrayList<>(16);
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), floatInfo);
        List<String> fieldNames = blockFloatInfo.hasBlockFloat() ? blockFloatInfo.getFloatDims()
                : FloatLogicHelper.getAllFieldNames(m, isRow);
        //按照存在的字段进行分组
        Map<List<Object>, List<Row>> mapData = FloatLogicHelper.groupRdRowMap(fieldNames, rdRows);
        int count = blockFloatInfo.getBlockFloatSize();
        //行列过滤之后需要更新浮动次数
        floatInfo.setFloatCounts(mapData.size() * count);
        int size = mapData.size() * count - qfb.getfSize();
        boolean isNeedInsert;
        if (size > 0) {
            isNeedInsert = true;
            datas = FloatLogicHelper.getInsertDatas(size, index + eOffset);
        } else {
            isNeedInsert = false;
        }
        return new ThreeTuple<>(isNeedInsert, lastDataRow, datas);
    }

    /**
     * 报表排序：交叉报表
     */
    @SuppressWarnings("ConstantConditions")
    private void sortRowsBySettingPivotTable(IDataAreaSetting dataAreaSetting, IFloatInfo f, List<Tuple<BlockInfo, List<Row>>> tuples, List<Row> rdRows, BizModelBean bizModelBean) {
        // 0. 预判断
        if (f == null || f.getPartition() == null
                || CollectionUtils.isEmpty(f.getSortDimInfos())
                || CollectionUtils.isEmpty(f.getPartition().getRowColScopeInfos())
                || CollectionUtils.isEmpty(rdRows)
                || CollectionUtils.isEmpty(tuples)) {
            return;
        }
        QuickFloatBean quickFloatBean = new QuickFloatBean(dataAreaSetting, f);
        // sortDimMap: key=排序维度编码, value=SortDiminfo
        Map<String, SortDiminfo> sortDimMap = f.getSortDimInfos().stream()
                .collect(Collectors.toMap(SortDiminfo::getOrderBy, v -> v, (e1, e2) -> e2));
        // dimNums: 该浮动行or列上的所有浮动维度编码
        List<String> dimNums = f.getPartition().getRowColScopeInfos().stream()
                .filter(IScopeInfo::isFloat)
                .map(IScopeInfo::getNumber)
                .collect(Collectors.toList());
        // orderByDims: 排序字段为浮动维度
        List<String> orderByDims = f.getSortDimInfos().stream()
                .filter(e -> SortTypeEnum.FIELD == e.getSortType())
                .map(SortDiminfo::getOrderBy).collect(Collectors.toList());
        // orderByIndexs: 排序字段为固定维度or度量
        List<Integer> orderByIndexs = f.getSortDimInfos().stream()
                .filter(e -> SortTypeEnum.FIELD != e.getSortType())
                .map(SortDiminfo::getOrderBy).map(Integer::parseInt).collect(Collectors.toList());

        // 1. 获取固定维or度量的行/列的数据
        Map<Integer, List<Row>> fixRowMap = new CrossTabReportQueryBuilder(getContext())
                .getFixRowMap(tuples, orderByIndexs, quickFloatBean.isRowFloat());

        // ignoreOrderIndex: 忽略的固定维度号
        Set<Integer> ignoreOrderIndex = new HashSet<>(16);

        // 2. 探测现在的度量值, 在哪个行or列
        List<IHeaderInfo> fixInfos = quickFloatBean.getFixInfos();
        // floatMeasureNum: 度量在浮动行/列上, 其度量编码
        String floatMeasureNum = null;
        // With a metric among the float dimensions, the first metric field is the measure for
        // every data sort.
        if (f.getPartition().getRowColScopeInfos().stream().anyMatch(e -> FloatAreaHandler.isMetric(e.getNumber()))
                && CollectionUtils.isNotEmpty(FloatLogicHelper.getMetricFields(f))) {
            // 度量在浮动行, 取第1个
            floatMeasureNum = FloatLogicHelper.getMetricFields(f).get(0);
        }

        // metricInfo: 度量在固定的行or列
        Optional<IHeaderInfo> metricInfo = fixInfos.stream().filter(e -> "Metric".equals(e.getType())).findFirst();
        // 度量既不在浮动行上，且不在固定行or列上，直接退出
        if (floatMeasureNum == null && !metricInfo.isPresent()) {
            logger.error("报表排序：度量值既不在浮动行上，又不在固定列上，有问题，不排序。");
            return;
        }

        // 3. 浮动行的列数据要再加工下, 方便比较大小
        List<GroupRow> groupRowList = new ArrayList<>(16);
        // rdRows按照浮动行 或 浮动列上的所有浮动维度分组, key为维度值拼接起来的字符串
        Map<String, List<Row>> groups = rdRows.stream()
                .collect(Collectors.groupingBy(e -> dimNums.stream()
                        .map(e::getString).collect(Collectors.joining(SystemSeparator.S_SPLIT.toString()))));
        for (Map.Entry<String, List<Row>> kv : groups.entrySet()) {
            // 同一分组的维度数据相同，取第1条即可
            Row groupFirstRow = kv.getValue().get(0);

            // floatDim2Mem: <排序的浮动维度编码, 用于比较的值>
            Map<String, Object> floatDim2Mem = new HashMap<>(16);
            for (String fieldNum : orderByDims) {
                Object value = getFloatMemValue(f, bizModelBean, fieldNum, sortDimMap, groupFirstRow);
                floatDim2Mem.put(fieldNum, value);
            }
            // fixMem2Value: 固定维度or度量field的值
            Map<String, Object> fixMem2Value = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(orderByIndexs)) {
                for (Integer orderByIndex : orderByIndexs) {
                    List<Row> fixRows = fixRowMap.get(orderByIndex);

                    String measureNum = floatMeasureNum;
                    if (measureNum == null) {
                        // An index beyond the fixed metric header list has no measure to sort by;
                        // it is logged and excluded from the comparator.
                        if (orderByIndex >= metricInfo.get().getHeaderObjects().size()) {
                            logger.error("报表排序：排序列上并没有设置固定维度，不需要排序。orderIndex={}, metricInfo.get().getHeaderObjects().size()={}", orderByIndex, metricInfo.get().getHeaderObjects().size());
                            ignoreOrderIndex.add(orderByIndex);
                            continue;
                        }
                        measureNum = metricInfo.get().getHeaderObjects().get(orderByIndex).getNumber();
                    }
                    if (CollectionUtils.isEmpty(fixRows)) {
                        logger.error("报表排序：整个固定维的数据都是空，不需要排序。orderIndex={}, fixRowMap.keys={}", orderByIndex, fixRowMap.keySet());
                        ignoreOrderIndex.add(orderByIndex);
                        continue;
                    }
                    // 先找到与浮动行上的组维度相同的行, 再根据度量field取出该记录的值
                    String finalMeasureNum = measureNum;
                    // The group's value is taken from the first fixed-position record whose float
                    // dimensions match the group, compared by type through isEquals, with a
                    // non-null measure.
                    Optional<Object> valueOptional = fixRows.stream()
                            .filter(e -> {
                                for (String dimNum : dimNums) {
                                    if (!isEquals(bizModelBean, dimNum,
                                            BizDataQueryUtil.getOriginalValue(e, dimNum),
                                            BizDataQueryUtil.getOriginalValue(groupFirstRow, dimNum))) {
                                        return false;
                                    }
                                }
                                return true;
                            })
                            .map(e -> BizDataQueryUtil.getOriginalValue(e, finalMeasureNum))
                            .filter(Objects::nonNull)
                            .findFirst();
                    fixMem2Value.put(orderByIndex.toString(), valueOptional.orElse(null));
                }
            }
            GroupRow groupRow = new GroupRow(kv.getKey(), floatDim2Mem, fixMem2Value);
            groupRow.setRdRows(kv.getValue());
            groupRowList.add(groupRow);
        }

        // 4. 排序比较器Comparator构造
        PinYinComparator pyComparator = new PinYinComparator();
        Comparator<GroupRow> groupRowComparator = null;
        for (SortDiminfo sortDimInfo : f.getSortDimInfos()) {
            Comparator<GroupRow> comparing = null;
            if (SortTypeEnum.FIELD == sortDimInfo.getSortType()) {
                // 浮动方向上的排序
                if ("2".equals(sortDimInfo.getSortOrder())) {
                    // 按成员及其上级的序号比较
                    comparing = Comparator.comparing(k -> (List<Integer>) k.getFloatDim2Mem().get(sortDimInfo.getOrderBy()), (m, m2) -> {
                        int miniSize = Math.min(m.size(), m2.size());
                        for (int index = 1; index <= miniSize; index++) {
                            Integer m1Int = m.get(m.size() - index);
                            Integer m2Int = m2.get(m2.size() - index);
                            if (!m1Int.equals(m2Int)) {
                                return m1Int.compareTo(m2Int);
                            }
                        }
                        return Integer.compare(m.size(), m2.size());
                    });
                } else {
                    BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, sortDimInfo.getOrderBy());
                    BizModelErDataTypeEnum type = BizModelErDataTypeEnum.STRING;
                    if (fieldBean != null) {
                        type = fieldBean.getDataType();
                    }
                    if (DbFieldDateTypeEnum.VARCHAR == type.getDbFieldDateTypeEnum()) {
                        // 按照汉字比较器排序
                        Comparator<String> stringComparator = (m, m2) ->
                                Objects.equals("0", sortDimInfo.getSortOrder()) ? pyComparator.compare(m, m2) : -pyComparator.compare(m, m2);
                        comparing = Comparator.comparing(k -> (String) k.getFloatDim2Mem().get(sortDimInfo.getOrderBy()), stringComparator);
                    } else {
                        Comparator<Variant> dataComparator = (o1, o2) ->
                                Objects.equals("0", sortDimInfo.getSortOrder()) ? o1.compareTo(o2) : -o1.compareTo(o2);
                        comparing = Comparator.comparing((k) -> {
                            Object value = k.getFloatDim2Mem().get(sortDimInfo.getOrderBy());
                            // Null values and values equal to zero both sort as zero.
                            if (value != null && !Variant.zeroVariant.equals(new Variant(value))) {
                                return new Variant(value);
                            } else {
                                return Variant.zeroVariant;
                            }
                        }, dataComparator);
                    }
                }
            } else if (SortTypeEnum.DATA == sortDimInfo.getSortType()) {
                // 固定维or度量方向上的排序
                if (ignoreOrderIndex.contains(Integer.parseInt(sortDimInfo.getOrderBy()))) {
                    continue;// 忽略排序列没有设置固定维的情况
                }
                Comparator<Variant> dataComparator = (o1, o2) ->
                        "0".equals(sortDimInfo.getSortOrder()) ? o1.compareTo(o2) : -o1.compareTo(o2);
                comparing = Comparator.comparing((k) -> {
                    Object value = k.getFixMem2Value().get(sortDimInfo.getOrderBy());
                    if (value != null && !Variant.zeroVariant.equals(new Variant(value))) {
                        return new Variant(value);
                    } else {
                        return Variant.zeroVariant;
                    }
                }, dataComparator);
            }
            if (comparing != null) {
                groupRowComparator = groupRowComparator == null ? comparing : groupRowComparator.thenComparing(comparing);
            }
        }
        if (groupRowComparator != null) {
            groupRowList.sort(groupRowComparator);
        }
        // Unlike list mode, top applies here whatever the paging state, again by absolute value.
        Integer top = f.getTop();
        if (top != null && top != 0) {
            groupRowList = groupRowList.stream().limit(Math.abs(top)).collect(Collectors.toList());
        }
        rdRows.clear();
        groupRowList.stream().flatMap(e -> e.getRdRows().stream())
                .forEach(rdRows::add);
    }

    /**
     * 获取浮动维度的值, 按自定义顺序排序时获取成员及其上级的序号
     *
     * @param f
     * @param bizModelBean
     * @param fieldNum
     * @param sortDimMap
     * @param row
     * @return
     */
    private Object getFloatMemValue(IFloatInfo f, BizModelBean bizModelBean, String fieldNum, Map<String, SortDiminfo> sortDimMap, Row row) {
        // Returns the value a group is sorted by for one float field. Order 2 gives the sequence
        // chain from the member up through its ancestors; other orders give the member's display
        // text. When the field is missing an empty chain or null is returned. When member
        // resolution fails, an empty chain or the raw row value is returned and the failed lookups
        // are logged.
        BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
        String sortOrder = "0";
        if (sortDimMap.get(fieldNum) != null) {
            sortOrder = sortDimMap.get(fieldNum).getSortOrder();
        }
        if (fieldBean == null) {
            return "2".equals(sortOrder) ? new ArrayList<>(16) : null;
        }
        if (IDUtils.isNotNull(fieldBean.getDimensionId())) {
            Optional<IScopeInfo> entry = f.getPartition().getRowColScopeInfos().stream()
                    .filter(e -> e != null
                            && e.getNumber().equals(fieldNum)).findFirst();
            if (entry.isPresent()) {
                Set<String> views = SpreadMemberHelper.getViewNumsByDimensionEntry(entry.get().getRowColDimensionEntry());
                if (CollectionUtils.isNotEmpty(views)) {
                    MemberBean memberBean = (MemberBean) SpreadMemberHelper.getMemberBeanForRelation(
                            entry.get().getRowColDimensionEntry().getDimension().getNumber()
                            , BizDataQueryUtil.getStringValue(row, fieldNum)
                            , views, context.getModelId()).p2;
                    if (memberBean != null) {
                        if ("2".equals(sortOrder)) {
                            List<Integer> allSeqs = new ArrayList<>(16);
                            allSeqs.add(memberBean.getDseq());
                            MemberBean temp = memberBean.getParent();
                            while (temp != null) {
                                allSeqs.add(temp.getDseq());
                                temp = temp.getParent();
                            }
                            return allSeqs;
                        } else {
                            return FloatLogicHelper.getDisplayValue(entry.get().getRowColDimensionEntry().getMemberDisplay(),
                                    memberBean.getNumber(), memberBean.getNameString(), memberBean.getBaseMemberBean().getShortName());
                        }
                    }
                    logger.error("报表排序：找不到MemberBean相关信息，体系={}，维度={}，成员={}，视图编码={}"
                            , context.getModelId(), fieldNum, BizDataQueryUtil.getOriginalValue(row, fieldNum), views);
                }
                logger.error("报表排序：找不到viewNum相关信息，entry=%{}", entry.get());
            }
            logger.error("报表排序：找不到IScopeInfo相关信息，编码={}", fieldNum);
        }
        return "2".equals(sortOrder) ? new ArrayList<>(16) : BizDataQueryUtil.getOriginalValue(row, fieldNum);
    }

    /**
     * Compares two row values by the model field type. Decimals compare numerically, so 1.0 equals
     * 1.00. Datetimes compare as Dates. Others use Objects.equals. The same reference or two nulls
     * are equal; a single null is not.
     */
    private boolean isEquals(BizModelBean bizModelBean, String fieldKey, Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 != null && o2 != null) {
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldKey);
            BizModelErDataTypeEnum type = BizModelErDataTypeEnum.STRING;
            if (fieldBean != null) {
                type = fieldBean.getDataType();
            }
            if (DbFieldDateTypeEnum.DECIMAL == type.getDbFieldDateTypeEnum()) {
                BigDecimal bigDecimal = TypeConversionUtils.objToBigDecimal(o1);
                BigDecimal bigDecimal1 = TypeConversionUtils.objToBigDecimal(o2);
                return bigDecimal == null && bigDecimal1 == null || (bigDecimal != null && bigDecimal1 != null && bigDecimal.compareTo(bigDecimal1) == 0);
            } else if (DbFieldDateTypeEnum.DATETIME == type.getDbFieldDateTypeEnum()) {
                Date date = TypeConversionUtils.objToDate(o1);
                Date date1 = TypeConversionUtils.objToDate(o2);
                return date == null && date1 == null || (date != null && date1 != null && date.equals(date1));
            } else {
                return Objects.equals(o1, o2);
            }
        }
        return false;
    }

    /**
     * 单区域单方向区域有block
     *
     * @param blockInfo
     * @param rdRows
     * @param bizModelBean
     * @param m
     * @param isRow
     */
    protected void dealSingleBlockInfoFloat(BlockInfo blockInfo, List<Row> rdRows, BizModelBean
            bizModelBean, IDataAreaSetting m, boolean isRow, int startIndex) {
        // Writes float header cells for relation block floats. One representative row per group is
        // used, and each group takes count slots with cOffset = x × count + i. Example: count 2,
        // second group, second slot gives cOffset 3. Header objects are stored at startIndex +
        // cOffset.
        int offset = blockInfo.getStartOffset(isRow);
        IFloatInfo floatInfo = m.getFloatInfo(offset, isRow);
        QuickFloatBean qfb = new QuickFloatBean(m, floatInfo);
        AreaContext ctx = getContext().getAreaContext();
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(ctx, floatInfo);
        List<IHeaderInfo> infos = qfb.getHeaderInfos();
        int start = qfb.getDStart() + startIndex;
        int oStart = qfb.getOtherFStart();
        List<String> metrics = FloatLogicHelper.getMetricFields(floatInfo);
        List<String> fieldNames = blockFloatInfo.hasBlockFloat() ? blockFloatInfo.getFloatDims()
                : FloatLogicHelper.getAllFieldNames(m, isRow);
        int count = blockFloatInfo.getBlockFloatSize();
        //按照存在的字段进行分组，同类同内容的记录才需要分组
        Map<List<Object>, List<Row>> groupRdRowMap = FloatLogicHelper.groupRdRowMap(fieldNames, rdRows);
        List<Row> rows = new ArrayList<>(16);
        groupRdRowMap.forEach((k, v) -> rows.add(v.get(0)));
        Map<String, IScopeInfo> scopeInfoMap = floatInfo.groupFloatDimSetting();
        //单字段隐藏支持
        Set<String> hiddenFields = RelationDataPermService.getInstance(getContext().getModelId(), getContext().getBizModelId()).getHiddenFields();
        Map<String, List<IHeaderObject>> fixHeaderObjectMap = FloatLogicHelper.getFixDimHeaderObjectMap(getContext().getAreaContext(), blockFloatInfo);
        for (int x = 0; x < rows.size(); x++) {
            Row row = rows.get(x);
            for (int i = 0; i < count; i++) {
                int cOffset = x * count + i;
                for (int j = 0; j < infos.size(); j++) {
                    int r, c;
                    if (isRow) {
                        r = start + cOffset;
                        c = oStart + j;
                    } else {
                        r = oStart + j;
                        c = start + cOffset;
                    }
                    IHeaderInfo headerInfo = infos.get(j);
                    // Property headers are filled later by refreshPropertyValue, so they are
                    // skipped here.
                    if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                        //属性信息后台设置
                        continue;
                    }
                    boolean isMetric = headerInfo.getType().equals("Metric");
                    String colName = headerInfo.getNumber();
                    IScopeInfo scopeInfo = FloatAreaHandler.getScopeInfo(scopeInfoMap, headerInfo);
                    if (scopeInfo == null) {
                        continue;//过滤掉已删除维度
                    }
                    IRowColDimensionEntry rcDimEntry = scopeInfo.getRowColDimensionEntry();
                    if (isMetric) {
                        // A metric header shows the i-th metric field of the block, so each slot
                        // in a block shows its own measure name.
                        colName = metrics.get(i);
                    }
                    BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, colName);
                    if (rfb == null) {
                        continue;//过滤掉已删除字段
                    }
                    Object val = null;
                    IHeaderObject ho = null;
                    List<IHeaderObject> headerObjects = fixHeaderObjectMap.get(colName);
                    // Fixed block settings supply the header object for slot i instead of the row
                    // value.
                    if (CollectionUtils.isNotEmpty(headerObjects)) {
                        //如果存在固定设置则按照固定设置取数据
                        ho = HeaderObject.copyIHeaderObject(headerObjects.get(i));
                    }
                    if (isMetric) {
                        //列编码作为度量存储值
                        ho = new HeaderObject();
                        ho.setNumber(colName);
                        val = rfb.getNameString();
                        ho.setFloat(false);
                    } else if (rcDimEntry != null) {
                        String dimNum = rcDimEntry.getDimension().getNumber();
                        FloatMemberDisplayEnum display = rcDimEntry.getMemberDisplay();
                        if (ho == null) {
                            ho = exchangeValToIHeaderObject(BizDataQueryUtil.getStringValue(row, colName), rcDimEntry, rfb);
                            VarLogicHelper.updateHeaderObject4VarFloat(dimNum, ho, 0, blockFloatInfo);
                        }
                        if (ho != null) {
                            val = getDimMemDisplay(ho.getNumber(), ho, dimNum, display);
                        }
                    } else if (RelationTypeEnum.NOTHING == rfb.getRelationType()) {
                        //获取字段值
                        List<FieldScope> fieldScopes = scopeInfo.getFieldScopes();
                        Object memVal = null;
                        FieldScope fieldScope;
                        //合计设置显示合计标题
                        if (CollectionUtils.isNotEmpty(fieldScopes)
                                && (fieldScope = fieldScopes.get(0)) != null && fieldScope.isSum()) {
                            val = fieldScope.getSumTitle();
                            memVal = fieldScope.getSumTitle();
                        } else {
                            val = ho != null ? ho.getNumber() : BizDataQueryUtil.getOriginalValue(row, colName);
                            if (val != null && IDUtils.isNotEmptyLong(rfb.getEnumId())) {
                                //枚举类型显示名称，取自EnumValueBean
                                EnumValueBean enumValueBean = (EnumValueBean) SpreadDataModelUtil.getEnumValue(getModelId(), rfb.getEnumId(), val).p2;
                                if (enumValueBean != null) {
                                    memVal = enumValueBean.getNumber();
                                    val = enumValueBean;
                                }
                            } else {
                                memVal = val;
                            }
                        }
                        if (ho == null) {
                            ho = new HeaderObject();
                            ho.setFloat(scopeInfo.isFloat());
                            ho.setNumber(memVal == null ? null : memVal.toString());
                        }
                    }
                    if (ho != null) {
                        headerInfo.getHeaderObjects().set(startIndex + cOffset, ho);
                    }
                    // Hidden fields still store their header object but display the hidden marker.
                    if (hiddenFields.contains(colName)) {
                        //如果是隐藏字段则赋值为隐藏标志
                        val = "******";
                    }
                    // Written as a non-data cell, so null clears the header cell.
                    updateCellVal(true, r, c, val, false, true);
                }
            }
        }
    }

    private String getDimMemDisplay(String val, IHeaderObject ho, String dimNum, FloatMemberDisplayEnum display) {
        return FloatMemberDisplayService.getDimMemDisplay(getModelId(), val, ho, dimNum,
                FloatMemberDisplayService.getDisplayEnumByBtnNum(getContext(), display));
    }

    /**
     * Fills a relation list area record by record. Earlier auto-float ids are cleared, the area is
     * trimmed, records are sorted, rows are appended to fit the fetched count, then cell values
     * and property values are written. In editable extended models the fetched values are also
     * saved to the page cache.
     */
    private void autoFloatRelationDataArea_listMode(IDataAreaSetting m, Map<String, BizDataModelResponse> relationDataMap) {
        if (m == null || m.getRelationAreaInfo() == null)
            return;
        boolean isEdit = DataAreaUsageEnum.EDIT == m.getUsage();
        RelationAreaInfo relationAreaInfo = m.getRelationAreaInfo();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(m.getBizModelNum());
        if (bizModelBean != null) {
            //清空自动浮动的数据id
            relationAreaInfo.getAutoFloatDataIds().clear();
            //清除无效值的自动浮动行
            clearNoValueRowOrCol(m, null, false);
            BizDataModelResponse response = relationDataMap.get(m.getOriginalAreaRange());
            if (BizDataQueryUtil.isEmpty(response)) {
                return;
            }
            AreaPageResult areaPageResult = getContext().getMultiAreaPageResult().getAreaPageResult(m.getAreaRangeId());
            //报表排序
            if (CollectionUtils.isNotEmpty(m.getFloatInfos())) {
                sortRowsBySettingListModel(m.getFloatInfos().get(0), response, bizModelBean, areaPageResult, relationAreaInfo);
            }
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            // Last row needed. Example: top row 5, bottom row 7, fetched 10 gives end 14; 7 rows
            // are inserted at row 7 so the area covers rows 5 to 14.
            int end = BizDataQueryUtil.getFetchSize(response.getPager()) + rangeModel.getY_start() - 1;
            //列表浮动需要同时插入行
            List<Integer> addRows = new ArrayList<>(16);
            //行数不够，需要进行追加行
            for (int i = rangeModel.getY_end(); i < end; i++) {
                addRows.add(rangeModel.getY_end());
            }
            if (CollectionUtils.isNotEmpty(addRows)) {
                doAskExcuteInfo(getAskExcuteInfo(true, true, addRows, true, m, null));
            }
            //重新获取区域范围
            rangeModel = new RangeModel(m.getAreaRange());
            initEasyInvoker();
            ISheet sheet = sm.getSheet();
            int eOffset = BizDataQueryUtil.getFetchSize(response.getPager());
            Set<String> hiddenFields = RelationDataPermService.getInstance(getContext().getModelId()
                    , getContext().getBizModelId()).getHiddenFields();
            BizResultDataSet ds = (BizResultDataSet) response.getData();
            Map<Long, Object[]> autoFloatValues = new HashMap<>(16);
            // Stops at the fetched count or when the data set runs out, whichever comes first.
            for (int y = 0; y < eOffset && ds.hasNext(); y++) {
                AbstractRow rdRow = (AbstractRow) ds.next();
                int r = rangeModel.getY_start() + y;
                for (int x = 0; x < m.getColHeaders().size(); x++) {
                    Cell cell = null;
                    int c = rangeModel.getX_start() + x;
                    Long id;
                    // In editable areas the record id is stored on the row's first cell and kept
                    // with the row values, so edits can be matched to records.
                    if (isEdit && x == 0) {
                        id = IDUtils.toLong(ds.getPkId(rdRow));
                        if (IDUtils.isNotNull(id)) {
                            relationAreaInfo.addAutoFloatDataId(id);
                            cell = sheet.getCell(r, rangeModel.getX_start());
                            CellUserObjectHelper.setAutoFloatRelationDataId(cell, id);
                            autoFloatValues.put(id, rdRow.values());
                        }
                    }
                    IHeaderInfo info = m.getColHeaders().get(x);
                    if (DimPropertyHelper.isPropertyHeader(info)) {
                        //属性信息后台设置
                        continue;
                    }
                    Object val = getValveByColNum(info, rdRow, bizModelBean, relationAreaInfo, y);
                    updateCellVal(true, r, c, val, true, true);
                    if (hiddenFields.contains(info.getNumber())) {
                        //如果是隐藏字段则赋值为隐藏标志
                        if (invoker != null) {
                            invoker.updataValue(r, c, "******");
                            if (cell == null) {
                                cell = sheet.getCell(r, c, false);
                            }
                            if (cell != null) {
                                cell.setChangeVal(false);
                            }
                        } else {
                            sheet.getCell(r, c).setValue("******");
                        }
                    }
                }
            }
            // Property values are refreshed for offsets 0 to the fetched count exclusive.
            refreshPropertyValue(m, null, 0, eOffset - 1);
            startToInvoke();
            //查询不保存
            if (isEdit && bizModelBean.isExtMultiModel() && !getContext().isUseExport()) {
                // The result info lives on the relation area only until it is serialized below.
                AutoFloatResultInfo floatResultInfo = new AutoFloatResultInfo(ds.getRowMeta(), autoFloatValues);
                relationAreaInfo.setAutoFloatResultInfo(floatResultInfo);
            }
            // Float counts and repeated-row clean-up run only when the area is not paged.
            if (!areaPageResult.isExitPage()) {
                IFloatInfo floatInfo = m.getFloatInfo4ListModel();
                if (floatInfo != null) {
                    floatInfo.setFloatCounts(eOffset);
                    afterAutoFloatRelationData(m);
                }
            }
            //查询不保存
            if (isEdit && bizModelBean.isExtMultiModel() && !getContext().isUseExport()) {
                AutoFloatResultInfo floatResultInfo = relationAreaInfo.getAutoFloatResultInfo();
                // The serialized result is stored under a per-area key and the key is registered
                // on the tab, so clearing the tab's pages also removes it.
                String pageCacheKey = ReportDataRefreshServiceImpl
                        .getPageCacheKey(m.getAreaRangeId(), getPageCache(), true, true);
                updatePageCacheKey(pageCacheKey, true);
                getPageCache().put(pageCacheKey, ObjectSerialUtil.toByteSerialized(floatResultInfo));
                relationAreaInfo.setAutoFloatResultInfo(null);
            }
        }
    }

    /**
     * Reads the value for a list column. Plain fields return the raw value, with enum values
     * turned into their bean, keeping the raw value if the lookup fails. Dimension and model
     * fields store a header object at the row offset and return the member display text.
     */
    private Object getValveByColNum(IHeaderInfo info, Row row, BizModelBean bizModelBean, RelationAreaInfo relationAreaInfo, int yOffset) {
        Object val = null;
        String colNum = info.getNumber();
        //从列编号中获取取数据的值
        BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, colNum);
        if (fieldBean == null) {
            return val;
        }
        switch (fieldBean.getRelationType()) {
            case NOTHING:
                val = BizDataQueryUtil.getOriginalValue(row, colNum);
                //枚举类型显示名称，取自EnumValueBean
                if (fieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    try {
                        val = val == null ? null : SpreadDataModelUtil.findEnumValueBean(getModelId(), fieldBean, val, "");
                    } catch (Exception e) {
                    }
                }
                break;
            case DIMLIB:
            case MODEL:
                IHeaderObject ho = exchangeValToIHeaderObject(BizDataQueryUtil.getStringValue(row, colNum)
                        , relationAreaInfo.getPageDimensionEntry(colNum), fieldBean);
                // An empty value sets a null header object, clearing what the slot held before.
                info.getHeaderObjects().set(yOffset, ho);
                if (ho != null && fieldBean.getDimensionBean() != null) {
                    VarLogicHelper.fillValHeaderObjectForList(getContext().getAreaContext(), colNum, ho, relationAreaInfo);
                    val = getDimMemDisplay(ho.getNumber(), ho, fieldBean.getDimensionBean().getNumber(), relationAreaInfo.getFloatMemberDisplayEnum(colNum));
                }
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * 关系区域展示成员以及赋值变量编号
     *
     * @return
     */
    private IHeaderObject exchangeValToIHeaderObject(String val, IPageDimensionEntry pageDimEntry, BizModelFieldBean rfb) {
        // Empty values give null. Otherwise the member is resolved and its view number becomes the
        // header's view number.
        if (StringUtils.isNotEmpty(val)) {
            Pair<String, MemberBean> pair = SpreadMemberHelper.getMemberBeanForRelation(pageDimEntry, rfb, getModelId(), val);
            return new HeaderObject(true, val, pair.p1);
        }
        return null;
    }

    /**
     * 更新浮动单元格字段值
     *
     * @param floatCellInfo
     */
    public void updateFloatFieldValues(FloatCellInfo floatCellInfo, Object newVal) {
        // Applies a value typed into a float field cell. Metric fields accept only a metric of the
        // float, matched by number or name. Other fields are parsed by their model type, throwing
        // when the value exceeds its limit. The true value goes into the header object; the shown
        // value goes to the cell and the spread.
        IDataAreaSetting dsa = floatCellInfo.getIDataAreaSetting();
        Object showVal = null;
        Object trueVal = null;
        Cell cell = null;
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(dsa.getBizModelNum());
        if (FloatCellInfo.isMetricField(floatCellInfo)) {
            if (newVal != null) {
                Set<String> metricFields = new HashSet<>(FloatLogicHelper.getMetricFields(floatCellInfo.getiFloatInfo()));
                Optional<IBizModelDim> optional = bizModelBean.getBizModelDimCollection()
                        .stream()
                        .filter(d -> d.getNumber().equals(newVal) || d.getNameString().equals(newVal))
                        .findFirst();
                if (optional.isPresent()) {
                    IBizModelDim bizModelDim = optional.get();
                    // A name or number outside the float's metric fields leaves both values null,
                    // clearing the header entry.
                    if (metricFields.contains(bizModelDim.getNumber())) {
                        showVal = bizModelDim.getNameString();
                        trueVal = bizModelDim.getNumber();
                    }
                }
            }
        } else {
            String fieldNum = floatCellInfo.getFieldNum();
            if (fieldNum != null) {
                BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
                if (fieldBean != null) {
                    //根据需要保存的类型解析
                    Pair<Object, Boolean> pair = SpreadDataModelUtil.adjustRelationValFromCell(getModelId(), fieldBean, newVal, dsa.getAreaRange(), true, false);
                    if (!pair.p2) {
                        throw new KDBizException(
                                ResManager.loadKDString("超过限制数值【%s】。", "MDDataHandlerServiceImpl_5", "epm-emr-formplugin", newVal));
                    }
                    // A cell is created only for a non-null parsed value.
                    cell = sm.getSheet().getCell(floatCellInfo.getRow(), floatCellInfo.getCol(), pair.p1 != null);
                    showVal = pair.p1;
                    trueVal = pair.p1;
                    if (trueVal instanceof EnumValueBean) {
                        //枚举类型需要显示名称
                        showVal = ((EnumValueBean) trueVal).getNameString();
                        trueVal = ((EnumValueBean) trueVal).getNumber();
                        // In number display mode the enum number is shown instead of its name.
                        if (FloatMemberDisplayEnum.NUMBER == getContext().getDisplayEnum()) {
                            showVal = trueVal;
                        }
                        CellUserObjectHelper.setUserObjectForEnumCell(cell, trueVal);
                    } else if (trueVal instanceof Date) {
                        // Dates are stored and shown as OLE Automation numbers.
                        showVal = DateTimeUtils.convertToOADate((Date) trueVal);
                        trueVal = showVal;
                    }
                }
                if (cell != null) {
                    cell.setValue(showVal);
                }
            }
        }
        FloatCellInfo.updateExtFieldIHeaderObject(floatCellInfo, trueVal);
        // Formula cells keep their model value but receive no spread push.
        if (cell != null && cell.hasFormula()) {
            return;
        }
        //spread插值
        if (getSpreadEasyInvoker() != null) {
            getSpreadEasyInvoker().updataValue(floatCellInfo.getRow(), floatCellInfo.getCol(), showVal);
        }
    }

}
