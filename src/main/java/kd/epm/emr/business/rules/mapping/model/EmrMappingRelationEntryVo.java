/*
 * Describes one field in a mapping combination: the field id, and either a member (id and number)
 * for dimension fields or a raw value for other fields. Lists of these are stored as JSON text in
 * the mapping entry columns and parsed back by the helper.
 */
package kd.epm.emr.business.rules.mapping.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.epm.epbs.common.util.StringUtils;

/**
 * 映射组合以 List<EmrMappingRelationEntryVo>来存，转为文件字段中，根据格式要求拼成一行
 */
public class EmrMappingRelationEntryVo implements Serializable {

    private static final long serialVersionUID = -4237175243975623790L;

    private Long fieldId;

    private Long memberId;

    private String memberNumber;

    /**
     * Held as Object, so after JSON parsing its runtime type depends on the stored JSON.
     */
    private Object value;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    /**
     * Ignored by Jackson so the derived value is not written into the stored JSON as its own
     * property.
     */
    @JsonIgnore
    public Object getMemberOrValue(){
        // A non-blank member number wins, so value is used only for entries without a member.
        if(StringUtils.isNotBlank(memberNumber)){
            return memberNumber;
        }else {
            return value;
        }
    }
}
