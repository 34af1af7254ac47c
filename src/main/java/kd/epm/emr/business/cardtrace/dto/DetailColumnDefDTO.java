/*
 * Key and label of one column in the table of DimensionListTabDTO or FieldListTabDTO.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

public class DetailColumnDefDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the column; it stays null until setKey runs.
     */
    private String key;
    private String label;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
