/*
 * Describes one comparison on a field as a mutable bean.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;

/** A condition on a field: compare operator (qcp), value, joined to the previous one by or (else and). */
public class FieldCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qcp;
    /**
     * Typed as Object, so the stored value can be of any type.
     */
    private Object value;
    /**
     * False by default, so a new condition is joined with and.
     */
    private boolean or;

    public FieldCondition() {
    }

    public String getQcp() {
        return qcp;
    }

    public void setQcp(String qcp) {
        this.qcp = qcp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }
}
