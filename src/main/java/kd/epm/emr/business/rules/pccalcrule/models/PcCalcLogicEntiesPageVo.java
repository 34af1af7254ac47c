/*
 * Serializable value holder for one entry of logic settings: scope dimensions, field ids, a rate
 * scheme id, rate and method strings, a precision and a description. It has only plain getters and
 * setters with no checks, so any field may be null, and PcCalcLogicPageVo keeps a list of these
 * entries.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 外币折算页面参数--逻辑集合类
 * 
 */
public class PcCalcLogicEntiesPageVo implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2236603416781948345L;
	private List<RuleScopeDim> pcCalcScopeValue;
	private List<Long> pcCalcFieldIds;
	private Long rateSchemeId;
	private String pcRate;
	private String pcMethod;
	/**
	 * Boxed, so an unset precision stays null rather than zero.
	 */
	private Integer precision;
	private String describe;

    public Long getRateSchemeId() {
		return rateSchemeId;
	}

	public void setRateSchemeId(Long rateSchemeId) {
		this.rateSchemeId = rateSchemeId;
	}


	public String getPcRate() {
		return pcRate;
	}

	public void setPcRate(String pcRate) {
		this.pcRate = pcRate;
	}

	public String getPcMethod() {
		return pcMethod;
	}

	public void setPcMethod(String pcMethod) {
		this.pcMethod = pcMethod;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public List<RuleScopeDim> getPcCalcScopeValue() {
		return pcCalcScopeValue;
	}

	public void setPcCalcScopeValue(List<RuleScopeDim> pcCalcScopeValue) {
		this.pcCalcScopeValue = pcCalcScopeValue;
	}

	public List<Long> getPcCalcFieldIds() {
		return pcCalcFieldIds;
	}

	public void setPcCalcFieldIds(List<Long> pcCalcFieldIds) {
		this.pcCalcFieldIds = pcCalcFieldIds;
	}
}
