// Stand-in for the host platform: a common (page) dimension of a calculation: dimension, field, and the member it is fixed to.
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

public class CalCommonDim implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimNum;
    private final String fieldNum;
    private final String fieldName;
    private final String entity;
    private CalMember member;

    public CalCommonDim(String dimNum, String fieldNum, String fieldName, String entity, CalMember member) {
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
        this.member = member;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntity() {
        return entity;
    }

    public CalMember getMember() {
        return member;
    }

    public void setMember(CalMember member) {
        this.member = member;
    }
}
