/*
 * Describes a query against one business model as a mutable bean. Its fields are empty until they
 * are set.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** What to query from one business model of a report: measures, filters, and the top rows to return (0 for all). */
public class BizModelQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizModel;
    /**
     * Null until set; the getter returns the list that was passed in, not a copy.
     */
    private List<String> measures;
    /**
     * Null until set, like measures.
     */
    private List<FieldFilter> filters;
    /**
     * An int field, so a new parameter has top 0 and returns all rows unless setTop is called.
     */
    private int top;

    public BizModelQueryParam() {
    }

    public String getBizModel() {
        return bizModel;
    }

    public void setBizModel(String bizModel) {
        this.bizModel = bizModel;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<FieldFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<FieldFilter> filters) {
        this.filters = filters;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
