/*
 * Serializable pairing of a metric number with its FieldScope, the element type of IScopeInfo's
 * metric info list. The no-arg constructor leaves both fields null until the setters run.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;

/**
 * 字段区域及过滤设置信息
 */
public class MetricInfo implements Serializable {
    private static final long serialVersionUID = 8760325758262769579L;

    private String number;
    private FieldScope fieldScope;

    public MetricInfo() {
    }
    /**
     * Keeps the given FieldScope reference rather than a copy.
     */
    public MetricInfo(String number, FieldScope fieldScope) {
        this.number = number;
        this.fieldScope = fieldScope;
    }
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FieldScope getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(FieldScope fieldScope) {
        this.fieldScope = fieldScope;
    }
}
