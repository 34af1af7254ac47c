/*
 * Tests that the template-catalog picker builds its permission tree as a map from a parent node id
 * to its child nodes, holding catalogs and the template groups under them. Each test sets up a
 * TplTreeF7PermContext the same way: select fields, a catalog filter on model 1, the template
 * entity and its filter. It then asks the context for a permission context. The first test drives
 * the handler of that context directly. The second goes through BizDataPermHelper.collect, once as
 * user 1 and once as user 2.
 */
package kd.epm.emr.business.template.tree;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataperm.EmrBizPermContext;
import kd.epm.emr.business.dataperm.EmrBizTmpPermHandler;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;

import stubhost.Store;

public class TplTreeF7PermContextTest {

    @Before
    public void load() {
        Store.clear();
        // The thread cache is cleared along with Store, so that values cached on this thread by an
        // earlier test can't stand in for the freshly loaded fixtures.
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    @Test
    public void permissionHandlerBuildsTheCatalogTreeWithItsTemplates() {
        TplTreeF7PermContext tree = new TplTreeF7PermContext("emr_templatecatalog");
        tree.setSelectFields("id,number,name,parent");
        tree.setqFilters(new QFilter("model", "=", 1L).toArray());
        tree.setTplEntityNumber("emr_templateentity");
        tree.setEntityQfilter(new QFilter("model", "=", 1L));
        // This permission context is built for model 1 on the catalog entity, while collect()
        // builds it on tplentity.
        EmrBizPermContext ctx = tree.setPermCxt(1L, "emr_templatecatalog").getPermContext();
        EmrBizTmpPermHandler handler = (EmrBizTmpPermHandler) ctx.getHandler();
        // The handler gets its context before afterCustomCollect is called, because the test calls
        // it directly rather than through BizDataPermHelper.collect.
        handler.setContext(ctx);
        // The result is keyed by parent id: 8000 holds catalogs 8001 and 8002, and each catalog
        // holds the group of its template.
        Map<String, Collection<TreeNode>> nodes = (Map<String, Collection<TreeNode>>) handler.afterCustomCollect(true, null);
        assertEquals(ids(nodes.get("8000")), new TreeSet<>(java.util.Arrays.asList("8001", "8002")));
        // the catalogs hold their templates' groups
        assertEquals(java.util.Collections.singleton("9001"), ids(nodes.get("8001")));
        assertEquals(java.util.Collections.singleton("9002"), ids(nodes.get("8002")));
    }

    @Test
    public void hostCollectsTheUsersGrantsIntoTheTree() {
        // The fixtures from load() are replaced, so only the model and the grants are present and
        // the templates fixture is not.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataperm/grants.json"));
        // user 1 holds catalog 8701 and template group 9702 of catalog 8702
        assertEquals("{0=[8701, 8702], 8701=[9701], 8702=[9702]}", collect());
        // User 2 sees one more group, 9703 under 8702. The finally block restores user 1 even when
        // the assertion fails, so later tests still run as user 1.
        RequestContext.get().setCurrUserId(2L);
        try {
            assertEquals("{0=[8701, 8702], 8701=[9701], 8702=[9702, 9703]}", collect());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    /**
     * Runs the permission collection and renders the result as a string that is stable across
     * runs. Keys go into a TreeMap and ids into TreeSets, so "{0=[8701, 8702], ...}" doesn't
     * depend on the order in which the helper returns them.
     */
    private static String collect() {
        TplTreeF7PermContext tree = new TplTreeF7PermContext("emr_templatecatalog");
        tree.setSelectFields("id,number,name,parent");
        tree.setqFilters(new QFilter("model", "=", 1L).toArray());
        tree.setTplEntityNumber("emr_templateentity");
        tree.setEntityQfilter(new QFilter("model", "=", 1L));
        Map<String, Collection<TreeNode>> nodes = (Map<String, Collection<TreeNode>>) BizDataPermHelper.collect(
                tree.setPermCxt(1L, "tplentity").getPermContext(), null);
        Map<String, Set<String>> ids = new java.util.TreeMap<>();
        nodes.forEach((k, v) -> ids.put(k, ids(v)));
        return ids.toString();
    }

    /**
     * Returns the node ids in sorted order; a node id that appears twice is kept once.
     */
    private static Set<String> ids(Collection<TreeNode> nodes) {
        Set<String> ids = new TreeSet<>();
        nodes.forEach(n -> ids.add(n.getId()));
        return ids;
    }
}
