/*
 * Answers card-trace queries for list cards, tree cards, tree paging, search inside a tree, and
 * trace detail for one cell. Most paths ask CardTraceRequestBuilderFactory for a request builder
 * bound to the shared context ctx and build a model request from it. They run that request through
 * BizDataQueryUtil.queryAndLog, then shape the response with CardTraceResultConverter or with the
 * inherited helpers sortRowsByMem and buildChildTreeListNodeDTOs. Trace detail branches on whether
 * the business model is multidimensional. In both branches queryRows runs before anything else,
 * because it stores the trace number and, for multidimensional models, the generation type in
 * inherited state that getTraceDetail and getMDDTraceInfo read afterwards.
 */
package kd.epm.emr.business.cardtrace.query;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.cardtrace.CardTraceInitDataBuilder;
import kd.epm.emr.business.cardtrace.dto.GetTreeChildrenResultDTO;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.dto.SearchInTreeResultDTO;
import kd.epm.emr.business.cardtrace.dto.TraceDetailResultDTO;
import kd.epm.emr.business.cardtrace.dto.TreeListCardDTO;
import kd.epm.emr.business.cardtrace.dto.TreeListNodeDTO;
import kd.epm.emr.business.cardtrace.query.request.CardTraceRequestBuilder;
import kd.epm.emr.business.cardtrace.query.request.CardTraceRequestBuilderFactory;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.datatrace.TraceQueryHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;

/**
 * 业务卡穿透查询服务实现类
 */
public class CardTraceQueryServiceImpl extends AbstractCardTraceQueryService{

    /**
     * The context carries every request parameter (card ids, target dimension, metric, paging,
     * keyword) and the business model that the methods below read.
     */
    public CardTraceQueryServiceImpl(CardTraceQueryContext ctx) {
        super(ctx);
    }

    /**
     * 查询数据列表卡片
     */
    @Override
    public ListCardDataDTO<Map<String, Object>> queryListCard() {
        CardTraceRequestBuilder requestBuilder = CardTraceRequestBuilderFactory.getBuilder(ctx);
        EmrModelRequest request = requestBuilder.buildEmrModelRequest();
        BizDataModelResponse response = BizDataQueryUtil.queryAndLog(request);
        // The converter builds the column definitions even when the response has no data, so an
        // empty list card still has its headers.
        return CardTraceResultConverter.toListCardData(response, ctx, requestBuilder);
    }

    /**
     * 查询树形列表卡片
     */
    @Override
    public TreeListCardDTO queryTreeListCard() {
        TreeListCardDTO result = new TreeListCardDTO();
        result.setTreeCardId(ctx.getTreeCardId());
        result.setDimensionName(ctx.getTargetDimName());
        // The tree is built only when the member being expanded exists in the thread cache for
        // this model under the target dimension's number. Otherwise the result carries just the
        // card id and the dimension name.
        Long expandDimMemId = IDUtils.toLong(ctx.getExpandDimMemId());
        IBizModelDim bizModelDim = CardTraceInitDataBuilder.getTargetDim(ctx.getBizModel(), ctx.getTargetDimNum());

        if (bizModelDim != null && bizModelDim.getDimensionBean() != null &&
                EpbsThreadCache.findMemberBeanById(ctx.getModelId(), bizModelDim.getDimensionBean().getNumber(), expandDimMemId) != null) {
            // 查询展开成员及其子节点
            CardTraceRequestBuilder requestBuilder = CardTraceRequestBuilderFactory.getBuilder(ctx);
            EmrModelRequest request = requestBuilder.buildEmrModelRequest();
            BizDataModelResponse response = BizDataQueryUtil.queryAndLog(request);
            // A response without a pager is treated as having no rows at all.
            int total = response.getPager() != null ? response.getPager().getTotal() : 0;
            List<Row> rows = sortRowsByMem(response, bizModelDim);
            // 截取前501行，第0行是展开成员自身，后500行是子节点数据
            int end = Math.min(rows.size(), 501);
            List<TreeListNodeDTO> nodes = buildChildTreeListNodeDTOs(rows, bizModelDim,
                    ctx.getMetricNum(), 0, end, requestBuilder);

            // 根节点为当前展开成员，清空其父节点
            if (CollectionUtils.isNotEmpty(nodes))
                nodes.get(0).setParentNodeId(null);

            // The pager total includes the expanded member itself, so one is subtracted, and
            // Math.max keeps the count at 0 when total is 0. For example, total 601 gives 600
            // children and hasMore true, while total 501 gives 500 and hasMore false.
            int childCount = Math.max(0, total - 1);
            result.setRootTotal(childCount);
            result.setHasMore(childCount > 500);
            result.setNodes(nodes);
        }

        return result;
    }

    /**
     * 查询树形子节点
     */
    @Override
    public GetTreeChildrenResultDTO queryTreeChildren() {
        CardTraceRequestBuilder requestBuilder = CardTraceRequestBuilderFactory.getBuilder(ctx);

        // 1. 构建请求
        EmrModelRequest request = requestBuilder.buildEmrModelRequest();
        // 2. 调用服务
        BizDataModelResponse response = BizDataQueryUtil.queryAndLog(request);

        GetTreeChildrenResultDTO result = new GetTreeChildrenResultDTO();
        int total = response.getPager() != null ? response.getPager().getTotal() : 0;
        // When nothing matches, the result is returned without a card id, parent id or nodes.
        if (total == 0) {
            return result;
        }

        IBizModelDim bizModelDim = CardTraceInitDataBuilder.getTargetDim(ctx.getBizModel(), ctx.getTargetDimNum());
        List<Row> rows = sortRowsByMem(response, bizModelDim);
        // The offset is a global index into the full row list, not into a page. For example,
        // offset 500, pageSize 200 and 620 rows give end 620, so nodes 500 to 619 are built.
        int end = Math.min(ctx.getNodeOffset() + ctx.getPageSize(), rows.size());
        // 3. 封装结果
        result.setTreeCardId(ctx.getTreeCardId());
        result.setParentNodeId(ctx.getExpandDimMemId());
        List<TreeListNodeDTO> nodeDTOList = buildChildTreeListNodeDTOs(rows, bizModelDim, ctx.getMetricNum(),
                ctx.getNodeOffset(), end, requestBuilder);

        result.setNodes(nodeDTOList);
        // 偏移量更新为全局索引
        result.setOffset(end);
        // hasMore is judged against the pager total rather than rows.size, and the returned offset
        // is where the next call should start.
        result.setHasMore(end < total);
        result.setParentTotal(total);
        return result;
    }

    /**
     * 树形卡片内搜索，返回全部匹配节点
     */
    @Override
    public SearchInTreeResultDTO searchInTree() {
        CardTraceRequestBuilder requestBuilder = CardTraceRequestBuilderFactory.getBuilder(ctx);

        // 1. 构建请求
        EmrModelRequest request = requestBuilder.buildEmrModelRequest();
        // 2. 调用服务
        BizDataModelResponse response = BizDataQueryUtil.queryAndLog(request);
        SearchInTreeResultDTO result = new SearchInTreeResultDTO();
        result.setTreeCardId(ctx.getTreeCardId());
        result.setKeyword(ctx.getKeyword());

        int total = response.getPager() != null ? response.getPager().getTotal() : 0;
        if (total == 0) {
            return result;
        }

        // 3. 封装结果
        IBizModelDim bizModelDim = CardTraceInitDataBuilder.getTargetDim(ctx.getBizModel(), ctx.getTargetDimNum());
        List<Row> rows = sortRowsByMem(response, bizModelDim);
        // A search returns every matching row as a node, with no paging or 500-row cap.
        List<TreeListNodeDTO> matchedNodes = buildChildTreeListNodeDTOs(rows, bizModelDim, ctx.getMetricNum(), 0, rows.size(), requestBuilder);

        result.setMatchedNodes(matchedNodes);
        return result;
    }

    /**
     * Resolves trace info for a multidimensional model. Conditional-sum requests and
     * dynamic-calculation members short-circuit to a D7 trace info. A null or empty dimension
     * field map yields null. Otherwise the lookup goes to TraceQueryHelper with the cube, the
     * period view and the generation type that queryRows just stored.
     */
    private TraceInfo getMDDTraceInfo(CardTraceRequestBuilder requestBuilder) {
        Map<String, String> dimFieldInfo = requestBuilder.getDimFieldInfo();
        // 先查询一次，设置追踪值及 gentype
        queryRows(requestBuilder);
        boolean isMember = !requestBuilder.hasCondSumLogic() && !isDynamicCalcMember(dimFieldInfo);
        // 条件求和或动态计算成员，返回 D7
        if (!isMember)
            return CardTraceResultConverter.buildDynamicCalcTraceInfo();

        if (MapUtils.isEmpty(dimFieldInfo)) return null;
        // 设置度量字段
        dimFieldInfo.put("Metric", ctx.getMetricNum());
        return TraceQueryHelper.queryTraceInfo(ctx.getModelId(),
                ctx.getBizModel().getCube(), dimFieldInfo,
                requestBuilder.getPeriodViewId(), getGenType());
    }

    /**
     * Resolves trace info for a relational model. Conditional sum gives D7, no rows gives null,
     * and otherwise the result is the first value of the batch trace-info map built from the rows,
     * or null when that map is empty.
     */
    private TraceInfo getRDTraceInfo(CardTraceRequestBuilder requestBuilder) {
        List<Row> rows = queryRows(requestBuilder);
        if (requestBuilder.hasCondSumLogic())
            return CardTraceResultConverter.buildDynamicCalcTraceInfo();
        if (CollectionUtils.isEmpty(rows)) return null;
        Map<Long, TraceInfo> traceInfoMap = getTraceInfoMap(rows, false);
        if (MapUtils.isNotEmpty(traceInfoMap))
            return traceInfoMap.values().iterator().next();
        return null;
    }

    /**
     * Runs the query and, when there are rows, stores the first row's formatted metric value as
     * the trace number. For multidimensional models it also sets the generation type: D7 for
     * conditional sum or dynamic members, otherwise the type parsed from the row's source-measure
     * field. With no rows, neither value is touched.
     */
    private List<Row> queryRows(CardTraceRequestBuilder requestBuilder) {
        EmrModelRequest request = requestBuilder.buildEmrModelRequest();
        BizDataModelResponse response = BizDataQueryUtil.queryAndLog(request);
        List<Row> rows = BizDataQueryUtil.getListRow((BizResultDataSet) response.getData());
        if (CollectionUtils.isNotEmpty(rows)) {
            Row firstRow = rows.get(0);
            setTraceNum(CardTraceInitDataBuilder.getFormattedMetricValue(
                    firstRow, ctx.getMetricNum(), ctx.getBizModel()));
            if (ctx.getBizModel().isMultiModel()) {
                Map<String, String> dimFieldInfo = requestBuilder.getDimFieldInfo();
                boolean isMember = !requestBuilder.hasCondSumLogic() && !isDynamicCalcMember(dimFieldInfo);
                if (!isMember) {
                    setGenType(EventTypeEnum.D7);
                } else {
                    String srcFieldName = FacTabFieldDefEnum.getSourceMeasureName(ctx.getMetricNum());
                    setGenType(CardTraceResultConverter.parseEventTypeFromRow(firstRow, srcFieldName));
                }
            }
        }
        return rows;
    }

    @Override
    public TraceDetailResultDTO getTraceDetail() {
        // A new builder is obtained here, and getMDDTraceInfo or getRDTraceInfo runs the query
        // through queryRows.
        CardTraceRequestBuilder requestBuilder = CardTraceRequestBuilderFactory.getBuilder(ctx);
        TraceDetailResultDTO result = new TraceDetailResultDTO();
        TraceInfo traceInfo;
        if (ctx.getBizModel().isMultiModel()) {
            traceInfo = getMDDTraceInfo(requestBuilder);
        } else {
            traceInfo = getRDTraceInfo(requestBuilder);
        }
        result.setTraceInfo(traceInfo);
        // The trace number is attached only when trace info was found, because it was stored as a
        // side effect of the query in queryRows.
        if (traceInfo != null) {
            result.setTraceNum(getTraceNum());
        }
        // 始终返回当前单元格的追踪定位信息
        result.setCurrentDataLocator(requestBuilder.getCurrentDataLocator());

        // 来源于报告的根卡片，返回当前单元格的度量值
        if (isReportRootCard())
            result.setCellNum(ctx.getMeasureFormattedValue());

        return result;
    }

    @Override
    public Map<Long, TraceInfo> getTraceInfoMap(List<Row> rowList, boolean hasCondSumLogic) {
        // Multidimensional models return null here, and getRDTraceInfo, the only caller in this
        // class, runs only for relational models.
        if(ctx.getBizModel().isMultiModel()) {
            return null;
        }
        return CardTraceResultConverter.buildTraceInfoMap(rowList, hasCondSumLogic);
    }

    /**
     * 判断是否为来源于报告的根卡片
     */
    private boolean isReportRootCard() {
        // A card is a report root card only when it is the root card and its link source equals
        // the REPORT enum's number.
        return ctx.isRootCard()
                && DataTraceSourceEnum.REPORT.getNumber().equals(ctx.getLinkSource());
    }
}
