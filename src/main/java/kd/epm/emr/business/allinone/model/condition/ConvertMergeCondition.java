/*
 * Carries a conversion merge's rule condition, the organisation ids to run on and a currency
 * number. The factory builds one from a MergeCondition by copying only the rule condition, so the
 * org set and currency number stay null until they are set.
 */
package kd.epm.emr.business.allinone.model.condition;

import java.util.Set;

public class ConvertMergeCondition implements IMergeCondition {
    private int ruleCondition = 0;

    private Set<Long> excuteOrgSet;

    private String pcCurrencyNumber;

    public static ConvertMergeCondition buildConvertMergeCondition(MergeCondition condition) {
        ConvertMergeCondition convertCondition = new ConvertMergeCondition();
        // Merge scope and the org graph of the source condition are not carried over.
        convertCondition.setRuleCondition(condition.getRuleCondition());
        return convertCondition;
    }

    public int getRuleCondition() {
        return ruleCondition;
    }

    public void setRuleCondition(int ruleCondition) {
        this.ruleCondition = ruleCondition;
    }

    public Set<Long> getExcuteOrgSet() {
        return excuteOrgSet;
    }

    public void setExcuteOrgSet(Set<Long> excuteOrgSet) {
        this.excuteOrgSet = excuteOrgSet;
    }

    public String getPcCurrencyNumber() {
        return pcCurrencyNumber;
    }

    public void setPcCurrencyNumber(String pcCurrencyNumber) {
        this.pcCurrencyNumber = pcCurrencyNumber;
    }
}
