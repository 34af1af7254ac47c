// Stand-in for the host platform: SDK request: delete business-model data by filters.
package kd.sdk.epm.emr.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class EmrDeleteParameter extends EmrBaseParameter {
    private static final long serialVersionUID = 1L;
    private List<QFilter> filters;

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

}
