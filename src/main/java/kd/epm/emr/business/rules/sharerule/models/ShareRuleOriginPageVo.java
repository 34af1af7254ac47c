/*
 * Serializable source-page settings of a share rule: the source model and measures, an adjustment
 * coefficient, data ranges, a referenced model with its join conditions, and the storage setting
 * for reversing entries, all reached through plain accessors.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 源页签实体
 */
public class ShareRuleOriginPageVo implements Serializable {

    private static final long serialVersionUID = 1L;
    //源模型id
    private Long bizModelId;
    //源度量
    private String field;
    //源度量 多选
    private List<Long> fieldIdList;
    //调节系数
    private String customNumber;
    //数据范围
    private List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList;
    //被关联模型id
    private Long refBizModelId;
    //关联条件
    private List<ShareRefDimFieldVO> refConditionValue;
    //源冲销存储设置
    private List<RuleScopeDim> reverStorageValue;

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * A single measure held as a string beside fieldIdList; nothing here keeps the two consistent.
     */
    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<Long> getFieldIdList() {
        return fieldIdList;
    }

    public void setFieldIdList(List<Long> fieldIdList) {
        this.fieldIdList = fieldIdList;
    }

    /**
     * The coefficient is kept as a string, so parsing it is left to the reader.
     */
    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public List<ShareRuleOriginDataRangeVo> getShareRuleDataRangeVoList() {
        return shareRuleDataRangeVoList;
    }

    public void setShareRuleDataRangeVoList(List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList) {
        this.shareRuleDataRangeVoList = shareRuleDataRangeVoList;
    }

    public Long getRefBizModelId() {
        return refBizModelId;
    }

    public void setRefBizModelId(Long refBizModelId) {
        this.refBizModelId = refBizModelId;
    }

    /**
     * Like the other lists here, held by reference and null until set.
     */
    public List<ShareRefDimFieldVO> getRefConditionValue() {
        return refConditionValue;
    }

    public void setRefConditionValue(List<ShareRefDimFieldVO> refConditionValue) {
        this.refConditionValue = refConditionValue;
    }

    public List<RuleScopeDim> getReverStorageValue() {
        return reverStorageValue;
    }

    public void setReverStorageValue(List<RuleScopeDim> reverStorageValue) {
        this.reverStorageValue = reverStorageValue;
    }
}
