/*
 * Handles the start node, which keeps all of the inherited behaviour and only supplies the BEGIN
 * node type and a localized label.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

/**
 * 开始设置节点处理.
 */
class RuleTaskStartNodeHandler extends AbstractRuleTaskNodeHandler {
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.BEGIN;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("开始设置", "RuleExecuteStartNodeHandler_1",
                "epm-emr-business");
    }
}
