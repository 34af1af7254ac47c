/*
 * Holds one rule task: header values, plus four child lists for nodes, node relations, execution
 * parameters and base-data references, all tagged with @MetaDataEntity and @MetaDataField keys.
 * Conversion to and from a platform DynamicObject is delegated to DynamicEntity through
 * genDynamicObject and genObjectFromDynamicObject. A new instance starts with status ENABLE and
 * source type CUSTOM. Each child list stays null until it is set or until an add method creates
 * it. RuleTaskFlowNode.of later reads the node list, parameter list, model, domain and id to build
 * the execution tree.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskSourceEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskStatusEnum;

/**
 * 规则集
 *
 */
@MetaDataEntity("emr_rule_task_entity")
public class RuleTaskEntity extends DynamicEntity {

    @MetaDataField
    private Long id;

    @MetaDataField
    private Long model;

    @MetaDataField
    private Long domain;

    @MetaDataField
    private String description;

    @MetaDataField
    private String mergeType;

    /**
     * Holds the enum's string value, not the enum itself, so a task built in code counts as
     * enabled until setStatus replaces it.
     */
    @MetaDataField
    private String status = RuleTaskStatusEnum.ENABLE.getStatus();

    /**
     * Defaults to the CUSTOM source value; any other source must be set explicitly.
     */
    @MetaDataField
    private String sourceType = RuleTaskSourceEnum.CUSTOM.getValue();

    @MetaDataField
    private String number;

    @MetaDataField
    private String name;

    @MetaDataField
    private String flowStyle;

    /** The rule category whose system task this is (RuleTaskHelper#generateTask finds the task by it). */
    @MetaDataField
    private Long ruleCatalog;

    /**
     * 节点信息
     */
    @MetaDataField(isEntry = true,value = "ruleentry")
    private List<RuleTaskNode> ruleTaskNodeList;

    /**
     * 流程信息
     */
    @MetaDataField(isEntry = true,value = "flownoderelation")
    private List<RuleTaskNodeRelation> ruleTaskNodeRelationList;


    /**
     * 执行参数
     */
    @MetaDataField(isEntry = true,value = "paramentry")
    private List<RuleTaskParam> ruleTaskParamList;

    /**
     * 基础数据关系
     */
    @MetaDataField(isEntry = true,value = "basedataref")
    private List<RuleTaskRef> ruleTaskRefList;


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when nothing was set or added. RuleTaskFlowNode.of streams this list for every
     * container node, so it must be filled before a flow is built.
     */
    public List<RuleTaskNode> getRuleTaskNodeList() {
        return ruleTaskNodeList;
    }

    /**
     * Stores the caller's list reference as is, so later changes on either side are shared, and
     * the add method appends to this same object.
     */
    public void setRuleTaskNodeList(List<RuleTaskNode> ruleTaskNodeList) {
        this.ruleTaskNodeList = ruleTaskNodeList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMergeType() {
        return mergeType;
    }

    public void setMergeType(String mergeType) {
        this.mergeType = mergeType;
    }

    public String getFlowStyle() {
        return flowStyle;
    }

    public void setFlowStyle(String flowStyle) {
        this.flowStyle = flowStyle;
    }

    public Long getRuleCatalog() {
        return ruleCatalog;
    }

    public void setRuleCatalog(Long ruleCatalog) {
        this.ruleCatalog = ruleCatalog;
    }

    public List<RuleTaskNodeRelation> getRuleTaskNodeRelationList() {
        return ruleTaskNodeRelationList;
    }

    public void setRuleTaskNodeRelationList(List<RuleTaskNodeRelation> ruleTaskNodeRelationList) {
        this.ruleTaskNodeRelationList = ruleTaskNodeRelationList;
    }

    /**
     * Creates the list on first use, with initial capacity 10. It does not check for null or
     * duplicate nodes. If setRuleTaskNodeList stored a list earlier, the new node is appended to
     * that caller-owned list.
     */
    public void addRuleTaskNode(RuleTaskNode ruleTaskNode) {
        if (ruleTaskNodeList == null) {
            ruleTaskNodeList = new ArrayList<>(10);
        }
        ruleTaskNodeList.add(ruleTaskNode);
    }

    /**
     * Works like addRuleTaskNode: it lazily creates the list and appends without checking for null
     * or duplicates.
     */
    public void addRuleTaskNodeRelation(RuleTaskNodeRelation ruleTaskNodeRelation) {
        if (ruleTaskNodeRelationList == null) {
            ruleTaskNodeRelationList = new ArrayList<>(10);
        }
        ruleTaskNodeRelationList.add(ruleTaskNodeRelation);
    }

    public List<RuleTaskParam> getRuleTaskParamList() {
        return ruleTaskParamList;
    }

    /**
     * RuleTaskFlowNode.of hands this same list reference to every flow node it builds, so a change
     * here is seen by all of them.
     */
    public void setRuleTaskParamList(List<RuleTaskParam> ruleTaskParamList) {
        this.ruleTaskParamList = ruleTaskParamList;
    }

    public List<RuleTaskRef> getRuleTaskRefList() {
        return ruleTaskRefList;
    }

    public void setRuleTaskRefList(List<RuleTaskRef> ruleTaskRefList) {
        this.ruleTaskRefList = ruleTaskRefList;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public DynamicObject genDynamicObject() {
        return super.genDynamicObject();
    }

    /**
     * The cast succeeds only if the object returned by DynamicEntity is really a RuleTaskEntity;
     * otherwise a ClassCastException is thrown here.
     */
    @Override
    public RuleTaskEntity genObjectFromDynamicObject(DynamicObject dynamicObject) {
        return (RuleTaskEntity) super.genObjectFromDynamicObject(dynamicObject);
    }
}
