// Stand-in for the host platform: a filter condition of a flow node (JSON bean); condition "variable" means the
// value comes from a run variable.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class SolutionFilterProps implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private String fieldName;
    private String condition;
    private Object value;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
