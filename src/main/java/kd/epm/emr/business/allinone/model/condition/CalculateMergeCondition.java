/*
 * Carries a calculation merge's rule condition and the set of organisation ids to run on. Its
 * merge scope is always 0.
 */
package kd.epm.emr.business.allinone.model.condition;

import java.util.Set;

public class CalculateMergeCondition implements IMergeCondition {

    /**
     * Starts at 0 until a caller sets it.
     */
    private int ruleCondition = 0;

    private Set<Long> excuteOrgSet;

    public Set<Long> getExcuteOrgSet() {
        return excuteOrgSet;
    }

    public void setExcuteOrgSet(Set<Long> excuteOrgSet) {
        this.excuteOrgSet = excuteOrgSet;
    }

    public void setRuleCondition(int ruleCondition) {
        this.ruleCondition = ruleCondition;
    }

    public int getRuleCondition() {
        return this.ruleCondition;
    }

    /**
     * This value is fixed and is not backed by a field.
     */
    public int getMergeScope() {
        return 0;
    }
}
