/*
 * Generic holder for one page of a list card, where T is the row type chosen by the caller.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list card: column definitions and rows.
 */
public class ListCardDataDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; this class does not fix whether counting starts at 0 or 1.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * Stored independently of rows.size(); for example, total 95 with pageSize 20 spans 5 pages,
     * while rows holds only the current page.
     */
    private int total;
    private List<ColumnDefDTO> columns;
    /**
     * Its length is not checked against pageSize.
     */
    private List<T> rows;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ColumnDefDTO> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDefDTO> columns) {
        this.columns = columns;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }
}
