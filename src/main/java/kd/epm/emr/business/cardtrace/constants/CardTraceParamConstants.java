/*
 * Key names for request parameters and response fields used by the card trace events. They cover
 * paging, dimension expansion, the current card or locator, the tree and list templates, trace
 * detail payloads and tab identifiers. The class is final and has a private constructor, so it
 * only holds constants.
 */
package kd.epm.emr.business.cardtrace.constants;

public final class CardTraceParamConstants {

    // ========== 通用参数 ==========
    public static final String ROW_ID = "rowId";

    // ========== 分页参数 ==========
    public static final String PAGE_INDEX = "pageIndex";
    public static final String PAGE_SIZE = "pageSize";
    /**
     * This member is a number of rows, not a key name; it is the only non-String constant here.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;

    // ========== 扩展维度参数 ==========
    public static final String DIMENSION_NUMBER = "dimensionNumber";
    public static final String DIMENSION_NAME = "dimensionName";
    public static final String EXPAND_DIM_MEM_ID = "expandDimMemId";
    public static final String EXPAND_TYPE = "expandType";
    public static final String PARENT_DIMENSION_INFO = "parentDimensionInfo";

    // ========== 当前卡片/查询参数 ==========
    public static final String CURRENT_CARD = "currentCard";
    public static final String DATA_LOCATOR = "dataLocator";

    // ========== 树形模板参数 ==========
    public static final String TREE_CARD_ID = "treeCardId";
    public static final String PARENT_NODE_ID = "parentNodeId";
    public static final String OFFSET = "offset";
    public static final String KEYWORD = "keyword";
    public static final String CURRENT_NODE = "currentNode";
    public static final String NODE_ID = "nodeId";
    /**
     * The values of NODE_NUMBER and NODE_NAME match the property names number and name of
     * TreeListNodeDTO.
     */
    public static final String NODE_NUMBER = "number";
    public static final String NODE_NAME = "name";

    // ========== 列表模板参数 ==========
    public static final String CURRENT_ROW = "currentRow";
    public static final String COLUMN_FILTERS = "columnFilters";

    // ========== 溯源详情数据字段名 ==========
    public static final String DETAIL_EVENT = "event";
    public static final String DETAIL_TABS = "tabs";
    /**
     * This key is "data", not the "detailData" value of the same-named constant in
     * CardTraceEventConstants.
     */
    public static final String DETAIL_DATA = "data";
    /**
     * The key is an underscore-prefixed short name, kept apart from the other detail keys.
     */
    public static final String DETAIL_TIMESTAMP = "_t";

    // ========== 溯源Tab标识 ==========
    public static final String TAB_KEY_DIMENSION_LIST = "dimensionList";
    public static final String TAB_KEY_FIELD_LIST = "fieldList";

    private CardTraceParamConstants() {
    }
}
