/*
 * Holds a query result as an ordered list of selected field names plus rows of values, with
 * optional paging. The full constructor indexes each field name by its position and hands that one
 * map to every row, so rows can then be read by field name as well as by position.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 查询字段列表，包含所有查询字段，度量或organize平铺字段
     */
    private List<String> selectFields = new ArrayList<>(1);
    /**
     * 按实际数据顺序排列的查询成员列表
     */
    private List<AnalysisDataResultRow> rows = new ArrayList<>(1);
    /**
     * 分页信息
     */
    private AnalysisPageInfo pageInfo;
    /**
     * 翻译查询字段列表生成map，key=字段，value=序号
     */
    private Map<String, Integer> selectFieldMap = new HashMap<>(1);

    public AnalysisDataResult() {
    }

    public AnalysisDataResult(List<String> selectFields, List<AnalysisDataResultRow> rows) {
        this(selectFields, rows, null);
    }

    /**
     * The map is built before the rows are wired. A repeated field name keeps its last index, e.g.
     * [a, b, a] maps a to 2.
     */
    public AnalysisDataResult(List<String> selectFields, List<AnalysisDataResultRow> rows, AnalysisPageInfo pageInfo) {
        this.selectFields = selectFields;
        this.selectFieldMap = new HashMap<>(1);
        // Index i is the position the value for this field must hold in each row's valueList.
        for (int i = 0; i < selectFields.size(); i++) {
            this.selectFieldMap.put(selectFields.get(i), i);
        }
        this.rows = rows;
        // Every row shares this single map. setRows and setSelectFields later on do not rebuild or
        // reassign it, so rows set that way keep whatever map they had.
        for (AnalysisDataResultRow row : rows) {
            row.setSelectFieldMap(selectFieldMap);
        }
        this.pageInfo = pageInfo;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<AnalysisDataResultRow> getRows() {
        return rows;
    }

    public void setRows(List<AnalysisDataResultRow> rows) {
        this.rows = rows;
    }

    public AnalysisPageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(AnalysisPageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
