/*
 * Wraps either a MutilHeadVo or a field value, together with a field number, a separate source
 * value, and metric and page flags. getMsv prefers the wrapped member's text; all other methods
 * are plain accessors.
 */
package kd.epm.emr.common.spread.sheet;

/** A field value (or metric) shown in a header of a relation (detail) table. */
public class RelationHeadVo implements IHeadVo {

    private static final long serialVersionUID = 1L;

    private MutilHeadVo dimMember;
    private String fieldNumber;
    /**
     * Both this field and sourceVal are typed Object, so for the head to serialize they must hold
     * serializable values.
     */
    private Object fieldVal;
    private Object sourceVal;
    private boolean metric;
    private boolean page;

    public RelationHeadVo() {
    }

    public MutilHeadVo getDimMember() {
        return dimMember;
    }

    public void setDimMember(MutilHeadVo dimMember) {
        this.dimMember = dimMember;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Object getFieldVal() {
        return fieldVal;
    }

    public void setFieldVal(Object fieldVal) {
        this.fieldVal = fieldVal;
    }

    public Object getSourceVal() {
        return sourceVal;
    }

    public void setSourceVal(Object sourceVal) {
        this.sourceVal = sourceVal;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    /** The member's text, or else the field value's. */
    public String getMsv() {
        // A set member always wins, even when its own text is null. Without a member, a fieldVal
        // of 12 gives "12", and a null fieldVal gives null.
        if (dimMember != null) {
            return dimMember.getMsv();
        }
        return fieldVal == null ? null : fieldVal.toString();
    }
}
