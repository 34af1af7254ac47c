package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class PagingServiceTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        ReportProcessForm.open(701L);
    }

    @Test
    public void pageResultsAreKeptPerTabAndShownOnThePageControls() {
        IPageCache cache = ReportProcessForm.getPageCache();
        MultiAreaPageResult results = new MultiAreaPageResult();
        AreaPageResult page = new AreaPageResult(100, 250, 2, "a1");
        page.setAreaName("B2:C3");
        results.addAreaPageResultMap("a1", page);
        PagingService.cacheMultiAreaPageResult(cache, results, null);
        PagingService.updateCurAreaPageResult(page, cache);

        MultiAreaPageResult kept = PagingService.getMultiAreaPageResult(cache);
        assertEquals("a1", kept.getFloatAreaId());
        assertEquals(2, kept.getAreaPageResult("a1").getCurrentPage());
        // another tab does not see them
        cache.put("tabkey_selected", "other");
        assertNull(PagingService.getMultiAreaPageResult(cache).getAreaPageResult("a1"));

        Host.clearRecords();
        PagingService.updatePageControl(kept.getAreaPageResult("a1"), ReportProcessForm.getView());
        String shown = Host.records().toString();
        assertTrue(shown, shown.contains("pagecountlabel.text=/ 3"));
        assertTrue(shown, shown.contains("arealabel.text=B2:C3"));
        assertTrue(shown, shown.contains("totalrecords.text=共250条"));
        assertEquals(2, ReportProcessForm.getView().getModel().getValue("currentpage"));
    }
}
