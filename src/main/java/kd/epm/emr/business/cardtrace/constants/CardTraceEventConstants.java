/*
 * Event names exchanged between the data-trace card front end and the back end, grouped by
 * initialisation, expansion, table template, tree template and detail query, plus two reserved
 * row-field keys. The class is final and has a private constructor, so it only holds constants.
 */
package kd.epm.emr.business.cardtrace.constants;

/**
 * 数据追踪卡片组件 - 事件类型常量
 * 统一管理前后端交互事件类型
 *
 */
public final class CardTraceEventConstants {

    // ========== 初始化 ==========
    public static final String INIT = "init";

    // ========== 查看更多/展开 ==========
    public static final String EXPAND_TO_DETAIL = "expandToDetail";
    public static final String EXPAND_ALL_DIMS = "expandAllDims";
    public static final String EXPAND_ALL = "expandAll";
    public static final String QUERY_LIST_PAGE = "queryListPage";
    public static final String JUMP_TO_REPORT = "jumpToReport";

    // ========== 表格模板 ==========
    public static final String LIST_CARD_DATA = "listCardData";
    public static final String EXPAND_TO_CHILD = "expandToChild";

    // ========== 树形模板 ==========
    public static final String LOAD_TREE_CHILDREN = "loadTreeChildren";
    public static final String SEARCH_TREE = "searchTree";
    public static final String TREE_CARD_DATA = "treeCardData";
    public static final String TREE_CHILDREN_DATA = "treeChildrenData";
    /**
     * The value is the same literal that SearchInTreeResultDTO assigns to its event field by
     * default, so the two must be changed together.
     */
    public static final String TREE_SEARCH_RESULT = "treeSearchResult";

    // ========== 详情查询 ==========
    public static final String QUERY_DETAIL = "queryDetail";
    /**
     * The value differs from CardTraceParamConstants.DETAIL_DATA, which is "data", so importing
     * both statically would clash on the same simple name.
     */
    public static final String DETAIL_DATA = "detailData";

    // ========== 行数据专用字段名 ==========
    /** 行生成类型 */
    public static final String ROW_GEN_TYPE = "$genType";
    /** 行数据主键 */
    public static final String DATA_ID = "$dataId";

    private CardTraceEventConstants() {
    }
}
