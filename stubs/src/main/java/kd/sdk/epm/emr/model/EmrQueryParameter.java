// Stand-in for the host platform: SDK request: query business-model data by filters, one page.
package kd.sdk.epm.emr.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class EmrQueryParameter extends EmrBaseParameter {
    private static final long serialVersionUID = 1L;
    private List<QFilter> filters;
    private int page;
    private PageSize pageSize;

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
    }

    /** Allowed page sizes. */
    public enum PageSize {
        SIZE_100(100), SIZE_500(500), SIZE_1000(1000);

        private final int value;

        PageSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
