/*
 * Records organization members together with all their ancestors, grouped by view id, so that two
 * nodes can be compared for shared ancestors. The merge methods follow each member's getParent
 * chain, adding every member to its view's set and every id to allIdPath. getCommonPathList
 * intersects the two nodes' sets view by view and sorts each result by level, descending.
 * getCommonPathNode keeps the members with the largest level in each view and returns their
 * numbers.
 */
package kd.epm.emr.business.adjust.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epdm.business.di.util.CollectionUtil;

/**
 * 根据组织字段关系动态缓存组织的父关系，用于组织关系的判断。
 */
public class OrgPathNode {

	public static final OrgPathNode emptyOrgPathNode = new OrgPathNode();// 禁止调用方法去修改

	/**
	 * Sorts by level, highest first.
	 */
	private static final Comparator<MemberBean> comparator = Comparator.comparingInt(MemberBean::getLevel).reversed();
	// 用于查询该节点所以父成员，不同的比例的路径不同
	private final Map<Long, Set<MemberBean>> allPathMap = new HashMap<>(3);
	// 用于存下所在视图下的所以父成员id，防重要重复节点且方便后续计算；
	private final Set<Long> allIdPath = new HashSet<>(16);

	/**
	 * 根据传入的路径，动态更新父关系
	 */
	public OrgPathNode mergeOrgNode(MemberBean orgNode) {
		// The view id is read before initParentOrgs checks for null, so orgNode must not be null
		// here.
		initParentOrgs(orgNode, allPathMap.computeIfAbsent(orgNode.getViewId(), csl -> new HashSet<>(2)));
		return this;
	}

	public OrgPathNode mergeAllOrgNode(Collection<MemberBean> orgNodeList) {
		orgNodeList.forEach(orgNode -> initParentOrgs(orgNode,
				allPathMap.computeIfAbsent(orgNode.getViewId(), csl -> new HashSet<>(2))));
		return this;
	}

	/**
	 * 初始化组织关系。适用于只有一个比例的组织。
	 */
	private void initParentOrgs(MemberBean orgNode, Set<MemberBean> orgNodes) {
		if (null == orgNode) {
			return;
		}
		// Duplicates are dropped according to MemberBean equality; the recursion stops at the
		// first null parent.
		orgNodes.add(orgNode);
		// Ids from every view share this one set.
		allIdPath.add(orgNode.getId());
		if (orgNode.getParent() != null) {
			initParentOrgs(orgNode.getParent(), orgNodes);
		}
	}

	/**
	 * 获取orgNode的所有父成员，放到orgNodes里面，并最终获取
	 */
	public static Set<MemberBean> initParentOrgsStatic(MemberBean orgNode, Set<MemberBean> orgNodes) {
		// Changes only the given set and no instance state, and returns that same set.
		if (null == orgNode) {
			return orgNodes;
		}
		orgNodes.add(orgNode);
		if (orgNode.getParent() != null) {
			initParentOrgsStatic(orgNode.getParent(), orgNodes);
		}
		return orgNodes;
	}

	/**
	 * 往上获取二者之间最近的共同父节点，不同币种的不比较
	 *
	 * @param otherOrgPathNode 比较
	 */
	public Set<String> getCommonPathNode(OrgPathNode otherOrgPathNode) {
		if (this.isEmpty() || otherOrgPathNode.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		// 根据币种分别来执行
		Map<Long, List<MemberBean>> commonPathList = this.getCommonPathList(otherOrgPathNode);
		// 获取每种币种最邻近的节点
		Set<MemberBean> result = new HashSet<>(2);
		// Results from all views are merged, so several numbers may be returned, and equal numbers
		// collapse to one.
		commonPathList.forEach((clsId, patchList) -> result.addAll(findHighLevel(patchList)));
		// 方便使用number去查字段
		return result.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
	}

	/**
	 * 通过层级获取最高的层级返回
	 */
	public static Set<MemberBean> findHighLevel(List<MemberBean> patchList) {
		int maxLevel = -1;
		Set<MemberBean> result = new HashSet<>(2);
		for (MemberBean node : patchList) {
			// Example: levels 3, 5, 5, 2 return both level-5 members, and a higher level clears
			// the earlier ones.
			if (maxLevel < node.getLevel()) {
				maxLevel = node.getLevel();
				result.clear();
			}
			if (maxLevel == node.getLevel()) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * 获取共同路径
	 */
	public Map<Long, List<MemberBean>> getCommonPathList(OrgPathNode otherOrgPathNode) {
		if (this.isEmpty() || otherOrgPathNode.isEmpty()) {
			return Collections.EMPTY_MAP;
		}
		Map<Long, List<MemberBean>> result = new HashMap<>(6);
		// This temporary set is reused for every view and must be cleared after each one.
		Set<MemberBean> cslTempResult = new HashSet<>(16);
		for (Map.Entry<Long, Set<MemberBean>> cell : allPathMap.entrySet()) {
			Long cslId = cell.getKey();
			Set<MemberBean> v;
			// Views present in only one of the two nodes are skipped.
			if ((v = otherOrgPathNode.allPathMap.get(cslId)) != null) {
				// 求交集
				cslTempResult.addAll(v);
				cslTempResult.retainAll(cell.getValue());
				if (!CollectionUtil.isEmpty(cslTempResult)) {
					// 按层级降序
					result.computeIfAbsent(cslId,
							id -> cslTempResult.stream().sorted(comparator).collect(Collectors.toList()));
				}
				cslTempResult.clear();
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return allPathMap.isEmpty();
	}

	public Set<Long> allIdPath() {
		// Returns the live set, so changes made by callers affect this node.
		return allIdPath;
	}
}
