/*
 * Builds permission-filtered catalog trees for report schemes and templates, and filters id
 * collections by data permission. getBizTreeListPermContext picks the permission key and handler
 * by bill form: emr_templateentity means template, and every other value, null included, means
 * report scheme. The scheme tree path runs buildSchemeTree, then createTreeContext, then
 * buildTree. There a SimpleDynamicTreeBuilder loads its nodes through createTreeNode, using a
 * permission context made once per build. The id-filtering methods pass a context from that same
 * factory to BizDataPermHelper.getRightLists.
 */
package kd.epm.emr.business.report.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataperm.EmrReportSchemeDataPermHandler;
import kd.epm.emr.business.dataperm.EmrTemplateDataPermHander;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeContext;
import kd.epm.epbs.common.util.StringUtils;

public class ReportPermTreeHelper {

    /**
     * These two keys go into BizTreeListPermContext and select the template or scheme permission
     * scope.
     */
    public static final String TEMPLATE_PERM_KEY = "tplentity";
    public static final String RPTSCHEME_PERM_KEY = "emr_rptscheme";

    public static BizTreeListPermContext getBizTreeListPermContext(Long modelId, String catalogFormId, String billFormId,
                                                                   DataPermTypeEnum permTypeEnum) {
        // Calling equals on the literal keeps a null billFormId on the scheme branch instead of
        // throwing.
        boolean isTempl = "emr_templateentity".equals(billFormId);
        BizTreeListPermContext permContext = new BizTreeListPermContext(modelId,
                isTempl ? TEMPLATE_PERM_KEY : RPTSCHEME_PERM_KEY,
                permTypeEnum);

        permContext.setHandler(
                isTempl ? (IBizDataPermHandler) new EmrTemplateDataPermHander(catalogFormId, billFormId)
                        : (IBizDataPermHandler) new EmrReportSchemeDataPermHandler(catalogFormId, billFormId)
        );
        return permContext;
    }

    /**
     * The nodes are limited to the given model, carry id, number, name and parent, and are ordered
     * by sequence.
     */
    public static DynamicTreeContext createTreeContext(Long modelId, String formId) {
        DynamicTreeContext context = new DynamicTreeContext(formId);
        context.setSelectFields("id,number,name,parent");
        context.setOrderby("sequence");
        context.setqFilters(new QFilter("model", "=", modelId).toArray());
        return context;
    }

    /**
     * This overload always loads the tree into the view at once.
     */
    public static AbstractTreeBuilder buildTree(TreeView treeView, Long modelId, String nodeId, String catalogFormId,
                                                String billFormId,
                                                boolean isOnlyCatalog, DataPermTypeEnum permTypeEnum, DynamicTreeContext context,
                                                String rootName) {
        return buildTree(treeView, modelId, nodeId, catalogFormId, billFormId, isOnlyCatalog, permTypeEnum, context, rootName, true);
    }

    /**
     * With isLoadPage false, nothing is built or focused, and the caller must drive the returned
     * builder.
     */
    public static AbstractTreeBuilder buildTree(TreeView treeView, Long modelId, String nodeId, String catalogFormId,
                                                String billFormId,
                                                boolean isOnlyCatalog, DataPermTypeEnum permTypeEnum, DynamicTreeContext context,
                                                String rootName, boolean isLoadPage) {
        BizTreeListPermContext listPermContext = getBizTreeListPermContext(modelId, catalogFormId, billFormId, permTypeEnum);
        // The lambda runs whenever the builder queries nodes, and each run reuses the one
        // permission context made above.
        AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context)
                .setQueryTreeNodeFunc(builder -> createTreeNode(listPermContext, context, isOnlyCatalog));
        if (isLoadPage) {
            treeBuilder.buildTree(treeView);
            // The root text can only be set after buildTree, because the root exists from then on.
            treeBuilder.getRoot().setText(rootName);
            // An empty or null nodeId focuses the root.
            if (StringUtils.isEmpty(nodeId)) {
                nodeId = treeBuilder.getRoot().getId();
            }
            context.setFocusTreeId(nodeId);
            // The focus id has to be set before nodeClick, so the click acts on that node.
            treeBuilder.nodeClick();
        }
        return treeBuilder;
    }

    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext permContext, TreeContext treeContext, boolean isOnlyCatalog) {
        // A catalog-only tree uses createTreeNode; otherwise createTreeNode2MulitCate builds nodes
        // that include the bill records.
        if (isOnlyCatalog) {
            return BizDataPermHelper.createTreeNode(permContext, treeContext);
        } else {
            return BizDataPermHelper.createTreeNode2MulitCate(permContext, treeContext);
        }
    }

    public static AbstractTreeBuilder buildSchemeTree(TreeView treeView, Long modelId, String nodeId, boolean isOnlyCatalog) {
        // A catalog-only tree queries the catalog form, and a full tree queries emr_rptscheme.
        DynamicTreeContext context = createTreeContext(modelId, isOnlyCatalog ? "emr_reportschemecatalog"
                : "emr_rptscheme");
        return buildSchemeTree(treeView, modelId, nodeId, isOnlyCatalog, context);
    }

    public static AbstractTreeBuilder buildSchemeTree(TreeView treeView, Long modelId, String nodeId,
                                                      boolean isOnlyCatalog, DynamicTreeContext context) {
        // Scheme trees always check MANAGE permission and name the root after the report scheme
        // catalog type.
        return buildTree(treeView, modelId, nodeId,
                "emr_reportschemecatalog", "emr_rptscheme",
                isOnlyCatalog,
                DataPermTypeEnum.MANAGE, context, EmrCatalogTypeEnum.REPORTSCHEMECATALOG.getName());
    }

    public static Collection<Long> getTemplateGroupsByPerm(Long modelId, Collection<Long> groupIds,
                                                           DataPermTypeEnum permTypeEnum) {
        // The group ids are checked against template permissions, with emr_templatecatalog as the
        // catalog form.
        BizTreeListPermContext btlPermContext = getBizTreeListPermContext(modelId, "emr_templatecatalog",
                "emr_templateentity", permTypeEnum);
        return BizDataPermHelper.getRightLists(btlPermContext, groupIds);
    }


    public static BizTreeListPermContext getReportSchemePermContext(Long modelId, DataPermTypeEnum permTypeEnum) {
        return getBizTreeListPermContext(modelId, "emr_reportschemecatalog",
                "emr_rptscheme", permTypeEnum);
    }

    public static Collection<Long> getSchemesWithPerm(Long modelId, DataPermTypeEnum permTypeEnum,
                                                      Collection<Long> lists) {
        // Scheme ids in lists are checked under the given permission type, and getRightLists
        // returns the result.
        return BizDataPermHelper.getRightLists(
                getReportSchemePermContext(modelId, permTypeEnum), lists);
    }
}
