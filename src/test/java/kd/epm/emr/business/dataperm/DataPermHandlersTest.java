/*
 * Exercises the template-permission handlers against fixture rows that Store loads before each
 * test. It covers the tree builders in ReportPermTreeHelper, the manager handler that widens
 * catalog and group grants by context type, the template-tree handler reached through
 * TplTreeF7PermContext, and the host path through BizDataPermHelper.collect. Each test either
 * calls a handler in the host's order (setContext, one beforeCollect per granted item, then
 * afterCollect or afterCustomCollect) or lets collect drive it. The private helpers turn results
 * into sorted maps and bracketed tree strings, so the assertions do not depend on hash or
 * insertion order.
 */
package kd.epm.emr.business.dataperm;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import stubhost.Store;

public class DataPermHandlersTest {

    /**
     * Store is cleared and reloaded for every test, so the grants.json rows that one test loads do
     * not reach the others.
     */
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataperm/templates.json"));
    }

    @Test
    public void catalogTreesHangThePermittedBillsUnderTheirCatalogs() {
        // template 9104's group is denied, scheme 6303 is read-only (the scheme tree asks for MANAGE)
        AbstractTreeBuilder tpl = ReportPermTreeHelper.buildTree(new TreeView(), 1L, "", "emr_templatecatalog",
                "emr_templateentity", false, DataPermTypeEnum.READ_WRITE,
                ReportPermTreeHelper.createTreeContext(1L, "emr_templatecatalog"), "Templates");
        // tree() prints a node id followed by its children in brackets. Catalog 8102 therefore
        // holds templates 9102 and 9101 in that order. 8104 prints bare because its children list
        // is null.
        assertEquals("0[8100[8101[8102[9102,9101]],8103[9103],8104]]", tree(tpl.getRoot()));
        // Walks root, 8100, 8101, 8102 and takes the second child, which is template 9101 in the
        // string asserted above.
        TreeNode t1 = tpl.getRoot().getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(1);
        // A template leaf carries its group map as data, the bill entity as its type and the
        // content icon. Catalog nodes get CATALOG_ICON instead, as the next assertion shows.
        assertEquals("{group=9101} emr_templateentity " + EmrReportSchemeDataPermHandler.CONTENT_ICON,
                t1.getData() + " " + t1.getType() + " " + t1.getIcon());
        assertEquals(EmrReportSchemeDataPermHandler.CATALOG_ICON, tpl.getRoot().getChildren().get(0).getIcon());
        AbstractTreeBuilder scheme = ReportPermTreeHelper.buildSchemeTree(new TreeView(), 1L, null, false);
        assertEquals("0[8301[6302,6301]]", tree(scheme.getRoot()));
    }

    @Test
    public void managerHandlerWidensCatalogGrantsByType() {
        // catalog A (R.A) and group 9103 (in catalog C) granted; model 2's catalog R.A.Z stays out
        String[] expected = {"{2=[8100, 8101, 8102, 8103]}", "{2=[8101, 8102]}", "{2=[9101, 9103]}", "{2=[9101, 9103]}"};
        // Each type gets a fresh handler and context, so grants collected in one pass cannot leak
        // into the next. expected[type - 1] holds the result for that type.
        for (int type = 1; type <= 4; type++) {
            EmrBizTmpManagerPermHandler handler = new EmrBizTmpManagerPermHandler();
            EmrBizPermContext ctx = new EmrBizPermContext(1L, "tplentity", DataPermTypeEnum.READ_WRITE);
            ctx.setType(type);
            handler.setContext(ctx);
            handler.beforeCollect("2", new DataPermMemItem(8101L, "emr_templatecatalog"));
            handler.beforeCollect("2", new DataPermMemItem(9103L, "emr_templategroup"));
            assertEquals("type " + type, expected[type - 1], sorted(handler.afterCollect(false)).toString());
        }
    }

    /**
     * Builds the context the template F7 tree uses: catalog select fields and model-1 filters on
     * both the catalog and the template entity. setPermCxt returns the tree, whose getPermContext
     * carries the handler the tests cast to EmrBizTmpPermHandler.
     */
    private static EmrBizPermContext templateTreePermContext() {
        TplTreeF7PermContext tree = new TplTreeF7PermContext("emr_templatecatalog");
        tree.setSelectFields("id,number,name,parent");
        tree.setqFilters(new QFilter("model", "=", 1L).toArray());
        tree.setTplEntityNumber("emr_templateentity");
        tree.setEntityQfilter(new QFilter("model", "=", 1L));
        return tree.setPermCxt(1L, "emr_templatecatalog").getPermContext();
    }

    @Test
    public void tmpPermHandlerKeepsTheGrantedPartOfTheTemplateTree() {
        EmrBizPermContext ctx = templateTreePermContext();
        EmrBizTmpPermHandler handler = (EmrBizTmpPermHandler) ctx.getHandler();
        handler.beforeCollect("2", new DataPermMemItem(8101L, "emr_templatecatalog"));
        handler.beforeCollect("2", new DataPermMemItem(9103L, "emr_templategroup"));
        // With a null id list, afterCustomCollect returns tree nodes keyed by parent id. The next
        // lines flatten them into sorted id sets so the assertion ignores order.
        Map<String, Collection<TreeNode>> nodes = (Map<String, Collection<TreeNode>>) handler.afterCustomCollect(false, null);
        Map<String, TreeSet<String>> ids = new TreeMap<>();
        nodes.forEach((k, v) -> v.forEach(n -> ids.computeIfAbsent(k, x -> new TreeSet<>()).add(n.getId())));
        // granted catalogs with their ancestors; templates of granted catalogs and groups
        assertEquals("{0=[8100], 8100=[8101, 8103], 8101=[8102], 8102=[9101, 9102], 8103=[9103]}", ids.toString());
        // The same handler, switched to type 3 and given template ids, acts as a filter: 9104 is
        // dropped and the other two are kept.
        ctx.setType(3);
        assertEquals("[9101, 9103]", new TreeSet<>((Collection<Long>) handler.afterCustomCollect(false,
                Arrays.asList(9101L, 9103L, 9104L))).toString());
    }

    @Test
    public void tmpPermHandlerListsNoUngrantedGroupOfTheGivenCatalogs() {
        EmrBizPermContext ctx = templateTreePermContext();
        EmrBizTmpPermHandler handler = (EmrBizTmpPermHandler) ctx.getHandler();
        // only group 9103 is granted; catalog 8104 holds the ungranted group 9104
        handler.beforeCollect("2", new DataPermMemItem(9103L, "emr_templategroup"));
        // Type 4 with a list of catalog ids returns granted group ids only. Group 9104 is absent
        // even though its catalog 8104 is in the list.
        ctx.setType(4);
        assertEquals("[9103]", new TreeSet<>((Collection<Long>) handler.afterCustomCollect(false,
                Arrays.asList(8104L))).toString());
    }

    @Test
    public void hostCollectsTheUsersGrantsThroughTheManagerHandler() {
        // This test swaps templates.json for grants.json, so the collector reads grant rows
        // instead of receiving beforeCollect calls.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataperm/grants.json"));
        // user 1 holds catalog 8701 (template group 9701) and group 9702; another user has no rows: all groups
        assertEquals("{2=[9701, 9702]}", sorted(collectTemplateEdit()).toString());
        // The user is restored in finally, so a failed assertion cannot leave user 2 in the shared
        // RequestContext for later tests.
        RequestContext.get().setCurrUserId(2L);
        try {
            assertEquals("{2=[9701, 9702, 9703]}", sorted(collectTemplateEdit()).toString());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    /**
     * Setting the handler explicitly makes collect use the manager handler. Type 3 asks for group
     * ids, which come back under key "2".
     */
    private static Map<String, Collection<Long>> collectTemplateEdit() {
        EmrBizPermContext ctx = new EmrBizPermContext(1L, "tplentity", DataPermTypeEnum.READ_WRITE);
        ctx.setType(3);
        ctx.setHandler(new EmrBizTmpManagerPermHandler());
        return (Map<String, Collection<Long>>) BizDataPermHelper.collect(ctx, null);
    }

    /**
     * Copies into TreeMap and TreeSet so toString lists keys and ids in ascending order.
     */
    private static Map<String, TreeSet<Long>> sorted(Map<String, Collection<Long>> map) {
        Map<String, TreeSet<Long>> res = new TreeMap<>();
        map.forEach((k, v) -> res.put(k, new TreeSet<>(v)));
        return res;
    }

    /**
     * Serialises a subtree as id[child,child]. The comma is left off by comparing each child by
     * identity with the last one. A null children list prints no brackets, while an empty list
     * prints "[]".
     */
    private static String tree(TreeNode node) {
        StringBuilder sb = new StringBuilder(node.getId());
        if (node.getChildren() != null) {
            sb.append('[');
            for (TreeNode c : node.getChildren()) {
                sb.append(tree(c)).append(c == node.getChildren().get(node.getChildren().size() - 1) ? "" : ",");
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
