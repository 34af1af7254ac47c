/*
 * Options that narrow scope resolution: a view id for filtering by multi-version properties, and
 * an org-structure parameter used to filter entity members by version.
 */
package kd.epm.emr.business.adjust.model.scope;

import kd.epm.emr.business.model.dimension.FilterOrgStructParam;

public class FilterCondition {

    /**
     * 根据多版本属性进行过滤的视图ID
     */
    private long viewId;

    /**
     * When null, entity members are not filtered by version.
     */
    private FilterOrgStructParam orgStructParam;

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public FilterOrgStructParam getOrgStructParam() {
        return orgStructParam;
    }

    public void setOrgStructParam(FilterOrgStructParam orgStructParam) {
        this.orgStructParam = orgStructParam;
    }
}
