/*
 * Opens reports from a query, where a fiscal-period variable needs a filter dimension. It checks
 * the refusal message and the flag the form leaves in its page cache for each report.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class ReportCheckServiceTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void periodVariableWithoutFilterDimensionIsRefusedFromAQueryOnly() {
        try {
            ReportProcessForm.openFromQuery(703L);
            fail();
        } catch (KDBizException e) {
            assertEquals("无财年期间维度成员传参，不支持打开含有无联动维的财年期间变量的报表。", e.getMessage());
        }
        // The refused open still leaves "false" in the page cache. The key joins the report id and
        // its template id (as 701|901 shows) with a bar. The accepted report 701 below gets
        // "true".
        assertEquals("false", ReportProcessForm.getPageCache().get("703|902|b_c_r_r"));

        ReportProcessForm.openFromQuery(701L);
        assertEquals("true", ReportProcessForm.getPageCache().get("701|901|b_c_r_r"));
    }
}
