/*
 * Splits one axis (rows or columns) of a cross-tab data area into query blocks, each pairing an
 * index range with the dimension members, metric fields, sum fields and filters to fetch for it.
 * getBlockQueryInfos walks the axis and calls isCompleteCellHeader for each fixed index, and
 * createBlockQueryInfo packs runs of fixed indexes. It then adds float areas through
 * addFloatBlockQueryInfo and sorts all blocks by start offset. Other helpers turn a float's
 * partition into member sets, drop members without read-write permission and map fetched rows back
 * to data indexes. The permission fields loaded by getBlockQueryInfos are later read by
 * addFloatBlockQueryInfo, so that call must come first.
 */
package kd.epm.emr.business.report.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.model.BlockInfo;
import kd.epm.emr.business.report.model.BlockQueryInfo;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class CrossTabReportQueryBuilder {

    private ReportContext ctx;

    /**
     * Filled by getBlockQueryInfos and null until then; passed on to the float filter builder in
     * addFloatBlockQueryInfo.
     */
    private Set<String> dimPermFields;

    public CrossTabReportQueryBuilder(ReportContext ctx) {
        this.ctx = ctx;
    }

    public ReportContext getCtx() {
        return ctx;
    }

    public Set<String> getDimPermFields() {
        return dimPermFields;
    }

    /**
     * Walks every index of the axis, keeping a run of fixed indexes that share one query. Example:
     * size 6, float index 2, indexes 0, 1, 4 and 5 complete without filters, and index 3 complete
     * with a filter. This gives block 0..1 when index 2 is reached, block 3..3 on its own, and
     * block 4..5 after the loop, plus one float block per float info, sorted by offset.
     */
    public List<BlockQueryInfo> getBlockQueryInfos(IDataAreaSetting dsa, boolean isRow) {
        this.dimPermFields = MemberDataTypeHelper.getDimPermFields(dsa.getBizModelNum(), getCtx().getModelId());

        List<BlockQueryInfo> blockQueryInfos = new ArrayList<>(16);

        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        int size = isRow ? rangeModel.getRowSize() : rangeModel.getColSize();
        Set<Integer> floats = dsa.getFloatIndexes(isRow);

        List<IHeaderInfo> headerInfos = isRow ? dsa.getRowHeaders() : dsa.getColHeaders();

        boolean isRelation = dsa.isRelation();
        Map<String, Set<SimpleDimMember>> dimMemMap = new HashMap<>(16);
        Map<String, Set<SimpleDimMember>> cellMemMap = new HashMap<>(16);

        // 汇总字段
        Set<String> sumFields = new HashSet<>(16);
        Set<String> cellSumFields = new HashSet<>(16);

        // 度量字段
        Set<String> metricFields = new HashSet<>(16);
        Set<String> cellMetricFields = new HashSet<>(16);

        // Start of the open run of merged fixed indexes, or -1 when no run is open.
        int first = -1;

        List<QFilter> qFilterList = new ArrayList<>(16);
        for (int i = 0; i < size; i++) {
            // A float index closes the open run at the previous index; the float area itself gets
            // its block later from addFloatBlockQueryInfo.
            if (floats.contains(i)) {
                if (first != -1) {
                    blockQueryInfos.add(createBlockQueryInfo(first, i - 1, isRow, isRelation, metricFields, sumFields,
                            dimMemMap, Lists.newArrayList(FloatLogicHelper.getCommonQFilter(true))));
                    first = -1;
                }
                continue;
            }
            // An incomplete index neither closes nor joins the run, so a run's range can span it
            // while contributing none of its members or fields.
            boolean isCompleteFix = isCompleteCellHeader(headerInfos, i, cellMemMap, cellMetricFields,
                    cellSumFields, qFilterList);
            if (isCompleteFix) {
                // Field-scope filters hold only for this index, so it gets its own block with
                // those filters. The open run before it is then closed at i - 1 with the common
                // filter.
                if (CollectionUtils.isNotEmpty(qFilterList)) {
                    blockQueryInfos.add(createBlockQueryInfo(i, i, isRow, isRelation, cellMetricFields,
                            cellSumFields, cellMemMap, qFilterList));
                    if (first != -1) {
                        blockQueryInfos.add(createBlockQueryInfo(first, i - 1, isRow, isRelation, metricFields,
                                sumFields, dimMemMap, Lists.newArrayList(FloatLogicHelper.getCommonQFilter(true))));
                        first = -1;
                    }
                } else {
                    // 合并为一个查询
                    cellMemMap.forEach((k, v) -> {
                        dimMemMap.computeIfAbsent(k, e -> new HashSet<>(16)).addAll(v);
                    });
                    metricFields.addAll(cellMetricFields);
                    sumFields.addAll(cellSumFields);
                    if (first == -1) {
                        first = i;
                    }
                }
            }
            // Resets the per-index collectors, including anything an incomplete header check added
            // before it stopped.
            cellMemMap.clear();
            cellMetricFields.clear();
            cellSumFields.clear();
            qFilterList.clear();
        }
        // Closes a run that reaches the last index.
        if (first != -1) {
            blockQueryInfos.add(createBlockQueryInfo(first, size - 1, isRow, isRelation, metricFields, sumFields,
                    dimMemMap, Lists.newArrayList(FloatLogicHelper.getCommonQFilter(true))));
        }
        // 浮动区域处理
        addFloatBlockQueryInfo(blockQueryInfos, dsa.getFloatInfos(isRow), isRow, isRelation);

        // 按块的起始偏移排序
        blockQueryInfos.sort(Comparator.comparingInt(e -> isRow ? e.getBlockInfo().getRow_offset()
                : e.getBlockInfo().getCol_offset()));
        return blockQueryInfos;
    }


    /**
     * Returns false as soon as a non-property header has no object, or an empty one, at index i;
     * the collectors may already hold entries from earlier headers. A dimension header with a
     * member number adds that single member under the header number and skips the scope checks.
     * For other headers, a non-float scope with a field scope adds the header number as a sum
     * field when the scope sums. It also adds its filter unless the filter is null or
     * BizDataQueryUtil reports it as always true or false.
     */
    public boolean isCompleteCellHeader(List<IHeaderInfo> headerInfos, int i,
                                        Map<String, Set<SimpleDimMember>> cellMemMap,
                                        Set<String> cellMetricFields, Set<String> cellSumFields,
                                        List<QFilter> qFilterList) {

        boolean isCompleteFix = true;
        for (IHeaderInfo hi : headerInfos) {
            if (hi.isProperty()) {
                continue;
            }
            IHeaderObject ho = hi.getHeaderObjects().get(i);
            if (ho == null || ho.isEmpty()) {
                isCompleteFix = false;
                break;
            }
            if (hi.isDimension() && StringUtils.isNotEmpty(ho.getNumber())) {
                cellMemMap.put(hi.getNumber(),
                        Sets.newHashSet(VarLogicHelper.getSimpleDimMember(hi.getDimNumber(), ho)));
                continue;
            }

            IScopeInfo scopeInfo = ho.getScopeInfo();
            if (hi.isMetricField() && StringUtils.isNotEmpty(ho.getNumber())) {
                cellMetricFields.add(ho.getNumber());
            }
            if (scopeInfo == null || scopeInfo.isFloat()) {
                continue;
            }
            FieldScope fieldScope = scopeInfo.getFieldScope();

            if (fieldScope == null) {
                continue;
            }
            QFilter qFilter = FloatLogicHelper.getRdFilterFromFieldScopes(scopeInfo);


            if (fieldScope.isSum()) {
                cellSumFields.add(hi.getNumber());
            }
            if (qFilter == null || BizDataQueryUtil.isAlwaysTrueOrFalse(qFilter, true)) {
                continue;
            }
            qFilterList.add(qFilter);
        }
        return isCompleteFix;
    }

    /**
     * The block always receives a copy of the member map. Filters, metrics and sum fields are set
     * only for relation areas. The three passed collections are cleared in every case, which is
     * how callers reset their run collectors after each block.
     */
    public BlockQueryInfo createBlockQueryInfo(int start, int end, boolean isRow, boolean isRelation,
                                               Set<String> metricFields, Set<String> sumFields,
                                               Map<String, Set<SimpleDimMember>> dimMemMap,
                                               List<QFilter> qFilterList) {
        BlockInfo blockInfo = new BlockInfo(start, end, false, isRow);
        // Only the outer map is copied, so the member sets stay shared with the caller. The
        // caller's map is then cleared only at the outer level, which leaves those sets with the
        // block.
        BlockQueryInfo blockQueryInfo = new BlockQueryInfo(blockInfo, new HashMap(dimMemMap));
        if (isRelation) {
            blockQueryInfo.setFilter(new ArrayList<>(qFilterList));
            blockQueryInfo.setMetrics(new ArrayList<>(metricFields));
            blockQueryInfo.setSumFields(new ArrayList<>(sumFields));
        }

        metricFields.clear();
        sumFields.clear();
        dimMemMap.clear();

        return blockQueryInfo;
    }

    /**
     * Adds one float block per float info, spanning its start and end offsets on the chosen axis.
     * Relation areas reset the float count to 0 and build filters, metric fields and sum fields
     * from the float info, which also fills the member map. Other areas only get members from the
     * float's partition.
     */
    public void addFloatBlockQueryInfo(List<BlockQueryInfo> blockQueryInfos, List<IFloatInfo> floatInfos, boolean isRow,
                                       boolean isRelation) {
        for (IFloatInfo floatInfo : floatInfos) {

            int start = isRow ? floatInfo.getRow_offset() : floatInfo.getCol_offset();
            int end = isRow ? floatInfo.getRowEnd_offset() : floatInfo.getColEnd_offset();
            if (isRelation) {
                floatInfo.setFloatCounts(0);
                Map<String, Set<SimpleDimMember>> memMap = new HashMap<>(16);
                List<QFilter> rdFilter = FloatLogicHelper.getRdFilterFromFloatInfo(getCtx().getModelId(), floatInfo,
                        memMap, getDimPermFields());

                BlockQueryInfo blockQueryInfo = new BlockQueryInfo(new BlockInfo(start, end, true, isRow), rdFilter,
                        FloatLogicHelper.getMetricFields(floatInfo), FloatLogicHelper.getSumFields(floatInfo));
                blockQueryInfo.setDimMemMap(memMap);
                blockQueryInfos.add(blockQueryInfo);

            } else {
                blockQueryInfos.add(new BlockQueryInfo(new BlockInfo(start, end, true, isRow),
                        getMemMapFromFloatInfo(floatInfo)));
            }
        }
    }

    /**
     * Builds members per dimension from each row/column scope of the partition. Variable members
     * become SimpleVarDimMember entries. The rest are gathered by view number through
     * addMemberNums, optionally stripped of members without permission, and added as
     * SimpleDimMember entries under the same dimension.
     */
    public Map<String, Set<SimpleDimMember>> getMemMapFromFloatInfo(IFloatInfo info) {
        Map<String, Set<SimpleDimMember>> memMap = new HashMap<>(16);
        FloatParameterSetting fps = info.getFloatParameterSettingInfo();
        info.getPartition().getRowColScopeInfos().forEach(d -> {

            String dimNum = d.getRowColDimensionEntry().getDimension().getNumber();
            Map<String, Set<String>> viewMemNums = new HashMap<>(16);
            d.getRowColDimensionEntry().getMembers().forEach(m -> {
                if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
                    SimpleVarDimMember svdm = new SimpleVarDimMember(m.getViewNumber(), dimNum, m.getOffset());
                    // The member's scope is carried only on float scopes whose range is not ONLY.
                    if (d.isFloat() && RangeEnum.ONLY != RangeEnum.getRangeByVal(m.getScope())) {
                        svdm.setScope(m.getScope());
                    }
                    memMap.computeIfAbsent(dimNum, k -> new HashSet<>(16)).add(svdm);
                } else {
                    FloatLogicHelper.addMemberNums(getCtx().getModelId(), dimNum, m, viewMemNums);
                }
            });
            if (MapUtils.isNotEmpty(viewMemNums)) {
                viewMemNums.forEach((viewNum, memNums) -> {
                    // Permission filtering runs only when a float parameter setting exists, does
                    // not show all and asks to hide members without permission.
                    if (fps != null && !fps.isShowAll() && fps.isHideNoperMember()) {
                        filterNoPermMember(getCtx().getModelId(), dimNum, viewNum, memNums);
                    }
                    Set<SimpleDimMember> sdms = memMap.computeIfAbsent(dimNum, k -> new HashSet<>(16));
                    memNums.forEach(m -> {
                        sdms.add(new SimpleDimMember(m, viewNum, dimNum));
                    });
                });

            }

        });
        return memMap;
    }


    /**
     * Replaces memNums in place with the numbers the permission factory returns for this view
     * under READ_WRITE. A null result empties the set, and an unknown view leaves it unchanged.
     */
    public static void filterNoPermMember(Long modelId, String dimNum, String viewNumber, Set<String> memNums) {
        ViewBean view = EpbsThreadCache.findViewBeanByNum(modelId, dimNum, viewNumber);
        if (view != null) {
            PermContext ctx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
            ctx.setViewId(view.getId());
            Collection<String> hasPermNums = DimPermFactory.getInstance().getMembNums(ctx, dimNum, memNums);
            Set<String> nums = new HashSet<>(16);
            if (hasPermNums != null) {
                nums = new HashSet<>(hasPermNums);
            }
            memNums.clear();
            memNums.addAll(nums);

        }
    }

    /**
     * Unions, across every view of the dimension, the leaf members the caller may read and write.
     * Returns an empty set when the dimension is absent or its id is 0. Returns null as soon as
     * one view's lookup returns null, which callers can tell apart from an empty result.
     */
    public static Set<String> getPermMembers(BizModelBean bizModelBean, String dimNum) {
        Set<String> hasPermNums = new HashSet<>(16);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimNum);
        if (bizModelDim != null && bizModelDim.getDimensionId() != 0) {
            for (Long viewId : bizModelDim.getViewIds()) {
                PermContext ctx = new EpbsPermContext(bizModelBean.getModelCache().getModel().getId(),
                        DataPermTypeEnum.READ_WRITE);
                ctx.setViewId(viewId);
                Collection<String> membNums = DimPermFactory.getInstance().getAllMembNums(ctx, dimNum);
                if (membNums == null) {
                    return null;
                }

                // 只收集叶子成员
                membNums.forEach(m -> {
                    MemberBean memberBean = bizModelDim.getMember(m);
                    if (memberBean != null && memberBean.isLeaf()) {
                        hasPermNums.add(memberBean.getNumber());
                    }
                });
            }
        }
        return hasPermNums;
    }

    public void addFilterFromFloatInfo(EmrModelRequest request, IFloatInfo info) {

        // Member sets come from the same partition walk used for non-relation float blocks.
        addMemFilter(getMemMapFromFloatInfo(info), request);
    }

    /**
     * Adds one member filter per dimension, with the member numbers produced by TranNumberHelper
     * for the dimensions listed in needViewDims.
     */
    public void addMemFilter(Map<String, Set<SimpleDimMember>> memMap, EmrModelRequest request) {
        Set<String> needViewDims = getCtx().getNeedViewDims();
        memMap.forEach((k, v) -> {
            BizDataQueryUtil.addMemberFilter(request, k, TranNumberHelper.getMemberNums(needViewDims, k, v));
        });
    }

    /**
     * Maps each data index to the rows of a block that matches it on the given axis; when several
     * tuples match, the last one wins. Indexes that match no block are left out, and an empty
     * index list gives an empty map.
     */
    public Map<Integer, List<Row>> getFixRowMap(List<Tuple<BlockInfo, List<Row>>> tuples, List<Integer> dataIndex,
                                                boolean isRowFloat) {

        Map<Integer, List<Row>> fixRowMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dataIndex)) {
            tuples.forEach(t -> {
                BlockInfo blockInfo = t.k;
                for (Integer index : dataIndex) {
                    if (blockInfo.isMatch(isRowFloat, index)) {
                        fixRowMap.put(index, t.v);
                    }
                }
            });
        }
        return fixRowMap;
    }
}
