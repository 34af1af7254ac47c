/*
 * Serializable settings for one factor field on a share rule's factor page. They hold the field
 * id, the collection rule correspondence flag, a condition range as a ShareFactorScopeDim, and the
 * id of the matching source dimension field. ShareRuleFactorPageVo keeps a list of these, one per
 * factor field.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;

public class ShareRuleFactorFieldPageVo implements Serializable {

    private static final long serialVersionUID = -1276952895966143536L;

    private Long fieldId;// 因子字段标识

    /**
     * groupAccord is a boxed Boolean, so an unset value reads null and must be checked before
     * unboxing.
     */
    private Boolean groupAccord;// 归集规则对应项

    /**
     * ShareFactorScopeDim extends RuleScopeDim, so serializing an instance with a range set
     * requires that type chain to be serializable.
     */
    private ShareFactorScopeDim condRangeValue;// 因子字段条件范围

    private Long originDimFieldId;// 对应来源维度字段标识

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Boolean getGroupAccord() {
        return groupAccord;
    }

    public void setGroupAccord(Boolean groupAccord) {
        this.groupAccord = groupAccord;
    }

    public ShareFactorScopeDim getCondRangeValue() {
        return condRangeValue;
    }

    public void setCondRangeValue(ShareFactorScopeDim condRangeValue) {
        this.condRangeValue = condRangeValue;
    }

    public Long getOriginDimFieldId() {
        return originDimFieldId;
    }

    public void setOriginDimFieldId(Long originDimFieldId) {
        this.originDimFieldId = originDimFieldId;
    }
}
