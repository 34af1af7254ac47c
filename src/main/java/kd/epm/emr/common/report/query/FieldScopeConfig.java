/*
 * Serializable bean describing how a field is ranged in a view: a sum flag, an integer sum type, a
 * title for the summed row, and a list of conditions. It only stores values. sumType defaults to 0
 * and conditions to null until set. PageDimItem holds one of these as its field range.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** The range of a field in the view: whether and how it is summed, and its conditions. */
public class FieldScopeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean sum;
    private int sumType;
    private String sumTitle;
    private List<FieldCondition> conditions;

    public FieldScopeConfig() {
    }

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public int getSumType() {
        return sumType;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }

    public String getSumTitle() {
        return sumTitle;
    }

    public void setSumTitle(String sumTitle) {
        this.sumTitle = sumTitle;
    }

    public List<FieldCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<FieldCondition> conditions) {
        this.conditions = conditions;
    }
}
