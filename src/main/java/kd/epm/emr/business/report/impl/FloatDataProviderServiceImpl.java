/*
 * Builds and runs the data queries behind the floating areas (row, column, or row-and-column) and
 * relation areas of a report sheet, then trims, sorts and pads the returned rows. The query
 * methods turn each area setting into EmrModelRequest objects carrying page-view members, float
 * filters, condition-filter intersections and merger-elimination filters. They run these singly,
 * in batch or page by page, and key the responses by the area's original range or by a merged
 * BlockInfo string. The row methods take one float's response rows, drop rows outside the DC
 * currency or the fixed-member combinations, and hide zero or text-only groups. They then order
 * the groups by the sort settings and the top limit, and fill in missing block-fixed combinations
 * with copied rows. The shared ReportContext supplies model ids and the area context, and it
 * collects the user messages that failed queries append.
 */
package kd.epm.emr.business.report.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.MergerEliminationHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.model.BlockFloatInfo;
import kd.epm.emr.business.report.model.BlockInfo;
import kd.epm.emr.business.report.model.BlockQueryInfo;
import kd.epm.emr.business.report.model.GroupRow;
import kd.epm.emr.business.report.service.CrossTabReportQueryBuilder;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.report.service.ReportMDQueryServices;
import kd.epm.emr.business.report.service.VarMemberDataSortService;
import kd.epm.emr.business.report.service.ViewFieldQueryService;
import kd.epm.emr.business.report.service.floatreport.IFloatDataProviderService;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.FloatingDataOverflowException;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.emr.common.util.PinYinComparator;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.QueryBatchHandler;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.util.CartesianUtil;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.TypeConversionUtils;

/**
 * Each instance wraps one ReportContext. The query builder is created once and reused, while the
 * permission service and the view-field service are reset for every relation area, so a relation
 * area's setup stays on the instance until the next relation area replaces it.
 */
public class FloatDataProviderServiceImpl implements IFloatDataProviderService {

    /**
     * Static watch logger used for timing (startWatch in queryBatch) and for query info lines. The
     * instance logger below is used only by the sort lookups in getFloatMemValue.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, FloatDataProviderServiceImpl.class);
    Log logger = LogFactory.getLog(FloatDataProviderServiceImpl.class);

    private ReportContext context;
    /**
     * Created on the first getCtrQueryBuilder call and reused for every later block and float
     * filter build of this instance.
     */
    private CrossTabReportQueryBuilder ctrQueryBuilder;
    /**
     * Assigned only in queryRelationData(sm, dsa). While it is still null, getSimpleRdQueryQuest
     * adds no permission filter and does not cancel.
     */
    private RelationDataPermService permService;
    /**
     * Holds the view-field service for the current relation area. queryRelationData sets it back
     * to null so that getViewFieldQueryService builds a new one for each area.
     */
    private ViewFieldQueryService viewFieldQueryService;


    public FloatDataProviderServiceImpl(ReportContext context) {
        this.context = context;
    }

    public ReportContext getContext() {
        return this.context;
    }

    public CrossTabReportQueryBuilder getCtrQueryBuilder() {
        // Built from the context held at the time of the first call; later calls return the same
        // builder.
        if (ctrQueryBuilder == null) {
            ctrQueryBuilder = new CrossTabReportQueryBuilder(getContext());
        }
        return ctrQueryBuilder;
    }

    public RelationDataPermService getPermService() {
        return permService;
    }

    @Override
    public Map<String, BizDataModelResponse> queryMDResultSetForReport(ISheetManager sm) {
        Map<String, BizDataModelResponse> responseMap = new LinkedHashMap<>(16);
        for (IDataAreaSetting m : sm.getAreaRanges()) {
            responseMap.putAll(queryMDResultSetForReport(sm,m));
        }
        return responseMap;
    }

    @Override
    public Map<String, BizDataModelResponse> queryMDResultSetForReport(ISheetManager sm,IDataAreaSetting dsa) {
        Map<String, BizDataModelResponse> responseMap = new LinkedHashMap<>(16);
        // Areas with no float type, and relation areas, give an empty map here; relation areas are
        // queried through queryRelationData instead.
        if (FloatTypeEnum.NONE== dsa.getFloatOnWhere() || dsa.isRelation()) {
            return responseMap;
        }
        ReportContext ctx = getContext();
        //区域级变量增加取数逻辑
        TranNumberHelper.updateReportContext(sm, dsa, ctx);

        //浮动行列单独取数，不能再外层循环调用,从浮动左上角开始获取数据，多浮动区划为一个单浮动获取数据
        if (FloatTypeEnum.ROWCOL== dsa.getFloatOnWhere()) {
            // A row-and-column float returns at once with a batch of cross-block requests, rather
            // than going through the per-float loop below.
            return queryMDResultSetForRCFloat(dsa);
        }
        // Each float info gets its own request. The response is stored under the float's original
        // range, which getResultRowByFloatArea later reads back.
        dsa.getFloatInfos().forEach(f -> {

            EmrModelRequest request = getRequestForFloatInfo(dsa, f);

            BizDataModelResponse response = null;
            // The return only leaves this lambda, so the float is skipped with no map entry. A
            // later lookup then finds null and yields no rows.
            if (BizDataQueryUtil.hasEmptyFilter(request)) {
                return;
            } else if (f.isShowAll()) {
                // Show-all floats are never sent to the data service; a synthetic response is
                // built from the request's own filter values.
                response = getVirtualFloatData(f, request);
            } else {
                response = BizDataQueryUtil.queryAndLog(request);
            }
            responseMap.put(f.getOriginalRange(), response);
        });
        return responseMap;
    }

    /**
     * Returns an empty map when no block pair produced a request; otherwise the batch results come
     * back keyed by BlockInfo strings.
     */
    protected Map<String, BizDataModelResponse> queryMDResultSetForRCFloat(IDataAreaSetting dsa) {
        Map<String, BizDataModelResponse> responseMap = new LinkedHashMap<>(16);
        Map<String, EmrModelRequest> requestMap = buildRequestMap4RCFloat(dsa);
        if (MapUtils.isNotEmpty(requestMap)) {
            responseMap = queryBatch(requestMap,"queryMDResultSetForRCFloat");
        }

        return responseMap;
    }


    /**
     * Builds one request for each row block paired with each column block; for example, 2 row
     * blocks and 3 column blocks give up to 6 requests. Each request is keyed by the merged
     * BlockInfo string. A pair is left out when its filters end up with an empty value.
     */
    protected Map<String, EmrModelRequest> buildRequestMap4RCFloat(IDataAreaSetting dsa) {
        Map<String, EmrModelRequest> sqlBuilderMap = new LinkedHashMap<>(16);
        ReportContext ctx = getContext();
        Map<String, SimpleDimMember> areaPVMap = TranNumberHelper.getAreaPVMapFromAreaContext(dsa,ctx.getAreaContext());
        List<BlockQueryInfo> rowBlockQueryInfos = getCtrQueryBuilder().getBlockQueryInfos(dsa,true);
        List<BlockQueryInfo> colBlockQueryInfos = getCtrQueryBuilder().getBlockQueryInfos(dsa,false);
        rowBlockQueryInfos.forEach(rBqi -> colBlockQueryInfos.forEach(cBqi -> {
            EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(ctx.getModelId(), ctx.getBizModelId(), ctx.isUseExport());

            BlockInfo rbi = rBqi.getBlockInfo();
            BlockInfo cbi = cBqi.getBlockInfo();
            // Tags the request with the area range, the row offset and the column offset. For
            // example, range "B3:H9" with row offset 1 and column offset 0 becomes "B3:H9:1_0".
            BizDataQueryUtil.addCustomParam(request, "area", dsa.getOriginalAreaRange() + ":" + rbi.getRow_offset() + "_" + cbi.getCol_offset());

            //增加财务维度固定成员参数
            ReportMDDataHelper.addPVDimMemToCommandInfo(request, areaPVMap, ctx.getAreaContext());
            //行列多维度的叉乘逻辑
            getCtrQueryBuilder().addMemFilter(rBqi.getDimMemMap(), request);
            getCtrQueryBuilder().addMemFilter(cBqi.getDimMemMap(), request);
            request.setSelects(BizDataQueryUtil.getSelectFields(SpreadMemberHelper.getAllDims(dsa)));

            // The merged block info gives the map key and records which directions of this pair
            // float.
            BlockInfo blockInfo = BlockInfo.mergeBlockInfo(rbi, cbi,dsa.getAreaRangeId());

            //浮动维度参与晒选
            Set<String> floatDims = new HashSet<>(16);
            // Collects the dimensions of the row float and of the column float, but only for a
            // direction in which this block pair actually floats. The condition filter below is
            // limited to these dimensions.
            addFloatDims4BlockInfo(floatDims, dsa, true, blockInfo);
            addFloatDims4BlockInfo(floatDims, dsa, false, blockInfo);

            new ReportMDQueryServices(ctx, request, ctx.getAreaContext().getRowColDims()).addSpecialLogicFilter();
            //条件过滤
            applyCondFilter(request, dsa.getFilterView().getCondFilterDomain(), false, floatDims);

            blockInfo.setSelectDims(ctx.getAreaContext().getRowColDims());
            // The pair is skipped before the merger-elimination filter is added and before
            // anything is stored, so the map holds only pairs whose filters all have values.
            if (BizDataQueryUtil.hasEmptyFilter(request))
                return;
            MergerEliminationHelper.addMergerEliminationFilter(request, ctx.getAreaContext());
            sqlBuilderMap.put(blockInfo.toString(), request);
        }));

        return sqlBuilderMap;
    }

    /**
     * Adds the dimensions of the float info found at the block's row offset or column offset. A
     * block that does not float in the given direction, or has no float info there, adds nothing.
     */
    private void addFloatDims4BlockInfo(Set<String> floatDims, IDataAreaSetting dsa, boolean isRow, BlockInfo blockInfo) {
        if ((isRow && blockInfo.isRowFloat()) || (!isRow && blockInfo.isColFloat())) {
            IFloatInfo floatInfo = dsa.getFloatInfo(isRow ? blockInfo.getRow_offset() : blockInfo.getCol_offset(), isRow);
            if (floatInfo != null) {
                floatDims.addAll(floatInfo.getDims(true));
            }
        }

    }

    /**
     * The order of steps matters: applyCondFilter reads the filters already on the request, so the
     * fixed-member and float-info filters must be added before it. Merger elimination is added
     * last.
     */
    protected EmrModelRequest getRequestForFloatInfo(IDataAreaSetting m, IFloatInfo info) {
        EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(getContext().getModelId(), getContext().getBizModelId(), getContext().isUseExport());
        BizDataQueryUtil.addCustomParam(request, "area", m.getOriginalAreaRange() + ":" + info.getOriginalRange());
        ReportMDDataHelper.addPVDimMemToCommandInfo(request, TranNumberHelper.getAreaPVMapFromAreaContext(m, getContext().getAreaContext()), getContext().getAreaContext());
        request.setSelects(BizDataQueryUtil.getSelectFields(SpreadMemberHelper.getAllDims(m)));
        addFixMemberFilter(m, request);
        getCtrQueryBuilder().addFilterFromFloatInfo(request, info);
        new ReportMDQueryServices(getContext(), request, getContext().getAreaContext().getRowColDims()).addSpecialLogicFilter();
        applyCondFilter(request, m.getFilterView().getCondFilterDomain(), false, new HashSet<>(info.getDims(true)));
        MergerEliminationHelper.addMergerEliminationFilter(request, getContext().getAreaContext());
        return request;
    }

    /**
     * @param request 更新filter
     * @param domain domain
     * @param isUnion isUnion ? "并集" : "交集"
     */
    private void applyCondFilter(EmrModelRequest request, Domain domain, boolean isUnion, Set<String> floatDims) {
        // Returns without change when any input is missing. An empty floatDims set means no
        // dimension would qualify, so nothing is filtered.
        if (request == null || domain == null || CollectionUtils.isEmpty(floatDims))
            return;
        for (IDimension d : domain.getDimensions()) {

            //过滤掉和浮动区域无关的维度数据，因浮动逻辑已经对浮动维度数据做了晒选
            if (!floatDims.contains(d.getNumber())) {
                // Dimensions outside the float are left out because the float filters already
                // narrow them.
                continue;
            }
            //条件设置与行列设置值合并
            List<QFilter> qFilters = BizDataQueryUtil.getQFilter(request, d.getNumber());
            // Starts from the condition's members and merges them with each existing filter on the
            // same dimension. For example, condition {A,B,C} and filter {B,C,D} give {B,C} as an
            // intersection and {A,B,C,D} as a union. Every caller here passes false, which means
            // intersection.
            Set<String> nums = new HashSet<>(16);
            d.getMembers().forEach(m -> nums.add(m.getNumber()));

            if (CollectionUtils.isNotEmpty(qFilters)) {
                for (QFilter f : qFilters) {
                    if (isUnion) {
                        nums.addAll(BizDataQueryUtil.getCollectionValue(f.getValue()));
                    } else {
                        //判断两种的交集
                        nums.retainAll(BizDataQueryUtil.getCollectionValue(f.getValue()));
                    }
                }
            }

            // An empty result cancels the whole request and stops the loop; filters already
            // replaced for earlier dimensions stay as they are.
            if (CollectionUtils.isEmpty(nums)) { //获取交集为空，应去除改区域，设置cancel不查询取数
                request.setCancel(true);
                break;
            }
            //重新更新request的filter数据
            BizDataQueryUtil.replaceOrAddFilter(request, d.getNumber(), nums);
        }
    }

    @Override
    public BizDataModelResponse getVirtualFloatData(IFloatInfo info, EmrModelRequest request) {

        List<String> carsDims = new ArrayList<>(16);
        info.getPartition().getRowColScopeInfos().forEach(s -> {
            carsDims.add(s.getRowColDimensionEntry().getDimension().getNumber());
        });

        return makeupResponse(carsDims, request);
    }

    /**
     * Builds rows without querying. For example, with selects [Entity, Account, money], a float
     * filter Entity {E1,E2} and a non-float filter Account {A1,A2}, it gives rows {E1,A1} and
     * {E2,A1}. The money field is left out of dims, so the rows carry no amount.
     */
    private BizDataModelResponse makeupResponse(List<String> carsDims, EmrModelRequest request) {
        BizDataModelResponse response = new BizDataModelResponse(200, "SUCCESS");
        List<String> list = request.selectList();
        List<String> dims = list.stream().filter(e -> !e.equalsIgnoreCase(FacTabFieldDefEnum.FIELD_MONEY.getField())).collect(Collectors.toList());
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        HashMap<String, String[]> map = new HashMap<>(16);
        request.getFilters().forEach(f -> {
            if (carsDims.contains(f.getProperty())) {
                map.put(f.getProperty(), BizDataQueryUtil.toStringArray(f.getValue()));
            } else {
                // Keeping only the first value of each non-float dimension makes every float
                // combination appear exactly once.
                map.put(f.getProperty(), new String[]{BizDataQueryUtil.toStringArray(f.getValue())[0]});
            }
        });
        List<String[]> mems = new ArrayList<>(dims.size());
        for (String dim : dims) {
            mems.add(map.get(dim));
        }

        // Takes the Cartesian product in select-list order, so position i of each result tuple
        // belongs to dims.get(i).
        List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));
        result.forEach(r -> {
            Map<String, Object> valueMap = new HashMap<>(16);
            for (int i = 0; i < r.size(); i++) {
                valueMap.put(dims.get(i), r.get(i));
            }
            mapList.add(valueMap);
        });

        // The response always reports code 200 with a row meta built from the request, even when
        // the product is empty.
        response.setData(new BizResultDataSet(request.buildRowMeta(true), mapList));
        return response;
    }


    @Override
    public List<Row> getResultRowByFloatArea(ISheetManager sm, Map<String, BizDataModelResponse> responseMap, IDataAreaSetting m, IFloatInfo floatInfo) {

        BizDataModelResponse resultSet = responseMap.get(floatInfo.getOriginalRange());
        List<Row> rows = new ArrayList<>(16);
        BizResultDataSet ds;
        if (resultSet != null && (ds = (BizResultDataSet) resultSet.getData()) != null) {
            rows = BizDataQueryUtil.getListRow(ds);
        }
        if (CollectionUtils.isEmpty(rows)) {
            return rows;
        }

        rows = filterByFixMembers(rows, sm, m, floatInfo);
        //①	浮动方向上有任何一个成员
        //②	非浮动方向（一组）上的成员数据类型均为文字/日期/下拉框/日期时间
        if (floatInfo.isShowAll() || floatInfo.isBlockFloat()) {
            return rows;
        }
        List<Row> realRows = new ArrayList<>(16);
        List<String> floatDims = floatInfo.getDims(false);
        if (CollectionUtils.isNotEmpty(floatDims)) {
            boolean showText = floatInfo.isShowText();
            List<String> fixDims = new ArrayList<>(16);
            // Besides returning the controlled combinations, this call fills fixDims, which must
            // start empty. The loop below builds each row's key from fixDims in the same order.
            List<MemberGroupKey> zeroFixDims = getZeroFixDimMems(sm, floatInfo, m, fixDims);
            boolean isNotControl = CollectionUtils.isEmpty(zeroFixDims);
            // With no hide-zero positions and text shown, no group can be hidden, so the rows
            // return unfiltered.
            if (isNotControl && showText) {//不隐藏为0值不隐藏文本
                return rows;
            }
            List<String> dimPriorityList = MemberDataTypeHelper.getDimPrioritys(getContext().getModelId(), m.getBizModelNum());

            // groupRowMap groups the rows by their float-dimension members; v holds all rows of
            // one float combination.
            FloatLogicHelper.groupRowMap(floatDims, rows).forEach((k, v) -> {
                Map<String, String> memMap = new HashMap<>(16);

                List<MemberGroupKey> texts = new ArrayList<>(16);
                List<MemberGroupKey> notZeros = new ArrayList<>(16);
                for (Row e : v) {
                    memMap.clear();
                    List<Object> mems = new ArrayList<>(16);
                    fixDims.forEach(s -> {
                        mems.add(BizDataQueryUtil.getOriginalValue(e, s));
                    });
                    // The key holds the row's members on the fixed dimensions, in fixDims order,
                    // so it can match keys from getZeroFixDimMems.
                    MemberGroupKey memberGroupKey = MemberGroupKey.create(mems);
                    dimPriorityList.forEach(s -> {
                        memMap.put(s, (String) BizDataQueryUtil.getOriginalValue(e, s));
                    });
                    // The cell data type is resolved from the row's members on the model's
                    // priority dimensions; memMap is reused and cleared for each row.
                    MemberDataTypeEnum dataTypeEnum = MemberDataTypeHelper.getCellDataType(getContext().getModelId(), memMap, m.getBizModelNum());
                    boolean isText = false;
                    boolean isNotZero = false;
                    try {
                        Object val = BizDataQueryUtil.getOriginalValue(e, FacTabFieldDefEnum.FIELD_MONEY.getField());
                        if (MemberDataTypeEnum.TXT == dataTypeEnum || MemberDataTypeEnum.DATETP == dataTypeEnum || MemberDataTypeEnum.ENUMTP == dataTypeEnum) {
                            isText = true;
                        }
                        //有数字类型 无法判断是否有数字，就按零值全部不隐藏
                        BigDecimal vv = TypeConversionUtils.objToBigDecimal(val);
                        // A null or zero amount counts as zero.
                        isNotZero = vv != null && vv.compareTo(BigDecimal.ZERO) != 0;//不为零值
                    } catch (Throwable t) {
                        isText = true;
                        isNotZero = true;
                    } finally {
                        if (isText) {
                            texts.add(memberGroupKey);//文本
                        }
                        if (isNotZero) {
                            notZeros.add(memberGroupKey);//非零
                        }
                    }

                }

                // The group is kept when text is shown or at least one row is not text, and when
                // there is no zero control or some controlled combination has a non-zero row. For
                // example, 3 rows with 1 text row gives 3 != 1, so the first part holds even with
                // showText false; an all-text group with showText false is dropped.
                if ((showText || v.size() != texts.size()) && (isNotControl || zeroFixDims.stream().anyMatch(notZeros::contains))) {

                    //隐藏为空时候不隐藏文本 ||  除文本之外不全部为空    &&  ||  控制之外  ||  控制内有非零值
                    realRows.addAll(v);
                }
            });

        }

        return realRows;
    }

    /**
     * Walks the positions of the other direction from getOtherStart to getOtherEnd, with offset
     * counting from 0, and uses only the offsets that getHideZeroCols lists. For each such offset
     * with a full set of fixed header members for which handleLogic returns false, it adds one
     * member key. When no position hides zeros, it returns an empty list and leaves fixDims
     * untouched.
     */
    public List<MemberGroupKey> getZeroFixDimMems(ISheetManager sm, IFloatInfo f, IDataAreaSetting dsa, List<String> fixDims) {
        List<MemberGroupKey> zeroFixDims = new ArrayList<>(16);
        List<Integer> zeros = TemplateProcessHelper.getHideZeroCols(f, dsa.getAreaRange());
        if (CollectionUtils.isEmpty(zeros)) {
            return zeroFixDims;
        }

        Map<String, SimpleDimMember> pageDimMemMap = TranNumberHelper.getPageDimMemMap(sm, dsa, getContext());
        QuickFloatBean qfb = new QuickFloatBean(dsa, f);
        List<IHeaderInfo> fixInfos = qfb.getFixInfos();
        int offset = 0;
        fixDims.addAll(qfb.getFixDimNums());
        // The width passed on is the number of positions. For example, otherStart 3 and otherEnd 7
        // give 5.
        filterFixDims(sm, dsa, qfb.getOtherEnd() - qfb.getOtherStart() + 1, fixDims);
        for (int i = qfb.getOtherStart(); i <= qfb.getOtherEnd(); i++) {
            List<Object> mems = new ArrayList<>(16);
            Map<String, SimpleDimMember> crossMemMap = new HashMap<>(pageDimMemMap);
            if (zeros.contains(offset)) {
                for (IHeaderInfo info : fixInfos) {
                    if (info.isDimension() && fixDims.contains(info.getNumber())) {
                        IHeaderObject ho;
                        // A header with no object at this offset ends the loop early, so mems
                        // stays shorter than fixDims and this position adds no key.
                        if (offset >= info.getHeaderObjects().size() || (ho = info.getHeaderObjects().get(offset)) == null || ho.isEmpty()) {
                            break;
                        }
                        crossMemMap.put(info.getNumber(), VarLogicHelper.getSimpleDimMember(info.getDimNumber(), ho));
                        mems.add(ho.getNumber());
                    }
                }
                // Only complete combinations count. mems is cleared here so it can be rebuilt from
                // the resolved members.
                if (fixDims.size() == mems.size()) {
                    mems.clear();
                    // handleLogic returning true skips the position. offset is advanced before
                    // continue so that later positions stay aligned with their headers.
                    if (TranNumberHelper.handleLogic(crossMemMap, getContext().getAreaContext())) {
                        offset++;
                        continue;
                    }
                    // The key comes from the SimpleDimMember values in crossMemMap, built by
                    // VarLogicHelper from each header object, rather than from the raw header
                    // numbers collected above.
                    fixDims.forEach(d -> mems.add(crossMemMap.get(d).getNumber()));
                    zeroFixDims.add(MemberGroupKey.create(mems));
                }
            }
            offset++;
        }

        return zeroFixDims;
    }


    @Override
    public List<Row> sortRowsBySortSetting(List<Row> rows, IDataAreaSetting m, IFloatInfo f) {
        if (CollectionUtils.isEmpty(rows)) {
            return rows;
        }
        // 排序设置不存在，使用缺省排序处理
        if (CollectionUtils.isNotEmpty(f.getSortDimInfos())) {

            QuickFloatBean quickFloatBean = new QuickFloatBean(m, f);
            VarMemberDataSortService vmdss = new VarMemberDataSortService(getContext().getAreaContext(), quickFloatBean);
            // Maps each orderBy value to its setting; when two settings share an orderBy, the
            // later one wins.
            Map<String, SortDiminfo> sortDimMap = f.getSortDimInfos().stream().collect(Collectors.toMap(k -> k.getOrderBy(), v -> v, (e1, e2) -> e2));
            List<String> dimNums = quickFloatBean.getDimNums();
            List<String> fixDimNums = quickFloatBean.getFixDimNums();
            // For DIMENSION settings, orderBy holds a dimension number. For other settings it
            // holds a position index and is parsed as an int, so a non-numeric value there throws
            // NumberFormatException.
            List<String> orderByDims = f.getSortDimInfos().stream().filter(e -> SortTypeEnum.DIMENSION == e.getSortType())
                    .map(SortDiminfo::getOrderBy).collect(Collectors.toList());
            List<Integer> orderByIndexs = f.getSortDimInfos().stream()
                    .filter(e -> SortTypeEnum.DIMENSION != e.getSortType())
                    .map(SortDiminfo::getOrderBy)
                    .map(Integer::parseInt)
                    .collect(Collectors.toList());

            List<GroupRow> groupRowList = new ArrayList<>(16);
            // The group key joins the row's values on every float dimension with the system
            // separator. groupingBy puts the groups into a HashMap, so before the sort the group
            // order follows that map.
            Map<String, List<Row>> groups = rows.stream().collect(
                    Collectors.groupingBy(e -> dimNums
                            .stream()
                            .map(e::getString)
                            .collect(Collectors.joining(SystemSeparator.S_SPLIT.toString())))
            );

            for (Map.Entry<String, List<Row>> kv : groups.entrySet()) {
                Map<String, Object> floatDim2Mem = new HashMap<>(16);
                for (String dimNumber : orderByDims) {
                    Object value = getFloatMemValue(f, kv, dimNumber, sortDimMap);
                    floatDim2Mem.put(dimNumber, value);
                }
                // 固定维度成员取值
                Map<String, Object> fixMem2Value = new HashMap<>(16);
                // Amounts per fixed-member combination are gathered only when a data sort exists.
                // If two rows share a combination, the later row's value is kept.
                if (CollectionUtils.isNotEmpty(fixDimNums) && CollectionUtils.isNotEmpty(orderByIndexs)) {
                    for (Row row : kv.getValue()) {
                        String memberKey = fixDimNums.stream().map(e -> BizDataQueryUtil.getStringValue(row, e)).collect(Collectors.joining(SystemSeparator.S_SPLIT.toString()));
                        Object value = BizDataQueryUtil.getOriginalValue(row, FacTabFieldDefEnum.FIELD_MONEY.getField());
                        fixMem2Value.put(memberKey, value);
                    }


                }
                groupRowList.add(new GroupRow(kv.getKey(), floatDim2Mem, fixMem2Value, kv.getValue()));

            }

            PinYinComparator pyComparator = new PinYinComparator();
            Comparator<GroupRow> groupRowComparator = null;

            for (SortDiminfo sortDimInfo : f.getSortDimInfos()) {

                Comparator<GroupRow> comparing = null;
                if (SortTypeEnum.DIMENSION == sortDimInfo.getSortType()) {
                    // Sort order "2" compares the dseq lists built by getFloatMemValue, which run
                    // from the member up to its root. Comparison starts from the root end. For
                    // example, [5,2,1] against [3,4,1]: the last items 1 and 1 tie, then 2 against
                    // 4 puts the first list ahead. When one list is a prefix of the other, the
                    // shorter list sorts first.
                    if ("2".equals(sortDimInfo.getSortOrder())) {
                        comparing = Comparator.comparing(k -> k.getFloatDim2Mem().get(sortDimInfo.getOrderBy()), (m1, m2) -> {

                            List<Integer> m1Int = ((List<Integer>) m1);
                            List<Integer> m2Int = ((List<Integer>) m2);
                            int miniSize = Math.min(m1Int.size(), m2Int.size());
                            for (int index = 1; index <= miniSize; index++) {
                                Integer m1IntVal = m1Int.get(m1Int.size() - index);
                                Integer m2IntVal = m2Int.get(m2Int.size() - index);
                                if (!m1IntVal.equals(m2IntVal)) {
                                    return m1IntVal.compareTo(m2IntVal);
                                }
                            }
                            return Integer.compare(m1Int.size(), m2Int.size());
                        });
                    } else {

                        Comparator<String> stringComparator = (m1, m2) -> {
                            // Sort order "0" is ascending by pinyin; any other value except "2"
                            // reverses it.
                            return "0".equals(sortDimInfo.getSortOrder()) ? pyComparator.compare(m1, m2) : -pyComparator.compare(m1, m2);
                        };
                        comparing = Comparator.comparing(k -> ((String) k.getFloatDim2Mem().get(sortDimInfo.getOrderBy())), stringComparator);
                    }


                } else if (SortTypeEnum.DATA == sortDimInfo.getSortType()) {// 数据排序
                    int sortIndex = Integer.parseInt(sortDimInfo.getOrderBy());
                    List<String> memberKeys = vmdss.getFixCrossMembersByDataSort(sortIndex);
                    if (CollectionUtils.isNotEmpty(memberKeys)) {
                        String memberKeyStr = String.join(SystemSeparator.S_SPLIT.toString(), memberKeys);
                        Comparator<Variant> dataComparator = (o1, o2) -> "0".equals(sortDimInfo.getSortOrder()) ? o1.compareTo(o2) : -o1.compareTo(o2);

                        comparing = Comparator.comparing(k -> {
                            Object value1 = k.getFixMem2Value().get(memberKeyStr);
                            if (value1 != null) {
                                Variant v = new Variant(value1);
                                if (!Variant.zeroVariant.equals(v)) {
                                    return v;
                                }
                            }
                            return Variant.zeroVariant;
                        }, dataComparator);
                    }
                }
                if (comparing != null) {
                    // Comparators chain in setting order, so an earlier setting decides first and
                    // later ones only break ties.
                    groupRowComparator = groupRowComparator == null ? comparing : groupRowComparator.thenComparing(comparing);
                }
            }
            if (groupRowComparator != null) {
                groupRowList.sort(groupRowComparator);
            }

            // 处理top, top 有正负值处理
            Integer top = f.getTop();
            // A negative top uses its absolute value; for example, -3 keeps the first 3 groups
            // after sorting. Null or 0 keeps every group. The limit counts groups, not rows.
            if (top != null && top != 0) {
                groupRowList = groupRowList.stream().limit(Math.abs(top)).collect(Collectors.toList());
            }

            rows = groupRowList.stream().flatMap(e -> e.getRows().stream()).collect(Collectors.toList());
            // The data-sort service is cleared once its member lookups are no longer needed.
            vmdss.clear();
        } else {
            FloatLogicHelper.defaultSortForRow(rows, f.getDims(true));
        }

        // Padding with virtual rows is skipped for row-and-column floats.
        if (FloatTypeEnum.ROWCOL != m.getFloatOnWhere()) {
            addVirtualRowForBlockFloat(rows, m, f);
        }
        return new ArrayList<>(rows);
    }


    /**
     * Derives one group's sort value for a float dimension from the group's first row. Sort order
     * "2" gives the list of dseq values from the member up through its parents; any other order
     * gives the display string chosen by the entry's member display setting. A missing sort
     * setting counts as order "0".
     */
    private Object getFloatMemValue(IFloatInfo f, Map.Entry<String, List<Row>> kv, String dimNumber, Map<String, SortDiminfo> sortDimMap) {

        String sortOrder = "0";
        if (sortDimMap.get(dimNumber) != null) {
            sortOrder = sortDimMap.get(dimNumber).getSortOrder();
        }
        Optional<IScopeInfo> entry = f.getPartition().getRowColScopeInfos().stream().filter(e -> e != null && e.getNumber().equals(dimNumber)).findFirst();
        if (entry.isPresent()) {

            Set<String> views = SpreadMemberHelper.getViewNumsByDimensionEntry(entry.get().getRowColDimensionEntry());
            if (CollectionUtils.isNotEmpty(views)) {
                MemberBean memberBean = (MemberBean) SpreadMemberHelper.getMemberBeanForRelation(
                        entry.get().getRowColDimensionEntry().getDimension().getNumber(),
                        BizDataQueryUtil.getStringValue(kv.getValue().get(0), dimNumber),
                        views, this.context.getModelId()).p2;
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

                        return FloatLogicHelper.getDisplayValue(entry.get().getRowColDimensionEntry().getMemberDisplay()
                                , memberBean.getNumber(), memberBean.getNameString(), memberBean.getBaseMemberBean().getShortName());
                    }
                }
                logger.error("报表排序：找不到MemberBean相关信息，体系={}，维度={}，成员={}，视图编码={}", context.getModelId(), dimNumber, BizDataQueryUtil.getOriginalValue(kv.getValue().get(0), dimNumber), views);
            }
            logger.error("报表排序：找不到viewNum相关信息，entry=%{}", entry.get());
        }
        logger.error("报表排序：找不到IScopeInfo相关信息，编码={}", dimNumber);
        // When the scope, view or member cannot be found, the fallback is an empty list for order
        // "2" and otherwise the raw member value, so the comparators still get the type they
        // expect.
        return "2".equals(sortOrder) ? new ArrayList<>(16) : BizDataQueryUtil.getOriginalValue(kv.getValue().get(0), dimNumber);
    }


    /**
     * 单直浮动区域直接排序，将固定以外的成员排序
     *
     * @param rows
     * @param dsa
     * @param floatInfo
     */
    @Override
    public void sortSingleDirectRowsBySortSetting(List<Row> rows, IDataAreaSetting dsa, IFloatInfo floatInfo) {
        // Works in place on the caller's list. Rows are first sorted. For row-and-column areas
        // that have block-fixed combinations and no period variable, each float group keeps only
        // the rows that match a block-fixed combination, and those rows are ordered by the
        // combination list.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        List<Row> rowList = sortRowsBySortSetting(rows, dsa, floatInfo);
        rows.clear();
        if (FloatTypeEnum.ROWCOL != dsa.getFloatOnWhere()) {
            rows.addAll(rowList);
            return;
        }
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), floatInfo);
        if (CollectionUtils.isEmpty(blockFloatInfo.getFixDimMems())
                || VarLogicHelper.hasPeriodVar(dsa, floatInfo, getContext().getAreaContext().getPeriodDimNum(), getContext().getAreaContext().getYearDimNum())) { //没有区块固定，直接返回原有队列
            rows.addAll(rowList);
            return;
        }
        List<String> moreFixDims = new ArrayList<>(blockFloatInfo.getFixDims());
        List<Row> filterRows = new ArrayList<>(rowList.size());
        List<String> floatDims = floatInfo.getDims(true);
        // Grouping by float dimensions first keeps the float order from the sort, and regrouping
        // each group by the extra fixed dimensions lets the combinations be taken in their
        // configured order.
        FloatLogicHelper.groupRowMap(floatDims, rowList).forEach((k, v) -> {
            Map<MemberGroupKey, List<Row>> groupRowMap = FloatLogicHelper.groupRowMap(moreFixDims, v);
            //浮动固定staggered组合
            blockFloatInfo.getFixDimMems().forEach(mems -> {
                List<Row> singleRows;
                // A combination with no rows in this group adds nothing here; rows are not padded.
                if ((singleRows = groupRowMap.get(MemberGroupKey.create(mems))) != null) {
                    filterRows.addAll(singleRows);
                }
            });
        });
        rows.addAll(filterRows);
    }


    @Override
    public void addVirtualRowForBlockFloat(List<Row> rows, IDataAreaSetting dsa, IFloatInfo f) {
        if (f == null) {
            return;
        }
        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), f);
        List<String> fixDims = blockFloatInfo.getFixDims();
        // There is nothing to pad without fixed dimensions or a block float, and rows are not
        // padded when a period variable is present.
        if (CollectionUtils.isEmpty(fixDims)
                || !blockFloatInfo.hasBlockFloat()
                || VarLogicHelper.hasPeriodVar(dsa, f, getContext().getAreaContext().getPeriodDimNum(), getContext().getAreaContext().getYearDimNum())) //包含时期变量，不补空维度
        {
            return;
        }
        List<Row> filterRows = new ArrayList<>(rows.size());
        FloatLogicHelper.groupRowMap(blockFloatInfo.getFloatDims(), rows).forEach((k, v) -> {
            Map<MemberGroupKey, List<Row>> rowMap = FloatLogicHelper.groupRowMap(fixDims, v);
            blockFloatInfo.getFixDimMems().forEach(mems -> {
                List<Row> rows1 = rowMap.get(MemberGroupKey.create(mems));
                if (CollectionUtils.isEmpty(rows1)) {
                    rows1 = new ArrayList<>(16);
                    rows1.add(BizDataQueryUtil.copyRow(v.get(0), mems, fixDims, true));
                }
                filterRows.addAll(rows1);
            });
        });
        rows.clear();
        rows.addAll(filterRows);
    }

    /**
     * 当前报表查询DC币种，浮动区域已有行列层级对实体进行定位，浮动区域对默认币种进行筛选，丢掉不符合默认币种的列
     *
     * @param rows
     * @return
     */
    public List<Row> filterByDcLogic(List<Row> rows, IFloatInfo f) {
        // Filters only when a non-float currency scope has exactly one member, "DC", and an entity
        // dimension floats. In that case a row is removed when its currency differs from the
        // default currency of its entity. A non-float currency scope with any other members
        // returns the rows unchanged at once. The same list instance is changed and returned.
        Set<String> dims = DCLogicHelper.getDimsByDimType(getContext().getModelId(), DimTypeEnum.Currency);
        Set<String> entityDims = DCLogicHelper.getDimsByDimType(getContext().getModelId(), DimTypeEnum.Entity);
        boolean isExitDC = false;
        boolean entityInFloat = false;
        String entityView = null;
        String entity = null;
        String currency = null;
        for (IScopeInfo scopeInfo : f.getPartition().getRowColScopeInfos()) {
            IRowColDimensionEntry entry = scopeInfo.getRowColDimensionEntry();
            if (!scopeInfo.isFloat() && dims.contains(entry.getDimension().getNumber()) && CollectionUtils.isNotEmpty(entry.getMembers())) {
                // Each non-float currency scope resets the flag, so the last such scope decides
                // whether DC applies.
                isExitDC = entry.getMembers().size() == 1 && "DC".equals(entry.getMembers().get(0).getNumber());
                if (!isExitDC)
                    return rows;
                currency = entry.getDimension().getNumber();
            }
            if (scopeInfo.isFloat() && entityDims.contains(entry.getDimension().getNumber())) {
                entityInFloat = true;
                entityView = entry.getViewNumber();
                entity = entry.getDimension().getNumber();
            }
        }
        if (isExitDC && entityInFloat) { //币种==DC 实体在浮动区域里
            //对rows按默认币进行过滤
            Iterator iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String entityMem = BizDataQueryUtil.getStringValue(row, entity);
                String curMem = BizDataQueryUtil.getStringValue(row, currency);

                SimpleDimMember sdm = DCLogicHelper.getDefaultCurrency(getContext().getModelId(), entity, entityView, entityMem, currency);
                // When no default currency is found for the entity, the row is kept.
                if (sdm != null && !sdm.getNumber().equals(curMem)) {
                    iterator.remove();
                }
            }
        }
        return rows;
    }

    @Override
    public List<Row> filterByFixMembers(List<Row> rows, ISheetManager sm, IDataAreaSetting m, IFloatInfo f) {
        rows = filterByDcLogic(rows, f);
        if (f.isShowAll() || CollectionUtils.isEmpty(rows))
            return rows;

        //isShowAll 不为true的情况
        //以固定行或列的成员为准，其他不存在不要
        //按固定列的数量提取数据，固定列方向的其他维度成员都按顺序
        List<String> fixDim = new ArrayList<>(16);
        RangeModel dataRangeModel = new RangeModel(m.getAreaRange());

        int end;
        boolean isRCF = false;
        if (FloatTypeEnum.ROWCOL == m.getFloatOnWhere()) {
            isRCF = true;
            end = 1;
        } else if (FloatTypeEnum.ROW == f.getFloatType()) {
            fixDim.addAll(m.getColdims());
            end = dataRangeModel.getColSize();
        } else {
            fixDim.addAll(m.getRowdims());
            end = dataRangeModel.getRowSize();
        }

        BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), f);
        if (CollectionUtils.isNotEmpty(blockFloatInfo.getFixDimMems())) {
            fixDim.addAll(blockFloatInfo.getFixDims());
        }

        Map<String, List<IHeaderObject>> fixMemberMap = new HashMap<>(16);
        // With fewer than two fixed dimensions no filtering is done. The assignment inside the
        // condition loads the fixed-member map only for areas that are not row-and-column; for
        // those areas it stays empty, so crossMemMap holds only page members.
        if (fixDim.size() <= 1 || (!isRCF && MapUtils.isEmpty(fixMemberMap = m.getFixMemberMap()))) {
            return rows;
        }

        if (!isRCF) {
            // fixDim is passed on to TranNumberHelper.handleLogic through filterFixDims, and its
            // size is checked again afterwards.
            filterFixDims(sm, m, end, fixDim);
        }

        if (fixDim.size() <= 1) {
            return rows;
        }


        List<Row> filterRows = new ArrayList<>(16);

        // With a period variable, the rows are kept without position filtering.
        if (VarLogicHelper.hasPeriodVar(m, f, getContext().getAreaContext().getPeriodDimNum(), getContext().getAreaContext().getYearDimNum())) {
            filterRows.addAll(rows);
        } else {
            //生成 维度 => ( 维度固定元素列表 )
            Map<MemberGroupKey, List<Row>> rowMap = FloatLogicHelper.groupRowMap(fixDim, rows);
            //同样的处理逻辑，生成 维度固定元素map 与全局的维度成员map进行handlelogic
            Map<String, SimpleDimMember> pageDimMemMap = TranNumberHelper.getPageDimMemMap(sm, m, getContext());
            List<Object> objMembers = new ArrayList<>(16);
            for (int i = 0; i < end; i++) {
                //以固定行/列为准，循环所有的固定行或者列，仅仅对固定行列上的成员进行handleLogic处理（由于是循环所有的固定行列成员，所以如果但是每列只有一个固定成员的话，带方向的偏移量为0，只是开区间的偏移量）
                Map<String, SimpleDimMember> crossMemMap = new HashMap<>(pageDimMemMap);
                objMembers.clear();
                for (String s : fixDim) {
                    if (fixMemberMap.get(s) != null) {
                        // Reads the header object at position i of each fixed dimension's list, so
                        // each list is expected to hold at least end entries.
                        IHeaderObject headerObject = fixMemberMap.get(s).get(i);
                        if (headerObject != null && StringUtils.isNotEmpty(headerObject.getNumber())) {
                            crossMemMap.put(s, VarLogicHelper.getSimpleDimMember(s, headerObject));
                        }
                    }
                }
                //判断处理固定行列成员组合下，是否存在逻辑指定数据，如果存在逻辑指定数据，则不需要添加这一条数据
                if (TranNumberHelper.handleLogic(crossMemMap, getContext().getAreaContext())) {
                    continue;
                }
                //判断fixDim中是否存在objMembers，如果都存在，那么交集就会存在，如果交集有结果，那么就添加
                fixDim.forEach(d -> {
                    if (crossMemMap.get(d) != null) {//维度中可能有其他不在这个库中的其他成员
                        objMembers.add(crossMemMap.get(d).getNumber());
                    }
                });
                // In a block float, each block combination is appended after the position's
                // members. The key order is row or column dimensions first and block dimensions
                // last, the same order as fixDim used for rowMap.
                if (CollectionUtils.isNotEmpty(blockFloatInfo.getFixDimMems())) {
                    blockFloatInfo.getFixDimMems().forEach(mfm -> {
                        List<Object> mems = new ArrayList<>(objMembers);
                        mems.addAll(mfm);
                        //存在区块浮动，处理为标准固定浮动
                        addRows(mems, rowMap, filterRows);
                    });
                } else if (CollectionUtils.isNotEmpty(objMembers)) {
                    //不存在区块浮动
                    addRows(objMembers, rowMap, filterRows);
                }

            }
        }
        // Rows are collected in position order, so block floats outside row-and-column areas are
        // sorted by float dimensions again.
        if (f.isBlockFloat() && !isRCF) {
            FloatLogicHelper.defaultSortForRow(filterRows, f.getDims(true));
        }
        return filterRows;
    }

    /**
     * For each position below end, lays the header members over a copy of the page members. Only
     * when every dimension in fixDims has a member at that position does it call handleLogic with
     * fixDims. It has no effect when the area has no fixed-member map.
     */
    public void filterFixDims(ISheetManager sm, IDataAreaSetting dsa, int end, List<String> fixDims) {
        Map<String, SimpleDimMember> pageDimMemMap = TranNumberHelper.getPageDimMemMap(sm, dsa, getContext());
        Map<String, List<IHeaderObject>> fixMemberMap = dsa.getFixMemberMap();
        if (MapUtils.isEmpty(fixMemberMap))
            return;
        List<Object> mems = new ArrayList<>(16);
        for (int i = 0; i < end; i++) {

            //以固定行/列为准，循环所有的固定行或者列，仅仅对固定行列上的成员进行handleLogic处理（由于是循环所有的固定行列成员，所以如果但是每列只有一个固定成员的话，带方向的偏移量为0，只是开区间的偏移量）
            Map<String, SimpleDimMember> crossMemMap = new HashMap<>(pageDimMemMap);

            mems.clear();
            for (String s : fixDims) {
                if (fixMemberMap.get(s) != null) {
                    IHeaderObject headerObject = fixMemberMap.get(s).get(i);
                    if (headerObject != null && StringUtils.isNotEmpty(headerObject.getNumber())) {
                        crossMemMap.put(s, VarLogicHelper.getSimpleDimMember(s, headerObject));
                        mems.add(headerObject.getNumber());
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(mems) && mems.size() == fixDims.size()) {
                TranNumberHelper.handleLogic(crossMemMap, getContext().getAreaContext(), fixDims);
            }
        }
    }

    /**
     * The key must be built in the same dimension order as the rowMap groups. A combination with
     * no rows adds nothing.
     */
    private void addRows(List<Object> objMembers, Map<MemberGroupKey, List<Row>> rowMap, List<Row> filterRows) {
        //使用objMembers去取数，只能取到有数据的，但是高级浮动下不一定有这个数据，需要过滤掉没有的
        MemberGroupKey groupKey = MemberGroupKey.create(objMembers);
        List<Row> rowList = rowMap.get(groupKey);
        if (CollectionUtils.isNotEmpty(rowList)) {
            filterRows.addAll(rowList);
        }
    }


    @Override
    public Map<String, BizDataModelResponse> queryRelationData(ISheetManager sm) {
        Map<String, BizDataModelResponse> responseMap = new HashMap<>(16);
        for (IDataAreaSetting areaSetting : sm.getAreaRanges()) {
            Map<String, BizDataModelResponse> rdResultSet = queryRelationData(sm, areaSetting);
            if (rdResultSet != null) responseMap.putAll(rdResultSet);
        }
        return responseMap;
    }

    private MultiAreaPageResult getMultiAreaPageResult() {
        return getContext().getMultiAreaPageResult();
    }

    /**
     * Takes the page and page size from the area's page result, or the report's default size. A
     * current page of -1 skips the query and stores an empty success response. Export with more
     * than one page throws an overflow exception. An empty page while total is above 0 triggers a
     * query of the last page. The response is always stored under the area's original range.
     */
    protected void queryDataByPage(Map<String, BizDataModelResponse> resultSetMap, IDataAreaSetting dsa,
                                   EmrModelRequest request) {
        MultiAreaPageResult pageResult = getMultiAreaPageResult();
        AreaPageResult areaPageResult = getMultiAreaPageResult().getAreaPageResult(dsa.getAreaRangeId());
        int curPage = 1, bizPageSize = pageResult.getPageSize();
        if (areaPageResult != null) {
            curPage = areaPageResult.getCurrentPage();
            bizPageSize = areaPageResult.getPageSize();
        }
        int total = 0;
        BizDataModelResponse response = new BizDataModelResponse(200, "SUCCESS");
        if (curPage != -1) {
            response = queryRelationData(request, curPage, bizPageSize, resultSetMap, dsa.getOriginalAreaRange());
            final boolean isUseExport = getContext().isUseExport();
            EPDMDataResponse.Pager pager;
            if (response != null && (pager = response.getPager()) != null) {
                // During export all data must fit on one page, so a last page above 1 aborts the
                // report.
                if (isUseExport && pager.getLast() > 1) {
                    throw new FloatingDataOverflowException("Floating data overflow exception");
                }
                total = pager.getTotal();
                if (BizDataQueryUtil.isEmpty(response) && !isUseExport &&
                        total > 0) {
                    int thresholdSize = ReportParmProvider.getEMR001VO().getSinglePageSize();
                    boolean isNeedQuery = false;
                    // When the total fits in the single-page threshold, the area's paging is reset
                    // to one page of threshold size, and a requery is flagged if the recorded
                    // total differs.
                    if (pager.getTotal() <= thresholdSize && areaPageResult != null) {
                        areaPageResult.updateProperty(thresholdSize, pager.getTotal(), 1);
                        bizPageSize = thresholdSize;
                        isNeedQuery = areaPageResult.getTotalRecords() != pager.getTotal();
                    }
                    // Example: total 45 with page size 20 gives (45 + 19) / 20 = 3, so page 3 is
                    // fetched.
                    if (BizDataQueryUtil.isEmpty(response) || isNeedQuery) {
                        // the last page at the page size now used (after a reset, the one page)
                        response = queryRelationData(request, (total + bizPageSize - 1) / bizPageSize, bizPageSize, resultSetMap,
                                dsa.getOriginalAreaRange());
                    }
                }

            }
            // Export records one page covering the whole total; otherwise PagingService adjusts
            // the response against the area's paging state.
            if (response != null) {
                if (isUseExport) {
                    pageResult.addAreaPageResultMap(dsa.getAreaRangeId(),
                            new AreaPageResult(bizPageSize, total, 1, dsa.getAreaRangeId()));
                } else {
                    response = PagingService.adjustAreaPageResult(response, dsa, getMultiAreaPageResult());
                }
            }
        }
        resultSetMap.put(dsa.getOriginalAreaRange(), response);
    }


    @Override
    public Map<String, BizDataModelResponse> queryRelationData(ISheetManager sm, IDataAreaSetting dsa) {
        Map<String, BizDataModelResponse> responseMap = new LinkedHashMap<>(16);
        if (dsa.isRelation()) {
            viewFieldQueryService = null;
            permService = RelationDataPermService.getInstance(getContext().getModelId(), dsa.getBizModelNum());
            TranNumberHelper.updateReportContext(sm, dsa, getContext());
            Map<String, SimpleDimMember> pvMap = TranNumberHelper.getPageDimMemMap(sm, dsa, getContext(), true);
            CondFilterDomain condFilterDomain = dsa.getFilterView().getCondFilterDomain();
            log.info("queryRelationData----->[queryDataExt] begin...");
            long time1 = System.currentTimeMillis();

            if (dsa.isRelationListMode()) {
                EmrModelRequest request = buildRdQueryRequest(dsa, pvMap, condFilterDomain);
                if (!request.isCancel()) {
                    MergerEliminationHelper.addMergerEliminationFilter(request, getContext().getAreaContext());
                    queryDataByPage(responseMap, dsa, request);
                }
            } else {
                Map<String, EmrModelRequest> requestMap = buildPartitionRequestMap(dsa, pvMap, condFilterDomain);
                if (MapUtils.isNotEmpty(requestMap)) {
                    requestMap.forEach((k, v) -> {
                        MergerEliminationHelper.addMergerEliminationFilter(v, getContext().getAreaContext());
                        BlockInfo blockInfo = BlockInfo.fromString(k);
                        // Each request's key is parsed back into a BlockInfo to decide whether the
                        // pair floats, which selects the smaller float page cap.
                        applyPagerToRequest(v, blockInfo.isRowFloat() || blockInfo.isColFloat());
                    });
                    responseMap = queryBatch(requestMap, "queryRelationData");
                }
                if (!responseMap.isEmpty() && responseMap.entrySet().stream().anyMatch(p -> p.getValue() != null && p.getValue().getPager() != null && p.getValue().getPager().getMaxPage()>1)) {
                    //根据返回的结果判断是否需要加入如下提示信息
                    getContext().getMessages().add(ResManager.loadKDString("超过数据查询的数量限制，请调整查询条件。", "FloatDataProviderServiceImpl_2", "epm-emr-formplugin", new Object[]{}));
                }
            }

            long time2 = System.currentTimeMillis();
            log.info("queryRelationData----->[queryDataExt] end. useTime=" + (time2 - time1) + ", areaRange=" + dsa.getAreaRange());
        }
        return responseMap;
    }

    /**
     * Sets a single page whose size depends on float status and export. Export uses the configured
     * maximum measures from the EMR002 parameters, and the other cases use the fixed sizes shown.
     * Data beyond that page is not returned; the pager reports it instead.
     */
    protected void applyPagerToRequest(EmrModelRequest request, boolean isFloat) {
        boolean useExport = getContext().isUseExport();
        int pageSize;
        if (isFloat) {
            pageSize = useExport ? ReportParmProvider.getEMR002VO().getCrossFloatMaxExportMeasures().intValue()
                    : 100000;
        } else {
            pageSize = useExport ? ReportParmProvider.getEMR002VO().getCrossFixedMaxExportMeasures().intValue()
                    : 7000000;
        }
        request.setPager(new BizDataModelRequest.Pager(pageSize));
    }

    /**
     * Runs every request through the batch helper. Each request passes through
     * BizDataQueryUtil.beforeQuery and each response through afterQuery, and errors are logged
     * with the prefix and the printed request. The returned map's keys are whatever the helper
     * returns.
     */
    public Map<String, BizDataModelResponse> queryBatch(Map<String, EmrModelRequest> requestMap, String logPrefix) {
        log.startWatch();
        Map<String, BizDataModelResponse> responseMap = EmrModelQueryServiceHelper.queryBatch(requestMap, new QueryBatchHandler() {
            @Override
            public void before(BizDataModelRequest request) {
                BizDataQueryUtil.beforeQuery(request);
            }

            @Override
            public void after(BizDataModelRequest request, BizDataModelResponse response) {
                BizDataQueryUtil.afterQuery(response);

            }

            @Override
            public void onError(BizDataModelRequest request, Throwable e) {
                log.error(String.format("%s#BizDataModelResponse(%d):%s", logPrefix, BizDataQueryUtil.getRequestId(request), BizDataQueryUtil.printRequest(request)));
            }
        });


        log.info(String.format("BizDataQueryUtil#queryAndLog#queryBatch:%s", logPrefix));
        return responseMap;
    }


    /**
     * Runs one paged query with the given page size and page index and tags it with the area key.
     * A non-success response adds its message. An exception becomes a 500 "ERROR" response, with
     * the KDException message or the first cause's text capped at 100 as the user message. The
     * result, error or not, is stored in rsMap when one is given.
     */
    protected BizDataModelResponse queryRelationData(EmrModelRequest request, int startIndex, int bizPageSize,
                                                     Map<String, BizDataModelResponse> rsMap, String rsKey) {
        BizDataModelResponse rs;
        try {
            request.setPager(new BizDataModelRequest.Pager(bizPageSize, startIndex));
            BizDataQueryUtil.addCustomParam(request, "area", rsKey);
            rs = BizDataQueryUtil.queryAndLog(request);
            if (!rs.isSuccess()) {
                getContext().getMessages().add(rs.getMessage());
            }
        } catch (Exception e) {
            rs = new BizDataModelResponse(500, "ERROR");
            String tips = e instanceof KDException ? e.getMessage() :
                    ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 100);
            getContext().getMessages().add(tips);
        }
        if (rsMap != null) {
            rsMap.put(rsKey, rs);
        }
        return rs;
    }

    /**
     * The first call after a reset fixes the service; later calls with other arguments return the
     * cached one until queryRelationData clears it.
     */
    public ViewFieldQueryService getViewFieldQueryService(IDataAreaSetting dsa, BizModelBean bizModelBean) {
        if (viewFieldQueryService == null) {
            viewFieldQueryService = ViewFieldQueryService.getInstance(dsa, bizModelBean);
        }
        return viewFieldQueryService;
    }

    /**
     * If any condition-filter dimension has an empty member set, the request is cancelled.
     * Otherwise member filters are built from the page members and the condition values. In list
     * mode the template columns narrow them further. Then the custom condition filters and the
     * field filters are added, and in list mode the selected fields as well.
     */
    public EmrModelRequest buildRdQueryRequest(IDataAreaSetting dsa, Map<String, SimpleDimMember> pvMap,
                                               CondFilterDomain condFilterDomain) {

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(dsa.getBizModelNum());
        EmrModelRequest request = getSimpleRdQueryQuest(dsa, bizModelBean);
        AtomicBoolean notExitData = new AtomicBoolean(false);
        //向量条件中拿到的成员
        Map<String, Set<String>> filterMap = TranNumberHelper.getValueInFilterMap(condFilterDomain);

        ViewFieldQueryService service = getViewFieldQueryService(dsa, bizModelBean);

        if (MapUtils.isNotEmpty(filterMap) && filterMap.values().stream()
                .anyMatch(CollectionUtils::isEmpty)) {
            notExitData.set(true);
        } else {
            Map<String, Set<String>> memberMap = new HashMap<>(16);
            if (MapUtils.isNotEmpty(pvMap)) {
                pvMap.forEach((k, v) -> {
                    memberMap.put(k, Sets.newHashSet(v.getNumber()));
                });
            }
            if (MapUtils.isNotEmpty(filterMap)) {
                // putAll lets the condition values replace the page member for the same dimension.
                memberMap.putAll(filterMap);
            }
            //列表模式下表格维度信息转换为过滤条件
            if (dsa.isRelationListMode()) {
                loadFieldFilterFromTemplate(dsa, pvMap, memberMap, notExitData, request);
            }
            if (!notExitData.get()) {
                memberMap.forEach((k, v) -> FloatLogicHelper.addCustomFilter(FloatLogicHelper.modifyOrGenerateEPDMFilter(null, k, v), request));
            }
        }

        if (notExitData.get()) {
            request.setCancel(true);
        } else {
            //添加过滤
            FloatLogicHelper.addCustomFilter(CondFilterHelper.getCustomFilter(condFilterDomain == null ? null : condFilterDomain.getqFilters()), request);
            //添加字段选择的字段过滤
            service.getFieldQFilterMap().forEach((k, v) -> FloatLogicHelper.addCustomFilter(v, request));

            if (dsa.isRelationListMode()) {
                service.applySelectFieldsForEmrModelRequest(request);
            }
        }


        return request;
    }

    /**
     * Walks the relation columns and narrows memberMap by each column's template scope; once
     * notExitData is set, the remaining columns are skipped. Year and period members under a
     * period variable are gathered in sdmMap and passed to handleVarLogicForListModel at the end.
     * Float counts are reset to 0 first.
     */
    public void loadFieldFilterFromTemplate(IDataAreaSetting dsa, Map<String, SimpleDimMember> pvMap,
                                            Map<String, Set<String>> memberMap, AtomicBoolean notExitData, EmrModelRequest request) {

        IFloatInfo floatInfo = dsa.getFloatInfo4ListModel();
        if (floatInfo != null) {
            floatInfo.setFloatCounts(0);
        }
        FloatParameterSetting fps = dsa.getFloatParam4ListModel();


        AreaContext areaContext = getContext().getAreaContext();
        Set<String> dimPermFields = MemberDataTypeHelper.getDimPermFields(dsa.getBizModelNum(), getContext().getModelId());
        Map<String, IScopeInfo> fieldScopes = dsa.getRelationAreaInfo().getFieldScopes();
        Map<String, Set<SimpleDimMember>> sdmMap = new HashMap<>(16);
        boolean hasPeriodVar = dsa.hasVarForReport(areaContext.getPeriodDimNum());

        Set<String> varDims = new HashSet<>(areaContext.getVarDims());

        dsa.getRelationAreaInfo().getCols().forEach(k -> {
            // Returning from the lambda moves on to the next column. Columns fixed by page members
            // are already filtered.
            if (pvMap.containsKey(k) || notExitData.get()) {
                return;
            }
            IScopeInfo v = fieldScopes.get(k);
            if (v == null) {
                //查询字段权限控制，含时期变量时不过滤
                if (dimPermFields.contains(k) && fps != null && fps.isHideNoperMember() && (!hasPeriodVar || !varDims.contains(k))) {
                    Set<String> permMembers = CrossTabReportQueryBuilder.getPermMembers(areaContext.getBizModelBean(), k);
                    if (permMembers != null) {
                        VarLogicHelper.updateMemNums(memberMap, notExitData, k, permMembers);
                    }
                }
                return;
            } else {
                IRowColDimensionEntry rowColDimensionEntry;

                // A scope with no dimension or no members is an expression scope, turned into a
                // custom filter when it has field scopes.
                if ((rowColDimensionEntry = v.getRowColDimensionEntry()) == null || rowColDimensionEntry.getDimension() == null || CollectionUtils.isEmpty(rowColDimensionEntry.getMembers())) {
                    //表达式情况
                    if (CollectionUtils.isNotEmpty(v.getFieldScopes())) {
                        FloatLogicHelper.addCustomFilter(FloatLogicHelper.getRdFilterFromFieldScopes(v), request);
                    }
                    return;
                }
                Set<String> numbers = new HashSet<>(16);
                String dimNum = rowColDimensionEntry.getDimension().getNumber();
                boolean isYear = StringUtils.equals(k, getContext().getYearDimNum()), isPeriod = StringUtils.equals(k, getContext().getPeriodDimNum());

                Map<String, Set<String>> viewMemNums = new HashMap<>(16);
                boolean isNeedControlPerm = dimPermFields.contains(k);
                rowColDimensionEntry.getMembers().forEach(m -> {
                    //含变量，取出成员
                    if (hasPeriodVar && (isYear || isPeriod)) {
                        sdmMap.computeIfAbsent(k, v1 -> new HashSet<>(16)).add(VarLogicHelper.getSimpleDimMember(dimNum, m));
                    } else if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
                        MemberBean offsetMemberBean = VarLogicHelper.getOffsetMemberBean(areaContext, dimNum, m.getOffset().intValue());
                        if (offsetMemberBean != null) {
                            RangeEnum rangeEnum = RangeEnum.getRangeByVal(m.getScope());
                            new MemberRangeItem(getContext().getModelId(), dimNum, offsetMemberBean.getViewId(), offsetMemberBean.getId(), rangeEnum, true)
                                    .matchItems(s -> numbers.add(s.getNumber()));

                        }
                    } else if (fps != null && fps.isHideNoperMember() && isNeedControlPerm) {
                        //统一处理 体系 + 指标 + 维度 + 成员 + 视图 + 权限的范围内维度成员获取
                        FloatLogicHelper.addMemberNums(getContext().getModelId(), dimNum, m, viewMemNums);
                    } else {
                        SpreadMemberHelper.getMemberRangeItem(dimNum, m, getContext().getModelId())
                                .matchItems(s -> numbers.add(s.getNumber()));
                    }
                });
                // Variable dimensions under a period variable skip the member filter here; their
                // year and period members go through sdmMap instead.
                if (varDims.contains(k) && hasPeriodVar) {
                    //含时期变量，不过滤
                    return;
                }
                viewMemNums.forEach((view, memNums) -> {
                    CrossTabReportQueryBuilder.filterNoPermMember(getContext().getModelId(), dimNum, view, memNums);
                    numbers.addAll(memNums);
                });
                viewMemNums.clear();
                VarLogicHelper.updateMemNums(memberMap, notExitData, k, numbers);
            }
        });
        VarLogicHelper.handleVarLogicForListModel(getContext(), sdmMap, new HashSet<>(dsa.getRowColDims()), memberMap, notExitData);

    }

    /**
     * Builds one request per row block and column block pair, each starting from a fresh
     * buildRdQueryRequest. Selects are grouped by the row and column dimensions without the sum
     * fields, and metrics are summed when grouping applies. A variable-logic failure adds a
     * message and skips only that pair.
     */
    private Map<String, EmrModelRequest> buildPartitionRequestMap(IDataAreaSetting dsa, Map<String, SimpleDimMember> pvMap, CondFilterDomain condFilterDomain) {
        Map<String, EmrModelRequest> partitionRequestMap = new LinkedHashMap<>(16);
        List<BlockQueryInfo> rowFilters = getCtrQueryBuilder().getBlockQueryInfos(dsa, true);
        List<BlockQueryInfo> colFilters = getCtrQueryBuilder().getBlockQueryInfos(dsa, false);
        boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
        AreaContext ctx = getContext().getAreaContext();
        //更新使用使用区域上下文中的数据，修改为表格上对应的列
        VarLogicHelper.updateCrossDimsForAreaContext(ctx, dsa);
        //变量相关
        boolean isExitVar = VarLogicHelper.hasYearOrPeriodVar(dsa, ctx.getPeriodDimNum(), ctx.getYearDimNum());

        Set<String> rowColFields = new HashSet<>(dsa.getRelationAreaInfo().getRowColFields());
        boolean yearInRC = rowColFields.contains(ctx.getYearDimNum());
        boolean currencyInRC = rowColFields.contains(ctx.getCurrencyDim());


        ViewFieldQueryService service = getViewFieldQueryService(dsa, ctx.getBizModelBean());
        boolean isSumByView = service.isSum();
        Map<String, Set<SimpleDimMember>> sdmMap = new HashMap<>(16);
        //行列笛卡尔积
        for (BlockQueryInfo rowFilter : rowFilters) {
            for (BlockQueryInfo colFilter : colFilters) {
                EmrModelRequest request = buildRdQueryRequest(dsa, pvMap, condFilterDomain);

                // A cancelled base request ends the whole build and returns the requests collected
                // so far.
                if (request.isCancel()) {
                    return partitionRequestMap;
                }
                //var 部分
                sdmMap.clear();
                sdmMap.putAll(rowFilter.getDimMemMap());
                sdmMap.putAll(colFilter.getDimMemMap());
                List<String> groupFields = new ArrayList<>(ctx.getRowColDims());
                //同一区块的多个浮动列情况
                boolean isSumByRC = groupFields.removeIf(e -> rowFilter.getSumFields().contains(e) || colFilter.getSumFields().contains(e));
                // The metrics come from whichever block side holds the metric, as set by
                // metricInRow.
                Set<String> metrics = new HashSet<>(metricInRow ? rowFilter.getMetrics() : colFilter.getMetrics());
                QFilter yearFilter = null;

                if (CollectionUtils.isNotEmpty(metrics)) {
                    List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(16);
                    // The year filter is read from the base request only when a variable exists
                    // and year is not a row or column field, and only for the operators =, !=, in
                    // and not in.
                    if (isExitVar && !yearInRC) {
                        yearFilter = FloatLogicHelper.queryEPDMFilters4One(ctx.getYearDimNum(), request.getFilters(), Sets.newHashSet("=", "!=", "in", "not in"));
                    }
                    //浮动方向分组 就需要去掉指标字段
                    StringJoiner str_groups = new StringJoiner(",");
                    groupFields.forEach(e -> {
                        str_groups.add(e);
                        selectFields.add(new BizDataModelRequest.SelectField(e, e));
                    });
                    for (String e : metrics) {
                        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(e, e);
                        //行列 分组时候，执行sum的操作，对指标进行sum处理
                        if ((isSumByRC || isSumByView) && FloatLogicHelper.isSupportSum(e, ctx.getBizModelBean(), metrics, ctx.getBizModelBean().isExtMultiModel())) {
                            selectField.setFunc(DataQueryGroupActionEnum.SUM.name());
                        }
                        selectFields.add(selectField);
                    }
                    if (isSumByRC || isSumByView) {
                        request.setGroup(str_groups.toString());
                    }
                    // Order-by is always the group fields; group-by is set only when summing.
                    request.setOrderBy(str_groups.toString());
                    request.setSelects(selectFields);
                }
                List<QFilter> rcFilter = new ArrayList<>(16);

                if (rowFilter != null && CollectionUtils.isNotEmpty(rowFilter.getFilter())) {
                    // The filters are deep-copied because the same block's filter lists are reused
                    // for every pair, so later edits to rcFilter change only this request.
                    rcFilter.addAll(ObjectSerialUtil.deepCopy(rowFilter.getFilter()));
                }
                if (colFilter != null && CollectionUtils.isNotEmpty(colFilter.getFilter())) {
                    rcFilter.addAll(ObjectSerialUtil.deepCopy(colFilter.getFilter()));
                }

                if(isExitVar){
                    try {
                        TranNumberHelper.handleVarLogicForRD(getContext(), sdmMap, yearFilter, rcFilter);
                    }catch (KDBizException e){
                        getContext().getMessages().add(e.getMessage());
                        // The message is kept and this pair gets no request.
                        continue;
                    }
                }

                // Each resolved dimension becomes "=" with one member or "in" with the list of
                // member numbers.
                sdmMap.forEach((k, v) -> rcFilter.add(new QFilter(k, v.size() == 1 ? "=" : "in", v.size() == 1 ? v.iterator().next().getNumber() : v.stream().map(SimpleDimMember::getNumber).collect(Collectors.toList()))));

                FloatLogicHelper.appendDimLibAndModelFilter(request, rcFilter, rowColFields);

                BlockInfo blockInfo = BlockInfo.mergeBlockInfo(rowFilter.getBlockInfo(), colFilter.getBlockInfo(), dsa.getAreaRangeId());
                blockInfo.setSelectDims(groupFields);
                BizDataQueryUtil.addCustomParam(request, "area", dsa.getOriginalAreaRange() + ":" + blockInfo.getRow_offset() + "_" + blockInfo.getCol_offset());
                TranNumberHelper.handECLogicForRD(ctx, request, currencyInRC);

                if (CollectionUtils.isNotEmpty(service.getDefaultAllFilters())) {
                    request.setDefaultAllFilters(new HashSet<>(service.getDefaultAllFilters()));
                }

                partitionRequestMap.put(blockInfo.toString(), request);
            }

        }
        return partitionRequestMap;
    }

    /**
     * 获取简单的关联数据查询请求
     *
     * @param dsa
     * @param bizModelBean
     * @return
     */
    protected EmrModelRequest getSimpleRdQueryQuest(IDataAreaSetting dsa, BizModelBean bizModelBean) {
        EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(getContext().getModelId(), bizModelBean.getId(), getContext().isUseExport());
        if (getPermService() != null) {
            if (getPermService().hasPermConfig()) {
                if (getPermService().getPermQFilter() != null) {
                    request.setFilters(Lists.newArrayList(getPermService().getPermQFilter()));
                    log.info(bizModelBean.getNumber() + " permService.getPermQFilter() = " + getPermService().getPermQFilter());
                }
            } else {
                request.setCancel(true);
                log.info(bizModelBean.getNumber() + " permService.hasPermConfig() is false.");
            }
        }
        request.setSelects(BizDataQueryUtil.getSelectFields(dsa.getRelationAreaInfo().getCols()));
        //cutMetric = true 去掉measures
        request.setCutMetic(true);
        return request;
    }

    @Override
    public void addFixMemberFilter(IDataAreaSetting m, EmrModelRequest request) {
        Set<String> needViewDims = getContext().getNeedViewDims();
        m.getCompleteFixMemberMap().forEach((k, v) -> {
            boolean isNeedView = needViewDims.contains(k);
            Set<String> mems = new HashSet<>(16);
            v.forEach(h -> mems.add(FloatLogicHelper.getVarMemStr4IHeaderObject(h, isNeedView)));
            BizDataQueryUtil.addMemberFilter(request, k, mems);
        });
    }

    /**
     * 按区块浮动信息进行数据过滤
     *
     * @param dsa
     * @param blockInfo
     * @param rdRows
     * @param isRow
     * @return
     */
    @Override
    public List<Row> filterRDRow(IDataAreaSetting dsa, BlockInfo blockInfo, List<Row> rdRows, boolean isRow) {
        int offset = blockInfo.getStartOffset(isRow);
        List<Row> newRdRows = new ArrayList<>(16);
        IFloatInfo floatInfo = dsa.getFloatInfo(offset, isRow);
        AreaContext areaContext = getContext().getAreaContext();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(areaContext.getModelId()).getBizModelById(areaContext.getBizModelId());
        boolean exitVar = VarLogicHelper.hasYearOrPeriodVar(dsa, areaContext.getPeriodDimNum(), areaContext.getYearDimNum());
        BlockFloatInfo blockFloatInfo;
        if (floatInfo != null && (blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(areaContext, floatInfo)) != null && blockFloatInfo.hasBlockFloat() && (!exitVar || !blockFloatInfo.getFixDims().contains(areaContext.getYearDimNum()))) {
            //有区块浮动信息才过滤；存在时期或年变量且年维度在区块固定维度中时不过滤
            List<String> fixDims = blockFloatInfo.getFixDimsWithoutMetric();
            rdRows.forEach(row -> {
                List<Object> mems = new ArrayList<>(16);
                fixDims.forEach(d -> {
                    mems.add(SpreadDataModelUtil.getRelationFieldValve(areaContext.getModelId(), bizModelBean, d, BizDataQueryUtil.getOriginalValue(row, d)));
                });
                if (blockFloatInfo.getOneGroupMemIndex(mems, true) != -1) {
                    newRdRows.add(row);
                }
            });
        } else {
            newRdRows.addAll(rdRows);
        }
        return newRdRows;
    }
}
