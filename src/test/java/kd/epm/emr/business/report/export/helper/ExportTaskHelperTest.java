/*
 * Publishes export tasks three ways: from a saved scheme, from rows selected in the report list,
 * and for a single open report. It checks the emr_export_task row and the xlsx files listed in
 * emr_export_file, opening each with POI to read the exported value. Later steps reuse the task
 * and file ids from the publish to mark downloads, stop tasks and delete them, and show that a
 * task in status "1" and its files survive deletion. The last test checks how POIWorkbookMerger
 * renames a clashing sheet.
 */
package kd.epm.emr.business.report.export.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import stubhost.Host;
import stubhost.Store;

public class ExportTaskHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        Store.load(Paths.get("src/test/resources/report/export.json"));
    }

    /**
     * Every test publishes a single task, so the first row is that task.
     */
    private static Map<String, Object> task() {
        return Store.rows("emr_export_task").get(0);
    }

    /**
     * Reads cell B2 (row index 1, column index 1) of the first sheet, where the report's data
     * value is written.
     */
    private static double b2(String file) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            return wb.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue();
        }
    }

    @Test
    public void publishedTaskExportsOneXlsxPerEntityWithTheReportValues() throws Exception {
        // scheme ES1 saved again through the module's save (which leaves `type` to the field's default)
        Long saved = ExportSchemeHelper.saveReportExportScheme(ExportSchemeHelper.exportScheme2ReportExportParam(991L), null, false);
        ReportExportParamVO vo = ExportSchemeHelper.exportScheme2ReportExportParam(saved);
        // Host.supply provides the form view the publish call needs.
        ExportTaskHelper.publishExportTask((IFormView) Host.supply(IFormView.class), vo, null, false);

        Map<String, Object> task = task();
        // Status "2", with totalreport and successreport both 2, is what a run that exported every
        // report leaves. The run without matching reports further down leaves "3".
        assertEquals("2", task.get("status"));
        // Two reports, because the scheme groups files by entity and has the two entities E01 and
        // E02.
        assertEquals(2, ((Number) task.get("totalreport")).intValue());
        assertEquals(2, ((Number) task.get("successreport")).intValue());
        assertEquals(saved.longValue(), ((Number) task.get("exportscheme")).longValue());
        List<Map<String, Object>> files = Store.rows("emr_export_file");
        assertEquals(2, files.size());
        // E01 and E02 of the cube, through the report's data area
        assertEquals(100.0, b2((String) files.get(0).get("fileurl")), 0.0);
        assertEquals(7.0, b2((String) files.get(1).get("fileurl")), 0.0);

        long taskId = ((Number) task.get("id")).longValue();
        List<Long> fileIds = files.stream().map(f -> ((Number) f.get("id")).longValue()).collect(Collectors.toList());
        Pair<String, String> info = ExportTaskHelper.getExportTaskInfo(taskId);
        // The description is passed as the assertion message, so a failing check prints the whole
        // text.
        assertTrue(info.p1, info.p1.contains("{导出方案} ES1") && info.p1.contains("{编报方案} RS01") && info.p1.contains("{报表总数} 2"));
        assertEquals("本次导出共需要导出2张报表，实际导出2张。\n", info.p2);

        // Only the first file is marked.
        ExportTaskHelper.markDownload(fileIds.subList(0, 1));
        assertEquals(Boolean.TRUE, Store.rows("emr_export_file").get(0).get("isdownload"));
        // Both files come back, the downloaded one included.
        assertEquals(2, ExportTaskHelper.getExportResults(false, fileIds, null).size());
        // files still in the temp store are kept
        assertFalse(ExportTaskHelper.deleteExpireTimeFile(new QFilter("task", "=", taskId)));

        // Stopping a task that has already finished leaves its status at "2".
        ExportTaskHelper.stopExportTasks(Collections.singletonList(taskId));
        assertEquals("2", task().get("status"));
        // Deleting a finished task removes its file rows as well.
        assertTrue(ExportTaskHelper.deleteExportTasks(Collections.singletonList(taskId)));
        assertTrue(Store.rows("emr_export_task").isEmpty());
        assertTrue(Store.rows("emr_export_file").isEmpty());
    }

    @Test
    public void selectedReportsGoIntoOneFileWithASheetPerReport() throws Exception {
        // the rows as the report list hands its selection over
        ExportTaskHelper.publishExportTaskBySelect((IFormView) Host.supply(IFormView.class), QueryServiceHelper.query("emr_reportentity",
                "id as report,model,rptscheme,template.id,template.group,template.number,template.name,maindimmem,maindimmem.name,year,dim1",
                new QFilter("id", "in", Arrays.asList(701L, 702L)).toArray()), null);
        // The two selected reports, 701 and 702, go into one file instead of one file each.
        List<Map<String, Object>> files = Store.rows("emr_export_file");
        assertEquals(1, files.size());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream((String) files.get(0).get("fileurl")))) {
            // Each sheet is named after the entity, then an underscore, then the report's sheet
            // name, which keeps the two reports' sheets apart.
            assertEquals(100.0, wb.getSheet("Company 01_Income").getRow(1).getCell(1).getNumericCellValue(), 0.0);
            assertEquals(7.0, wb.getSheet("Company 02_Income").getRow(1).getCell(1).getNumericCellValue(), 0.0);
        }
        // Both reports count as exported even though they share a file.
        assertEquals(2, ((Number) task().get("successreport")).intValue());
    }

    @Test
    public void theOpenReportExportsAsOneSheet() throws Exception {
        // the context as the report form holds it for report 701 (E01, FY2024, CNY; template T01)
        ReportContext ctx = new ReportContext(1L, 302L);
        ctx.setRptSchemeId(601L);
        ctx.setMainDimNum("Entity");
        ctx.setReportId(701L);
        ctx.setTemplateInfo(Tuple.create("T01", 901L, 901L));
        ctx.setSheetName("Income");
        // The record's dimension members are collected from report 701's own row, so the export
        // reads the cells of that stored record.
        ctx.setMainDimMemMap(ReportRecordHandler.collectRecordDimMemMap(QueryServiceHelper.query("emr_reportentity",
                "model,rptscheme,maindimmem,year,dim1", new QFilter("id", "=", 701L).toArray()).get(0)));
        // A single report gives a single file whose sheet takes the name set on the context.
        ExportTaskHelper.publishSingleReportExportTask((IFormView) Host.supply(IFormView.class), ctx, null, null);
        List<Map<String, Object>> files = Store.rows("emr_export_file");
        assertEquals(1, files.size());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream((String) files.get(0).get("fileurl")))) {
            assertEquals(100.0, wb.getSheet("Income").getRow(1).getCell(1).getNumericCellValue(), 0.0);
        }
    }

    @Test
    public void exportWithoutMatchingReportsStopsTheTaskWithItsReason() {
        ReportExportParamVO vo = ExportSchemeHelper.exportScheme2ReportExportParam(991L);
        // COMPLETE matches none of the scheme's reports, so nothing is exported.
        vo.setReportStatusEnums(Arrays.asList(ReportStatusEnum.COMPLETE));
        ExportTaskHelper.publishExportTask((IFormView) Host.supply(IFormView.class), vo, null, true);
        assertEquals("3", task().get("status"));
        // The log is passed as the message so a failure shows what was written.
        assertTrue((String) task().get("log"), ((String) task().get("log")).endsWith("没有需要导出的报表。"));
        assertTrue(Store.rows("emr_export_file").isEmpty());
        // a running task is not deleted, nor are its files, but can be stopped
        long taskId = ((Number) task().get("id")).longValue();
        Map<String, Object> running = new java.util.HashMap<>();
        running.put("id", taskId);
        running.put("status", "1");
        // The task row is put back with status "1" and given a file row, to test deleting a task
        // in that state.
        Store.put("emr_export_task", running);
        Map<String, Object> file = new java.util.HashMap<>();
        file.put("id", 9913L);
        file.put("task", taskId);
        Store.put("emr_export_file", file);
        // Deletion is refused and the file row stays.
        assertFalse(ExportTaskHelper.deleteExportTasks(Collections.singletonList(taskId)));
        assertEquals(1, Store.rows("emr_export_file").size());
        ExportTaskHelper.stopExportTasks(Collections.singletonList(taskId));
        // Stopping moves the task from "1" to "3".
        assertEquals("3", task().get("status"));
        // A list that also holds an id with no task row returns false as well.
        assertFalse(ExportTaskHelper.deleteExportTasks(Arrays.asList(taskId, 12345L)));
    }

    /** A merged sheet whose 31-character name is already taken gets a suffixed name cut to 31 characters. */
    @Test
    public void mergedSheetWithATakenLongNameIsAddedUnderAShortenedName() throws Exception {
        String name = "Company 01_Income statement Q1x";
        try (XSSFWorkbook target = new XSSFWorkbook(); XSSFWorkbook source = new XSSFWorkbook()) {
            // The target already holds this name, so the copied sheet has to be renamed.
            target.createSheet(name);
            source.createSheet(name).createRow(0).createCell(0).setCellValue(1.5);
            POIWorkbookMerger.mergeWorkbooks(target, source, new HashMap<>());
            // The clash adds "_1". To stay within Excel's 31-character sheet-name limit, the
            // 31-character name is first cut to 29 characters, "Company 01_Income statement Q",
            // and then suffixed.
            assertEquals(Arrays.asList(name, "Company 01_Income statement Q_1"), Arrays.asList(target.getSheetName(0), target.getSheetName(1)));
            // The cell value is copied into the renamed sheet.
            assertEquals(1.5, target.getSheetAt(1).getRow(0).getCell(0).getNumericCellValue(), 0.0);
        }
    }
}
