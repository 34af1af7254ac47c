/*
 * Declares dimension derivation over stored data-model rows, exposed through the shared INSTANCE.
 * That instance applies each row's first matching rule filter and returns the written ids grouped
 * per column and value.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.rules.derivationrule.models.EPDMDimDerivationRule;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface DimDerivationService {


	DimDerivationService INSTANCE = new DimDerivationServiceImpl();


	/**
	 * @param scopeFilter 范围filter
	 * @param ruleFilters 匹配规则
	 * @param params otherParameters
	 * @return data
	 */
	EPDMDataResponse<List<Map<String, Object>>> derivationForRDS(EPDMDimDerivationRule scopeFilter, List<EPDMRuleFilter> ruleFilters, Map<String, Object> params);


}
