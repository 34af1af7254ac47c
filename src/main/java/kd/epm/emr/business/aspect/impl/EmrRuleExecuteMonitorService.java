/*
 * Wraps rule execution. Before rules run, it checks data-flow control and, when business rules are
 * present, checks currency against the model of the first rule. After execution, it runs data
 * monitoring whatever messages came back.
 */
package kd.epm.emr.business.aspect.impl;

import java.util.Map;

import kd.epm.emr.business.allinone.helper.EmrDataMonitorServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.aspect.IEmrRuleExecuteAspectService;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrRuleExecuteMonitorService implements IEmrRuleExecuteAspectService {

    @Override
    public void beforeService(RuleExecuteParameter parameter) {
        //校验数据流控制
        MergeControlServiceHelper.verifyDataFlowControl(parameter);
        //有业务规则时校验币别
        if (CollectionUtils.isNotEmpty(parameter.getBizRules())) {
            // The common execution parameter is read from the args map under a fixed key and cast.
            // Only the first rule's model id is passed on, so the currency check uses that one
            // model for all rules.
            BizRuleExecParam.BizRuleExecCommonParam bizRuleExecParam = (BizRuleExecParam.BizRuleExecCommonParam) parameter.getArgs().get("bizRuleExecCommonParam");
            RuleHelper.checkCurrency(bizRuleExecParam, ((Rules) parameter.getBizRules().get(0)).getModelId().longValue());
        }
    }

    @Override
    public void afterService(RuleExecuteParameter parameter, Map<Long, String> resMsgMap) {
        EmrDataMonitorServiceHelper.dataMonitor(parameter);
    }
}
