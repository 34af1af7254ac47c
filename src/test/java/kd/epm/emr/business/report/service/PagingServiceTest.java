/*
 * Checks how float-area paging results are kept in the page cache for each selected tab, and how a
 * relation list area moves between pages. A page turn reloads the list, resizes the area range to
 * the rows shown, and updates the page labels and the page size field on the form. The single-page
 * size is read from a system property when the list first loads. One test therefore sets the
 * property for its own run and clears it afterwards.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Map;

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
    public void pageResultsAreKeptPerTab() {
        IPageCache cache = ReportProcessForm.getPageCache();
        MultiAreaPageResult results = new MultiAreaPageResult();
        // The third argument is the current page, read back below as 2.
        AreaPageResult page = new AreaPageResult(100, 250, 2, "a1");
        page.setAreaName("B2:C3");
        results.addAreaPageResultMap("a1", page);
        PagingService.cacheMultiAreaPageResult(cache, results, null);
        PagingService.updateCurAreaPageResult(page, cache);

        // Results are read back under whichever tab tabkey_selected names.
        MultiAreaPageResult kept = PagingService.getMultiAreaPageResult(cache);
        assertEquals("a1", kept.getFloatAreaId());
        assertEquals(2, kept.getAreaPageResult("a1").getCurrentPage());
        // another tab does not see them
        cache.put("tabkey_selected", "other");
        // The entry is still present under the first tab; it is only invisible while "other" is
        // selected.
        assertNull(PagingService.getMultiAreaPageResult(cache).getAreaPageResult("a1"));
    }

    /** Report 705: template 904 lists the records of relation model BM04 (remark, amount) for E01/Actual, 3 of them. */
    @Test
    public void relationListAreaTurnsToAnotherPage() {
        ReportProcessForm.open(705L);
        // All three records fit on one page at first load, so every row is filled.
        Map<String, Object> all = ReportProcessForm.autoFloat();
        assertEquals("third", all.get("B4"));
        assertEquals(3, PagingService.getMultiAreaPageResult(ReportProcessForm.getPageCache()).getAreaPageResult("a1").getTotalRecords());

        Host.clearRecords();
        // Area 0, page 2, page size 2: only the third record is left, now in row 2, and the area
        // shrinks to one row.
        Map<String, Object> cells = ReportProcessForm.page(0, 2, 2);
        assertEquals("third", cells.get("B2"));
        assertEquals(new BigDecimal("30"), cells.get("C2"));
        assertFalse(cells.containsKey("B3"));
        assertEquals("B2:C2", ReportProcessForm.sheetManager().getAreaRanges().get(0).getAreaRange());
        MultiAreaPageResult kept = PagingService.getMultiAreaPageResult(ReportProcessForm.getPageCache());
        assertEquals("a1", kept.getFloatAreaId());
        assertEquals(2, kept.getAreaPageResult("a1").getCurrentPage());
        String shown = Host.records().toString();
        // 3 records at 2 per page give 2 pages.
        assertTrue(shown, shown.contains("pagecountlabel.text=/ 2"));
        assertTrue(shown, shown.contains("arealabel.text=B2:C2"));
        assertTrue(shown, shown.contains("totalrecords.text=共3条"));
        assertEquals(2, ReportProcessForm.getView().getModel().getValue("pagesize"));

        // a page past the end: the 3 records fit one page of the single-page size, which is shown
        Host.clearRecords();
        // Page 5 at size 2 is past the last page, which is 2. The three records come back in rows
        // 2 to 4, with one page and a size field of 500.
        assertEquals("third", ReportProcessForm.page(0, 5, 2).get("B4"));
        assertTrue(Host.records().toString().contains("pagecountlabel.text=/ 1"));
        assertEquals(500, ReportProcessForm.getView().getModel().getValue("pagesize"));
    }

    /** More records than one page on first load: the list is cut to the first page at 100 records per page. */
    @Test
    public void firstLoadOverTheSinglePageSizeStartsPaging() {
        // The property is set before the report opens so the first float reads it, and the finally
        // block clears it for other tests.
        System.setProperty("emr.param.EMR001.singlePageSize", "2");
        try {
            ReportProcessForm.open(705L);
            Map<String, Object> all = ReportProcessForm.autoFloat();
            // Only the first two records are filled, although the kept page size is 100.
            assertEquals("second", all.get("B3"));
            assertFalse(all.containsKey("B4"));
            AreaPageResult page = PagingService.getMultiAreaPageResult(ReportProcessForm.getPageCache()).getAreaPageResult("a1");
            assertEquals(100, page.getPageSize());
            assertEquals(1, page.getCurrentPage());
            assertEquals(3, page.getTotalRecords());
        } finally {
            System.clearProperty("emr.param.EMR001.singlePageSize");
        }
    }
}
