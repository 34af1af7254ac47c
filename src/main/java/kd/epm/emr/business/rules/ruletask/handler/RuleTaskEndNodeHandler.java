/*
 * End-node handler: it inherits all common behaviour and only supplies the END type and the label
 * of its settings page.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

class RuleTaskEndNodeHandler extends AbstractRuleTaskNodeHandler {
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.END;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("结束设置", "RuleExecuteEndNodeHandler_1", "epm-emr-business");
    }
}
