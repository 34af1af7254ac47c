// Stand-in for the host platform: a data scope of a rule script: model, business model and dimension member filters.
package kd.epm.epbs.business.rules.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMFilter;

public class ScopeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long modelId;
    private long bizmodelId;
    private List<DimensionFilterItem> filters = new ArrayList<>();

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizmodelId() {
        return bizmodelId;
    }

    public void setBizmodelId(long bizmodelId) {
        this.bizmodelId = bizmodelId;
    }

    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }

    /** Reads "Dim@Member" items separated by "," or "&"; members of the same dimension are merged. */
    public void parserScopeExpr(long modelId, String expression) {
        this.modelId = modelId;
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        Map<String, List<String>> byDim = new LinkedHashMap<>();
        for (String token : expression.split("[,&]")) {
            String t = token.trim().replace("\"", "").replace("'", "");
            int at = t.indexOf('@');
            if (at <= 0 || at == t.length() - 1) {
                continue;
            }
            byDim.computeIfAbsent(t.substring(0, at).trim(), k -> new ArrayList<>()).add(t.substring(at + 1).trim());
        }
        byDim.forEach((dim, members) -> filters.add(new DimensionFilterItem(dim, members)));
    }

    /** This scope, completed with the context's filters on the dimensions it does not name. */
    public ScopeInfo mergeReduce(ScopeInfo context) {
        ScopeInfo merged = copy();
        if (context != null) {
            for (DimensionFilterItem item : context.getFilters()) {
                if (findFilter(item.getName()) == null) {
                    merged.filters.add(item);
                }
            }
            if (merged.modelId == 0L) {
                merged.modelId = context.modelId;
            }
        }
        return merged;
    }

    /** This scope within the run's context (see mergeReduce). */
    public ScopeInfo scope(ScopeInfo context) {
        return mergeReduce(context);
    }

    /** The scope as written in the script, without the run's context members. */
    public Object scopeIgnoreContext(Object[] args) {
        return this;
    }

    public EPDMFilter outputEpdmFilter() {
        EPDMFilter result = null;
        for (DimensionFilterItem item : filters) {
            EPDMFilter f = new EPDMFilter(item.getName(), "in", item.getValues().toArray());
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter getQFilter() {
        QFilter result = null;
        for (DimensionFilterItem item : filters) {
            QFilter f = new QFilter(item.getName(), "in", item.getValues());
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    protected DimensionFilterItem findFilter(String name) {
        for (DimensionFilterItem item : filters) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    protected ScopeInfo copy() {
        ScopeInfo c = newInstance();
        c.modelId = modelId;
        c.bizmodelId = bizmodelId;
        c.filters = new ArrayList<>(filters);
        return c;
    }

    protected ScopeInfo newInstance() {
        return new ScopeInfo();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DimensionFilterItem item : filters) {
            sb.append(sb.length() == 0 ? "" : "&").append(item.getName()).append('@').append(item.getValues());
        }
        return sb.toString();
    }
}
