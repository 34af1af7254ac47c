/*
 * Checks the cache service. On first request it builds a tab's model through a data provider and
 * keeps it in the page cache under the tab key. A second service on the same cache, whose provider
 * throws, proves that later reads come from the cache. The tab manager is cached separately, and
 * release removes both the tab models and the manager.
 */
package kd.epm.emr.business.report.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;
import stubhost.Store;
import stubhost.op.MapPageCache;

public class ReportCacheServiceTest {
    /**
     * One cache instance is shared by every service a test creates, so what one stores, the next
     * reads.
     */
    private final IPageCache cache = new MapPageCache();

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void tabModelIsBuiltFromTheTemplateCachedAndReleased() {
        // The provider for model 1 builds the tab from the stored template 901.
        ReportCacheService service = new ReportCacheService(cache, new TemplateTabModelDataProvider(1L));
        ReportTabInfo tab = new ReportTabInfo("701|901", 901L);
        ReportTabModel model = service.getReportTabModel(tab);
        // Template 901's data area spans B2:C4.
        assertEquals("B2:C4", model.getSheetManager().getAreaRanges().get(0).getAreaRange());
        assertNotNull(cache.get("701|901"));

        ReportTabManager manager = new ReportTabManager();
        // A new tab returns an empty string. A second tab on template 901 returns the key of the
        // tab already holding it.
        assertEquals("", manager.addReportTab(tab));
        assertEquals("701|901", manager.addReportTab(new ReportTabInfo("701|901|x", 901L)));
        service.cacheReportTabInfoManager(manager);

        // a later request of the form reads both back from the page cache, without the provider
        ReportCacheService later = new ReportCacheService(cache, (t, c) -> {
            // Any call to build means the cached model was not used.
            throw new AssertionError("built again");
        });
        // The second add did not raise the count.
        assertEquals(1, later.getReportTabInfoManager().getTabCount());
        ReportTabModel again = later.getReportTabModel(tab);
        assertEquals("Income", again.getTemplateModel().getTemplateBaseInfo().getName());
        assertTrue(again.getSheetManager().hasAreaRange());

        // Release drops each tab's cached model and the manager itself.
        later.releaseTabManager(later.getReportTabInfoManager());
        assertNull(cache.get("701|901"));
        assertNull(later.getReportTabInfoManager());
    }

    @Test
    public void unknownTemplateIsRefused() {
        try {
            // Id 999 has no template row, and the error names the entity and the id.
            new ReportCacheService(cache, new TemplateTabModelDataProvider(1L)).getReportTabModel(new ReportTabInfo("t", 999L));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("emr_templateentity 999"));
        }
    }
}
