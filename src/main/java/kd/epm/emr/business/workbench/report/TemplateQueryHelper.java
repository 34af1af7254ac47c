/*
 * Builds and queries a model's template catalog tree stored in emr_templatecatalog, and resolves
 * catalogs to template ids. getTreeList gets the model's root catalog through getRoot, which saves
 * a root row on first use for a valid model. It then loads the model's catalog rows in sequence
 * order and hands them to WorkbenchTreeHelper under that root. getCatalogQFilter can widen one
 * catalog to its child catalogs and delegates to getTemplateIdsQFilter. That method filters
 * templates by catalog, status and the user's manage-permitted groups, then keeps those the
 * version helper leaves.
 */
package kd.epm.emr.business.workbench.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;
import kd.epm.emr.business.workbench.page.WorkbenchPageHelper;
import kd.epm.emr.business.workbench.report.dto.TemplateQueryDto;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
mainentityname = emr_templatecatalog
**/
public class TemplateQueryHelper {

	/**
	 * Number of a model's root catalog row; getRoot looks the row up by it and also uses it as the
	 * longnumber of a newly created root.
	 */
	protected static final String RootNumber = "root";
	
	protected static final String TEMPLATECATALOG = "templatecatalog";

	/**
	 * Returns a list holding a single node, the root, whose parentid is empty; the model's catalog
	 * rows go to WorkbenchTreeHelper keyed by the root id. With an invalid modelId the root is the
	 * unsaved node with id 0.
	 */
	public static List<TreeNode> getTreeList(Long modelId) {
		List<TreeNode> treeNodes = new ArrayList<TreeNode>(10);
		TemplateQueryDto root=getRoot(modelId);
		List<WorkbenchTreeDto> childDtos = getTemplateQueryTreeDto(modelId, null);
		TreeNode rootNode=new TreeNode();
		rootNode.setId(root.getId().toString());
		rootNode.setParentid("");
		rootNode.setText(root.getName());
		WorkbenchTreeHelper.setEntryNode(rootNode, childDtos, root.getId().toString());
		WorkbenchTreeHelper.spreadAllNode(rootNode);
		treeNodes.add(rootNode);
		return treeNodes;
	}

	/**
	 * A null model id gives an empty list without querying. Otherwise the optional extra filter is
	 * ANDed onto the model condition, and rows come back ordered by sequence. The root row also
	 * matches the model condition, so it is in the result unless the caller's filter excludes it.
	 */
	protected static List<WorkbenchTreeDto> getTemplateQueryTreeDto(Long modelId, QFilter filter) {
		if (!IDUtils.isNotNull(modelId)) {
			return new ArrayList<WorkbenchTreeDto>(16);
		}
		QFilter qf = new QFilter("model", "=", modelId);
		if (null != filter) {
			qf.and(filter);
		}

		DynamicObjectCollection dyList = QueryServiceHelper.query(
				"emr_templatecatalog", "id,number,name,parent.id,sequence",
				qf.toArray(), "sequence");

		// Each DTO carries id, name, number and parent id as strings; sequence only drives the
		// ordering.
		List<WorkbenchTreeDto> roots = new ArrayList<WorkbenchTreeDto>(dyList.size());
		if (CollectionUtils.isNotEmpty(dyList)) {
			for (DynamicObject dy : dyList) {
				WorkbenchTreeDto root = new WorkbenchTreeDto();
				root.setId(dy.getString("id"));
				root.setName(dy.getString("name"));
				root.setNumber(dy.getString("number"));
				root.setParentId(dy.getString("parent.id"));
				roots.add(root);
			}
		}
		return roots;
	}

	protected static TemplateQueryDto getRoot(Long modelId) {
		TemplateQueryDto root = null;
		// Localised root caption, used both for the unsaved placeholder root and for a newly saved
		// root.
		String rootName=ResManager.loadKDString("模板分类", "TemplateCatalogQueryHelper_1", "epm-emr-formplugin",
				new Object[0]);
		// For an invalid model id nothing is queried or saved: the returned root has id 0, parent
		// 0 and no model id.
		if (!LongUtil.isvalidLong(modelId)) {//没有明细模型
			root=new TemplateQueryDto();
			root.setId(0l);
			root.setNumber(RootNumber);
			root.setName(rootName);
			root.setParentId(0l);
			return root;
		}
		
		//有明细模型
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("number", "=", RootNumber);
		DynamicObject catalog = QueryServiceHelper.queryOne("emr_templatecatalog", "id,number,name,parent.id,model", qf.toArray());
		// When a model has no root row, the first call creates and saves one so that later calls
		// find it. masterid reuses the new id, parent 0 marks it as top level, and isleaf starts
		// true because it has no children yet.
		if (catalog == null) {
			Long newId = GlobalIdUtil.genGlobalLongId();
			catalog = BusinessDataServiceHelper.newDynamicObject("emr_templatecatalog");
			catalog.set("id",newId );
			catalog.set("model",modelId);
			catalog.set("number",RootNumber);
			catalog.set("longnumber",RootNumber);
			catalog.set("name", rootName);
			catalog.set("isleaf", Boolean.TRUE);
			catalog.set("status", "C");
			catalog.set("enable", "1");
			catalog.set("parent", 0l);
			catalog.set("masterid", newId);
			catalog.set("creator", RequestContext.get().getCurrUserId());
			SaveServiceHelper.save(catalog.getDynamicObjectType(), new DynamicObject[] { catalog });
		}
		root=new TemplateQueryDto();
		root.setId(catalog.getLong("id"));
		root.setNumber(catalog.getString("number"));
		root.setName(catalog.getString("name"));
		root.setModelId(catalog.getLong("model"));
		root.setParentId(0l);
		return root;
	}
	
	/**
	 * A null catalog id gives an empty list without querying. With isAllChild set, the catalogs
	 * returned by WorkbenchPageHelper replace the single id. If that lookup returns nothing, the
	 * search falls back to the catalog itself.
	 */
	public static List<Long> getCatalogQFilter(Long modelId,Long catalogId,boolean isAllChild){
		if(IDUtils.isNull(catalogId)) {
			return new ArrayList<Long>(16);
		}
		

		List<Long> catalogIds = new ArrayList<Long>(16);
		catalogIds.add(catalogId);
		if(isAllChild){
			List<Long> childCataIds = WorkbenchPageHelper.getReportTemplateCateIds(modelId, catalogIds);//获取所有的子分类
		    if(!CollectionUtils.isEmpty(childCataIds)){
		    	
		    	catalogIds = childCataIds;
		    	
		    }
		}
		return getTemplateIdsQFilter(modelId, catalogIds);
	}
	
	public static List<Long> getTemplateIdsQFilter(Long modelId,List<Long> catalogIds){

		// Templates must sit in one of the given catalogs and have status 1.
		QFilter filter = new QFilter("templatecatalog", "in", catalogIds).and("status", "=", "1");
		Collection<Long> hasPermIds = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId, null,
				DataPermTypeEnum.MANAGE);
		// The group condition is added only when permitted groups exist; an empty permission
		// result leaves the filter with no group restriction.
		if (CollectionUtils.isNotEmpty(hasPermIds)) {
			filter.and("group", "in", hasPermIds);
		}

		List<Long> templateIds = new ArrayList<>(16);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_templateentity",
				String.join(",", "id", "number", "versionnumber",
						"group"),
				filter.toArray());

		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			// Keyed by id; Collectors.toMap throws IllegalStateException if the query returns the
			// same id twice.
			Map<Long, DynamicObject> templateMap = dynamicObjects.stream()
					.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
			Collection<DynamicObject> values = templateMap.values();
			// 过滤出来模板的主版本
			TemplateVersionHelper.filterVersionTemplateTree(values, "emr_templateentity");
			// Ids are read from the same values collection after the version helper has run, so
			// only the templates it leaves there are returned. Their order follows the map, not
			// the query.
			templateIds = values.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		}
		return templateIds;
	}
}
