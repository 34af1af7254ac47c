/*
 * Serializable record of a table area's paging state: area id, page size, current page position,
 * total count and whether the area is expanded. Numbers default to zero and the flag to collapsed.
 * No setter checks ranges, so every value is stored as given.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.io.Serializable;

/**
 * @Description 表格分页的时候保存信息
 */
public class TablePageInfo implements Serializable {

    /**
     * Serial version id that Java serialization compares when it reads stored copies.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 标识区域的id
     */
    private Long pageId;

    /**
     * 页容量
     */
    private int pageSize = 0;

    /**
     * 当前页面位置
     */
    private int pageIndex = 0;

    /**
     * 当前页数总数
     */
    private int totalCount = 0;

    /**
     * false:收起 true：展开
     */
    private boolean isExpand = false;

    public TablePageInfo() {
    }

    /**
     * Takes its values in field order; a null page id is accepted.
     */
    public TablePageInfo(Long pageId, int pageSize, int pageIndex, int totalCount, boolean isExpand) {
        this.pageId = pageId;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.totalCount = totalCount;
        this.isExpand = isExpand;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }


    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }
}
