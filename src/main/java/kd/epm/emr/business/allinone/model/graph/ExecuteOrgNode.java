/*
 * Pairs one organisation member with the task node of its parent in a merge graph. Head nodes have
 * a null parent.
 */
package kd.epm.emr.business.allinone.model.graph;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 当前步骤变量
 */
public class ExecuteOrgNode {
    /**
     * Set once at construction; the graph reads its number, level, children and default currency.
     */
    private final MemberBean mearBean;
    private MergeOrgOrientGraphTaskNode parentNode;

    public ExecuteOrgNode(MergeOrgOrientGraphTaskNode parentNode, MemberBean mearBean) {
        this.mearBean = mearBean;
        this.parentNode = parentNode;
    }

    public MemberBean getMemberBean() {
        return mearBean;
    }

    public MergeOrgOrientGraphTaskNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(MergeOrgOrientGraphTaskNode parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public String toString() {
        // Prints the member id and the parent task node's own string form.
        return "RefNode{" +
                "id=" + getMemberBean().getId() +
                ", parentNode=" + parentNode +
                '}';
    }
}
