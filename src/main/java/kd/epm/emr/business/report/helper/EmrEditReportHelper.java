/*
 * Supports a report-list page by searching cached directory trees, resolving which dimension views
 * a report scheme allows, and turning the page's cached selections into a ReportFilterParamVO and
 * new report-list rows. getReportFilterParamVO is the main path. It reads the serialized dimension
 * infos from the page cache and gets entity ids from the main-dimension tree, narrowed by range,
 * scheme scope and data permission. It gets template ids from the template tree, narrowed by group
 * permission, and drops the dimension-info entry for the current view sign. createReportList then
 * uses that VO to fill the dimension fields of each emr_reportlistentity object it builds.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cache.model.ReportSchemeCacheHelper;
import kd.epm.emr.business.report.scheme.ReportSchemeInfo;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.common.report.model.ReportEditStatusVO;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @ClassName EmrEditReportHelper
 * @Description 报表列表的工具类
 **/
public class EmrEditReportHelper {


	//根据id获取树节点目录树
	public static TreeNode getTreeNode(TreeNode root, String targetId) {
		// 如果当前节点的ID匹配，则返回当前节点
		if (Objects.equals(root.getId(), targetId)) {
			return root;
		}



		// 遍历所有子节点
		if (root.getChildren() != null && !root.getChildren().isEmpty()) {
			// The search is depth-first and preorder, and the first match among children in list
			// order wins, so with duplicate ids the node met first in preorder is returned.
			// Objects.equals lets a null targetId match a node with a null id.
			for (TreeNode child : root.getChildren()) {
				TreeNode node = getTreeNode(child, targetId);
				if (node != null) {
					return node;
				}
			}
		}

		// 如果没有找到匹配的节点，则返回null
		return null;
	}

	/**
	 * 根据id和范围获取目录树节点
	 * @param root
	 * @param startId
	 * @param rangeEnum
	 * @return
	 */
	public static List<TreeNode> getTreeNodes(TreeNode root, String startId, ReportListConstants.RangeEnum rangeEnum) {
		// An unknown start id gives an empty list. ME returns an unmodifiable single-node list,
		// DIRECT_LEVEL returns the node plus its direct children, and ALL_LEVEL returns the node
		// and every descendant in preorder. Any other value, including null, gives an empty list.
		TreeNode startNode = getTreeNode(root, startId);
		if(startNode == null){
			return new ArrayList<>();
		}
		if (rangeEnum == ReportListConstants.RangeEnum.ME) {
			return Collections.singletonList(startNode);
		} else if (rangeEnum == ReportListConstants.RangeEnum.DIRECT_LEVEL) {
			List<TreeNode> nodes = new ArrayList<>();
			nodes.add(startNode);
			List<TreeNode> children = startNode.getChildren();
			if(children != null && !children.isEmpty()){
				nodes.addAll(children);
			}
			return nodes;
		} else if (rangeEnum == ReportListConstants.RangeEnum.ALL_LEVEL) {
			List<TreeNode> nodes = new ArrayList<>();
			getAllChildren(startNode, nodes);
			return nodes;
		} else if (rangeEnum == ReportListConstants.RangeEnum.ALL_LEAF) {
			List<TreeNode> nodes = new ArrayList<>();
			// ALL_LEAF adds the start node only when it has children, then every leaf below it.
			// Example: A with children B (a leaf) and C (child D) gives [A, B, D]. A start node
			// that is itself a leaf appears once, added by getAllLeaf.
			if (startNode.getChildren() != null
					&& !startNode.getChildren().isEmpty()) {
				nodes.add(startNode);
			}
			getAllLeaf(startNode, nodes);
			return nodes;
		} else {
			return new ArrayList<>();
		}
	}

	private static void getAllChildren(TreeNode node, List<TreeNode> nodes) {
		// Preorder: each node is appended before its subtree.
		nodes.add(node);
		List<TreeNode> children = node.getChildren();
		if(children != null && !children.isEmpty()){
			for (TreeNode child : children) {
				getAllChildren(child, nodes);
			}
		}
	}

	private static void getAllLeaf(TreeNode node, List<TreeNode> nodes) {
		// Only nodes with null or empty children are appended; inner nodes are walked but not
		// added.
		if (node.getChildren() != null
				&& !node.getChildren().isEmpty()) {
			for (TreeNode child : node.getChildren()) {
				getAllLeaf(child, nodes);
			}
		} else {
			nodes.add(node);
		}
	}


	/**
	 * 根据报表方案和维度id获取对应维度的视图id（按是否分组视图过滤）
	 */
	public static List<Long> getRptSchemeViewList(Long dimId, Long rptId, boolean isGroup, Long modelId ){
		// 根据模型和报表方案获取维度视图id
		List<Long> viewIds = getViewIds(dimId, rptId, modelId);
		// The candidate views from getViewIds are reloaded from emr_struct_view and kept only when
		// their isgroup flag equals isGroup. Ids with no matching view row drop out.
		QFilter filter = new QFilter("id", "in", viewIds);
		DynamicObjectCollection viewList = QueryServiceHelper.query("emr_struct_view",
				"id,number,name,isdefault,isgroup", filter.toArray());
		List<Long> collect = viewList.stream().filter(x -> x.getBoolean("isgroup") == isGroup)
				.map(x -> x.getLong("id")).collect(Collectors.toList());
		return collect;
	}

	public static List<Long> getViewIds(Long dimId, Long schemeId, Long modelId) {
		List<Long> viewIds = new ArrayList<>();
        // Views named in the scheme's member ranges for this dimension win. Otherwise, a biz type
        // of "0" reads the business model domain's view map keyed by dimension id, and any other
        // biz type reads the business model dimension found by dimension number.
        ReportSchemeInfo schemeInfo = ReportSchemeCacheHelper.get(schemeId);
		String biztype = schemeInfo.getBizType();
		Long id = schemeInfo.getBizModelId();

		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		List<IDimensionMember> memberRanges = ReportSchemeProvider.getMemberRanges(schemeId, emrModelCache.getDimensionById(dimId).getNumber());
		if (CollectionUtils.isNotEmpty(memberRanges)) {
			// Members without a view id are skipped and a set removes duplicate view ids, so the
			// list order follows the set, not the ranges.
			viewIds.addAll(memberRanges.stream().filter(e -> IDUtils.isNotNull(e.getViewId())).map(e -> e.getViewId()).collect(Collectors.toSet()));
			return viewIds;
		}
		if (Objects.equals(biztype, "0")) {
			BizModelDomainBean bizModelDomainById = emrModelCache.getBizModelDomainById(id);

			if(bizModelDomainById != null){
				if(bizModelDomainById.getDimViewMap() != null && !bizModelDomainById.getDimViewMap().isEmpty()){
					// Map.get yields null when the domain has no views for dimId, so callers may
					// receive null rather than an empty list.
					viewIds = bizModelDomainById.getDimViewMap().get(dimId);
				}
			}
		} else {
			BizModelBean bizModelById = emrModelCache.getBizModelById(id);
			IBizModelDim bizModelDim = bizModelById.getBizModelDim(emrModelCache.getDimensionById(dimId).getNumber());
			if(bizModelDim != null){
				viewIds = bizModelDim.getViewIds();
			}
		}
		return viewIds;
	}

	/**
	 * 获取填报视角成员id
	 * @param pageCache
	 * @param entity
	 * @return
	 */
	public static long getRecordMemberId(IPageCache pageCache, String entity){
		// The dimension infos are keyed by the entity string. The result is 0 when there is no
		// entry, no member, or a member id that IDUtils treats as null.
		ReportAreaDimInfo areaDimInfo = getReportListDimInfos(pageCache).get(entity);
		if(areaDimInfo != null && areaDimInfo.getDimMember() != null
				&& IDUtils.isNotNull(areaDimInfo.getDimMember().getId())){
			return areaDimInfo.getDimMember().getId();
		}
		return 0L;
	}

	public static Set<Long> getSelectEntityIds(long modelId, long rptSchemeId, IPageCache pageCache, String viewSign, String range) {
		// The result is an empty set when the scheme id is empty, the page holds no selected node
		// id under "entityActiveId", or no main-dimension tree is cached.
		if(IDUtils.isEmptyLong(rptSchemeId)){ return new HashSet<>(16);}
		String selectId = pageCache.get("entityActiveId");
		if(StringUtils.isEmpty(selectId)) {return new HashSet<>(16);}
        ReportListConstants.RangeEnum rangeEnum = ReportListConstants.RangeEnum.convert(range);
		TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache, "MAINDIM_TREE");
		if(root == null){ return new HashSet<>(16);}
		List<TreeNode> treeNodes = getTreeNodes(root, selectId, rangeEnum);
		// Tree node ids are strings and are converted to longs. The resulting mutable set is then
		// narrowed in place by the scope and permission steps.
		Set<Long> selectRangeIds = treeNodes.stream().map(x -> IDUtils.toLong(x.getId())).collect(Collectors.toSet());
		String mainDImNum = ReportSchemeProvider.getMainDImNum(rptSchemeId);
		Set<Long> scopeMembers = ReportSchemeProvider.getSchemeScopeMembers(modelId, rptSchemeId, mainDImNum);
		// A null scope means the scheme sets no member limit, so the selection is kept whole.
		if(scopeMembers != null){
			selectRangeIds.retainAll(scopeMembers);
		}

		//根据数据权限过滤
		filterDataByPerm(selectRangeIds, mainDImNum, getRecordMemberId(pageCache, viewSign), modelId, DataPermTypeEnum.READ_WRITE);
		return selectRangeIds;
	}

	public static void filterDataByPerm(Collection<Long> ids, String dimNum, long viewId, long modelId, DataPermTypeEnum dataPermTypeEnum) {
		// Narrows ids in place to the members the permission factory returns for this dimension,
		// view member and permission type, so ids must be a mutable collection. An empty input or
		// a null factory result leaves ids unchanged.
		if (CollectionUtils.isNotEmpty(ids)) {
			PermContext ctx = new EpbsPermContext(modelId, dataPermTypeEnum);
			ctx.setViewId(viewId);
			Collection<Long> membIds = DimPermFactory.getInstance().getMembIds(ctx, dimNum, ids);
			if (membIds != null) {
				ids.retainAll(membIds);
			}
		}
	}

	public static Map<String, ReportAreaDimInfo> getReportListDimInfos(IPageCache pageCache){
		String cache;
		// Each call deserializes a fresh map, so callers may modify the result without changing
		// the cached bytes. With nothing cached, a new empty map is returned.
		if(StringUtils.isNotEmpty(cache = pageCache.get("ReportListDimInfo"))){
			return (Map<String, ReportAreaDimInfo>) ObjectSerialUtil.deSerializedBytes(cache);
		}
		return new HashMap<>(16);
	}

	public static void cacheReportListDimInfo(IPageCache pageCache, Map<String, ReportAreaDimInfo> map){
		// An empty or null map removes the entry instead of storing it, so a later read gets an
		// empty map.
		if(MapUtils.isEmpty(map)){
			pageCache.remove("ReportListDimInfo");
		} else {
			pageCache.put("ReportListDimInfo", ObjectSerialUtil.toByteSerialized(map));
		}
	}

	public static ReportFilterParamVO getReportFilterParamVO(long modelId, long rptSchemeId, IPageCache pageCache, String viewSign, String range, Long focusedNodeId) {
		if(!(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(rptSchemeId) || pageCache == null)){
			Map<String, ReportAreaDimInfo> reportListDimInfos = getReportListDimInfos(pageCache);
			// Returns null unless model, scheme and page cache are present and every cached
			// dimension info has a member with a nonzero id.
			if(!(MapUtils.isEmpty(reportListDimInfos) || reportListDimInfos.entrySet().stream().anyMatch(e -> e.getValue().getDimMember() == null || e.getValue().getDimMember().getId() == 0))){

				Set<Long> entityIds = getSelectEntityIds(modelId, rptSchemeId, pageCache, viewSign, range);
				Set<Long> selectTemplateIds = getSelectTemplateIds(modelId, pageCache, focusedNodeId);

				Iterator<Map.Entry<String, ReportAreaDimInfo>> iterator = reportListDimInfos.entrySet().iterator();
				boolean isBreak = false;
				// Removes only the first entry whose sign contains viewSign, so the VO carries the
				// remaining dimensions. Because the map was freshly deserialized, the page cache
				// is untouched.
				while(!isBreak && iterator.hasNext()){
					if(iterator.next().getValue().getSign().contains(viewSign)){
						iterator.remove();
						isBreak = true;
					}
				}

				ReportFilterParamVO paramVO = new ReportFilterParamVO(modelId, rptSchemeId, reportListDimInfos, entityIds, selectTemplateIds);

				// Entity ids and template ids were already narrowed by data permission in the two
				// calls above, and the VO is set to skip both of its own permission checks.
				paramVO.setCheckMainPerm(false);
				paramVO.setCheckTemplatePerm(false);
				return paramVO;
			}
		}
		return null;
	}


	public static long getIdFromTreeNode(TreeNode treeNode, boolean isGroup) {
		long id = 0;
		// With isGroup the id comes from the "group" entry when the node data is a Map; otherwise
		// it comes from the node id. The result is 0 when the node is null or no id is found.
		if (treeNode != null) {
			if(isGroup){
				if(treeNode.getData() instanceof Map){
					id = IDUtils.toLong(((Map<String, Object>)treeNode.getData()).get("group"));
				}
			} else {
				id = IDUtils.toLong(treeNode.getId());
			}
		}
		return id;
	}

	public static Set<Long> getSelectTemplateIds(long modelId, IPageCache pageCache, Long focusedNodeId) {
		Set<Long> ids = new HashSet<>(16);
		TreeNode tplRoot = F7TreeUtils.getCacheTreeNodeData(pageCache, "TEMPLATE_TREE");

		if(tplRoot != null){
			// A null focusedNodeId becomes the string "null", which is then searched for as a node
			// id. An unmatched id yields an empty list and so no templates.
			List<TreeNode> treeNodes = getTreeNodes(tplRoot, focusedNodeId + "", ReportListConstants.RangeEnum.ALL_LEVEL);
			Set<Long> groups = new HashSet<>(16);
			treeNodes.forEach(treeNode -> {
				long id = getIdFromTreeNode(treeNode, true);
				if(id != 0){
					groups.add(id);
				}
			});
			// Group ids across the whole subtree, zeros excluded, are checked for READ_WRITE
			// permission in one call. Each node whose group is allowed contributes its own node
			// id.
			Collection<Long> hasPermGroups = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId, groups, DataPermTypeEnum.READ_WRITE);

			if(CollectionUtils.isNotEmpty(hasPermGroups)){
				treeNodes.forEach(d -> {
					if(hasPermGroups.contains(getIdFromTreeNode(d, true))){
						ids.add(getIdFromTreeNode(d, false));
					}
				});
			}
		}
		return ids;
	}


	public static DynamicObject createReportList(DynamicObject record, ReportEditStatusVO statusVO, ReportFilterParamVO paramVO, long templateId, String groupId) {

		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("emr_reportlistentity");
		// These fields, taken from the arguments, identify the row: model, scheme, template,
		// main-dimension member and group id.
		object.set("model", statusVO.getModelId());
		object.set("rptscheme", statusVO.getRptSchemeId());
		object.set("template", templateId);
		object.set("maindimmem", statusVO.getInputMainMemId());
		object.set("groupid", groupId);

		// A new row starts as UNWEAVE with the current user and time as creator. For an existing
		// record, its ENTITY_KEYS values are copied instead, except id, maindimmem, model,
		// rptscheme and template, and the row is linked to it through "report".
		if(record == null){
			object.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
			object.set("creator", RequestContext.get().getCurrUserId());
			object.set("createtime", new Date());
		} else {
			ReportListConstants.ENTITY_KEYS.forEach(k -> {
				if(!"id".equals(k) && !"maindimmem".equals(k) && !"model".equals(k) && !"rptscheme".equals(k) && !"template".equals(k)){
					object.set(k, record.get(k));
				}
			});
			object.set("report", record.getLong("id"));
		}

		Map<String, Long> dimMap = new HashMap<>(16);
		// Each dimension info with a member fills its own field on the row and also goes into
		// dimMap. The articulation check uses dimMap with the template to set "checkresult".
		// paramVO must not be null.
		paramVO.getReportListDimInfos().forEach((k,v) -> {
			if(v.getDimMember() != null){
				object.set(v.getFieldName(), v.getDimMember().getId());
				dimMap.put(v.getFieldName(), v.getDimMember().getId());
			}
		});
		//勾稽校验结果
		object.set("checkresult", ArticulationCheckServiceHelper.getTemplateCheckResult(statusVO.getModelId(), statusVO.getRptSchemeId(), statusVO.getInputMainMemId(), dimMap, templateId));
		return object;
	}
}
