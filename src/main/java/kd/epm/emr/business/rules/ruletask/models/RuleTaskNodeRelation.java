/*
 * Binds one row of the flow relation entry to three annotated fields: the source node, the target
 * node and the routing condition.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;

/**
 * 节点关联关系: one row of the flownoderelation entry, an edge from a source node to a target
 * node. The condition is the step result that routes along this edge (empty: the default edge).
 */
@MetaDataEntity(value = "emr_rule_task_entity", entryNumber = "flownoderelation")
public class RuleTaskNodeRelation extends DynamicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id of the node the edge leaves; null until set.
     */
    @MetaDataField
    private Long sourceNode;

    /**
     * Id of the node the edge enters; nothing here checks that it differs from sourceNode.
     */
    @MetaDataField
    private Long targetNode;

    /**
     * Null until set; this class does not compare it with any node result.
     */
    @MetaDataField
    private String condition;

    public Long getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Long sourceNode) {
        this.sourceNode = sourceNode;
    }

    public Long getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(Long targetNode) {
        this.targetNode = targetNode;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
