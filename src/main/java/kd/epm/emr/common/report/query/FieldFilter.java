/*
 * Plain serializable bean describing a filter on one field: a field key, a sum flag, and three
 * optional lists of values, member scopes and conditions. It holds no logic. Every getter returns
 * the stored reference, so a caller that edits a returned list changes the filter itself. Lists
 * that were never set stay null.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** A filter on one field of a business model: values, member scopes or conditions; sum to sum over it. */
public class FieldFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key of the field the filter applies to. No setter here checks it for null or blank.
     */
    private String field;
    private boolean sum;
    private List<String> values;
    private List<MemberScope> memberScope;
    private List<FieldCondition> conditions;

    public FieldFilter() {
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<MemberScope> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<MemberScope> memberScope) {
        this.memberScope = memberScope;
    }

    public List<FieldCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<FieldCondition> conditions) {
        this.conditions = conditions;
    }
}
