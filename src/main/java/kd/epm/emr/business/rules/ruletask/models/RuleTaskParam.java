/*
 * One execution-parameter row, bound to the paramentry entry of emr_rule_task_entity. Its fields
 * are primitives, so an unset row reads as dimension 0, member 0, scope 0 and not required, never
 * null.
 */
package kd.epm.emr.business.rules.ruletask.models;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;

/**
 * 规则集参数
 *
 */
@MetaDataEntity(value = "emr_rule_task_entity",entryNumber = "paramentry")
public class RuleTaskParam extends DynamicEntity {

    @MetaDataField
    private long dimension;

    /**
     * As a primitive boolean it defaults to false, so a parameter is optional unless
     * setRequire(true) is called.
     */
    @MetaDataField
    private boolean require;

    @MetaDataField
    private long member;

    /**
     * 限制范围
     */
    @MetaDataField
    private int memberScope;

    public long getDimension() {
        return dimension;
    }

    public void setDimension(long dimension) {
        this.dimension = dimension;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }

    public long getMember() {
        return member;
    }

    public void setMember(long member) {
        this.member = member;
    }

    /**
     * Defaults to 0, and the setter accepts any int without a range check.
     */
    public int getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(int memberScope) {
        this.memberScope = memberScope;
    }

    /**
     * Delegates to DynamicEntity, which builds the row from the annotated fields.
     */
    @Override
    public DynamicObject genDynamicObject() {
        return super.genDynamicObject();
    }
}
