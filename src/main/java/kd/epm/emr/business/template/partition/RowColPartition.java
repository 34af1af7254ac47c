/*
 * Default row-and-column partition, keeping scope infos in a list that can be replaced wholesale
 * or grown one entry at a time.
 */
package kd.epm.emr.business.template.partition;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.areasetting.IScopeInfo;

/**
 * 行列分区
 *
 */
public class RowColPartition implements IRowColPartition {

    /**
     * Starts empty so addOneRowColScopeInfo works before any setter call; the getter hands out
     * this list itself, not a copy.
     */
    private List<IScopeInfo> scopeInfos = new ArrayList<>();

    @Override
    public List<IScopeInfo> getRowColScopeInfos() {
        return this.scopeInfos;
    }

    @Override
    public void setRowColScopeInfos(final List<IScopeInfo> scopeInfos) {
        this.scopeInfos = scopeInfos;
    }

    public void addOneRowColScopeInfo(final IScopeInfo scopeInfo) {
        this.scopeInfos.add(scopeInfo);
    }

}
