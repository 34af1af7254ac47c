/*
 * Carries the outcome of building a table area: row and column member nodes, paging state, a range
 * window, points used for change notification and an expand flag. It holds no logic. Callers fill
 * it through setters and read it back through getters. The getters hand out the live lists, so
 * changes made through them alter this object.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.epbs.common.util.Point;

/**
 * @Description 创建区域返回对象
 */
public class TableAreaResult {

    /**
     * 行维度单成员节点
     */
    private List<List<CellMember>> rowSingleMembers = new ArrayList<>();
    /**
     * 列维度单成员节点
     */
    private List<List<CellMember>> colSingleMembers = new ArrayList<>();
    /**
     * 分页信息
     */
    private TablePageInfo pageInfo;
    /**
     * notifyChange信息
     */
    private List<Point> moreCellPoints = new ArrayList<>(1);

    /**
     * 最大值
     */
    private RangeWindow rangeWindow;

    /**
     * Expand flag of the area result, kept apart from the expand flag inside the page info; this
     * class never syncs the two.
     */
    private boolean isExpand = false;

    public TableAreaResult() {
    }

    public List<List<CellMember>> getRowSingleMembers() {
        return rowSingleMembers;
    }

    /**
     * Replaces the whole list; passing null makes later getter calls return null instead of the
     * empty default.
     */
    public void setRowSingleMembers(List<List<CellMember>> rowSingleMembers) {
        this.rowSingleMembers = rowSingleMembers;
    }

    public List<List<CellMember>> getColSingleMembers() {
        return colSingleMembers;
    }

    public void setColSingleMembers(List<List<CellMember>> colSingleMembers) {
        this.colSingleMembers = colSingleMembers;
    }

    public TablePageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(TablePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public RangeWindow getRangeWindow() {
        return rangeWindow;
    }

    public void setRangeWindow(RangeWindow rangeWindow) {
        this.rangeWindow = rangeWindow;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public List<Point> getMoreCellPoints() {
        return moreCellPoints;
    }

    public void setMoreCellPoints(List<Point> moreCellPoints) {
        this.moreCellPoints = moreCellPoints;
    }
}
