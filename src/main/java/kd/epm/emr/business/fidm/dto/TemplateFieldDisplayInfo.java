/*
 * Pairs a field id with the member range that applies to it. The range is null until it is set,
 * and the list inside the range may itself be null.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

public class TemplateFieldDisplayInfo implements Serializable {
	
	private static final long serialVersionUID = 5605813241417862495L;
	private Long fieldId;
	
	private MemberRangeInfo memberRangeInfo;

	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public MemberRangeInfo getMemberRangeInfo() {
		return memberRangeInfo;
	}

	public void setMemberRangeInfo(MemberRangeInfo memberRangeInfo) {
		this.memberRangeInfo = memberRangeInfo;
	}
	
}
