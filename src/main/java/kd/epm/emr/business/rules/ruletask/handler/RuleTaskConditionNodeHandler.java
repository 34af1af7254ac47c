/*
 * Condition-node handler: it keeps every inherited default and only supplies the CONDITION type
 * and the label of its settings page.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

class RuleTaskConditionNodeHandler extends AbstractRuleTaskNodeHandler {
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.CONDITION;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("判断设置", "RuleTaskConditionNodeHandler_1", "epm-emr-business");
    }
}
