/*
 * Label, value and color of one summary figure, all kept as strings.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

public class NumericItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    /**
     * Kept as text, so any separators or units are added before setValue.
     */
    private String value;
    /**
     * A free string; nothing here checks its format.
     */
    private String color;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
