/*
 * Builds the execution tree of a rule task. The factory method of wraps one RuleTaskNode and
 * copies the entity's model, domain, id and parameter list into the wrapper. For a container-type
 * node, it recursively builds a child for each detail row. The private constructor makes of the
 * only way to create instances.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;

public class RuleTaskFlowNode {

    private RuleTaskNode ruleTaskNode;
    private List<RuleTaskParam> ruleTaskParam;

    /**
     * 容器节点
     */
    private List<RuleTaskFlowNode> containerNodes;
    private Long model;

    private Long domain;
    private Long taskId;

    /**
     * Private, so every instance gets its task-level values from of.
     */
    private RuleTaskFlowNode(){

    }

    /**
     * Example: container node A has details with nodeData 11 and 12. The method maps every node of
     * the entity by id, then adds of(node 11) and of(node 12) to A's containerNodes in detail
     * order. If node 12 is itself a container, its own details are expanded the same way. The
     * entity's node list must be non-null with unique ids, or toMap throws IllegalStateException.
     * An unknown nodeData yields null, and the recursive call then fails on getNodeType. Details
     * must not reference each other in a cycle, or the recursion never ends.
     */
    public static RuleTaskFlowNode of(RuleTaskNode ruleTaskNode, RuleTaskEntity ruleTaskEntity){
        RuleTaskFlowNode ruleTaskFlowNode=new RuleTaskFlowNode();
        ruleTaskFlowNode.setRuleTaskNode(ruleTaskNode);
        ruleTaskFlowNode.setModel(ruleTaskEntity.getModel());
        ruleTaskFlowNode.setDomain(ruleTaskEntity.getDomain());
        ruleTaskFlowNode.setRuleTaskParam(ruleTaskEntity.getRuleTaskParamList());
        ruleTaskFlowNode.setTaskId(ruleTaskEntity.getId());
        // Putting the constant first means a node with a null type is treated as a plain node,
        // with containerNodes left null, instead of throwing.
        if(RuleTaskNodeTypeEnum.CONTAINER.getType().equals(ruleTaskNode.getNodeType())){
            ruleTaskFlowNode.setContainerNodes(new ArrayList<>());
            Map<Long, RuleTaskNode> ruleTaskNodeMap=ruleTaskEntity
                    .getRuleTaskNodeList().stream().collect(Collectors.toMap(RuleTaskNode::getId,node->node));

            ruleTaskNode.getDetail().forEach(detail->{
                ruleTaskFlowNode.getContainerNodes().add(of(ruleTaskNodeMap.get(detail.getNodeData()),ruleTaskEntity));
            });
        }
        return ruleTaskFlowNode;
    }

    public RuleTaskNode getRuleTaskNode() {
        return ruleTaskNode;
    }

    public void setRuleTaskNode(RuleTaskNode ruleTaskNode) {
        this.ruleTaskNode = ruleTaskNode;
    }

    public List<RuleTaskParam> getRuleTaskParam() {
        return ruleTaskParam;
    }

    public void setRuleTaskParam(List<RuleTaskParam> ruleTaskParam) {
        this.ruleTaskParam = ruleTaskParam;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }

    public List<RuleTaskFlowNode> getContainerNodes() {
        return containerNodes;
    }

    public void setContainerNodes(List<RuleTaskFlowNode> containerNodes) {
        this.containerNodes = containerNodes;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
