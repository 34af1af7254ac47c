// Stand-in for the host platform: SDK: one share factor row (field values and the factor).
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class EmrShareFactorRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> fieldValues;
    private BigDecimal value;

    public Map<String, String> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(Map<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
