/*
 * Carries the arguments for a report list query: a model id, a template id, an optional list of
 * template ids to limit by, and a hide flag. It can only be built through one of three
 * constructors, each of which fills one more field. No serialVersionUID is declared, so the JVM
 * derives one from the class shape.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FIDMMyReportListInput implements Serializable {
	
	private Long dmModelId;
	
	private Long templateId;
	
	private List<Long> limitTemplateIds = new ArrayList<>(1);
	
	private boolean isHideModel = false;
	
	/**
	 * Leaves limitTemplateIds as its empty default list and isHideModel as false.
	 */
	public FIDMMyReportListInput(Long dmModelId, Long templateId) {
		this.dmModelId = dmModelId;
		this.templateId = templateId;
	}
	
	/**
	 * Replaces the default empty list with the argument as given, so passing null leaves the field
	 * null.
	 */
	public FIDMMyReportListInput(Long dmModelId, Long templateId, List<Long> limitTemplateIds) {
		this.dmModelId = dmModelId;
		this.templateId = templateId;
		this.limitTemplateIds = limitTemplateIds;
	}
	
	public FIDMMyReportListInput(Long dmModelId, Long templateId, List<Long> limitTemplateIds, boolean isHideModel) {
        this.dmModelId = dmModelId;
        this.templateId = templateId;
        this.limitTemplateIds = limitTemplateIds;
        this.isHideModel = isHideModel;
    }

	public Long getDmModelId() {
		return dmModelId;
	}

	public void setDmModelId(Long dmModelId) {
		this.dmModelId = dmModelId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public List<Long> getLimitTemplateIds() {
		return limitTemplateIds;
	}

	public void setLimitTemplateIds(List<Long> limitTemplateIds) {
		this.limitTemplateIds = limitTemplateIds;
	}

	public boolean isHideModel() {
		return isHideModel;
	}

	/**
	 * Because of the getter isHideModel and this setter name, bean tools see the property as
	 * "hideModel".
	 */
	public void setHideModel(boolean isHideModel) {
		this.isHideModel = isHideModel;
	}	
}
