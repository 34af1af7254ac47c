/*
 * Opens the report list and the export task list from a recording view and checks the
 * FormShowParameter each one receives. The report list's open param is serialized into a custom
 * parameter. getUserMemoryBeanFromCustomParam turns it back into a bean holding the model, the
 * scheme and the dimension values. When the list page is already open under the main view, the
 * helper activates it instead of showing it again.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.model.ReportListOpenParam;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

/** The report-list and export-task-list pages opened from a form, and the list's user memory from the open param. */
public class ReportListHelperTest {
    private final List<FormShowParameter> shown = new ArrayList<>();
    /**
     * Shown forms are captured in a list instead of being displayed.
     */
    private final RecordingFormView view = new RecordingFormView("emr_workbench", "wb") {
        @Override
        public void showForm(FormShowParameter parameter) {
            shown.add(parameter);
        }
    };

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        // Clears activations recorded by an earlier test, so the check at the end sees only this
        // test's.
        Host.clearRecords();
    }

    @Test
    public void listPagesOpenOnceAndCarryTheirParams() {
        // Account is passed in as well, so the read-back can show which dimensions survive.
        Map<String, Long> dims = new LinkedHashMap<>();
        dims.put("Entity", 1003L);
        dims.put("Year", 4002L);
        dims.put("Account", 2001L);
        ReportListOpenParam param = new ReportListOpenParam(1L, 611L, dims);
        param.setTemplateActiveId(911L);
        // The given map becomes custom parameters and "list1" becomes the page id.
        ReportListHelper.showReportListForm(view, param, Collections.singletonMap("from", "wb"), "list1");
        assertEquals(1, shown.size());
        FormShowParameter p = shown.get(0);
        assertEquals("emr_report_list", p.getFormId());
        assertEquals("list1", p.getPageId());
        assertEquals("wb", p.getCustomParam("from"));

        // The bean is rebuilt from the serialized open param that the list form received.
        UserMemoryBean bean = ReportListHelper.getUserMemoryBeanFromCustomParam((String) p.getCustomParam("report_list_open_param"), null);
        assertEquals(1L, bean.getModelId());
        assertEquals(Long.valueOf(611L), bean.get("rptscheme"));
        // only the scheme's record dimensions are kept
        JSONObject dimvals = bean.getSrcJson("dimvals");
        // Three entries: templateActiveId plus Entity and Year; Account is left out.
        assertEquals(3, dimvals.size());
        assertEquals(Long.valueOf(911L), dimvals.getLong("templateActiveId"));
        assertEquals(Long.valueOf(1003L), dimvals.getLong("Entity"));
        assertEquals(Long.valueOf(4002L), dimvals.getLong("Year"));
        assertNull(ReportListHelper.getUserMemoryBeanFromCustomParam(param.toString(), () -> Collections.singletonList(2L)));

        // the page already open under the main view is activated, not opened again
        RecordingFormView main = new RecordingFormView("main", "main");
        main.addView(new RecordingFormView("emr_report_list", "list1"));
        view.setMainView(main);
        // This time page list1 already exists under the main view.
        ReportListHelper.showReportListForm(view, param, null, "list1");
        assertEquals(1, shown.size());
        // The activation appears in the host's records under the form id and page id.
        assertTrue(Host.records().toString().contains("emr_report_list/list1: list1"));

        ExportTaskHelper.showTaskListForm(view, 1L, ExportTypeEnum.REPORT);
        p = shown.get(1);
        assertEquals("emr_export_tasklist", p.getFormId());
        // The page id is the caller's page id "wb", then the form id, then 1.
        assertEquals("wbemr_export_tasklist1", p.getPageId());
        assertEquals(Long.valueOf(1L), p.getCustomParam("model"));
        // filesource carries the export type's code.
        assertEquals(ExportTypeEnum.REPORT.getCode(), p.getCustomParam("filesource"));
    }
}
