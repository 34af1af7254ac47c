/*
 * Holds a reference row as a type and an id, with a no-argument constructor for binding and a
 * two-argument one for building refs in code.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;

/**
 * 引用主数据: one row of the basedataref entry, the type (node type code or additional ref type)
 * and id of a record the task refers to. Equal by type and id, so a set holds each ref once.
 */
@MetaDataEntity(value = "emr_rule_task_entity", entryNumber = "basedataref")
public class RuleTaskRef extends DynamicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @MetaDataField
    private String refType;

    /**
     * Primitive long, so an unset id is 0, and two refs without ids compare equal when their types
     * match.
     */
    @MetaDataField
    private long refId;

    /**
     * Leaves refType null and refId 0.
     */
    public RuleTaskRef() {
    }

    public RuleTaskRef(String refType, long refId) {
        this.refType = refType;
        this.refId = refId;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // RuleTaskRef, even with the same type and id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RuleTaskRef that = (RuleTaskRef) o;
        // Objects.equals lets two null types match; for example ("x", 5) equals ("x", 5) but not
        // ("x", 6).
        return refId == that.refId && Objects.equals(refType, that.refType);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal refs always share a hash code.
        return Objects.hash(refType, refId);
    }
}
