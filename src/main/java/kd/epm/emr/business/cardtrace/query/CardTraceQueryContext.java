/*
 * Carries the inputs of one card-trace query: the model and business model IDs, the metric, the
 * data locator, paging, the expansion target, the tree-card and search inputs, and the column
 * filters. The handlers fill it through CardTraceContextBuilder and pass it to
 * CardTraceQueryServiceImpl, whose base class reads it to resolve the business model and the
 * member being expanded. The business model is not stored here; each call looks it up in the model
 * cache from modelId and bizModelId, so getBizModel, getMetricNum and the model-type checks all
 * depend on both IDs being set.
 */
package kd.epm.emr.business.cardtrace.query;

import java.util.Map;

import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * Query 查询上下文，传递创建查询的必要参数
 */
public class CardTraceQueryContext {

    /* ========== 核心标识 ========== */
    /** 模型ID */
    private Long modelId;
    /** 业务模型ID */
    private Long bizModelId;
    /** 度量编码 */
    private String metricNum;

    /* ========== 数据定位 ========== */
    /** 数据定位（维度成员ID）：用于构建查询维度 + 过滤主数据 */
    private DataLocatorDTO dataLocatorDTO;

    /* ========== 分页参数 ========== */
    /** 查询类型：列表分页查询时传递*/
    private String queryType;
    /** 页码 */
    private int pageIndex = 1;
    /** 每页条数 */
    private int pageSize = 5;

    /* ========== 展开/跳转参数 ========== */
    /** 目标分析维度编码 */
    private String targetDimNum;
    /** 目标分析维度名称 */
    private String targetDimName;
    /** 展开维度成员ID */
    private String expandDimMemId;

    /* ========== 树状卡片参数 ========== */
    /** 树状卡片ID */
    private String treeCardId;
    /** 父节点ID */
    private String parentNodeId;
    /** 节点偏移量 */
    private int nodeOffset;

    /* ========== 卡片内搜索参数 ========== */
    /** 搜索关键字 */
    private String keyword;

    /**
     * 多模型专属参数：当前主数据的维度编码
     */
    private String mainDimNum;

    /**
     * 是否根节点卡片
     */
    private boolean rootCard = false;

    /* ========== 过滤条件参数 ========== */
    /** 列过滤条件 */
    private Map<String, String> columnFilters;
    /** 追溯来源 */
    private String linkSource;

    private String measureFormattedValue;

    /**
     * Leaves the IDs, the metric and all strings null, with page 1, page size 5, node offset 0 and
     * rootCard false as defaults.
     */
    public CardTraceQueryContext() {
    }

    /**
     * Sets only the three core identifiers; every other field keeps the no-argument defaults.
     */
    public CardTraceQueryContext(Long modelId, Long bizModelId, String metricNum) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.metricNum = metricNum;
    }

    /**
     * 业务模型是否为多模型且非扩展模型
     */
    public boolean isMultiAndNotExtModel() {
        // Goes through the model cache on every call instead of holding the business model.
        return EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiAndNotExtModel();
    }

    /**
     * 业务模型是否为扩展多模型
     */
    public boolean isExtMultiModel() {
        return EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isExtMultiModel();
    }

    /**
     * The query base class uses this for dimension lookups, member lookups and the multi-model
     * check, so those steps depend on the cache returning a model for these IDs.
     */
    public BizModelBean getBizModel() {
        return EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMetricNum() {
        // For a multi-model that is not an extended model, the stored metric number is ignored and
        // the money field is returned, so setMetricNum has no effect there; other models get the
        // stored value.
        if (isMultiAndNotExtModel()) {
            return FacTabFieldDefEnum.FIELD_MONEY.getField();
        }
        return metricNum;
    }

    public void setMetricNum(String metricNum) {
        this.metricNum = metricNum;
    }

    public DataLocatorDTO getDataLocatorDTO() {
        return dataLocatorDTO;
    }

    public void setDataLocatorDTO(DataLocatorDTO dataLocatorDTO) {
        this.dataLocatorDTO = dataLocatorDTO;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /**
     * The page index is one-based by default, and this class neither validates nor clamps it.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Defaults to 5 when not set; zero or negative values are stored unchanged.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getTargetDimNum() {
        return targetDimNum;
    }

    public void setTargetDimNum(String targetDimNum) {
        this.targetDimNum = targetDimNum;
    }

    public String getTargetDimName() {
        return targetDimName;
    }

    public void setTargetDimName(String targetDimName) {
        this.targetDimName = targetDimName;
    }

    /**
     * Kept as a string; the query base class converts it with LongUtil and prefers it over the
     * data locator whenever it is not empty.
     */
    public String getExpandDimMemId() {
        return expandDimMemId;
    }

    public void setExpandDimMemId(String expandDimMemId) {
        this.expandDimMemId = expandDimMemId;
    }

    public String getTreeCardId() {
        return treeCardId;
    }

    public void setTreeCardId(String treeCardId) {
        this.treeCardId = treeCardId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public int getNodeOffset() {
        return nodeOffset;
    }

    public void setNodeOffset(int nodeOffset) {
        this.nodeOffset = nodeOffset;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getMainDimNum() {
        return mainDimNum;
    }

    public void setMainDimNum(String mainDimNum) {
        this.mainDimNum = mainDimNum;
    }

    public boolean isRootCard() {
        return rootCard;
    }

    public void setRootCard(boolean rootCard) {
        this.rootCard = rootCard;
    }

    /**
     * This is null unless a builder sets it, so callers must handle a missing map.
     */
    public Map<String, String> getColumnFilters() {
        return columnFilters;
    }

    public void setColumnFilters(Map<String, String> columnFilters) {
        this.columnFilters = columnFilters;
    }

    public String getLinkSource() {
        return linkSource;
    }

    public void setLinkSource(String linkSource) {
        this.linkSource = linkSource;
    }

    public String getMeasureFormattedValue() {
        return measureFormattedValue;
    }

    public void setMeasureFormattedValue(String measureFormattedValue) {
        this.measureFormattedValue = measureFormattedValue;
    }
}
