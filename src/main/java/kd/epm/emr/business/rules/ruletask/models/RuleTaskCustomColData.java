/*
 * Immutable pair of a field id and a value for one custom column; both are fixed at construction
 * and may be null.
 */
package kd.epm.emr.business.rules.ruletask.models;

/**
 * @Description 自定义列数据model
 */
public class RuleTaskCustomColData {

    private final Long fieldId;
    private final Object value;

    public RuleTaskCustomColData(Long fieldId, Object value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public Object getValue() {
        return value;
    }
}
