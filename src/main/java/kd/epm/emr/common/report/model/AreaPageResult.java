/*
 * Holds paging state for one floating area and derives page count, first-row index and whether
 * paging is needed. The area id is fixed at construction, while size, total and current page are
 * replaced together through updateProperty.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;

/** Paging state of one floating (list) area: page size, total rows and current page. */
public class AreaPageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is final because it identifies the area; MultiAreaPageResult stores the object under
     * this id.
     */
    private final String areaId;
    private String areaName;
    private int pageSize;
    private int totalRecords;
    private int currentPage;
    /** Not yet shown with paging (first load). */
    private boolean notExit = true;
    /**
     * Only stored and read here; it defaults to false.
     */
    private boolean needCacheData;

    public AreaPageResult(int pageSize, int totalRecords, int currentPage, String areaId) {
        this.pageSize = pageSize;
        this.totalRecords = totalRecords;
        this.currentPage = currentPage;
        this.areaId = areaId;
    }

    /**
     * Changes only the three numbers. The area id, name and both flags are kept.
     */
    public void updateProperty(int pageSize, int totalRecords, int currentPage) {
        this.pageSize = pageSize;
        this.totalRecords = totalRecords;
        this.currentPage = currentPage;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    /** At least 1. */
    public int getTotalPages() {
        // A size or total of zero or less still reports one page, so an empty area shows as page 1
        // of 1.
        if (pageSize <= 0 || totalRecords <= 0) {
            return 1;
        }
        // This is ceiling division. For example, 1001 rows at 500 per page gives (1001 + 499) /
        // 500 = 3.
        return (totalRecords + pageSize - 1) / pageSize;
    }

    /** Index of the first row of the current page, -1 when there is no valid page. */
    public int getStartIndex() {
        // Pages count from 1, so a current page of 0 has no start index.
        if (pageSize <= 0 || currentPage < 1) {
            return -1;
        }
        // The index is zero-based. Page 3 at 500 per page starts at row 1000. Nothing checks the
        // page against getTotalPages.
        return (currentPage - 1) * pageSize;
    }

    /** The area's rows span more than one page. */
    public boolean isExitPage() {
        // Exactly one full page does not count. With 500 per page, 500 rows gives false and 501
        // gives true.
        return pageSize > 0 && totalRecords > pageSize;
    }

    public boolean isNotExit() {
        return notExit;
    }

    public void setNotExit(boolean notExit) {
        this.notExit = notExit;
    }

    public boolean isNeedCacheData() {
        return needCacheData;
    }

    public void setNeedCacheData(boolean needCacheData) {
        this.needCacheData = needCacheData;
    }
}
