/*
 * Checks the template cache. batchGet loads the known ids and leaves out the unknown id 9999, and
 * it stores what it loads, so get returns the same instance. A change to the emr_templateentity
 * row stays hidden until invalidateCache drops the entry and the next get reloads it.
 */
package kd.epm.emr.business.cache.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.template.ITemplateModel;
import stubhost.Store;

public class TemplateCacheHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    @Test
    public void batchGetFillsTheCacheAndInvalidateReloads() {
        Map<Long, ITemplateModel> models = TemplateCacheHelper.batchGet(1L, new HashSet<>(Arrays.asList(9001L, 9002L, 9999L)));
        assertEquals(new HashSet<>(Arrays.asList(9001L, 9002L)), models.keySet());
        ITemplateModel t01 = models.get(9001L);
        assertSame(t01, TemplateCacheHelper.get(1L, 9001L));
        assertEquals("T01", t01.getTemplateBaseInfo().getNumber());

        Store.row("emr_templateentity", 9001L).put("number", "T01X");
        // This is still the cached object, even though the row now says T01X.
        assertSame(t01, TemplateCacheHelper.get(1L, 9001L));
        TemplateCacheHelper.invalidateCache(1L, 9001L);
        assertEquals("T01X", TemplateCacheHelper.get(1L, 9001L).getTemplateBaseInfo().getNumber());
    }
}
