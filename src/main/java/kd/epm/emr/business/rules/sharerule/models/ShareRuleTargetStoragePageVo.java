/*
 * Serializable description of one target storage row. It holds the target field id, its value
 * settings, a list of condition expressions and a system flag, with plain accessors only.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

public class ShareRuleTargetStoragePageVo implements Serializable{

    private static final long serialVersionUID = -4503415889925015301L;
    private Long fieldId;
    private ShareRuleTargetValueVo memberValueValue;
    private List<ShareRuleTargetCondtionExpressPageVo> condExpressValue;
    /**
     * Boxed Boolean, so getSystem returns null rather than false until it is set.
     */
    private Boolean isSystem;

    public Long getFieldId() {
        return fieldId;
    }
    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }
    public ShareRuleTargetValueVo getMemberValueValue() {
        return memberValueValue;
    }
    public void setMemberValueValue(ShareRuleTargetValueVo memberValueValue) {
        this.memberValueValue = memberValueValue;
    }
    /**
     * Marked deprecated. ShareRuleTargetValueVo holds its own list of condition expressions of the
     * same type.
     */
    @Deprecated
    public List<ShareRuleTargetCondtionExpressPageVo> getCondExpressValue() {
        return condExpressValue;
    }
    public void setCondExpressValue(List<ShareRuleTargetCondtionExpressPageVo> condExpressValue) {
        this.condExpressValue = condExpressValue;
    }
    public Boolean getSystem() {
        return isSystem;
    }
    public void setSystem(Boolean system) {
        isSystem = system;
    }
}
