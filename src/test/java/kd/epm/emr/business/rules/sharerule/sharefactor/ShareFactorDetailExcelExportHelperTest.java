/*
 * Exercises ShareFactorDetailExcelExportHelper.downloadExcel on the static data of share factor
 * 9501, loaded from JSON before each test. The helper writes an xlsx file and leaves records with
 * the Host: the tests read the first record's "what" entry as the file path, open the file with
 * POI and check its cells or its cell-style count. Host.clearRecords must run before each export
 * so that record 0 belongs to that export.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ShareFactorDetailExcelExportHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    @Test
    public void factorRowsAreWrittenInTheImportTemplateAndOffered() throws Exception {
        Host.clearRecords();
        // The factor column of row 9501 holds the serialized static data that getStaticFactorData
        // parses into rows.
        String factor = (String) Store.row("emr_sharefactor_entity", 9501L).get("factor");
        ShareFactorDetailExcelExportHelper.downloadExcel(new RecordingFormView(), 1L, ShareFactorHelper.getFieldsByFactorId(9501L),
                ShareFactorHelper.getStaticFactorData(factor), "0", "0");

        String file = String.valueOf(((Map<String, Object>) Host.records().get(0)).get("what"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 2 holds the column headers, and data starts at row 4.
            assertEquals("Entity", sheet.getRow(2).getCell(0).toString());
            assertEquals("xhgbsharefactor_val", sheet.getRow(2).getCell(1).toString());
            assertEquals("E01", sheet.getRow(4).getCell(0).toString());
            // A numeric cell prints as "3.0", so the ".0" is stripped.
            assertEquals("3", sheet.getRow(4).getCell(1).toString().replace(".0", ""));
            assertEquals("E02", sheet.getRow(5).getCell(0).toString());
        }
        // The third record confirms the file was offered as a download.
        assertEquals("downloads", ((Map<String, Object>) Host.records().get(2)).get("kind"));
    }

    @Test
    public void cellStyleCountDoesNotGrowWithTheRows() throws Exception {
        String factor = (String) Store.row("emr_sharefactor_entity", 9501L).get("factor");
        // Copying into an ArrayList detaches the rows from the subList view, so the list can be
        // extended.
        List<ShareFactorStaticEntryDataVO> oneRow = new ArrayList<>(ShareFactorHelper.getStaticFactorData(factor).subList(0, 1));
        List<ShareFactorStaticEntryDataVO> threeRows = new ArrayList<>(ShareFactorHelper.getStaticFactorData(factor));
        // The larger list is the full data plus its first row again.
        threeRows.addAll(ShareFactorHelper.getStaticFactorData(factor).subList(0, 1));

        // Equal counts show that styles are shared across rows instead of created once per row.
        assertEquals(exportedCellStyleCount(oneRow), exportedCellStyleCount(threeRows));
    }

    private static int exportedCellStyleCount(List<ShareFactorStaticEntryDataVO> rows) throws Exception {
        Host.clearRecords();
        ShareFactorDetailExcelExportHelper.downloadExcel(new RecordingFormView(), 1L, ShareFactorHelper.getFieldsByFactorId(9501L),
                rows, "0", "0");
        String file = String.valueOf(((Map<String, Object>) Host.records().get(0)).get("what"));
        // The count is read inside try-with-resources, so the workbook is closed before the value
        // is returned.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(file))) {
            return workbook.getNumCellStyles();
        }
    }
}
