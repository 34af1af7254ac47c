/*
 * Round-trips mapping entries through Excel. EmrMappingAsynExcelExportTask writes mapping 601 of
 * business model 402 to a workbook, and its path comes back in the last Host record. The test
 * reads the sheet with POI into a WorkBookData, appends a duplicate row and a row with an unknown
 * member, and feeds it to EmrMappingDetailsExcelImportHandler. The handler keeps the valid rows in
 * the context and records a message for each refused row in the book's valid result.
 */
package kd.epm.emr.business.rules.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.epm.emr.business.rules.mapping.context.EmrMappingDetailsImportContext;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingDetailsExcelImportHandler;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.service.EmrMappingAsynExcelExportTask;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import stubhost.Host;
import stubhost.Store;

/** Mapping entries exported to Excel by the background task, and the file read back by the import handler. */
public class EmrMappingExcelTest {
    @Test
    public void exportsEntriesAndImportsTheFileBack() throws Exception {
        Store.clear();
        // Records are cleared so the last record is the export task's result.
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/mapping/mapping.json"));
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        param.put("bizModelId", 402L);
        param.put("mappingId", 601L);
        // Origin field ids 101 and 502 and target id 101 are passed as text lists.
        param.put("originDimFieldIds", "[101, 502]");
        param.put("targetDimFieldIds", "[101]");
        new EmrMappingAsynExcelExportTask().execute(RequestContext.get(), param);
        // The result map sits under "what" of the last record; data.urls[0] is the written file's
        // path.
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) Host.records().get(Host.records().size() - 1)).get("what");
        File file = new File((String) ((List<?>) ((Map<String, Object>) result.get("data")).get("urls")).get(0));

        WorkBookData book = new WorkBookData();
        Map<String, Integer> head = new LinkedHashMap<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            // Sheet row 2 holds the header names, and their column indexes become the book's head
            // index map.
            for (Cell c : sheet.getRow(2)) {
                head.put(c.getStringCellValue(), c.getColumnIndex());
            }
            // Data starts at row 4; every cell is read with getStringCellValue, which POI refuses
            // for numeric cells.
            for (int i = 4; i <= sheet.getLastRowNum(); i++) {
                Map<Integer, String> values = new HashMap<>();
                for (Cell c : sheet.getRow(i)) {
                    values.put(c.getColumnIndex(), c.getStringCellValue());
                }
                rows.add(values);
            }
        } finally {
            // The whole export folder is removed even if reading fails.
            FileUtils.deleteQuietly(file.getParentFile());
        }
        assertEquals(Arrays.asList("own_entity", "own_remark", "twn_entity"), new ArrayList<>(head.keySet()));
        // The entity cell holds number and name joined by "|".
        assertEquals("E01|Company 01", rows.get(0).get(0));

        // The duplicate of row 0 becomes list index 2 and the altered copy of row 1 becomes index
        // 3, so four rows go to the handler.
        rows.add(new HashMap<>(rows.get(0)));
        Map<Integer, String> unknown = new HashMap<>(rows.get(1));
        unknown.put(0, "E99|Nobody");
        unknown.put(1, "z");
        rows.add(unknown);
        book.setHeadIndexMap(head);
        book.setRows(rows);
        // The context takes model 1, origin fields 101 and 502, target field 101 and an empty
        // list; the business model is set after construction.
        EmrMappingDetailsImportContext context = new EmrMappingDetailsImportContext(1L, Arrays.asList(101L, 502L), Arrays.asList(101L), new ArrayList<>());
        context.setBizModelId(402L);
        new EmrMappingDetailsExcelImportHandler(context).execute(book);
        List<EmrMappingRelationEntryRowVo> read = context.getMappingEntryRowDataVOList();
        // Only the two exported rows are kept.
        assertEquals(2, read.size());
        assertFalse(book.getValidResult().isOk());
        // the repeated row and the unknown member are refused, by sheet row
        assertEquals(2, book.getValidResult().getValidResultMap().size());
        // Messages are keyed by sheet row, which is list index plus 2: the duplicate at index 2 is
        // row 4 and its twin at index 0 is row 2.
        assertEquals("第2行与第4行的源维度/字段值重复，请修改。", book.getValidResult().getValidResultMap().get("4"));
        assertTrue(book.getValidResult().getValidResultMap().toString(), book.getValidResult().getValidResultMap().toString().contains("不存在"));
    }
}
