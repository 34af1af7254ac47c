/*
 * Checks the entity member import task. It reads the workbook named by the filePath parameter and
 * writes members, with their change records, into dimension 101, view 201 of model 1. The first
 * test imports a fixture workbook and checks two things: expiry dates are derived from the
 * following record, and the change cache sees the written records. The second test builds a
 * workbook with three bad rows. It then finds the task's result among the records Host keeps, and
 * expects one message per bad row with no member saved. The change cache is invalidated around
 * each test because the import writes change records.
 */
package kd.epm.emr.business.model.member.impor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import stubhost.Host;
import stubhost.Store;

public class EmrMemberExcelImportTaskTest {
    @After
    public void dropChangeCache() {
        // the change records cache outlives the store: leave none behind for other tests
        EntityChangeCacheHelper.invalidate(101L);
    }

    @Before
    public void load() {
        Store.clear();
        EntityChangeCacheHelper.invalidate(101L);
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    /**
     * The task receives its inputs only through this map: the model, dimension, view and file to
     * read.
     */
    private static Map<String, Object> params(String file) {
        Map<String, Object> p = new HashMap<>();
        p.put("modelId", 1L);
        p.put("dimensionId", 101L);
        p.put("viewId", 201L);
        p.put("filePath", file);
        return p;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void entityRowsBecomeMembersWithChangeRecords() {
        // The fixture workbook is read from the source tree, so the test must run from the project
        // root.
        new EmrMemberExcelImportTask().execute(RequestContext.get(), params("src/test/resources/model/entities.xlsx"));
        // The row with id 1003 is read back as E01 and carries the two records from the sheet.
        Map<String, Object> e01 = Store.row("emr_memberofentity", 1003L);
        List<Map<String, Object>> rds = (List<Map<String, Object>>) e01.get("bizchangerds");
        assertEquals(2, rds.size());
        // the first record expires the day before the second takes effect
        assertEquals("2024-05-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(rds.get(0).get("bizexpdate")));
        assertEquals(null, rds.get(1).get("bizexpdate"));
        Map<String, Object> e03 = Store.rows("emr_memberofentity").stream().filter(r -> "E03".equals(r.get("number"))).findFirst().get();
        // E03's parent number in the sheet resolves to the existing member 1002.
        assertEquals(1002L, e03.get("parent"));
        assertEquals(1, ((List<?>) e03.get("bizchangerds")).size());
        // the change records the import wrote are what the change cache now reads
        assertEquals(2, EntityChangeCacheHelper.get(101L).getEntityChangeRdList(1003L).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void badChangeRecordsAreRefusedPerRow() throws Exception {
        // A temporary file keeps the bad rows next to their assertions; deleteOnExit removes it
        // when the JVM ends.
        File f = File.createTempFile("members", ".xlsx");
        f.deleteOnExit();
        // Row 0 is the header, and errors are keyed by one-based sheet row number: E04 is "2", E05
        // is "3" and E06 is "4". E04 uses an unknown change type, E05 starts with a record type
        // refused as a first record, and E06's second record is dated before its first.
        String[][] rows = {{"number", "name", "parent.number", "bizchangerds"},
                {"E04", "Company 04", "G01", "BD001|2025-05-05"},
                {"E05", "Company 05", "G01", "sameControlParentDisposal|2024-01-01"},
                {"E06", "Company 06", "G01", "initNewlyAdded|2024-02-01;sameControlParentDisposal|2024-01-01"}};
        // Both resources close when the block ends, so the workbook is written to the file before
        // the task reads it.
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row r = s.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    r.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(out);
        }
        new EmrMemberExcelImportTask().execute(RequestContext.get(), params(f.getPath()));
        Map<String, Object> result = null;
        // Keeps the last Host record of kind taskResult; its what.data map carries success and
        // errors.
        for (Object r : Host.records()) {
            if ("taskResult".equals(((Map<String, Object>) r).get("kind"))) {
                result = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) r).get("what")).get("data");
            }
        }
        Map<String, String> errors = (Map<String, String>) result.get("errors");
        assertEquals(false, result.get("success"));
        // The assertion message is the error itself, so a failure shows what the task reported.
        assertTrue(errors.get("2"), errors.get("2").contains("BD001"));
        assertTrue(errors.get("3"), errors.get("3").contains("第1条"));
        assertTrue(errors.get("4"), errors.get("4").contains("生效日期必须晚于"));
        // Seven members is what model.json holds, so none of E04, E05 or E06 was saved.
        assertEquals(7, Store.rows("emr_memberofentity").size());
    }
}
