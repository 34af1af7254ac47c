// Stand-in for the host platform: filters of a calculation-configuration rule on a business model (variables and inter-period fields resolved).
package kd.epm.epbs.business.rules.support;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.integratedmode.FilterConverterService;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;

public class EmrConfigRuleFilterService {
    public static QFilter convertToQFilter(List<SolutionFilterProps> filters, Map<String, Object> variables, long bizModelId) {
        return FilterConverterService.convertToQFilter(filters, variables);
    }
}
