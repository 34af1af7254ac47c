/*
 * Carries paging both ways. The caller sets page and size through the constructor, and total,
 * maxPage and pkId are filled through setters.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;

/**
 * Paging of a data query: requested page and size, the total and page count the query reports, and the session key.
 */
public class AnalysisPageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int currPage;
    private int pageSize;
    private int total;
    /**
     * Stored as given and never computed from total and pageSize here, so whoever sets it must
     * keep the three consistent; for example, total 45 with size 20 gives 3 pages.
     */
    private int maxPage;
    private String pkId;

    /**
     * total and maxPage stay 0 and pkId stays null until their setters run.
     */
    public AnalysisPageInfo(int currPage, int pageSize) {
        this.currPage = currPage;
        this.pageSize = pageSize;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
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

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }
}
