// Stand-in for the host platform: a label/value option (e.g. the business model a logic belongs to).
package kd.epm.epbs.business.rules.models;

public class RuleOptionProps implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
