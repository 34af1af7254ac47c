/*
 * Checks auto-float on the sheet. Accounts with data on the floating row become rows holding
 * member names and values, and the area range and total formula grow with them. The host is told
 * of each inserted row. Each test reopens report 704 after reloading the store and clearing host
 * records, so record checks see only that test's calls. The display choice between name and
 * number, and the tab's paging result, are read back from the page cache.
 */
package kd.epm.emr.business.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.report.service.FloatMemberDisplayService;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

/** Report 704: template 903 floats the leaf accounts on row 2 over January/February, with a total column D (B+C). */
public class AutoFloatServiceImplTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        ReportProcessForm.open(704L);
    }

    @Test
    public void accountsWithDataBecomeRowsWithHeadersAndValues() {
        // Map equality ignores insertion order, so the LinkedHashMap only fixes how a mismatch is
        // printed.
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("B1", "January");
        expected.put("C1", "February");
        expected.put("D1", "Q1");
        expected.put("A2", "Revenue");
        // Revenue has a value only in January and Cost only in February, so C2 and B3 are absent
        // rather than zero.
        expected.put("B2", new BigDecimal("100"));
        expected.put("A3", "Cost");
        expected.put("C3", new BigDecimal("40"));
        assertEquals(expected, ReportProcessForm.autoFloat());
        // The area began on row 2 and now spans the two account rows, B2:D3, including total
        // column D.
        assertEquals("B2:D3", ReportProcessForm.sheetManager().getAreaRanges().get(0).getAreaRange());
        // A second account needs a second row, so one row is inserted.
        assertTrue(Host.records().toString().contains("updateRowAndCol, what=INSERTROW at 0 [1]"));
        // the total column's formula of the floating row follows onto the new row
        assertEquals("B3+C3", ReportProcessForm.sheetManager().getSheet().getCell(2, 3).getFormula());
        // The copied formula is also sent to the client at zero-based row 2, column 3, the same
        // cell as getCell(2, 3).
        assertTrue(Host.records().toString().contains("report.setFormula[[{r=2, c=3, f=B3+C3}]]"));
        // the paging result of the tab is kept for the page controls
        assertNotNull(ReportProcessForm.getPageCache().get("704|903|r_m_a_PageResult"));
    }

    @Test
    public void oneAreaFloatsOnItsOwn() {
        // Index 0 is the only float area of template 903, and floating it alone gives the same
        // range as a full float.
        Map<String, Object> cells = ReportProcessForm.autoFloatArea(0);
        assertEquals("Cost", cells.get("A3"));
        assertEquals(new BigDecimal("40"), cells.get("C3"));
        assertEquals("B2:D3", ReportProcessForm.sheetManager().getAreaRanges().get(0).getAreaRange());
    }

    @Test
    public void floatMembersCanShowTheirNumbers() {
        ReportProcessForm.autoFloat();
        // Switching to numbers rewrites the member cells and stores the choice in the page cache;
        // btn_name switches back.
        Map<String, Object> cells = ReportProcessForm.floatDisplay("btn_number");
        assertEquals("A01", cells.get("A2"));
        assertEquals("A02", cells.get("A3"));
        assertEquals(FloatMemberDisplayEnum.NUMBER, FloatMemberDisplayService.getFloatMemberDisplayEnum(ReportProcessForm.getPageCache()));
        assertEquals("Cost", ReportProcessForm.floatDisplay("btn_name").get("A3"));
    }

    /** Report 707 (template 905) lists all BM04 records of Actual with their entity, a dimension column. */
    @Test
    public void listEntityColumnShowsMembersByNameOrNumber() {
        // Opening report 707 replaces report 704, which the setup opened.
        ReportProcessForm.open(707L);
        Map<String, Object> cells = ReportProcessForm.autoFloat();
        // Rows 2 to 4 hold E01 records and row 5 holds the E02 record. Column B shows the entity
        // and column C the remark.
        assertEquals("Company 01 first | Company 02 other", cells.get("B2") + " " + cells.get("C2") + " | " + cells.get("B5") + " " + cells.get("C5"));
        cells = ReportProcessForm.floatDisplay("btn_number");
        assertEquals("E01 E01 E01 E02", cells.get("B2") + " " + cells.get("B3") + " " + cells.get("B4") + " " + cells.get("B5"));
    }
}
