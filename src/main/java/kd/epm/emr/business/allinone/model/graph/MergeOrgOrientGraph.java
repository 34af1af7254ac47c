/*
 * Builds a directed graph of merge tasks from a head organisation down through its member tree.
 * Each member becomes an ExecuteOrgNode, and all members with the same number share one task node,
 * which records each of them as a reference. Children are skipped unless they are in the effective
 * org set, which comes from the merge scope and a version filter. A skipped child's whole subtree
 * is dropped. The head task node and the set of leaf task nodes are kept for callers that walk the
 * graph from either end. An optional provider lets a caller supply an existing task node for a
 * member, so several graphs can share task nodes.
 */
package kd.epm.emr.business.allinone.model.graph;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 合并任务定向图
 * 作用：描述多级合并任务顺序与任务之间的关系
 */
public class MergeOrgOrientGraph {
    private final ExecuteOrgNode excuteHeadNode;
    /**
     * Null means no filtering: every child in the member tree is taken.
     */
    private final Set<Long> effectOrgIds;
    private final Function<ExecuteOrgNode, MergeOrgOrientGraphTaskNode> taskNodeExtProvider;
    private MergeOrgOrientGraphTaskNode headNode;
    /**
     * Task nodes with no effective children. It stays null until the first leaf is added, and for
     * the no-level graph.
     */
    private Set<MergeOrgOrientGraphTaskNode> lastNodeSet;
    /**
     * Key is the org number, so members sharing a number share one task node.
     */
    private final Map<String, MergeOrgOrientGraphTaskNode> sameCodeSameParentNodes = Maps.newHashMap();


    public static MergeOrgOrientGraph buildMergeOrgOrientGraph(ExecuteOrgNode excuteHeadNode, int mergeScope, FilterOrgStructParam param) {
        return buildMergeOrgOrientGraph(excuteHeadNode, mergeScope, param, null);
    }

    /**
     * 从待合并的根节点按照合并范围构建一个合并组织节点顺序定向图
     *
     * @param excuteHeadNode 待合并组织层级关系
     * @param mergeScope     合并范围
     * @param param          用于过滤实体
     * @return MergeOrgOrientGraph
     */
    public static MergeOrgOrientGraph buildMergeOrgOrientGraph(ExecuteOrgNode excuteHeadNode, int mergeScope, FilterOrgStructParam param, Function<ExecuteOrgNode, MergeOrgOrientGraphTaskNode> taskNodeExtProvider) {
        // Without a filter parameter the effective set stays null, and the whole member tree below
        // the head is used.
        if (param == null) {
            return new MergeOrgOrientGraph(excuteHeadNode, null, taskNodeExtProvider).build();
        }
        // 这里应该只能取参与合并的组织，要根据合并范围参数取
        Set<Long> orgIds = new LinkedHashSet<>();
        // For scope 2 only direct children go in the set. Recursion still visits grandchildren but
        // skips them, so the graph is two levels deep. For head H with child C and grandchild G,
        // scope 2 keeps {C, H} and C becomes a leaf. Scope 1 keeps {C, G, H}.
        List<MemberBean> subMembers = mergeScope == 2 ? excuteHeadNode.getMemberBean().getChildren() : excuteHeadNode.getMemberBean().getAllChildren();
        subMembers.forEach(child -> {
            orgIds.add(child.getId());
        });
        // The head is added so the version filter can check it too. recursion never tests the head
        // against the set.
        orgIds.add(excuteHeadNode.getMemberBean().getId());
        return new MergeOrgOrientGraph(excuteHeadNode, EntityVersioningUtil.filterEntityByVersion(param, new ArrayList<>(orgIds)), taskNodeExtProvider).build();
    }

    /**
     * 批量创建平级图，没有链接关系
     *
     * @param orgMemberBeanList 组织
     * @return MergeOrgOrientGraph
     */
    public static MergeOrgOrientGraph buildNoLevelMergeOrgOrientGraph(Map<Long, MemberBean> orgMemberBeanList) {
        // No head, so build() is not called, and headNode and lastNodeSet stay null.
        MergeOrgOrientGraph graph = new MergeOrgOrientGraph(null, null, null);
        orgMemberBeanList.forEach((id, memberBean) -> {
            // Each member gets a null parent, so the task nodes have no links. Members sharing a
            // number still share one task node.
            graph.addExecuteOrgNode(new ExecuteOrgNode(null, memberBean));
        });
        return graph;
    }

    MergeOrgOrientGraph(ExecuteOrgNode excuteHeadNode, Set<Long> effectOrgIds, Function<ExecuteOrgNode, MergeOrgOrientGraphTaskNode> taskNodeExtProvider) {
        this.excuteHeadNode = excuteHeadNode;
        this.effectOrgIds = effectOrgIds;
        this.taskNodeExtProvider = taskNodeExtProvider;
    }

    public Map<String, MergeOrgOrientGraphTaskNode> getAllMergeOrgNodes() {
        return sameCodeSameParentNodes;
    }

    public Set<String> getAllMergeOrgNumbers() {
        return this.sameCodeSameParentNodes.keySet();
    }

    public MergeOrgOrientGraphTaskNode getTaskNode(String orgNumber) {
        return this.sameCodeSameParentNodes.get(orgNumber);
    }

    MergeOrgOrientGraph build() {
        if (excuteHeadNode == null) {
            // 只构建点
            return this;
        }
        // Starts from the head's direct children; recursion descends further through each child's
        // own children.
        headNode = recursion(excuteHeadNode, excuteHeadNode.getMemberBean().getChildren());
        return this;
    }

    private MergeOrgOrientGraphTaskNode recursion(ExecuteOrgNode currNode, List<MemberBean> children) {
        // The current task node is registered before its children, because each child's
        // ExecuteOrgNode needs it as its parent.
        MergeOrgOrientGraphTaskNode curTaskNode = addExecuteOrgNode(currNode);
        Set<MergeOrgOrientGraphTaskNode> childTaskNodeList = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(children)) {
            for (MemberBean child : children) {
                // 过滤掉不生效的组织成员
                if (effectOrgIds != null) {
                    // A child outside the effective set is skipped along with its whole subtree,
                    // because recursion never reaches it.
                    if (!effectOrgIds.contains(child.getId())) {
                        continue;
                    }
                }
                MergeOrgOrientGraphTaskNode childTaskNode = recursion(new ExecuteOrgNode(curTaskNode, child), child.getChildren());
                // A LinkedHashSet keeps child order. Two children with the same number give one
                // task node, so it appears once.
                childTaskNodeList.add(childTaskNode);
            }
        }
        // A member with no effective children counts as a leaf, even if its member tree has
        // children.
        if (CollectionUtils.isEmpty(childTaskNodeList)) {
            addLastLevelNode(curTaskNode);
        } else {
            curTaskNode.setChildren(childTaskNodeList);
        }
        return curTaskNode;
    }

    private void addLastLevelNode(MergeOrgOrientGraphTaskNode orgNode) {
        if (lastNodeSet == null) {
            this.lastNodeSet = Sets.newHashSet();
        }
        lastNodeSet.add(orgNode);
    }


    /**
     * 相同组织编码的组织共用同一任务节点
     *
     * @param orgNode 组织节点
     */
    public MergeOrgOrientGraphTaskNode addExecuteOrgNode(ExecuteOrgNode orgNode) {
        MemberBean orgMemberBean = orgNode.getMemberBean();
        // Lookup is by number, so a second member with the same number gets the existing task node
        // and only adds a reference.
        MergeOrgOrientGraphTaskNode taskNode = getTaskNode(orgMemberBean.getNumber());
        if (taskNode == null) {
            if (taskNodeExtProvider != null) {
                // The provider may return a node built by another graph; only if it returns null
                // is a new node made, holding the number and the base member's default currency.
                taskNode = taskNodeExtProvider.apply(orgNode);
            }
            if (taskNode == null) {
                taskNode = new MergeOrgOrientGraphTaskNode(orgMemberBean.getNumber(), orgMemberBean.getBaseMemberBean().getDefcurrency());
            }
            // Provider nodes are registered here too, so later members with this number reuse
            // them.
            sameCodeSameParentNodes.put(orgMemberBean.getNumber(), taskNode);
        }
        // Runs on every call, so the task node keeps the level of the last member referenced.
        taskNode.setLevel(orgMemberBean.getLevel());
        taskNode.addRef(orgNode);
        return taskNode;
    }

    public MergeOrgOrientGraphTaskNode getHeadNode() {
        return headNode;
    }

    public Set<MergeOrgOrientGraphTaskNode> getLastNodeSet() {
        return lastNodeSet;
    }


}
