/*
 * Builds one merge graph for each given organisation and keys each graph by that organisation's
 * member id. Organisations are resolved in the context's subject dimension and ordered by
 * ascending level before graphs are built. Task nodes from earlier graphs are shared with later
 * graphs by org number.
 */
package kd.epm.emr.business.allinone.model.graph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class MergeOrgOrientGraphGroup {
    private final Map<Long, MergeOrgOrientGraph> graphMap = new HashMap<>(16);

    public static MergeOrgOrientGraphGroup buildMergeOrgOrientGraphGroup(ExecuteContext ctx, MergeCondition mergeCondition, Set<Long> orgIdSet) {
        return new MergeOrgOrientGraphGroup().build(ctx, mergeCondition, orgIdSet);
    }

    MergeOrgOrientGraphGroup build(ExecuteContext ctx, MergeCondition mergeCondition, Set<Long> orgIdSet) {
        // Collects task nodes from every graph built so far, keyed by org number. The provider
        // passed to each graph reads from it, so later graphs reuse those nodes.
        Map<String, MergeOrgOrientGraphTaskNode> sameCodeSameParentNodes = new HashMap<>(orgIdSet.size());
        // Ids with no member in the cache are dropped.
        orgIdSet.stream().map(orgId -> EpbsMemberCacheHelper.get(ctx.getModelId(), ctx.getSubjectDimId()).getMember(orgId))
                .filter(Objects::nonNull)
                // 按层次级别由小到大排序
                .sorted(Comparator.comparingInt(MemberBean::getLevel))
                .forEach(mergedOrgNode -> {
                    // Outside scope 2, an org whose number already appears in an earlier graph
                    // gets no graph of its own. For example, with A at level 1 above B at level 2,
                    // scope 1 builds a graph for A only. Scope 2 also builds one for B, whose head
                    // task node is A's node for B.
                    if (mergeCondition.getMergeScope() == 2 || !sameCodeSameParentNodes.containsKey(mergedOrgNode.getNumber())) {
                        MergeOrgOrientGraph graph = MergeOrgOrientGraph.buildMergeOrgOrientGraph(new ExecuteOrgNode(null, mergedOrgNode), mergeCondition.getMergeScope(),
                                ctx.getFilterOrgStructParam(),
                                excuteHeadNode -> sameCodeSameParentNodes.get(excuteHeadNode.getMemberBean().getNumber())
                        );
                        if (graph != null) {
                            // 记录已构建的节点，后续的图复用相同编码的节点
                            sameCodeSameParentNodes.putAll(graph.getAllMergeOrgNodes());
                        }
                        graphMap.put(mergedOrgNode.getId(), graph);
                    }
                });
        return this;
    }

    public Map<Long, MergeOrgOrientGraph> getGraphMap() {
        return graphMap;
    }
}
