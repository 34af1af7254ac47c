/*
 * Runs the adjustment-data Excel export task for business model 403 with a Year = FY2025
 * condition. It then opens the produced workbook with Apache POI and checks its text row by row.
 * The task builds its export service from the parameter map. The service writes the file and
 * returns its paths, and getCustomResult wraps those paths with a success flag.
 */
package kd.epm.emr.business.dataadjust;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.common.excel.AbstractExcelExportService;
import stubhost.Store;

public class AdjustDataAsynExcelExportTaskTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
    }

    @Test
    public void exportsRowsMatchingTheCondition() throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        param.put("bizModelId", 403L);
        // The condition is a JSON list of p1, p2 and p3 entries, giving property, operator and
        // value.
        param.put("condition", "[{\"p1\":\"Year\",\"p2\":\"=\",\"p3\":\"FY2025\"}]");
        AdjustDataAsynExcelExportTask task = new AdjustDataAsynExcelExportTask();
        AbstractExcelExportService service = task.initExportService(param);
        List<String> urls = service.exportExcel();
        Map<String, Object> result = task.getCustomResult(service, urls);
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(1, ((List<?>) result.get("urls")).size());

        List<String> lines = new ArrayList<>();
        // The first returned url is opened directly as a local file path.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(urls.get(0)))) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            // Each row becomes its formatted cell texts, each followed by ';', so whole rows
            // compare as plain strings.
            for (Row row : sheet) {
                StringBuilder line = new StringBuilder();
                row.forEach(c -> line.append(f.formatCellValue(c)).append(';'));
                lines.add(line.toString());
            }
        }
        // Row 1 holds the title and row 2 the headers. Base-data cells below read as number|name.
        assertEquals("BM03 Adjusted notes;", lines.get(1));
        assertEquals("Entity;Year;Period;amount;remark;", lines.get(2));
        assertEquals("E02|Company 02;FY2025|2025;M_M01|January;3;stored;", lines.get(4));
        // The sheet has five rows in all, with the E02 row for FY2025 as the last one.
        assertEquals(5, lines.size());
    }
}
