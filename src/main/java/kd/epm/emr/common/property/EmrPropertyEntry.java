/*
 * Describes one property that a template or export name rule refers to. A number prefixed with a
 * name-rule group makes the entry a report or fixed-text node rather than a dimension property,
 * and the two flag methods at the end test for that prefix.
 */
package kd.epm.emr.common.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.epbs.common.model.PropertyValueEntry;

/**
 * A member property as used by templates and export name rules: which property (number, name,
 * id for custom ones) of which dimension, through which field. In name rules the number may
 * instead start with a node group: "report..." takes the report's number or name, "fixvalue..."
 * takes the fixed text kept in refField.
 */
public class EmrPropertyEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Group key of the report itself among the file grouping keys. */
    public static final String REPORT_GROUP = FileNameRuleNodeEnum.REPORT.getGroup();

    /**
     * Stays null when the entry comes from the four-argument constructor, which passes null for
     * it.
     */
    private Long id;
    private String name;
    private String number;
    /**
     * No constructor sets this, so it stays 0 until setDseq is called.
     */
    private int dseq;
    private String refDimNumber;
    private String refField;
    /**
     * Starts as an empty list, so the getter does not return null unless null is passed to the
     * setter. The getter hands out this same list, so anything a caller adds lands in this entry.
     */
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>();

    public EmrPropertyEntry() {
    }

    public EmrPropertyEntry(String name, String number, String refDimNumber, String refField) {
        // Delegates with a null id, for properties that have no id of their own.
        this(null, name, number, refDimNumber, refField);
    }

    public EmrPropertyEntry(Long id, String name, String number, String refDimNumber, String refField) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.refDimNumber = refDimNumber;
        this.refField = refField;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getRefDimNumber() {
        return refDimNumber;
    }

    public void setRefDimNumber(String refDimNumber) {
        this.refDimNumber = refDimNumber;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public List<PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }

    public boolean isReportProp() {
        // This is a prefix test, not an equality test. With group "report", both "report" and
        // "reportname" return true. A null number returns false. Because the two groups start
        // differently, this flag and isFixValueProp are never both true.
        return number != null && number.startsWith(FileNameRuleNodeEnum.REPORT.getGroup());
    }

    public boolean isFixValueProp() {
        // Tests the same way against the fixvalue group, so "fixvalue" and "fixvalueabc" both
        // match. A null number gives false.
        return number != null && number.startsWith(FileNameRuleNodeEnum.FIXVALUE.getGroup());
    }
}
