/*
 * Serializable carrier for an adjustment document's context: ids of the model, business model,
 * process, scene, fiscal year, period, entity dimension, owning org and scheme, plus the source
 * form page and a map of common dimension members. It can be built empty and filled through
 * setters, or copied from an AdjustManualModel. processId, fyId, entityDimId and belongOrgId have
 * getters only, so only the model constructor sets them.
 */
package kd.epm.emr.business.adjust.model.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.model.AdjustManualModel;

public class AdjustParam implements Serializable {

	private static final long serialVersionUID = 7663653552181529171L;

	private long id;

	private long modelId;

	private long bizModelId;

	private long processId;

	private long sceneId;

	private long fyId;

	private long periodId;

	private long entityDimId;

	private long belongOrgId;

	private long schemeId;

	private long reportTemplateId;

	private String sourceFormPage;

	/**
	 * Keyed by Long ids; the getter returns this same instance, so any changes a caller makes to
	 * it are seen by this object.
	 */
	private Map<Long, Object> commonDimMemMap = new HashMap<>(16);

	public AdjustParam() {}

	/**
	 * schemeId and sourceFormPage are not copied here and stay 0 and null. The scene comes from
	 * getScenarioId, the fiscal year from getYearId and the owning org from getBelongSubject.
	 */
	public AdjustParam(AdjustManualModel adjustManualModel) {
		this.id = adjustManualModel.getId();
		this.modelId = adjustManualModel.getModelId();
		this.bizModelId = adjustManualModel.getBizModelId();
		this.processId = adjustManualModel.getProcessId();
		this.sceneId = adjustManualModel.getScenarioId();
		this.fyId = adjustManualModel.getYearId();
		this.periodId = adjustManualModel.getPeriodId();
		this.entityDimId = adjustManualModel.getEntityDimId();
		this.belongOrgId = adjustManualModel.getBelongSubject();
		// putAll copies the mappings into this object's own map, so entries added to the page
		// layout's map afterwards do not appear here, though the value objects themselves are
		// shared.
		this.commonDimMemMap.putAll(adjustManualModel.getRunningTimePageLayout().getCommonDimMemMap());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProcessId() {
		return processId;
	}

	public long getSceneId() {
		return sceneId;
	}

	public void setSceneId(long sceneId) {
		this.sceneId = sceneId;
	}

	public long getFyId() {
		return fyId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getEntityDimId() {
		return entityDimId;
	}

	public long getBelongOrgId() {
		return belongOrgId;
	}

	public long getModelId() {
		return modelId;
	}
	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
	public long getBizModelId() {
		return bizModelId;
	}
	public void setBizModelId(long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(final long schemeId) {
		this.schemeId = schemeId;
	}

	public final Map<Long, Object> getCommonDimMemMap() {
		return commonDimMemMap;
	}


	public String getSourceFormPage() {
		return sourceFormPage;
	}

	public void setSourceFormPage(String sourceFormPage) {
		this.sourceFormPage = sourceFormPage;
	}
}
