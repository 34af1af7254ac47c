/*
 * Binds one entry row of the rule task entity to fields through annotations. The name, number and
 * description fields name their row fields explicitly, the other fields use a bare annotation, and
 * detail is marked as the nested nodedetail entry.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;

/**
 * 规则集节点: one row of the ruleentry entry of emr_rule_task_entity.
 */
@MetaDataEntity(value = "emr_rule_task_entity", entryNumber = "ruleentry")
public class RuleTaskNode extends DynamicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A wrapper Long, null until set.
     */
    @MetaDataField
    private Long id;

    @MetaDataField("nodename")
    private String name;

    @MetaDataField("nodenumber")
    private String number;

    @MetaDataField("nodedesc")
    private String description;

    /**
     * RuleTaskNodeTypeEnum type code.
     */
    @MetaDataField
    private String nodeType;

    /**
     * Primitive int, so an unset sequence reads as 0.
     */
    @MetaDataField
    private int seq;

    /**
     * Marked as an entry, so it holds the node's nodedetail rows rather than a single field value;
     * null until set.
     */
    @MetaDataField(isEntry = true, value = "nodedetail")
    private List<RuleTaskNodeDetail> detail;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<RuleTaskNodeDetail> getDetail() {
        return detail;
    }

    public void setDetail(List<RuleTaskNodeDetail> detail) {
        this.detail = detail;
    }
}
