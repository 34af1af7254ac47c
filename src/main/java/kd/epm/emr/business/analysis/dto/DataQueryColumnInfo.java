/*
 * Mutable description of one result column, created empty and filled through setters.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;

/**
 * A result column of the data query: field number, display name, position and type (text, decimal or date).
 */
public class DataQueryColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * An int, so a column whose position was never set reads as 0.
     */
    private int seq;
    /**
     * Kept as a free string; nothing here limits it to the three types, so callers must compare
     * the exact text.
     */
    private String type;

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
