/*
 * Base for card-trace queries that share one query context and compute, on first use, the values
 * the concrete queries need: whether the metric and the member are dynamically calculated, the
 * member helper, and the current member of the target dimension. Tree-list nodes are built by
 * fetching trace info for all rows and then mapping a slice of the rows through getMember into
 * TreeListNodeDTO objects. Each cached value is kept for the life of the instance, so one instance
 * serves one context.
 */
package kd.epm.emr.business.cardtrace.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.cardtrace.CardTraceInitDataBuilder;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.dto.TreeListNodeDTO;
import kd.epm.emr.business.cardtrace.query.request.CardTraceRequestBuilder;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.DimMember;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 卡片数据查询抽象类，定义数据查询的核心方法
 */
public abstract class AbstractCardTraceQueryService implements CardTraceQueryService {

    protected static final Log logger = LogFactory.getLog(AbstractCardTraceQueryService.class);

    /** 扩展时，列表页面默认加载的数量 */
    public static final int LOAD_MORE_SIZE = 500;

    /**
     * The context is shared with subclasses and fixed at construction; every lazy value below is
     * derived from it, so changing the context's fields after first use leaves those caches stale.
     */
    protected final CardTraceQueryContext ctx;

    /**
     * This stays null when no member can be resolved, so getCurrentMember retries the lookup on
     * every call in that case.
     */
    private MemberBean currentMember;

    private Boolean isDynamicCalcMetric;

    /**
     * The value is cached from the first call only; later calls return the same answer whatever
     * dimFieldInfo they pass.
     */
    private Boolean isDynamicCalcMember;

    private BizModelMemberServiceHelper memberServiceHelper;

    /** 追溯码 */
    private String traceNum;

    /** 生成类型 */
    private EventTypeEnum genType;

    protected AbstractCardTraceQueryService(CardTraceQueryContext ctx) {
        this.ctx = ctx;
    }

    public boolean isDynamicCalcMetric() {
        if (isDynamicCalcMetric == null) {
            IBizModelDim measureDim = ctx.getBizModel().getBizModelDim(ctx.getMetricNum());
            isDynamicCalcMetric = measureDim != null && measureDim.isDynamicCalcMetric();
        }
        return isDynamicCalcMetric;
    }

    /**
     * Returns false when the metric is not dynamically calculated or no field info is given;
     * otherwise it asks the member helper and treats any non-null DimMember as a match.
     */
    public boolean isDynamicCalcMember(Map<String, String> dimFieldInfo) {
        if (isDynamicCalcMember == null) {
            if (!isDynamicCalcMetric()) {
                isDynamicCalcMember = false;
            } else {
                if (dimFieldInfo == null || dimFieldInfo.isEmpty()) {
                    isDynamicCalcMember = false;
                } else {
                    DimMember dynamicCalcMember = getMemberServiceHelper().isDynamicCalcMember(dimFieldInfo);
                    isDynamicCalcMember = dynamicCalcMember != null;
                }
            }
        }
        return isDynamicCalcMember;
    }

    public BizModelMemberServiceHelper getMemberServiceHelper() {
        if (memberServiceHelper == null) {
            memberServiceHelper = new BizModelMemberServiceHelper(ctx.getModelId(), ctx.getBizModelId());
        }
        return memberServiceHelper;
    }

    public MemberBean getCurrentMember() {
        if (currentMember == null) {
            initCurrentMember();
        }
        return currentMember;
    }

    /**
     * Gives up and leaves currentMember null when the target dimension number is blank, the
     * dimension or its bean is missing, or the member ID resolves to 0.
     */
    private void initCurrentMember() {
        String targetFieldNum = ctx.getTargetDimNum();
        if (StringUtils.isBlank(targetFieldNum)) {
            return;
        }
        IBizModelDim targetDim = CardTraceInitDataBuilder.getTargetDim(ctx.getBizModel(), ctx.getTargetDimNum());
        if (targetDim == null || targetDim.getDimensionBean() == null) {
            return;
        }

        long memId = resolveCurrentMemberId(targetFieldNum);
        if (memId == 0) {
            return;
        }
        currentMember = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), targetDim.getDimensionBean().getNumber(), memId);
    }

    /**
     * An explicit expand member ID from the context takes priority; otherwise the ID comes from
     * the data locator's entry for the target field, and 0 means none was found.
     */
    private long resolveCurrentMemberId(String targetFieldNum) {
        if (StringUtils.isNotEmpty(ctx.getExpandDimMemId())) {
            return LongUtil.toLong(ctx.getExpandDimMemId());
        }
        // 组装维度信息
        DimensionInfoDTO infoDTO = CardTraceInitDataBuilder.getDimensionInfoDTO(ctx.getBizModel(), ctx.getDataLocatorDTO(), targetFieldNum);
        return infoDTO != null && infoDTO.getId() != null ? infoDTO.getId() : 0;
    }

    /**
     * Only rows on the target dimension whose member differs from the current one are looked up
     * with the current member as parent; for example, when expanding member A, a row for A gets a
     * null parent while a row for B gets parent A.
     */
    protected MemberBean getMember(IBizModelDim bizModelDim, String memNum) {
        MemberBean current = getCurrentMember();
        String parentNumber = null;

        if (current != null
                && bizModelDim.getNumber().equals(ctx.getTargetDimNum())
                && !memNum.equals(current.getNumber())) {
            parentNumber = current.getNumber();
        }

        return bizModelDim.getMember(parentNumber, memNum);
    }

    /**
     * Trace info is fetched for all rows, not only the slice, and only rows in [start, min(end,
     * size)) become nodes; rows whose member is not found are dropped, so fewer nodes than the
     * slice length can come back.
     */
    public List<TreeListNodeDTO> buildChildTreeListNodeDTOs(List<Row> rows, IBizModelDim bizModelDim,
                                                            String measureNum, int start, int end, CardTraceRequestBuilder requestBuilder) {
        Map<Long, TraceInfo> traceInfoMap = getTraceInfoMap(rows, requestBuilder.hasCondSumLogic());
        List<TreeListNodeDTO> nodes = new ArrayList<>(rows.size());

        // With 120 rows, start 100 and end 600, the loop visits indexes 100 to 119; a start at or
        // past the row count gives an empty list.
        for (int i = start, size = Math.min(end, rows.size()); i < size; i++) {
            TreeListNodeDTO treeListNodeDTO = buildTreeListNodeDTO(rows.get(i), bizModelDim, measureNum, traceInfoMap, requestBuilder);
            if (treeListNodeDTO != null) {
                nodes.add(treeListNodeDTO);
            }
        }
        return nodes;
    }

    public TreeListNodeDTO buildTreeListNodeDTO(Row row, IBizModelDim bizModelDim,
                                                String measureNum, Map<Long, TraceInfo> traceInfoMap, CardTraceRequestBuilder requestBuilder) {
        String memNum = row.getString(bizModelDim.getNumber());

        MemberBean memberBean = getMember(bizModelDim, memNum);
        if (memberBean != null) {
            // 子级总量 = 1. 叶子 0 2.非叶子 子级数量
            int childrenTotal = memberBean.isLeaf() ? 0 : memberBean.getChildren().size();

            // Rows count as relation data only when the business model is not a multi-model.
            boolean isRelation = !ctx.getBizModel().isMultiModel();

            // 生成类型
            String srcFieldName = FacTabFieldDefEnum.getSourceMeasureName(measureNum);
            String genType = CardTraceResultConverter.getGenType(row, traceInfoMap, srcFieldName, isRelation, requestBuilder.hasCondSumLogic());
            return new TreeListNodeDTO(
                    memberBean.getId() + "",
                    memberBean.getParentId() + "",
                    memberBean.getNumber(),
                    memberBean.getNameString(),
                    CardTraceResultConverter.formatAmount(row.getBigDecimal(measureNum)),
                    genType == null ? "" : genType,
                    !memberBean.isLeaf(),
                    memberBean.getLevel(),
                    childrenTotal
            );
        }
        return null;
    }

    /**
     * Sorts the rows in place by the key level * 1000000 + dseq, so a level-2 member with dseq 15
     * gets 2000015 and comes before level-3 members; rows whose member is not found go last under
     * Integer.MAX_VALUE.
     */
    public List<Row> sortRowsByMem(BizDataModelResponse response, IBizModelDim bizModelDim) {
        List<Row> rows = BizDataQueryUtil.getListRow((BizResultDataSet) response.getData());
        if (bizModelDim != null && CollectionUtils.isNotEmpty(rows)) {
            rows.sort(Comparator.comparingInt(row -> {
                MemberBean mb = getMember(bizModelDim, row.getString(bizModelDim.getNumber()));
                if (mb == null) {
                    return Integer.MAX_VALUE;
                }
                return mb.getLevel() * 1000000 + mb.getDseq();
            }));
        }
        return rows;
    }

    public EventTypeEnum getGenType() {
        return genType;
    }

    public void setGenType(EventTypeEnum genType) {
        this.genType = genType;
    }

    public String getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(String traceNum) {
        this.traceNum = traceNum;
    }

}
