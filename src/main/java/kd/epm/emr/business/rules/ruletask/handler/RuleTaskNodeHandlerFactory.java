/*
 * Maps each node type to one shared handler instance, filled once when the class loads, and
 * getHandler returns it. The same instance serves every caller, so handlers must not keep per-call
 * state; the handlers shown have no instance fields. Asking for a type with no registered handler
 * throws IllegalArgumentException instead of returning null.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.EnumMap;
import java.util.Map;

import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

public class RuleTaskNodeHandlerFactory {

    /**
     * An EnumMap keyed by the node type enum; the static block registers eight handlers.
     */
    private static final Map<RuleTaskNodeTypeEnum, RuleTaskNodeHandler> builders = new EnumMap<>(RuleTaskNodeTypeEnum.class);

    static {
        builders.put(RuleTaskNodeTypeEnum.BEGIN, new RuleTaskStartNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.END, new RuleTaskEndNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.RULE, new RuleTaskRuleNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.RULE_CATEGORY, new RuleTaskRuleCategoryNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.SUB_TASK, new RuleTaskSubTaskNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.ETL_TASK, new RuleTaskEtlTaskNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.CONTAINER, new RuleTaskContainerNodeHandler());
        builders.put(RuleTaskNodeTypeEnum.CONDITION, new RuleTaskConditionNodeHandler());
    }

    public static RuleTaskNodeHandler getHandler(RuleTaskNodeTypeEnum nodeType) {
        RuleTaskNodeHandler builder = builders.get(nodeType);
        // EnumMap.get returns null both for an unregistered type and for a null argument, so both
        // cases end in this exception.
        if (builder == null) {
            throw new IllegalArgumentException("No builder found for node type: " + nodeType);
        }
        return builder;
    }

}
