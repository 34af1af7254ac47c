/*
 * Exports check 651 to a workbook and reads that workbook back into import data. The header row
 * gives each column's index and the data rows give the cell text. The import into scheme 6602 then
 * creates a second check, and importing the same rows again in add mode is refused for that sheet
 * row without adding a check.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ArticulationCheckExcelImportHandlerTest {
    @Test
    public void exportedCheckIsImportedBackAsANewCheck() throws Exception {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheckimport.json"));
        RecordingFormView view = new RecordingFormView();
        view.getModel().setValue("businessmodel_id", 401L);
        view.getModel().setValue("rptscheme_id", 6601L);
        Host.clearRecords();
        ArticulationCheckExcelExportHelper.downloadExcel(view, 1L, new Object[]{651L});
        // The first host record of the export holds the workbook's file path.
        String file = String.valueOf(((Map<String, Object>) Host.records().get(0)).get("what"));

        WorkBookData book = new WorkBookData();
        Map<String, Integer> head = new LinkedHashMap<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(file))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row index 2 holds the headers, which map each column name to its index.
            for (Cell c : sheet.getRow(2)) {
                head.put(c.getStringCellValue(), c.getColumnIndex());
            }
            // Data rows start at row index 4 and run to the last row. Each row maps a column index
            // to the cell's text.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> values = new HashMap<>();
                for (Cell c : sheet.getRow(r)) {
                    values.put(c.getColumnIndex(), c.toString());
                }
                rows.add(values);
            }
        }
                book.setHeadIndexMap(head);
        book.setRows(rows);
        // into another scheme: the same number is new there
        new ArticulationCheckExcelImportHandler(new ArticulationCheckImportContext(1L, 401L, 6602L)).execute(book);
        // On failure the message shows the validation map.
        assertTrue(book.getValidResult().getValidResultMap().toString(), book.getValidResult().isOk());
        List<Map<String, Object>> checks = Store.rows("emr_artcheck");
        assertEquals(2, checks.size());
        Map<String, Object> imported = checks.get(1);
        assertEquals("CK01", imported.get("number"));
        assertEquals(6602L, ((Number) imported.get("reportscheme")).longValue());
        assertEquals("V(\"BM01\",\"Account.A02\")", imported.get("rightformula"));
        // The first multitemplate entry of the imported check points to 7001.
        assertEquals(7001L, ((Number) ((List<Map<String, Object>>) imported.get("multitemplate")).get(0).get("fbasedataid")).longValue());

        // adding the same number again is refused, by sheet row
        WorkBookData again = new WorkBookData();
        again.setHeadIndexMap(head);
        again.setRows(rows);
        ArticulationCheckImportContext add = new ArticulationCheckImportContext(1L, 401L, 6602L);
        add.setOperationType(MemberOperEnum.ADD);
        // a new request (the saved checks are cached per thread)
        Thread request = new Thread(() -> new ArticulationCheckExcelImportHandler(add).execute(again));
        request.start();
        request.join();
        assertFalse(again.getValidResult().isOk());
        // The refusal is keyed "2" in the validation map.
        assertTrue(again.getValidResult().getValidResultMap().toString(), again.getValidResult().getValidResultMap().get("2").contains("已存在"));
        // The refused add leaves the two checks as they were.
        assertEquals(2, Store.rows("emr_artcheck").size());
    }
}
