/*
 * Keeps the analysis workbench's category tree: each model has one "root" catalog row, and every
 * other category hangs under it through a parent id and a dot-joined long number built from its
 * ancestors' numbers. getRoot lazily creates the root row, so getTreeList calls it before reading
 * all rows, making sure the tree it builds has its top node. saveCatalog validates and writes a
 * category with its report relation rows, and renames descendants' long numbers when the number
 * changes. deleteCatalog removes a category with its whole subtree and moves documents to the
 * parent. up and down swap the sequence with the adjacent sibling.
 */
package kd.epm.emr.business.workbench.category;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.workbench.base.WorkbenchLogUtils;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.business.workbench.document.WorkbenchDocumentHelper;
import kd.epm.emr.common.util.PlatUtil;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 分析工作台--分类
 */
public class WorkbenchCategoryHelper {
    /**
     * Shared logger; saveCatalog writes the original exception here before replacing it with a
     * generic message for the user.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, WorkbenchCategoryHelper.class);

    /**
     * 根分类编码
     */
    public static final String RootNumber="root";

    /**
     * 获取根分类
     *
     * @param modelId
     * @return
     */
    public static WorkbenchCatelogDto getRoot(Long modelId) {
        WorkbenchCatelogDto root = null;
        // When isvalidLong rejects modelId, nothing is read or saved: an in-memory root with id 0
        // is returned, so callers still get a node to hang a tree on.
        if (!LongUtil.isvalidLong(modelId)) {
            root = new WorkbenchCatelogDto();
            root.setId(0l);
            root.setNumber(RootNumber);
            root.setName(ResManager.loadKDString("根分类", "WorkbenchCategoryHelper_0", "epm-emr-business", new Object[0]));
            root.setParentId(0l);
            return root;
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("number", "=", RootNumber);
        DynamicObject catalog = QueryServiceHelper.queryOne("emr_workbench_catalog", "id,number,name,parent.id,model",qf.toArray());
        // First access for a model creates the root row, so later calls find it through the model
        // plus "root" number filter and never create a second one while it exists.
        if (catalog == null) {
            Long newId = GlobalIdUtil.genGlobalLongId();
            catalog = BusinessDataServiceHelper.newDynamicObject("emr_workbench_catalog");
            catalog.set("id",newId);
            catalog.set("model", modelId);
            catalog.set("number", RootNumber);
            // The root's long number is just its number, so every child's long number starts with
            // "root.", which the prefix matching in saveCatalog and deleteCatalog relies on.
            catalog.set("longnumber", RootNumber);
            catalog.set("name", ResManager.loadKDString("根分类", "WorkbenchCategoryHelper_0", "epm-emr-business", new Object[0]));
            catalog.set("isleaf", true);
            catalog.set("status", "C");
            catalog.set("enable", "1");
            // Parent 0 marks the root; up and down reject a catalog whose parent id fails
            // isvalidLong.
            catalog.set("parent", 0l);
            catalog.set("masterid",newId);
            // A new root gets every display type from
            // WorkbenchCatalogDisplayTypeEnum.getALLDisplay().
            catalog.set("displaytype",WorkbenchCatalogDisplayTypeEnum.getALLDisplay());//显示类型
            SaveServiceHelper.save(catalog.getDynamicObjectType(),new Object[]{catalog});
        }
        // Built from the queried or newly created row, so both paths return the same shape; the
        // parent id is always forced to 0.
        root = new WorkbenchCatelogDto();
        root.setId(catalog.getLong("id"));
        root.setNumber(catalog.getString("number"));
        root.setName(catalog.getString("name"));
        root.setModelId(catalog.getLong("model"));
        root.setParentId(0l);
        return root;
    }

    /**
     * 获取分类
     *
     * @param id
     * @return
     */
    public static WorkbenchCatelogDto getModel(Long id) {
        // Missing rows raise a KDBizException through the overload below rather than returning
        // null.
        return getModel(id,true);
    }

    /**
     * 获取分类
     *
     * @param id
     * @param showException
     * @return
     */
    public static WorkbenchCatelogDto getModel(Long id,boolean showException) {
        WorkbenchCatelogDto catelogDto = null;
        // An invalid id returns null no matter what showException is.
        if (!LongUtil.isvalidLong(id)) {
            return catelogDto;
        }
        DynamicObject cate = BusinessDataServiceHelper.loadSingle(id, "emr_workbench_catalog");
        if (cate != null) {
            catelogDto = new WorkbenchCatelogDto();
            catelogDto.setId(cate.getLong("id"));
            catelogDto.setName(cate.getString("name"));
            catelogDto.setNumber(cate.getString("number"));
            catelogDto.setParentName(cate.getString("parent.name"));
            catelogDto.setParentId(cate.getLong("parent.id"));
            catelogDto.setDisplayType(cate.getString("displaytype"));
            catelogDto.setInstruction(cate.getString("instruction"));
            catelogDto.setModelId(cate.getLong("model.id"));

            // Each entry row links the category to one report object; rows are grouped by their
            // relationtype so each builder below can take only the types it handles.
            DynamicObjectCollection entryentity = cate.getDynamicObjectCollection("entryentity");
            Map<String, List<Long>> relationMap = new HashMap<>(10);
            for (DynamicObject entry : entryentity) {
                //取关联的报表Id
                Long relationId = entry.getLong("relationid");
                //关联的报表类型
                String relationType=entry.getString("relationtype");
                if(relationMap.get(relationType)==null){
                    // Each per-type list is sized to the total row count, so one list can hold all
                    // rows even if they share a type.
                    relationMap.put(relationType,new ArrayList<>(entryentity.size()));
                }
                List<Long> ids=relationMap.get(relationType);
                ids.add(relationId);
            }

            //构造关联的报表模板dto列表--报表编制
            List<WorkbenchCatelogReportRelation> reportRelationList = getReportRelationListByReportEdit(relationMap);
            catelogDto.setReportRelationList(reportRelationList);

            //构造关联的报表模板dto列表--报表查询
            List<WorkbenchCatelogReportRelation> reportQueryRelationList = getReportRelationListByReportQuery(relationMap);
            catelogDto.setReportQueryRelationList(reportQueryRelationList);

            //构造关联的平台报表
            List<WorkbenchCatelogReportRelation> fidmReportRelationList = getReportRelationListByFIDMReport(relationMap);
            catelogDto.setFidmReportRelationList(fidmReportRelationList);
        } else if (showException) {
            throw new KDBizException(ResManager.loadKDString("分类数据不存在。", "WorkbenchCategoryHelper_1", "epm-emr-business", new Object[0]));
        }

        return catelogDto;
    }

    /**
     * 获取关联的报表模版列表  分析工作台--报表编制
     * @param relationMap
     * @return
     */
    protected static List<WorkbenchCatelogReportRelation> getReportRelationListByReportEdit(Map<String, List<Long>> relationMap) {
        // Result holds template groups first, then templates, in the order the queries return
        // them.
        List<WorkbenchCatelogReportRelation> reportRelationList = new ArrayList<>(1000);
        //查询关联的报表分组
        List<Long> reportTemplateCateIds=relationMap.get(WorkbenchCatalogTypeEnum.ReportTemplateCate.getType());
        // A type with no entry rows gets an empty list, so the "in" filter is built from an empty
        // list rather than null.
        if(reportTemplateCateIds==null){
            reportTemplateCateIds=new ArrayList<>(1);
        }
        DynamicObjectCollection reportTemplateCates = QueryServiceHelper.query("emr_templatecatalog", "id,name,number", new QFilter("id", "in", reportTemplateCateIds).toArray());
        for (DynamicObject reportTemplateCate : reportTemplateCates) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(reportTemplateCate.getLong("id"));
            relation.setNumber(reportTemplateCate.getString("number"));
            relation.setName(reportTemplateCate.getString("name"));
            // Groups have no containing catalog, so their catalog name is an empty string;
            // templates below fill it from templatecatalog.name.
            relation.setCatelogName("");
            relation.setType(WorkbenchCatalogTypeEnum.ReportTemplateCate.getType());
            relation.setTypeName(WorkbenchCatalogTypeEnum.ReportTemplateCate.getName());
            reportRelationList.add(relation);
        }
        //查询关联的报表
        List<Long> reportTemplateIds=relationMap.get(WorkbenchCatalogTypeEnum.ReportTemplate.getType());
        if(reportTemplateIds==null){
            reportTemplateIds=new ArrayList<>(1);
        }
        // Templates are read from a different entity than groups, and their group name comes along
        // through the templatecatalog reference.
        DynamicObjectCollection reportTemplates = QueryServiceHelper.query("emr_templateentity", "id,name,number,templatecatalog.id,templatecatalog.name", new QFilter("id", "in", reportTemplateIds).toArray());
        for (DynamicObject reportTemplate : reportTemplates) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(reportTemplate.getLong("id"));
            relation.setNumber(reportTemplate.getString("number"));
            relation.setName(reportTemplate.getString("name"));
            relation.setCatelogName(reportTemplate.getString("templatecatalog.name"));
            relation.setType(WorkbenchCatalogTypeEnum.ReportTemplate.getType());
            relation.setTypeName(WorkbenchCatalogTypeEnum.ReportTemplate.getName());
            reportRelationList.add(relation);
        }
        return reportRelationList;
    }

    /**
     * 获取关联的报表模版列表 分析工作台--报表查询
     * @param relationMap
     * @return
     */
    protected static List<WorkbenchCatelogReportRelation> getReportRelationListByReportQuery(Map<String, List<Long>> relationMap) {
        // Same two-step group-then-template build as the report editing variant, but keyed by the
        // query type codes, so edit and query links stay in separate lists.
        List<WorkbenchCatelogReportRelation> reportRelationList = new ArrayList<>(1000);
        //查询关联的报表分组
        List<Long> reportTemplateCateIds=relationMap.get(WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getType());
        if(reportTemplateCateIds==null){
            reportTemplateCateIds=new ArrayList<>(1);
        }
        DynamicObjectCollection reportTemplateCates = QueryServiceHelper.query("emr_templatecatalog", "id,name,number", new QFilter("id", "in", reportTemplateCateIds).toArray());
        for (DynamicObject reportTemplateCate : reportTemplateCates) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(reportTemplateCate.getLong("id"));
            relation.setNumber(reportTemplateCate.getString("number"));
            relation.setName(reportTemplateCate.getString("name"));
            relation.setCatelogName("");
            relation.setType(WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getType());
            relation.setTypeName(WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getName());
            reportRelationList.add(relation);
        }
        //查询关联的报表
        List<Long> reportTemplateIds=relationMap.get(WorkbenchCatalogTypeEnum.ReportQueryTemplate.getType());
        if(reportTemplateIds==null){
            reportTemplateIds=new ArrayList<>(1);
        }
        DynamicObjectCollection reportTemplates = QueryServiceHelper.query("emr_templateentity", "id,name,number,templatecatalog.id,templatecatalog.name", new QFilter("id", "in", reportTemplateIds).toArray());
        for (DynamicObject reportTemplate : reportTemplates) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(reportTemplate.getLong("id"));
            relation.setNumber(reportTemplate.getString("number"));
            relation.setName(reportTemplate.getString("name"));
            relation.setCatelogName(reportTemplate.getString("templatecatalog.name"));
            relation.setType(WorkbenchCatalogTypeEnum.ReportQueryTemplate.getType());
            relation.setTypeName(WorkbenchCatalogTypeEnum.ReportQueryTemplate.getName());
            reportRelationList.add(relation);
        }
        return reportRelationList;
    }

    /**
     * 获取关联的报表模版列表 分析工作台--平台报表
     * @param relationMap
     * @return
     */
    protected static List<WorkbenchCatelogReportRelation> getReportRelationListByFIDMReport(Map<String, List<Long>> relationMap) {
        // Platform reports have no group level, so a single query against fidm_template fills the
        // list.
        List<WorkbenchCatelogReportRelation> reportRelationList = new ArrayList<>(1000);
        //查询关联的报表
        List<Long> reportTemplateCateIds=relationMap.get(WorkbenchCatalogTypeEnum.FIDMReport.getType());
        // Despite the variable name, these are report ids of the FIDMReport type, not group ids.
        if(reportTemplateCateIds==null){
            reportTemplateCateIds=new ArrayList<>(1);
        }
        DynamicObjectCollection reportTemplateCates = QueryServiceHelper.query("fidm_template", "id,name,number", new QFilter("id", "in", reportTemplateCateIds).toArray());
        for (DynamicObject reportTemplateCate : reportTemplateCates) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(reportTemplateCate.getLong("id"));
            relation.setNumber(reportTemplateCate.getString("number"));
            relation.setName(reportTemplateCate.getString("name"));
            relation.setCatelogName("");
            relation.setType(WorkbenchCatalogTypeEnum.FIDMReport.getType());
            relation.setTypeName(WorkbenchCatalogTypeEnum.FIDMReport.getName());
            reportRelationList.add(relation);
        }
        return reportRelationList;
    }

    /**
     * 获取显示类型
     *
     * @param displayTypeDbValue
     * @return
     */
    public static List<WorkbenchCatalogDisplayTypeEnum> getDisplayType(String displayTypeDbValue) {
        // Splits the stored comma-separated value and keeps only codes that getByType recognises;
        // for input "x,y" where only "x" is known, the result has one element. Null or empty input
        // gives an empty list.
        List<WorkbenchCatalogDisplayTypeEnum> list = new ArrayList<>(10);
        if (!StringUtils.isEmpty(displayTypeDbValue)) {
            String[] splitArray = displayTypeDbValue.split(",");
            for (String s : splitArray) {
                WorkbenchCatalogDisplayTypeEnum v = WorkbenchCatalogDisplayTypeEnum.getByType(s);
                if (v != null) {
                    list.add(v);
                }
            }
            if (list.size() == 0) {
            }
        }
        return list;
    }

    /**
     * 获取全部数据
     *
     * @param modelId
     * @return
     */
    private static List<WorkbenchTreeDto> getDBList(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Returns every category of the model, the root row included, ordered by sequence so
        // siblings appear in display order.
        DynamicObjectCollection dyList = QueryServiceHelper.query("emr_workbench_catalog", "id,number,name,parent.id,sequence", qf.toArray(), "sequence");
        List<WorkbenchTreeDto> roots = new ArrayList<>(dyList.size());
        for (DynamicObject dy : dyList) {
            WorkbenchTreeDto root = new WorkbenchTreeDto();
            // Ids are kept as strings because the tree helper matches nodes by string parent id.
            root.setId(dy.getString("id"));
            root.setName(dy.getString("name"));
            root.setNumber(dy.getString("number"));
            root.setParentId(dy.getString("parent.id"));
            roots.add(root);
        }
        return roots;
    }

    /**
     * 获取分类
     *
     * @return
     */
    public static WorkbenchTreeDto getTreeModel(Long id) {
        WorkbenchTreeDto model = null;
        // Unlike getModel, a missing row gives null with no exception and no relation lists are
        // loaded.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "emr_workbench_catalog");
        if (dy != null) {
            model = new WorkbenchTreeDto();
            model.setId(dy.getString("id"));
            model.setName(dy.getString("name"));
            model.setNumber(dy.getString("number"));
            model.setParentId(dy.getString("parent.id"));
        }
        return model;
    }

    /**
     * 获取所有分类
     *
     * @return
     */
    public static List<TreeNode> getTreeList(Long modelId) {
        List<TreeNode> treeNodes = new ArrayList<TreeNode>(10);
        //加根节点
        WorkbenchCatelogDto root = getRoot(modelId);
        //获取所有分类
        List<WorkbenchTreeDto> childDtos = getDBList(modelId);
        TreeNode rootNode = new TreeNode();
        rootNode.setId(root.getId().toString());
        // Empty parent id marks the top of the returned tree.
        rootNode.setParentid("");
        rootNode.setText(root.getName());

        // Children are attached by matching their parent ids against the root id string, and then
        // every node is expanded.
        WorkbenchTreeHelper.setEntryNode(rootNode, childDtos, root.getId().toString());
        WorkbenchTreeHelper.spreadAllNode(rootNode);
        treeNodes.add(rootNode);
        return treeNodes;
    }

    /**
     * 保存分类
     *
     * @param catelogDto
     */
    public static Long saveCatalog(WorkbenchCatelogDto catelogDto) {
        // Number and name are required; the check runs before any database access.
        if (StringUtils.isEmpty(catelogDto.getNumber()) || StringUtils.isEmpty(catelogDto.getName())) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "WorkbenchCategoryHelper_2", "epm-emr-business", new Object[0]));
        }
        // 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续
        Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$").matcher(catelogDto.getNumber());
        if (!matcherNumber.matches() || catelogDto.getNumber().contains("..") || catelogDto.getNumber().startsWith(".") || catelogDto.getNumber().startsWith("-")) {
            throw new KDBizException(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "WorkbenchCategoryHelper_3", "epm-emr-business", new Object[0]));
        }
        // Numbers must be unique within a model; on update the record's own id is excluded so
        // saving without changing the number passes.
        QFilter qf = new QFilter("model", "=", catelogDto.getModelId());
        qf.and("number", "=", catelogDto.getNumber());
        if (LongUtil.isvalidLong(catelogDto.getId())) {
            qf.and("id", "!=", catelogDto.getId());
        }
        if (QueryServiceHelper.exists("emr_workbench_catalog", qf.toArray())) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "WorkbenchCategoryHelper_4", "epm-emr-business", new Object[0]));
        }
        // Time and user are read once so creator and modifier values on a new row match.
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        try {
            IOperationTypeInfo operationTypeInfo = OperationTypeEnum.UPDATE;
            DynamicObject catalog = null;
            List<DynamicObject> subCatalogs = new ArrayList<>(6);
            // A valid id means update: only number, name, display type, instruction, modifier and
            // relations change below; the parent is not taken from the DTO.
            if (LongUtil.isvalidLong(catelogDto.getId())) {
                catalog = BusinessDataServiceHelper.loadSingle(catelogDto.getId(), "emr_workbench_catalog");
                if (LongUtil.isvalidLong(catalog.getLong("parent.id"))) {
                    DynamicObject parentDy = BusinessDataServiceHelper.loadSingle(catalog.getLong("parent.id"), "emr_workbench_catalog");
                    if (parentDy != null) {
                        String oldLongNumber = catalog.getString("longnumber");
                        // Long number is rebuilt from the parent's long number and the new number.
                        // For example, renaming "a" to "b" under "root" turns "root.a" into
                        // "root.b".
                        String newLongNumber = parentDy.getString("longnumber") + "." + catelogDto.getNumber();
                        catalog.set("longnumber", newLongNumber);
                        if (!StringUtils.isEmpty(oldLongNumber) && !oldLongNumber.equals(newLongNumber)) {
                            // Descendants are found by the old prefix plus a dot, so "root.a.x"
                            // matches but a sibling "root.ab" does not.
                            DynamicObject[] subs = BusinessDataServiceHelper.load("emr_workbench_catalog", "id,longnumber", new QFilter[]{new QFilter("model", "=", catelogDto.getModelId()), new QFilter("longnumber", "like", oldLongNumber + ".%")});
                            for (DynamicObject sub : subs) {
                                // Only the old prefix is replaced: "root.a.x" with old "root.a"
                                // and new "root.b" becomes "root.b" plus ".x", giving "root.b.x".
                                // Deeper levels keep their own segments.
                                sub.set("longnumber", newLongNumber + sub.getString("longnumber").substring(oldLongNumber.length()));
                                subCatalogs.add(sub);
                            }
                        }
                    }
                }
            } else {
                operationTypeInfo = OperationTypeEnum.ADD;
                // A new category needs an existing parent; the parent's long number and level are
                // derived into the new row.
                DynamicObject parentDy = BusinessDataServiceHelper.loadSingle(catelogDto.getParentId(), "emr_workbench_catalog");
                if (parentDy == null) {
                    // This exception is caught by the handler below, so the caller sees the
                    // generic save-failure message.
                    throw new KDBizException(ResManager.loadKDString("上级节点不能为空或不存在。", "WorkbenchCategoryHelper_5", "epm-emr-business", new Object[0]));
                }
                catalog = BusinessDataServiceHelper.newDynamicObject("emr_workbench_catalog");
                Long newId = GlobalIdUtil.genGlobalLongId();
                catalog.set("id",newId);
                catalog.set("masterid",newId);
                catalog.set("status", "C");
                catalog.set("enable", "1");
                catalog.set("isleaf", true);
                catalog.set("model", catelogDto.getModelId());
                catalog.set("creator", userId);
                catalog.set("createtime", now);
                catalog.set("parent", catelogDto.getParentId());
                // Appended after the last sibling by taking the largest existing sequence plus
                // one.
                catalog.set("sequence", WorkbenchCategoryHelper.getMaxSequence(catelogDto.getModelId(), catelogDto.getParentId()));
                catalog.set("longnumber", parentDy.getString("longnumber") + "." + catelogDto.getNumber());
                // Level is one deeper than the parent, so a child of a level-1 root is level 2.
                catalog.set("level", parentDy.getInt("level") + 1);
            }
            catalog.set("number", catelogDto.getNumber());
            catalog.set("name", catelogDto.getName());
            catalog.set("displaytype", catelogDto.getDisplayType());
            catalog.set("instruction", catelogDto.getInstruction());
            catalog.set("modifier", userId);
            catalog.set("modifytime", now);

            // Relation rows are fully replaced: cleared, then rebuilt from the three DTO lists,
            // each of which must be non-null or the loop's NullPointerException turns into the
            // generic failure.
            DynamicObjectCollection entryentity = catalog.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            // Row order restarts at 0 for each of the three lists, so seq values repeat across
            // relation types.
            int index = 0;
            for (WorkbenchCatelogReportRelation relation : catelogDto.getReportRelationList()) {
                DynamicObject dyn = new DynamicObject(entryentity.getDynamicObjectType());
                dyn.set("relationid", relation.getId());
                dyn.set("relationtype", relation.getType());
                dyn.set("seq", index++);
                // Every rebuilt row gets a fresh id, so relation row ids change on each save.
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                entryentity.add(dyn);
            }
            index = 0;
            for (WorkbenchCatelogReportRelation relation : catelogDto.getReportQueryRelationList()) {
                DynamicObject dyn = new DynamicObject(entryentity.getDynamicObjectType());
                dyn.set("relationid", relation.getId());
                dyn.set("relationtype", relation.getType());
                dyn.set("seq", index++);
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                entryentity.add(dyn);
            }
            index = 0;
            for (WorkbenchCatelogReportRelation relation : catelogDto.getFidmReportRelationList()) {
                DynamicObject dyn = new DynamicObject(entryentity.getDynamicObjectType());
                dyn.set("relationid", relation.getId());
                dyn.set("relationtype", relation.getType());
                dyn.set("seq", index++);
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                entryentity.add(dyn);
            }
            // Copied to an effectively final local so the lambda can capture it.
            DynamicObject finalCatalog = catalog;
            // The category and any renamed descendants are saved inside the same executeWithTXNew
            // callback, so the long number prefix rewrite is written along with the category.
            PlatUtil.executeWithTXNew(tx -> {
                SaveServiceHelper.save(new DynamicObject[]{finalCatalog});
                if (!subCatalogs.isEmpty()) {
                    SaveServiceHelper.save(subCatalogs.toArray(new DynamicObject[0]));
                }
            });
            // Sets the id on the DTO so a new category's generated id is returned to the caller.
            catelogDto.setId(catalog.getLong("id"));
            WorkbenchLogUtils.workbenchCategory(operationTypeInfo, catelogDto.getNumber());
        } catch (Exception ex) {
            log.error("emr workbench category save fail", ex);
            throw new KDBizException(ResManager.loadKDString("保存失败，详情请查看日志。", "WorkbenchCategoryHelper_11", "epm-emr-business", new Object[0]));
        }
        return catelogDto.getId();
    }

    /**
     * 删除分类
     */
    public static Long deleteCatalog(Long modelId, Long catalogId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", catalogId));
        // An id that fails isvalidLong is treated as the root and refused before any lookup.
        if (!LongUtil.isvalidLong(catalogId)) {
            throw new KDBizException(ResManager.loadKDString("根节点不能删除。", "WorkbenchCategoryHelper_6", "epm-emr-business", new Object[0]));
        }
        // The model filter means an id from another model is reported as not found.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("emr_workbench_catalog", qFilters.toArray(new QFilter[0]));
        if (catalog == null) {
            throw new KDBizException(ResManager.loadKDString("分类不存在或无权限。", "WorkbenchCategoryHelper_7", "epm-emr-business", new Object[0]));
        }

        Long parentId = catalog.getLong("parent.id");
        // Descendants come from the long number prefix, so the whole subtree at every depth is
        // collected; the category itself is added right after.
        List<Tuple<Long, String>> catalogs = WorkbenchCategoryHelper.getCatalogIdsByLongNumber(modelId, catalog.getString("longnumber"));
        List<Long> catalogIds = catalogs.stream().map(m->m.item1).collect(Collectors.toList());
        List<String> catalogNumbers = catalogs.stream().map(m->m.item2).collect(Collectors.toList());

        // The lists from the stream are mutable, so the deleted category's own id and number can
        // be appended. Deleting "root.a" with children "root.a.x" and "root.a.x.y" removes three
        // ids.
        catalogIds.add(catalogId);
        catalogNumbers.add(catalog.getString("number"));
        // Rows are deleted, then documents that pointed at any removed category are moved to the
        // deleted category's parent, then one log entry is written per number.
        PlatUtil.executeWithTXNew(tx -> {
            try {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("emr_workbench_catalog"), catalogIds.toArray());
                //更新业务数据的父ID
                WorkbenchDocumentHelper.updateParentIds(modelId, catalogIds, parentId);
                catalogNumbers.forEach(m->WorkbenchLogUtils.workbenchCategory(OperationTypeEnum.DELETE, m));
            } catch (Exception ex) {
                throw ex;
            }
        });
        // The parent id is returned so the caller can select the surviving node.
        return parentId;
    }

    /**
     * 根据长编码获取所有下级分类的ID和编码
     *
     * @param modelId
     * @param longNumber
     * @return
     */
    private static List<Tuple<Long, String>> getCatalogIdsByLongNumber(long modelId, String longNumber) {
        // modelId is a primitive, so a null Long passed in throws a NullPointerException on
        // unboxing.
        List<Tuple<Long, String>> ids = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        // The trailing ".%" matches descendants at every depth but never the category itself,
        // since its own long number has no trailing dot.
        qFilters.add(new QFilter("longnumber", "like", longNumber + ".%"));
        DynamicObjectCollection dys = QueryServiceHelper.query("emr_workbench_catalog", "id,number", qFilters.toArray(new QFilter[0]));
        // Returns an empty list when nothing matches, so deleteCatalog then removes only the
        // category itself.
        if (dys != null) {
            for (DynamicObject row : dys) {
                ids.add(new Tuple<>(row.getLong("id"),row.getString("number")));
            }
        }
        return ids;
    }

    /**
     * 上移
     *
     * @param catelogId
     * @return
     */
    public static boolean up(Long catelogId) {
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catelogId, "emr_workbench_catalog");
        if (catalog == null) {
            return false;
        }
        Long parentId = catalog.getLong("parent.id");
        // Only the root has a parent id that fails isvalidLong, so this blocks moving the root.
        if (!LongUtil.isvalidLong(parentId)) {
            throw new KDBizException(ResManager.loadKDString("根节点不允许操作。", "WorkbenchCategoryHelper_8", "epm-emr-business", new Object[0]));
        }
        // Siblings are found by parent alone, with no model filter.
        QFilter filters = new QFilter("parent", "=", parentId);
        filters.and(new QFilter("sequence", "<", catalog.getInt("sequence")));
        // Descending order with a limit of 1 picks the nearest sibling above. For siblings with
        // sequences 1, 3 and 5, moving the one at 5 picks the one at 3, and they swap to 3 and 5.
        DynamicObjectCollection dcs = QueryServiceHelper.query("emr_workbench_catalog", "id,sequence", filters.toArray(), "sequence desc", 1);
        if (dcs.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("该分析分类已是当前父节点的最顶层，不能上移。", "WorkbenchCategoryHelper_9", "epm-emr-business", new Object[0]));
        }
        // The log entry is written only when both rows still existed and were swapped.
        boolean result = WorkbenchCategoryHelper.changeSequence(catelogId, dcs.get(0).getLong("id"));
        if (result) {
            WorkbenchLogUtils.workbenchCategory(OperationTypeEnum.UP, catalog.getString("number"));
        }
        return result;

    }

    /**
     * 下移
     *
     * @param catelogId
     * @return
     */
    public static boolean down(Long catelogId) {
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catelogId, "emr_workbench_catalog");
        if (catalog == null) {
            return false;
        }
        Long parentId = catalog.getLong("parent.id");
        if (!LongUtil.isvalidLong(parentId)) {
            throw new KDBizException(ResManager.loadKDString("根节点不允许操作。", "WorkbenchCategoryHelper_8", "epm-emr-business", new Object[0]));
        }
        // Mirror of up: the filter keeps siblings with a strictly greater sequence, so a sibling
        // with an equal sequence is never chosen.
        QFilter filters = new QFilter("parent", "=", LongUtil.toLong(parentId));
        filters.and(new QFilter("sequence", ">", catalog.getInt("sequence")));
        // 取紧邻的下一个分类
        DynamicObjectCollection dcs = QueryServiceHelper.query("emr_workbench_catalog", "id,sequence", filters.toArray(), "sequence", 1);
        if (dcs.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "WorkbenchCategoryHelper_10", "epm-emr-business", new Object[0]));
        }
        boolean result = WorkbenchCategoryHelper.changeSequence(catelogId, dcs.get(0).getLong("id"));
        if (result) {
            WorkbenchLogUtils.workbenchCategory(OperationTypeEnum.DOWN, catalog.getString("number"));
        }
        return result;

    }

    /**
     * 更换序号
     *
     * @param firstCatelogId
     * @param secondCatelogId
     */
    private static boolean changeSequence(Long firstCatelogId, Long secondCatelogId) {
        // Both rows are reloaded by id; if either is gone the method returns false and nothing is
        // saved.
        DynamicObject firstCatalog = BusinessDataServiceHelper.loadSingle(firstCatelogId, "emr_workbench_catalog");
        DynamicObject secondCatelog = BusinessDataServiceHelper.loadSingle(secondCatelogId, "emr_workbench_catalog");
        if (firstCatalog != null && secondCatelog != null) {
            PlatUtil.executeWithTXNew(tx -> {
                try {
                    // Sequences are swapped in memory and both rows are written in one save call
                    // inside the callback, so neither row is saved without the other.
                    int firstSeq = firstCatalog.getInt("sequence");
                    int secondSeq = secondCatelog.getInt("sequence");
                    firstCatalog.set("sequence", secondSeq);
                    secondCatelog.set("sequence", firstSeq);
                    SaveServiceHelper.save(firstCatalog.getDataEntityType(), new Object[]{firstCatalog, secondCatelog});
                } catch (Exception ex) {
                    throw ex;
                }
            });
            // Returns true once the callback finishes; an exception from the save escapes instead
            // of returning false.
            return true;
        }
        return false;
    }

    /**
     * 获取同级别的下一个序号（最大序号加一）
     *
     * @param modelId
     * @param parentId
     * @return
     */
    public static Integer getMaxSequence(Long modelId, Long parentId) {
        // Counts siblings under the same parent within the model, so the same parent id in another
        // model does not affect the result.
        QFilter filters = new QFilter("parent", "=", LongUtil.toLong(parentId));
        filters.and(new QFilter("model", "=", modelId));
        DynamicObjectCollection dcs = QueryServiceHelper.query("emr_workbench_catalog", "id,sequence", filters.toArray(), "sequence desc", 1);
        // Highest sibling sequence plus one: with siblings at 1, 2 and 4 the result is 5, so gaps
        // left by deleted categories are not reused.
        if (dcs.size() > 0) {
            return dcs.get(0).getInt("sequence") + 1;
        }
        // A parent with no children yet starts its first child at 1.
        return 1;
    }
}
