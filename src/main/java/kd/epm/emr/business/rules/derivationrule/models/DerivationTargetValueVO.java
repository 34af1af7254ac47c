/*
 * Mutable holder for one target value entry. It holds a target model field id and up to three
 * counterpart field slots, two as Long ids and one as a String. It has the same shape as
 * DerivationAssociatedConditionVO, with targetModelField in place of modelField.
 */
package kd.epm.emr.business.rules.derivationrule.models;

/**
 * 派生目标值VO
 */
public class DerivationTargetValueVO {

    // 目标模型字段
    private Long targetModelField;
    // 对象_模型字段
    private Long associatedModelField;
    // 对象_基础资料字段
    private Long associatedEmrBaseDataField;
    // 对象_实体自定义字段
    private String associatedEntityObjectField;

    public DerivationTargetValueVO() {
    }

    /**
     * Sets three of the four fields and leaves associatedEntityObjectField null, so the String
     * slot comes only from its setter. Null ids are accepted because all are boxed Longs.
     */
    public DerivationTargetValueVO(Long targetModelField, Long associatedModelField, Long associatedEmrBaseDataField) {
        this.targetModelField = targetModelField;
        this.associatedModelField = associatedModelField;
        this.associatedEmrBaseDataField = associatedEmrBaseDataField;
    }

    public Long getTargetModelField() {
        return targetModelField;
    }

    public void setTargetModelField(Long targetModelField) {
        this.targetModelField = targetModelField;
    }

    public Long getAssociatedModelField() {
        return associatedModelField;
    }

    public void setAssociatedModelField(Long associatedModelField) {
        this.associatedModelField = associatedModelField;
    }

    public Long getAssociatedEmrBaseDataField() {
        return associatedEmrBaseDataField;
    }

    public void setAssociatedEmrBaseDataField(Long associatedEmrBaseDataField) {
        this.associatedEmrBaseDataField = associatedEmrBaseDataField;
    }

    public String getAssociatedEntityObjectField() {
        return associatedEntityObjectField;
    }

    public void setAssociatedEntityObjectField(String associatedEntityObjectField) {
        this.associatedEntityObjectField = associatedEntityObjectField;
    }
}
