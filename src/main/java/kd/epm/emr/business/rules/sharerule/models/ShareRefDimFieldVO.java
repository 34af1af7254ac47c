/*
 * Serializable value holder describing a reference field between business models. It holds the
 * bean id of a business model and the bean id of the referenced one. It also holds the referenced
 * dimension id, the member setting as a string, its member values as a RuleScopeDim, and display
 * text for the field. Plain getters and setters expose each value unchanged.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

public class ShareRefDimFieldVO implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 9119053138322976463L;

    /**
     * All ids here are boxed Longs, so unset ones read as null rather than zero and need a check
     * before unboxing.
     */
    private Long beanId;// BizModel的beanId

    private Long refBeanId;// 关联BizModel的beanId

    private Long refDimensionId;// 关联Dimension的id

    private String refMember;// 关联字段设置维度成员

    /**
     * Serializing an instance with this field set requires RuleScopeDim to be serializable as
     * well.
     */
    private RuleScopeDim refMemberValue;// 关联字段设置维度成员值

    private String refFieldText;// 关联字段信息

    public Long getBeanId() {
        return beanId;
    }

    public void setBeanId(Long beanId) {
        this.beanId = beanId;
    }

    public Long getRefBeanId() {
        return refBeanId;
    }

    public void setRefBeanId(Long refBeanId) {
        this.refBeanId = refBeanId;
    }

    public Long getRefDimensionId() {
        return refDimensionId;
    }

    public void setRefDimensionId(Long refDimensionId) {
        this.refDimensionId = refDimensionId;
    }

    public String getRefMember() {
        return refMember;
    }

    public void setRefMember(String refMember) {
        this.refMember = refMember;
    }

    public RuleScopeDim getRefMemberValue() {
        return refMemberValue;
    }

    public void setRefMemberValue(RuleScopeDim refMemberValue) {
        this.refMemberValue = refMemberValue;
    }

    public String getRefFieldText() {
        return refFieldText;
    }

    public void setRefFieldText(String refFieldText) {
        this.refFieldText = refFieldText;
    }
}
