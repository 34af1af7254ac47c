/*
 * Key, label and generation type of one tab in DetailResultDTO's tab list.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

public class TabDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String label;
    /**
     * A free string; DetailResultDTO's targetGenType has the same type, but nothing here ties one
     * to the other.
     */
    private String genType;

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

    public String getGenType() {
        return genType;
    }

    public void setGenType(String genType) {
        this.genType = genType;
    }
}
