/*
 * Describes both column kinds in one type, and the constructor decides which kind: the boolean
 * overload fills mustInput and leaves dataType null, and the String overload fills dataType and
 * leaves mustInput false.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;

/**
 * A dimension column (with its must-input flag) or a measure column (with its data type code).
 */
public class FieldColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private boolean mustInput;
    private String dataType;

    /**
     * Dimension form; dataType stays null.
     */
    public FieldColumn(String id, String number, String name, boolean mustInput) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.mustInput = mustInput;
    }

    /**
     * Measure form; mustInput stays false here, so a non-null dataType is what marks this form
     * apart from the dimension form.
     */
    public FieldColumn(String id, String number, String name, String dataType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getDataType() {
        return dataType;
    }
}
