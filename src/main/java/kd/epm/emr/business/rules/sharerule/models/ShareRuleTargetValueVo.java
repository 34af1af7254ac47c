/*
 * Serializable value settings for one target. It has two groups of fields: model-member settings
 * (target dimension field id, source and member scope) and import settings (business model id,
 * setting data and setting id). It also holds a list of condition expressions. The accessors only
 * read or replace fields, so every value may be null until set.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 目标值设置Vo
 *
 */
public class ShareRuleTargetValueVo implements Serializable{

    private static final long serialVersionUID = 5642222408930335919L;

    //目标设置-模型成员相关
    // 维度id
    private Long targetDimFieldId;
    private String source;
    private RuleScopeDim memberValueValue;

    //目标设置-导入设置相关
    // 导入模型id
    private Long importSettingBizModelId;
    // 导入设置数据
    private String importSettingValue;
    private Long importSettingId;

    /**
     * Condition expressions attached to this target value. The list is stored and returned as is,
     * so it may be null, and changes made through the getter reach this object.
     */
    private List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList;

    public Long getTargetDimFieldId() {
        return targetDimFieldId;
    }
    public void setTargetDimFieldId(Long targetDimFieldId) {
        this.targetDimFieldId = targetDimFieldId;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public RuleScopeDim getMemberValueValue() {
        return memberValueValue;
    }
    public void setMemberValueValue(RuleScopeDim memberValueValue) {
        this.memberValueValue = memberValueValue;
    }
    public Long getImportSettingBizModelId() {
        return importSettingBizModelId;
    }
    public void setImportSettingBizModelId(Long importSettingBizModelId) {
        this.importSettingBizModelId = importSettingBizModelId;
    }
    public String getImportSettingValue() {
        return importSettingValue;
    }
    public void setImportSettingValue(String importSettingValue) {
        this.importSettingValue = importSettingValue;
    }
    public Long getImportSettingId() {
        return importSettingId;
    }
    public void setImportSettingId(Long importSettingId) {
        this.importSettingId = importSettingId;
    }
    public List<ShareRuleTargetCondtionExpressPageVo> getConditionExpressVoList() {
        return conditionExpressVoList;
    }
    public void setConditionExpressVoList(List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList) {
        this.conditionExpressVoList = conditionExpressVoList;
    }
}
