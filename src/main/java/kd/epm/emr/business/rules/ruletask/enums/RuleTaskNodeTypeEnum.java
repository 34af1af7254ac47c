/*
 * Defines the node kinds of a rule task, each with a string code, a localized label, a default
 * number and, for some kinds, a metadata entity name. getByType maps a stored code to its constant
 * and throws a business exception instead of returning null. ALLNODETYPE_SET collects every code
 * for quick membership checks.
 */
package kd.epm.emr.business.rules.ruletask.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum RuleTaskNodeTypeEnum {

    BEGIN("A", new MultiLangEnumBridge("开始", "RuleTaskNodeTypeEnum_1",  "epm-emr-business"),"StartNode"),
    RULE("1", new MultiLangEnumBridge("业务规则", "RuleTaskNodeTypeEnum_2",  "epm-emr-business"),"BusinessRule","emr_rule_entity"),
    RULE_CATEGORY("2",new MultiLangEnumBridge("规则分类", "RuleTaskNodeTypeEnum_3",  "epm-emr-business"),"RuleCategory","emr_rule_category"),
    ETL_TASK("3",new MultiLangEnumBridge("数据采集", "RuleTaskNodeTypeEnum_4",  "epm-emr-business"),"DataCollection"),
    SUB_TASK("4",new MultiLangEnumBridge("子任务", "RuleTaskNodeTypeEnum_5",  "epm-emr-business"),"Subtask","emr_rule_task_entity"),
    CONTAINER("5",new MultiLangEnumBridge("并行容器", "RuleTaskNodeTypeEnum_6",  "epm-emr-business"),"Parallel"),
    CONDITION("6",new MultiLangEnumBridge("判断节点", "RuleTaskNodeTypeEnum_7",  "epm-emr-business"),"Condition"),
    END("Z",new MultiLangEnumBridge("结束", "RuleTaskNodeTypeEnum_8",  "epm-emr-business"),"EndNode");

    private final String type;
    private final MultiLangEnumBridge multiLangEnumBridge;
    private String defNumber;

    /**
     * Set only by the four-argument constructor, so it stays null for BEGIN, ETL_TASK, CONTAINER,
     * CONDITION and END.
     */
    private String metaData;


    /**
     * A static field in an enum initializes after all constants exist, so values() here already
     * returns all eight; the set holds A, 1 to 6, and Z.
     */
    public static final Set<String> ALLNODETYPE_SET = Arrays.stream(RuleTaskNodeTypeEnum.values()).map(RuleTaskNodeTypeEnum::getType).collect(Collectors.toSet());

    RuleTaskNodeTypeEnum(String type,MultiLangEnumBridge multiLangEnumBridge,String defNumber) {
        this.type = type;
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.defNumber = defNumber;
    }

    RuleTaskNodeTypeEnum(String type,MultiLangEnumBridge multiLangEnumBridge,String defNumber,String metaData) {
        this.type = type;
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.defNumber = defNumber;
        this.metaData = metaData;
    }

    public String getType() {
        return type;
    }


    public String getMetaData() {
        return metaData;
    }

    public String getDefNumber() {
        return defNumber;
    }

    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }

    /**
     * A null or unknown code, for example 7, finds no match and raises KDBizException with a
     * localized unsupported-type message.
     */
    public static RuleTaskNodeTypeEnum getByType(String type) {
        for (RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum : RuleTaskNodeTypeEnum.values()) {
            if (ruleTaskNodeTypeEnum.getType().equals(type)) {
                return ruleTaskNodeTypeEnum;
            }
        }
        throw new KDBizException(ResManager.loadKDString("当前节点类型不支持", "RuleTaskNodeTypeEnum_9", "epm-emr-business"));
    }
}
