/*
 * Serializable holder for one target condition expression. It keeps two lists of scope dimensions,
 * one for the original expression and one for the factor expression, together with a single target
 * member and a field text. It adds no logic: every accessor reads or replaces one field.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 目标配置
 *
 */
public class ShareRuleTargetCondtionExpressPageVo implements Serializable {

    private static final long serialVersionUID = 7012254143818929773L;
    // 原始表达式值
    private List<RuleScopeDim> originConditionValue;
    // 取数表达式值
    private List<RuleScopeDim> factorConditionValue;
    // 成员值
    private RuleScopeDim targetMemberValue;
    // 属性/指标值
    private String targetFieldText;

    public String getTargetFieldText() {
        return targetFieldText;
    }

    public void setTargetFieldText(String targetFieldText) {
        this.targetFieldText = targetFieldText;
    }

    /**
     * Getters return the stored list itself, so changes made by a caller change this object. The
     * value is null until set.
     */
    public List<RuleScopeDim> getOriginConditionValue() {
        return originConditionValue;
    }
    public void setOriginConditionValue(List<RuleScopeDim> originConditionValue) {
        this.originConditionValue = originConditionValue;
    }
    public List<RuleScopeDim> getFactorConditionValue() {
        return factorConditionValue;
    }
    public void setFactorConditionValue(List<RuleScopeDim> factorConditionValue) {
        this.factorConditionValue = factorConditionValue;
    }
    public RuleScopeDim getTargetMemberValue() {
        return targetMemberValue;
    }
    public void setTargetMemberValue(RuleScopeDim targetMemberValue) {
        this.targetMemberValue = targetMemberValue;
    }
}
