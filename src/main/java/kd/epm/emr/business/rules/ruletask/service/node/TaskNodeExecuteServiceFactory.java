/*
 * Maps a node type string to the shared executor instance for that kind of node, resolving the
 * string through RuleTaskNodeTypeEnum.getByType.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import java.util.Objects;

import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

public class TaskNodeExecuteServiceFactory {
    public static TaskNodeExecuteService create(String type) {
        RuleTaskNodeTypeEnum typeEnum = RuleTaskNodeTypeEnum.getByType(type);
        // If getByType yields null for the string, requireNonNull throws a NullPointerException
        // whose message includes the type.
        Objects.requireNonNull(typeEnum, "type" + type + " is not exist");
        TaskNodeExecuteService service = null;

        switch (typeEnum) {
            case BEGIN:
                service = BeginTaskNodeExecuteService.getInstance();
                break;
            case RULE:
                service = RuleTaskNodeExecuteService.getInstance();
                break;
            case RULE_CATEGORY:
                service = RuleCategoryTaskNodeExecuteService.getInstance();
                break;
            case CONTAINER:
                service = ContainerTaskNodeExecuteService.getInstance();
                break;
            case SUB_TASK:
                service = SubTaskNodeExecuteService.getInstance();
                break;
            case ETL_TASK:
                service = EtlTaskNodeExecuteService.getInstance();
                break;
            case CONDITION:
                service = ConditionTaskNodeExecuteService.getInstance();
                break;
            case END:
                service = EndTaskNodeExecuteService.getInstance();
                break;
            // Enum constants without a case here leave service null, so the caller receives null
            // rather than an exception.
            default:
                break;
        }

        return service;
    }
}
