/*
 * Checks refresh, save and clear of the host's report form against the business data rows of
 * models BM03 and BM04. Each test reloads the store and opens a report; edits mark cells as
 * changed, and save writes only those cells. Results are checked both in the data rows and by
 * reopening the report. The last row of the data-trace table shows which source the host recorded
 * for a save.
 */
package kd.epm.emr.business.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import stubhost.Store;
import stubhost.data.BizDataSection;
import stubhost.report.ReportProcessForm;

/** Refresh, save and clear of report 701 (template 901: Account A01/A02 x Period M01/M02 for E01, FY2024, CNY). */
public class MDDataHandlerServiceImplTest {
    /**
     * BM03 is model 403, whose rows hold FMONEY by Entity, Account and Period.
     */
    private static final long BM03 = 403L, REPORT = 701L;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    /**
     * Returns the FMONEY of the first BM03 row matching all three members, or null when none
     * match. Periods must be given as stored, for example M_M01.
     */
    private static Object amount(String entity, String account, String period) {
        for (Map<String, Object> r : BizDataSection.get().rows(BM03)) {
            if (entity.equals(r.get("Entity")) && account.equals(r.get("Account")) && period.equals(r.get("Period"))) {
                return r.get("FMONEY");
            }
        }
        return null;
    }

    @Test
    public void refreshFillsTheRecordMembersCells() {
        // Only the two filled cells come back. B2 is A01 in M01 and C3 is A02 in M02; rows are
        // accounts and columns are periods.
        Map<String, Object> cells = ReportProcessForm.open(REPORT);
        Map<String, Object> expected = new HashMap<>();
        expected.put("B2", new BigDecimal("100"));
        expected.put("C3", new BigDecimal("40"));
        assertEquals(expected, cells);
        // Cells filled by a refresh are not marked as changed, unlike cells set through edit.
        assertFalse(ReportProcessForm.sheetManager().getSheet().getCell(1, 1).isChangeVal());
    }

    @Test
    public void saveWritesOnlyEditedCells() {
        ReportProcessForm.open(REPORT);
        Map<String, Object> edits = new HashMap<>();
        edits.put("B2", 120);
        edits.put("B3", 55);
        // B2 overwrites the existing 100 and B3 is empty in the sheet, so saving B3 adds a row.
        ReportProcessForm.edit(edits);
        assertTrue(ReportProcessForm.save().isEmpty());
        // compareTo ignores scale, so a stored 120.00 still matches 120.
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(amount("E01", "A01", "M_M01").toString())));
        assertEquals(0, new BigDecimal("55").compareTo(new BigDecimal(amount("E01", "A02", "M_M01").toString())));
        // The three loaded rows plus the new A02/M01 row make four.
        assertEquals(4, BizDataSection.get().rows(BM03).size());
        // reopening shows what was saved
        assertEquals(new BigDecimal("55"), ReportProcessForm.open(REPORT).get("B3"));
        // the host traces the cube save (on the template)
        List<Map<String, Object>> traces = Store.rows("epbs_datatrace");
        // The trace's source is template 901, not report 701.
        assertEquals(901L, ((Number) traces.get(traces.size() - 1).get("sourceid")).longValue());
    }

    @Test
    public void textInAnAmountCellStopsTheWholeSave() {
        ReportProcessForm.open(REPORT);
        Map<String, Object> edits = new HashMap<>();
        // B3 holds text in an amount cell. The valid C2 edit is not written either, because the
        // row count stays at three.
        edits.put("B3", "abc");
        edits.put("C2", 5);
        ReportProcessForm.edit(edits);
        assertEquals(Collections.singletonList("数据区域单元格【B3】的录入值【abc】数据类型错误，应为【默认】。"),
                ReportProcessForm.save().getMessages());
        assertEquals(3, BizDataSection.get().rows(BM03).size());
    }

    @Test
    public void clearRemovesTheReportsDataOnly() {
        ReportProcessForm.open(REPORT);
        assertTrue(ReportProcessForm.clear().isEmpty());
        List<Map<String, Object>> rows = BizDataSection.get().rows(BM03);
        // Only the E02 row survives, since it lies outside report 701's entity.
        assertEquals(1, rows.size());
        assertEquals("E02", rows.get(0).get("Entity"));
        // Reopening shows that no data is left for this report.
        assertEquals(Collections.emptyMap(), ReportProcessForm.open(REPORT));

        // a relation list (report 705): E01/Actual's three records are deleted, E02's is kept
        ReportProcessForm.open(705L);
        // Floating first fills the list rows from BM04 before clear runs on them.
        ReportProcessForm.autoFloat();
        assertTrue(ReportProcessForm.clear().isEmpty());
        rows = BizDataSection.get().rows(404L);
        assertEquals(1, rows.size());
        assertEquals("other", rows.get(0).get("remark"));
        // The cleared row's relation id is reset to 0.
        assertEquals(0L, CellUserObjectHelper.getAutoFloatRelationDataId(ReportProcessForm.sheetManager().getSheet().getCell(1, 1)));
    }

    /** Report 705 (template 904) lists the BM04 records of E01/Actual: first 10, second 20, third 30. */
    @Test
    public void listRowsAreUpdatedAndNewRowsInsertedWithTheirIds() {
        ReportProcessForm.open(705L);
        ReportProcessForm.autoFloat();
        // The empty row goes in at zero-based row 3, which is sheet row 4, below the second
        // record; the third record moves down.
        ReportProcessForm.insertRow(2);
        Map<String, Object> edits = new HashMap<>();
        edits.put("B3", "changed");
        edits.put("B4", "new");
        edits.put("C4", 5);
        ReportProcessForm.edit(edits);
        assertTrue(ReportProcessForm.save().isEmpty());

        List<Map<String, Object>> rows = BizDataSection.get().rows(404L);
        // Four loaded rows (three for E01, one for E02) plus the new record make five.
        assertEquals(5, rows.size());
        assertEquals("changed", rows.get(1).get("remark"));
        // Only the second record's remark was edited, so its amount stays 20.
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(rows.get(1).get("amount").toString())));
        Map<String, Object> added = rows.get(4);
        // Entity and Scenario of the new record come from the report's context, not from the
        // edits.
        assertEquals("E01 Actual new", added.get("Entity") + " " + added.get("Scenario") + " " + added.get("remark"));
        // the new record's id is kept on its row for the next save
        assertEquals(((Number) added.get("id")).longValue(),
                CellUserObjectHelper.getAutoFloatRelationDataId(ReportProcessForm.sheetManager().getSheet().getCell(3, 1)));
        // and the save is traced (on the template)
        List<Map<String, Object>> traces = Store.rows("epbs_datatrace");
        assertEquals(904L, ((Number) traces.get(traces.size() - 1).get("sourceid")).longValue());
    }
}
