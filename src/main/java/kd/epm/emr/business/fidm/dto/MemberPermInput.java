/*
 * Bundles the inputs for a member permission request: the data model, the business model, the
 * dimension field and a list of detail members. The list starts out empty, but its setter can
 * replace it with null.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemberPermInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long modelId; // 数据模型

    private Long bizModelId; // 业务模型

    private Long fieldId; // 维

    private List<MemberDisplayInfo> members = new ArrayList<>(1); // 明细成员列表

	public Long getModelId() {
		return modelId;
	}
	
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
	
	public Long getBizModelId() {
		return bizModelId;
	}
	
	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}
	
	public Long getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}
	
	/**
	 * Returns the stored list itself; adding to it changes this request.
	 */
	public List<MemberDisplayInfo> getMembers() {
		return members;
	}
	
	public void setMembers(List<MemberDisplayInfo> members) {
		this.members = members;
	}
}
