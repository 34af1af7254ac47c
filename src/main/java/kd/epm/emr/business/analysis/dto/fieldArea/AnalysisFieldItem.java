/*
 * Holds one template field's id, number, name and two flags, required and dimension, as a
 * serializable value passed between field-area code; both flags default to false and every
 * property has a plain getter and setter.
 */
package kd.epm.emr.business.analysis.dto.fieldArea;

import java.io.Serializable;

public class AnalysisFieldItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fieldId;// 模版字段id
    private String fieldNumber;// 模版字段标识
    private String fieldName;// 模版字段名称
    private boolean isMust=false;// 当前字段是否是必填
    private boolean isDim=false;// 当前字段是否是维度

    public AnalysisFieldItem(){}
    /**
     * Leaves fieldName null, so use the five-argument constructor or setFieldName when a display
     * name is needed.
     */
    public AnalysisFieldItem(Long fieldId, String fieldNumber, boolean isMust, boolean isDim) {
        this.fieldId = fieldId;
        this.fieldNumber = fieldNumber;
        this.isMust = isMust;
        this.isDim = isDim;
    }

    public AnalysisFieldItem(Long fieldId, String fieldNumber, String fieldName,boolean isMust, boolean isDim) {
        this.fieldId = fieldId;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.isMust = isMust;
        this.isDim = isDim;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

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

    public boolean isMust() {
        return isMust;
    }

    /**
     * The boolean accessors are named isMust/setMust and isDim/setDim, so JavaBeans-style tooling
     * sees properties must and dim rather than isMust and isDim.
     */
    public void setMust(boolean must) {
        isMust = must;
    }

    public boolean isDim() {
        return isDim;
    }

    public void setDim(boolean dim) {
        isDim = dim;
    }

}
