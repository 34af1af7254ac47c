/*
 * Runs the asynchronous Excel export end to end. The parameter map carries the query params and
 * header columns as serialized bytes, and the task builds an export service from them. The service
 * writes a workbook and returns its paths, and the custom result reports success. Reading the
 * first sheet back shows a header row and one line per data row, with members shown as number plus
 * name and amounts with two decimals. Run without parameters, the task throws an initialisation
 * error.
 */
package kd.epm.emr.business.analysis.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;

public class AnalysisDataAsynExcelExportTaskTest {
    @Test
    public void queryResultIsWrittenToAWorkbook() throws Exception {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        EmrDataQueryParams q = new EmrDataQueryParams();
        q.setModelId(1L);
        q.setBizModelId(404L);
        // Only Account A01 is selected, and all three amount rows come back for it.
        q.getFieldMap().put(102L, new AnalysisSelectedItem(Arrays.asList(new EmrDefaultDimMember(2002L, null, "A01", 10))));
        Map<String, Object> param = new HashMap<>();
        // Stored under the keys "params" and "headerList" as serialized bytes, where
        // initExportService reads them.
        param.put("params", ObjectSerialUtil.toByteSerialized(DataQueryHelper.getParams(q)));
        // Wrapped in an ArrayList so the header list is serialized as a concrete list.
        param.put("headerList", ObjectSerialUtil.toByteSerialized(new ArrayList<>(DataQueryMutilHelper.getColumns(1L, 404L, "FMONEY"))));
        AnalysisDataAsynExcelExportTask task = new AnalysisDataAsynExcelExportTask();
        AbstractExcelExportService service = task.initExportService(param);
        List<String> urls = service.exportExcel();
        // The result must come from the same service and urls the export just produced.
        Map<String, Object> result = task.getCustomResult(service, urls);
        assertEquals(Boolean.TRUE, result.get("success"));

        List<String> lines = new ArrayList<>();
        // The first returned path is opened as a local file; try-with-resources closes the
        // workbook.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(urls.get(0)))) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            for (Row row : sheet) {
                StringBuilder line = new StringBuilder();
                // Every cell is followed by ';', so each line, including the header, ends with
                // one.
                row.forEach(c -> line.append(f.formatCellValue(c)).append(';'));
                lines.add(line.toString());
            }
        }
        // The first header cell is the measure label, not FMONEY. Member cells carry number and
        // name, such as "E01 Company 01", and amounts have two decimals, such as "100.00".
        assertEquals(Arrays.asList("度量;Entity;Account;Period;Scenario;",
                "100.00;E01 Company 01;A01 Revenue;M_M01 January;Actual Actual;",
                "70.00;E02 Company 02;A01 Revenue;M_M01 January;Actual Actual;",
                "170.00;G01 Group 01;A01 Revenue;M_M01 January;Actual Actual;"), lines);

        // without its serialized parameters the task refuses to start
        try {
            // A null first argument and an empty map are passed, so no serialized parameters are
            // present.
            task.execute(null, new HashMap<>());
            fail();
        } catch (KDBizException e) {
            assertEquals("导出服务类初始化失败。", e.getMessage());
        }
    }
}
