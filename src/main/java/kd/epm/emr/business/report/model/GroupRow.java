/*
 * Holds one group of rows that share a group key, together with a map of floating dimension
 * members and a map of fixed member values. The sorted list rdRows is filled separately from the
 * grouped rows.
 */
package kd.epm.emr.business.report.model;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 *  分组后行
 *
 */
public class GroupRow {

    /**
     *  groupKey
     */
    private String groupKey;

    /**
     * 浮动成员
     */
    private Map<String, Object> floatDim2Mem;

    /**
     * 非浮动成员
     */
    private Map<String, Object> fixMem2Value;

    /**
     * 分组后数
     */
    private List<Row> rows;

    /**
     * 维度成员排序后数
     */
    private List<Row> rdRows;

    public GroupRow(String groupKey, Map<String, Object> floatDim2Mem, Map<String, Object> fixMem2Value,List<Row> rows) {
        this.groupKey = groupKey;
        this.floatDim2Mem = floatDim2Mem;
        this.fixMem2Value = fixMem2Value;
        this.rows = rows;
    }

    /**
     * rows stays null until setRows is called.
     */
    public GroupRow(String groupKey, Map<String, Object> floatDim2Mem, Map<String, Object> fixMem2Value) {
        this.groupKey = groupKey;
        this.floatDim2Mem = floatDim2Mem;
        this.fixMem2Value = fixMem2Value;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public Map<String, Object> getFloatDim2Mem() {
        return floatDim2Mem;
    }

    public void setFloatDim2Mem(Map<String, Object> floatDim2Mem) {
        this.floatDim2Mem = floatDim2Mem;
    }

    public Map<String, Object> getFixMem2Value() {
        return fixMem2Value;
    }

    public void setFixMem2Value(Map<String, Object> fixMem2Value) {
        this.fixMem2Value = fixMem2Value;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    /**
     * Null until setRdRows is called; neither constructor fills it.
     */
    public List<Row> getRdRows() {
        return rdRows;
    }

    public void setRdRows(List<Row> rdRows) {
        this.rdRows = rdRows;
    }
}
