// Stand-in for the host platform: a relation-model query: fields, member filters, custom and permission filters.
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMFilter;

public class RdQueryComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private List<String> selects = new ArrayList<>();
    private final Map<String, Object[]> filters = new LinkedHashMap<>();
    private EPDMFilter customFilter;
    private List<EPDMFilter> joinFilter;
    private final Map<String, String> measureFilter = new LinkedHashMap<>();
    private String customWhere;
    private QFilter permQFilter;
    private List<String> distinctFields;
    private boolean report;
    private boolean customSelect;

    public RdQueryComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    public void addFilter(String field, Object[] values) {
        filters.put(field, values);
    }

    /** Field -> allowed values. */
    public Map<String, Object[]> getFilter() {
        return filters;
    }

    public EPDMFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(EPDMFilter customFilter) {
        this.customFilter = customFilter;
    }

    /** Joins to another model's rows ("cubeA.x = cubeB.y"); the stand-in query does not apply them. */
    public void setJoinFilter(List<EPDMFilter> joinFilter) {
        this.joinFilter = joinFilter;
    }

    public void setJoinFilter(EPDMFilter joinFilter) {
        this.joinFilter = joinFilter == null ? null : java.util.Collections.singletonList(joinFilter);
    }

    public boolean isJoinFilterEmpty() {
        return joinFilter == null || joinFilter.isEmpty();
    }

    /** Measure -> condition on it. */
    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    /** An extra condition as an expression over the row's fields, e.g. "fmoney > 0 AND fqty < 5". */
    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }

    public void setPermQFilter(QFilter permQFilter) {
        this.permQFilter = permQFilter;
    }

    public List<String> getDistinctFields() {
        return distinctFields;
    }

    public void setDistinctFields(List<String> distinctFields) {
        this.distinctFields = distinctFields;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public void setCustomSelect(boolean customSelect) {
        this.customSelect = customSelect;
    }

    /** All conditions of the query as QFilters (member filters, custom, join and permission filters). */
    public List<QFilter> toQFilters() {
        List<QFilter> out = new ArrayList<>();
        filters.forEach((k, v) -> out.add(new QFilter(k, "in", Arrays.asList(v))));
        if (customFilter != null) {
            out.add(customFilter.toQFilter(false));
        }
        if (permQFilter != null) {
            out.add(permQFilter);
        }
        return out;
    }

    @Override
    public String toString() {
        return "{model:" + modelId + ", bizModel:" + bizModelId + ", selects:" + selects + ", filters:" + toQFilters() + "}";
    }
}
