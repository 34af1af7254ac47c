/*
 * Drives the enum account cells of report 701. It lists an enum cell's values with an optional
 * name filter and marks or unmarks its cells as drop-downs. It also checks that inserting a row in
 * a floated report sets the drop-down again only where the new line holds an enum cell.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

/** Row 4 of template 901 is account A03 "Rating", an enum member (enum 951: Good, Bad). */
public class ReportEnumCellServiceTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        ReportProcessForm.open(701L);
    }

    @Test
    public void enumCellListsItsValuesFilteredByTheTypedName() {
        // Each value comes back as its id, number and name, in enum order. An empty filter keeps
        // both values, "Go" keeps only Good, and B2 has no enum, so it is refused.
        assertEquals(Arrays.asList(Arrays.asList("9511", "G", "Good"), Arrays.asList("9512", "B", "Bad")),
                ReportProcessForm.enumValues("B4", "").get("data"));
        assertEquals(Collections.singletonList(Arrays.asList("9511", "G", "Good")), ReportProcessForm.enumValues("C4", "Go").get("data"));
        try {
            ReportProcessForm.enumValues("B2", "");
            fail();
        } catch (KDBizException e) {
            assertEquals("没有枚举项。", e.getMessage());
        }
    }

    @Test
    public void enumCellsAreMarkedAsDropDownsAndUnmarked() {
        Host.clearRecords();
        ReportProcessForm.enumStyles(true);
        // getCell takes zero-based indexes, so (3, 2) is C4 on the Rating row.
        assertTrue(CellUserObjectHelper.isEnumCell(ReportProcessForm.sheetManager().getSheet().getCell(3, 2)));
        ReportProcessForm.enumStyles(false);
        assertFalse(CellUserObjectHelper.isEnumCell(ReportProcessForm.sheetManager().getSheet().getCell(3, 2)));
        // The range starts at B4 (r=3, c=1) and spans one row and two columns, so it covers B4:C4.
        // Turning styles on sends setF7TypeCell and turning them off sends resetCell on the same
        // range.
        assertEquals("[{kind=invokeControlMethod, what=report701: report.setF7TypeCell[{range=[{r=3, c=1, rc=1, cc=2}], selecttype=0, displaystyle=1}]},"
                + " {kind=invokeControlMethod, what=report701: report.resetCell[{range=[{r=3, c=1, rc=1, cc=2}]}]}]", Host.records().toString());
    }

    /** Report 706 (E02, template 903) floats Revenue on row 2 and the enum account Rating on row 3. */
    @Test
    public void insertingARowAppliesTheEnumDropDownsOfItsLineAgain() {
        Store.load(Paths.get("src/test/resources/report/enumfloat.json"));
        ReportProcessForm.open(706L);
        // The floats are expanded before the styles are applied, so the inserts below work on the
        // floated lines.
        ReportProcessForm.autoFloat();
        ReportProcessForm.enumStyles(true);
        // Only the calls made by the inserts are kept for the assertions.
        Host.clearRecords();
        ReportProcessForm.insertRow(2);
        // The drop-down is set again on row index 2 across three columns from B (c=1, cc=3), which
        // are columns B to D.
        assertEquals("[{kind=invokeControlMethod, what=report706: report.setF7TypeCell[{range=[{r=2, c=1, rc=1, cc=3}], selecttype=0, displaystyle=1}]}]",
                Host.records().toString());
        Host.clearRecords();
        // below Revenue: no enum cell on that line; Rating moves down with its flags
        assertEquals(new BigDecimal("9511"), ReportProcessForm.insertRow(1).get("B4"));
        assertTrue(Host.records().isEmpty());
        // getCell(3, 1) is B4, so the Rating cell keeps its enum flag after the shift.
        assertTrue(CellUserObjectHelper.isEnumCell(ReportProcessForm.sheetManager().getSheet().getCell(3, 1)));
    }
}
