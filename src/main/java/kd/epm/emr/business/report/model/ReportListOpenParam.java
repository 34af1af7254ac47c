/*
 * Carries the ids needed to open a report list: model, scheme, template, entity and entity view,
 * plus a map from dimension to member id. SerializationUtils converts an instance to JSON and
 * back, so toString and fromJson form a pair.
 */
package kd.epm.emr.business.report.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ReportListOpenParam implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REPORT_LIST_OPEN_PARAM = "report_list_open_param";
	
	private Long modelId;
	
	private Long schemeId;
	
	private Long templateActiveId;
	
	private Long entityActiveId;
	
	private Long entityViewId;
	
	/**
	 * Empty by default; the three-argument constructor replaces it with the caller's map.
	 */
	private Map<String,Long> dimMemIdMap = new HashMap<>(16);
	
	public ReportListOpenParam() {}
	
	/**
	 * Leaves the template, entity and entity view ids null.
	 */
	public ReportListOpenParam(Long modelId,Long schemeId) {
		this.modelId = modelId;
		this.schemeId = schemeId;
	}
	
	public ReportListOpenParam(Long modelId,Long schemeId,Map<String,Long> dimMemIdMap) {
		this.modelId = modelId;
		this.schemeId = schemeId;
		this.dimMemIdMap = dimMemIdMap;
	}
	
	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Long getTemplateActiveId() {
		return templateActiveId;
	}

	public void setTemplateActiveId(Long templateActiveId) {
		this.templateActiveId = templateActiveId;
	}

	public Long getEntityActiveId() {
		return entityActiveId;
	}

	public void setEntityActiveId(Long entityActiveId) {
		this.entityActiveId = entityActiveId;
	}

	public Long getEntityViewId() {
		return entityViewId;
	}

	public void setEntityViewId(Long entityViewId) {
		this.entityViewId = entityViewId;
	}

	public Map<String, Long> getDimMemIdMap() {
		return dimMemIdMap;
	}

	public void setDimMemIdMap(Map<String, Long> dimMemIdMap) {
		this.dimMemIdMap = dimMemIdMap;
	}

	@Override
	public String toString() {
		// Produces the JSON text that fromJson reads back.
		return SerializationUtils.toJsonString(this);
	}
	
	/**
	 * Returns null for null input, and also when parsing throws any exception, so callers must
	 * check for null rather than catch errors.
	 */
	public static ReportListOpenParam fromJson(String json) {
		try {
			return json == null? null : (ReportListOpenParam)SerializationUtils.fromJsonString(json, ReportListOpenParam.class);
		} catch(Exception ex) {
			return null;
		}
	}
}
