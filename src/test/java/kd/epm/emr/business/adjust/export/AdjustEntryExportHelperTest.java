/*
 * Exports entries 9001 and 9002 of model 1 with AdjustEntryExportHelper and reads the written xlsx
 * back with POI. Each entry's head fields share the row with its first entry row, further entry
 * rows leave the head columns blank, and one blank row separates entries.
 */
package kd.epm.emr.business.adjust.export;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import stubhost.Store;

public class AdjustEntryExportHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    /**
     * Finds the column whose field sign is in zero-based row 2, then reads the requested row there
     * as text. DataFormatter renders numbers as shown, so amounts compare as "100" and "-100", and
     * a blank cell gives "". The result is null when the sign is not found or the row does not
     * exist.
     */
    private static String cell(Sheet sheet, int row, String sign) {
        Row signs = sheet.getRow(2);
        for (int c = 0; c < signs.getLastCellNum(); c++) {
            if (sign.equals(new DataFormatter().formatCellValue(signs.getCell(c)))) {
                return sheet.getRow(row) == null ? null : new DataFormatter().formatCellValue(sheet.getRow(row).getCell(c));
            }
        }
        return null;
    }

    @Test
    public void headOnFirstRowEntryRowsBelowAndBlankRowBetweenHeads() throws Exception {
        // Both entry ids go in one set and end up in a single file.
        List<String> files = AdjustEntryExportHelper.exportData(1L, new HashSet<>(Arrays.asList(9001L, 9002L)));
        assertEquals(1, files.size());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(files.get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 4 is the first data row: ADJ001's head and its first entry row.
            assertEquals("ADJ001", cell(sheet, 4, "number"));
            assertEquals("G01", cell(sheet, 4, "belongsubject.number"));
            assertEquals("借贷平衡", cell(sheet, 4, "balancetype"));
            assertEquals("A01", cell(sheet, 4, "adjustdata.d_account.number"));
            assertEquals("100", cell(sheet, 4, "adjustdata.debit"));
            // Row 5 is ADJ001's second entry row, so its head columns are empty.
            assertEquals("", cell(sheet, 5, "number"));
            assertEquals("Cost E02", cell(sheet, 5, "adjustdata.description"));
            assertEquals("-100", cell(sheet, 5, "adjustdata.summoney"));
            // ADJ002 starts at row 7, leaving row 6 blank after ADJ001.
            assertEquals("ADJ002", cell(sheet, 7, "number"));
        }
    }
}
