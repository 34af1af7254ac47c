/*
 * Covers the catalog operations of TemplateCatalogServiceImpl on emr_templatecatalog: sequence
 * lookup, swapping sequences, deleting catalogs while moving their templates, creating a root, and
 * refusing to delete a parent together with its child. templates.json supplies three catalogs,
 * with 8000 the parent of 8001, and templates 9001 and 9002 filed in them.
 */
package kd.epm.emr.business.template.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.service.ITemplateCatalogService;

import stubhost.Store;

public class TemplateCatalogServiceImplTest {
    private static final String CATALOG = "emr_templatecatalog";
    private final ITemplateCatalogService service = TemplateCatalogServiceImpl.getInstance();

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    private static Object field(String entity, long id, String field) {
        return Store.row(entity, id).get(field);
    }

    @Test
    public void catalogsAreMaintained() {
        // For 8000 the current sequence is 2, while 8001 gives 0.
        assertEquals(2, service.getCurrentSequence(CATALOG, 1L, 8000L));
        assertEquals(0, service.getCurrentSequence(CATALOG, 1L, 8001L));

        // Swapping exchanges the two catalogs' sequence values, here 0 and 1.
        service.swapCatalogSeq(CATALOG, 8001L, 8002L);
        assertEquals(1, ((Number) field(CATALOG, 8001L, "sequence")).intValue());
        assertEquals(0, ((Number) field(CATALOG, 8002L, "sequence")).intValue());

        // The templates of a deleted catalog move to its parent 8000, while templates in other
        // catalogs keep theirs.
        service.deleteCatalog(CATALOG, Collections.singletonList(8001L), "emr_templateentity");
        assertFalse(Store.exists(CATALOG, 8001L));
        assertEquals(8000L, ((Number) field("emr_templateentity", 9001L, "templatecatalog")).longValue());
        assertEquals(8002L, ((Number) field("emr_templateentity", 9002L, "templatecatalog")).longValue());

        // a model without catalogs gets one root, however often it is asked
        Store.remove(CATALOG, 8000L);
        Store.remove(CATALOG, 8002L);
        // The second call finds the root already present and adds nothing.
        service.createCatalogRoot(CATALOG, 1L);
        service.createCatalogRoot(CATALOG, 1L);
        assertEquals(1, Store.rows(CATALOG).size());
        assertEquals("root", Store.rows(CATALOG).get(0).get("longnumber"));
    }

    @Test
    public void deletingChildWithItsParentIsRefused() {
        try {
            // 8001 sits under 8000, so naming both in one call is refused before anything is
            // removed, and all three catalogs remain.
            service.deleteCatalog(CATALOG, Arrays.asList(8001L, 8000L), "emr_templateentity");
            fail();
        } catch (KDBizException e) {
            assertEquals("新分类ID存在于删除ID集合中。", e.getMessage());
        }
        assertEquals(3, Store.rows(CATALOG).size());
    }
}
