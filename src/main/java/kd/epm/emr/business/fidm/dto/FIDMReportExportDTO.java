/*
 * Holds the parameters for a report export: the model, template and report scheme ids, plus two
 * maps from Long keys to member lists, one for records and one for pages. Both maps start out
 * empty; the setters replace them with any map given.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FIDMReportExportDTO implements Serializable {
	
	/**
	 * A fixed id keeps earlier serialized forms readable after compatible field changes.
	 */
	private static final long serialVersionUID = 5306004335431755138L;
	
	private Long modelId;
	
	private Long templateId;
	
	private Long rptSchemeId;
	
	/**
	 * A HashMap gives no defined order over its keys.
	 */
	private Map<Long, List<MemberDisplayInfo>> recordMemberMap = new HashMap<>(1);
	
	private Map<Long, List<MemberDisplayInfo>> pageMemberMap = new HashMap<>(1);

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getRptSchemeId() {
		return rptSchemeId;
	}

	public void setRptSchemeId(Long rptSchemeId) {
		this.rptSchemeId = rptSchemeId;
	}

	public Map<Long, List<MemberDisplayInfo>> getRecordMemberMap() {
		return recordMemberMap;
	}

	public void setRecordMemberMap(Map<Long, List<MemberDisplayInfo>> recordMemberMap) {
		this.recordMemberMap = recordMemberMap;
	}

	public Map<Long, List<MemberDisplayInfo>> getPageMemberMap() {
		return pageMemberMap;
	}

	public void setPageMemberMap(Map<Long, List<MemberDisplayInfo>> pageMemberMap) {
		this.pageMemberMap = pageMemberMap;
	}

}
