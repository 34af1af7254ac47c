/*
 * Serializable bean for one page or view item of a query result. It carries the item's number and
 * name, a sum flag, a referenced dimension, the chosen member as value and valueName, and an
 * optional FieldScopeConfig. All state is set through setters after the no-argument constructor.
 * Nothing ties the fields together, so the caller decides whether value or fieldScope is filled.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;

/** A page or view dimension (or field) of a result: its member (value), or its field range. */
public class PageDimItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private boolean sum;
    private String refDimension;
    private String value;
    private String valueName;
    /**
     * Stays null until setFieldScope is called. The getter returns that same instance, so edits
     * made through it show in this item.
     */
    private FieldScopeConfig fieldScope;

    public PageDimItem() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSum() {
        return sum;
    }

    public void setIsSum(boolean sum) {
        this.sum = sum;
    }

    public String getRefDimension() {
        return refDimension;
    }

    public void setRefDimension(String refDimension) {
        this.refDimension = refDimension;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public FieldScopeConfig getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(FieldScopeConfig fieldScope) {
        this.fieldScope = fieldScope;
    }
}
