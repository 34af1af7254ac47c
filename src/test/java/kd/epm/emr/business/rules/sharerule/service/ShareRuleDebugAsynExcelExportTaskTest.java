/*
 * Fills the entry grid of a recording debug form, exports it through
 * ShareRuleDebugAsynExcelExportTask, and opens the written workbook with Apache POI to check
 * header and data cells. The first export is a factor grid. The second adds originBizModelId and
 * sumRow and becomes a target grid with a sum row at the bottom. The view is never passed to the
 * task; the only link is the page id debug-page, used both when the view is built and in the
 * parameters.
 */
package kd.epm.emr.business.rules.sharerule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ShareRuleDebugAsynExcelExportTaskTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    /**
     * Each column becomes the entry field wn_sign_<column>, set after all rows are created in one
     * batch, so rows[r][c] must line up with columns[c].
     */
    private static IFormView grid(Object[][] rows, String... columns) {
        RecordingFormView view = new RecordingFormView("emr_sharerule_debug", "debug-page");
        view.getModel().batchCreateNewEntryRow("entryentity", rows.length);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < columns.length; c++) {
                view.getModel().setValue("wn_sign_" + columns[c], rows[r][c], r);
            }
        }
        return view;
    }

    private static List<String> export(Map<String, Object> param) throws Exception {
        ShareRuleDebugAsynExcelExportTask task = new ShareRuleDebugAsynExcelExportTask();
        AbstractExcelExportService service = task.initExportService(param);
        List<String> urls = service.exportExcel();
        // getCustomResult must return under the key urls exactly the list that exportExcel
        // produced, so callers get the written file paths.
        assertEquals(urls, task.getCustomResult(service, urls).get("urls"));
        return urls;
    }

    @Test
    public void factorGridAndTargetGridWithItsSumRowAreExported() throws Exception {
        grid(new Object[][]{{"E01", 0.75}, {"E02", 0.25}}, "entity", "$ratio");
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        param.put("bizModelId", 4102L);
        param.put("pageId", "debug-page");
        param.put("fileName", "factor");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(export(param).get(0)))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The test expects the header, with $ratio in the second cell, on sheet row 2, and the
            // second data row, E02, on row 5.
            assertEquals("$ratio", sheet.getRow(2).getCell(1).toString());
            assertEquals("E02", sheet.getRow(5).getCell(0).toString());
        }

        grid(new Object[][]{{"E01", 75, "0.75"}, {"E02", 25, "0.25"}}, "entity", "amount", "$RF$$ratio");
        param.put("originBizModelId", 4101L);
        param.put("sumRow", "{\"amount\": 100}");
        param.put("fileName", "target");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(export(param).get(0)))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("合计", sheet.getRow(6).getCell(0).toString());
            // The sum row carries 100 from the sumRow JSON; the .0 is stripped because a numeric
            // cell may print as 100.0.
            assertEquals("100", sheet.getRow(6).getCell(1).toString().replace(".0", ""));
        }
    }
}
