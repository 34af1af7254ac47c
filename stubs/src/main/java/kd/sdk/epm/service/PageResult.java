// Stand-in for the host platform: one page of SDK query data.
package kd.sdk.epm.service;

import java.io.Serializable;

public class PageResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int page;
    private final int pageSize;
    private final long total;
    private final EpmData data;

    public PageResult(int page, int pageSize, long total, EpmData data) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
        this.data = data;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    public EpmData getData() {
        return data;
    }
}
