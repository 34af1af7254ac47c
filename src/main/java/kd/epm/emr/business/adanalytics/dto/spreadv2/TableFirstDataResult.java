/*
 * Holds detail data as two grids of strings, one for column member values and one for row member
 * values with measure data.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 明细数据
 */
public class TableFirstDataResult {
    /**
     * 列成员值
     */
    private List<List<String>> colMembers = new ArrayList<>(1);
    /**
     * 行成员值和度量数据
     */
    private List<List<String>> rowMembers = new ArrayList<>(1);

    public TableFirstDataResult() {
    }

    /**
     * Rows come first as an argument but are stored second; both lists are kept as passed, not
     * copied.
     */
    public TableFirstDataResult(List<List<String>> rowMembers, List<List<String>> colMembers) {
        this.colMembers = colMembers;
        this.rowMembers = rowMembers;
    }

    public List<List<String>> getColMembers() {
        return colMembers;
    }

    public void setColMembers(List<List<String>> colMembers) {
        this.colMembers = colMembers;
    }

    public List<List<String>> getRowMembers() {
        return rowMembers;
    }

    public void setRowMembers(List<List<String>> rowMembers) {
        this.rowMembers = rowMembers;
    }

    /**
     * Empties both lists in place, which also empties any list a caller passed in; fails if either
     * list is null or unmodifiable.
     */
    public void clear() {
        this.colMembers.clear();
        this.rowMembers.clear();
    }
}
