// Stand-in for the host platform: a data scope on a relational business model: dimension filters plus field conditions.
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMFilter;

public class RelationScopeInfo extends ScopeInfo {
    private static final long serialVersionUID = 1L;
    private List<RelationDimensionFilterItem> relationFilters = new ArrayList<>();
    private EPDMFilter joinFilter;

    public List<RelationDimensionFilterItem> getRelationFilters() {
        return relationFilters;
    }

    public EPDMFilter getJoinFilter() {
        return joinFilter;
    }

    @Override
    public EPDMFilter outputEpdmFilter() {
        EPDMFilter result = super.outputEpdmFilter();
        for (RelationDimensionFilterItem item : relationFilters) {
            Object value = "in".equals(item.getCondition()) ? item.getValues().toArray() : item.getValues().get(0);
            EPDMFilter f = new EPDMFilter(item.getName(), item.getCondition(), value);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    @Override
    protected ScopeInfo copy() {
        RelationScopeInfo c = (RelationScopeInfo) super.copy();
        c.relationFilters = new ArrayList<>(relationFilters);
        c.joinFilter = joinFilter;
        return c;
    }

    @Override
    protected ScopeInfo newInstance() {
        return new RelationScopeInfo();
    }
}
