/*
 * Serializable pair of a source field id and the RuleScopeDim giving the data range taken for that
 * field.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 分摊规则源头数据范围
 */
public class ShareRuleOriginDataRangeVo implements Serializable {

    private static final long serialVersionUID = 8844789026330784553L;

    private Long fieldId;

    /**
     * The range is a RuleScopeDim, which carries members and excepts just as in
     * ShareFactorScopeDim's copy constructor.
     */
    private RuleScopeDim rangeValue;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public RuleScopeDim getRangeValue() {
        return rangeValue;
    }

    public void setRangeValue(RuleScopeDim rangeValue) {
        this.rangeValue = rangeValue;
    }
}
