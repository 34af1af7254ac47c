/*
 * Describes a merge by its scope, its rule condition and the org graph built for it. Scope 2 tells
 * the graph builders to take only the direct children of each head organisation. Other values take
 * all descendants.
 */
package kd.epm.emr.business.allinone.model.condition;

import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraph;

public class MergeCondition implements IMergeCondition {


    /**
     * Defaults to 1, which the graph builders treat as all descendants; only 2 limits them to
     * direct children.
     */
    private int mergeScope = 1;

    private int ruleCondition = 0;

    private MergeOrgOrientGraph mergeOrgOrientGraph;


    public MergeOrgOrientGraph getMergeOrgOrientGraph() {
        return mergeOrgOrientGraph;
    }

    public void setMergeOrgOrientGraph(MergeOrgOrientGraph mergeOrgOrientGraph) {
        this.mergeOrgOrientGraph = mergeOrgOrientGraph;
    }

    public int getMergeScope() {
        return mergeScope;
    }

    public void setMergeScope(int mergeScope) {
        this.mergeScope = mergeScope;
    }

    public int getRuleCondition() {
        return ruleCondition;
    }

    public void setRuleCondition(int ruleCondition) {
        this.ruleCondition = ruleCondition;
    }

    /**
     * The copy gets new scope and rule values but is handed the same graph object, so changes to
     * that graph show in both conditions.
     */
    public MergeCondition copy() {
        MergeCondition copy = new MergeCondition();
        copy.setMergeScope(getMergeScope());
        copy.setRuleCondition(getRuleCondition());
        copy.setMergeOrgOrientGraph(getMergeOrgOrientGraph());
        return copy;
    }
}
