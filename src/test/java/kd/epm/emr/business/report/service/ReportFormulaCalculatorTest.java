/*
 * Runs the formula calculation for reports 701 and 702. It checks that the report-info cell A1
 * shows the entity of the open report and that the value is pushed to the sheet control.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class ReportFormulaCalculatorTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void rptInfoShowsTheReportsEntityName() {
        ReportProcessForm.open(701L);
        assertEquals("Entity:Company 01", ReportProcessForm.calculate().get("A1"));
        // The sheet update uses zero-based indexes, so r=0 and c=0 is A1.
        assertTrue(Host.records().toString().contains("report.updataValue[[{r=0, c=0, v=Entity:Company 01}]]"));
        // the report of E02 shows its own entity
        ReportProcessForm.open(702L);
        // Opening 702 replaces 701 on the form, so the same calculation now reads E02's entity.
        assertEquals("Entity:Company 02", ReportProcessForm.calculate().get("A1"));
    }
}
