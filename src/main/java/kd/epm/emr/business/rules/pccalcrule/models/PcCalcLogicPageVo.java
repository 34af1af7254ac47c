/*
 * Serializable value holder for the top-level page parameters, with a list of
 * PcCalcLogicEntiesPageVo entries and an optional PcConvertPathVo. PcCalcRuleModel reads it: its
 * constructor and init use the model id, entity dimension id and field ids, and getPcCalcRoute
 * reads the convert path.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 外币折算页面参数类
 * 
 */
public class PcCalcLogicPageVo implements Serializable {

	private static final long serialVersionUID = -5729852399685435063L;
	/**
	 * PcCalcRuleModel unboxes this into a long biz model id, so a null here throws
	 * NullPointerException there.
	 */
	private Long pcCalcModelId;
	private Long pcEntityDimId;
	/**
	 * PcCalcRuleModel.init iterates this to find the first field whose dimension type is Currency,
	 * so it must not be null.
	 */
	private List<Long> pcConverFieldIds;
	private List<RuleScopeDim> executeCondValue;
	private Integer defaultPrecision;
    private List<PcCalcLogicEntiesPageVo> logicEnties;
	/**
	 * When null, PcCalcRuleModel.getPcCalcRoute returns an empty map and no target currency member
	 * is set.
	 */
	private PcConvertPathVo pcConvertPathVo;

	public Long getPcEntityDimId() {
		return pcEntityDimId;
	}

	public void setPcEntityDimId(Long pcEntityDimId) {
		this.pcEntityDimId = pcEntityDimId;
	}

	public Long getPcCalcModelId() {
		return pcCalcModelId;
	}

	public void setPcCalcModelId(Long pcCalcModelId) {
		this.pcCalcModelId = pcCalcModelId;
	}

	public Integer getDefaultPrecision() {
		return defaultPrecision;
	}

	public void setDefaultPrecision(Integer defaultPrecision) {
		this.defaultPrecision = defaultPrecision;
	}

	public List<PcCalcLogicEntiesPageVo> getLogicEnties() {
		return logicEnties;
	}

    public void setLogicEnties(List<PcCalcLogicEntiesPageVo> logicEnties) {
        this.logicEnties = logicEnties;
    }

	public List<Long> getPcConverFieldIds() {
		return pcConverFieldIds;
	}

	public void setPcConverFieldIds(List<Long> pcConverFieldIds) {
		this.pcConverFieldIds = pcConverFieldIds;
	}

	public List<RuleScopeDim> getExecuteCondValue() {
		return executeCondValue;
	}

	public void setExecuteCondValue(List<RuleScopeDim> executeCondValue) {
		this.executeCondValue = executeCondValue;
	}

	public PcConvertPathVo getPcConvertPathVo() {
		return pcConvertPathVo;
	}

	public void setPcConvertPathVo(PcConvertPathVo pcConvertPathVo) {
		this.pcConvertPathVo = pcConvertPathVo;
	}
}
