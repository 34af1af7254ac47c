/*
 * Mutable holder for one association condition. It has a source model field id on one side and, on
 * the other, up to three counterpart field slots, two as Long ids and one as a String. Instances
 * are built with the no-arg or three-argument constructor and completed through setters.
 */
package kd.epm.emr.business.rules.derivationrule.models;

/**
 * 派生关联条件VO
 */
public class DerivationAssociatedConditionVO {

    // 源模型字段
    private Long modelField;
    // 对象_模型字段
    private Long associatedModelField;
    // 对象_基础资料字段
    private Long associatedEmrBaseDataField;
    // 对象_实体自定义字段
    private String associatedEntityObjectField;

    public DerivationAssociatedConditionVO() {
    }

    /**
     * Leaves associatedEntityObjectField null, so that slot is filled only through its setter. Any
     * argument may be null, since every id is a boxed Long.
     */
    public DerivationAssociatedConditionVO(Long modelField, Long associatedModelField, Long associatedEmrBaseDataField) {
        this.modelField = modelField;
        this.associatedModelField = associatedModelField;
        this.associatedEmrBaseDataField = associatedEmrBaseDataField;
    }

    public Long getModelField() {
        return modelField;
    }

    public void setModelField(Long modelField) {
        this.modelField = modelField;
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
