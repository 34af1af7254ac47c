/*
 * One detail row of a rule task node, bound to the nested entry ruleentry.nodedetail of
 * emr_rule_task_entity. For a container node, RuleTaskFlowNode.of reads nodeData from each row as
 * the id of another node in the same entity.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;

@MetaDataEntity(value = "emr_rule_task_entity", entryNumber = "ruleentry.nodedetail")
public class RuleTaskNodeDetail extends DynamicEntity implements Serializable {
    private static final long serialVersionUID = -3202103561265791498L;

    /**
     * 规则明细数据类型
     */
    @MetaDataField
    private String nodeMetaData;

    /**
     * 明细数据
     */
    @MetaDataField
    private Long nodeData;

    /**
     * 该明细可以配置的附加属性信息
     */
    @MetaDataField(isJson = true)
    private RuleTaskConfig property;

    /**
     * node节点中 引用不同类型来源的类型
     */
    @MetaDataField
    private  String nodeDetailType;


    public String getNodeMetaData() {
        return nodeMetaData;
    }

    public void setNodeMetaData(String nodeMetaData) {
        this.nodeMetaData = nodeMetaData;
    }

    /**
     * For a container node, this must equal the id of some node in the entity's node list. A null
     * or unmatched value makes RuleTaskFlowNode.of fail.
     */
    public Long getNodeData() {
        return nodeData;
    }

    public void setNodeData(Long nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * The field is flagged isJson, so it is handled as JSON content rather than a plain column,
     * and it is returned here as a RuleTaskConfig object.
     */
    public RuleTaskConfig getProperty() {
        return property;
    }

    public void setProperty(RuleTaskConfig property) {
        this.property = property;
    }

    public String getNodeDetailType() {
        return nodeDetailType;
    }

    public void setNodeDetailType(String nodeDetailType) {
        this.nodeDetailType = nodeDetailType;
    }
}
