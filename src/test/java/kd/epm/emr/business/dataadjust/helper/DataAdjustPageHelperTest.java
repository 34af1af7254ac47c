/*
 * Checks what the scheme and bill pages receive from the helpers. It covers opening the edit form
 * inside a container, reading a bill's operation records after an operation, reading scheme
 * configuration and scheme lists, listing a bill's adjustment rows, and building the trace list
 * columns of model 403.
 */
package kd.epm.emr.business.dataadjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListColumn;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.OperationRunner;
import stubhost.op.RecordingFormView;

/** What the scheme and bill pages get from the helpers: the edit form, the bill's operation records, list columns. */
public class DataAdjustPageHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 403L);
    }

    @Test
    public void pageHelpersShowEditFormRecordsAndColumns() {
        IFormView view = new RecordingFormView("emr_dataadjustlist", "page1");
        // Opens emr_datadedit inside the container flexpanel of page1, passing billId 621 and the
        // plugin class. It returns the new page id and records it in the parent's page cache under
        // the key "tab_paege_id".
        String pageId = DataEditHelper.showDataEditView(null, view, "emr_datadedit", "flexpanel",
                Collections.<String, Object>singletonMap("billId", 621L), "pkg.EditPlugin");
        assertEquals(pageId, view.getPageCache().get("tab_paege_id"));
        String shown = Host.records().toString();
        assertTrue(shown, shown.contains("formId=emr_datadedit, pageId=" + pageId + ", parentPageId=page1"));
        // Host.records captures the show-form call. The assertions check that the open style and
        // plugin list reached it.
        assertTrue(shown, shown.contains("openStyle=InContainer@flexpanel") && shown.contains("plugins=[pkg.EditPlugin]"));

        // Running unsubmit on bill 621 writes an operation record, which getOpRecordList then
        // returns first.
        OperationRunner.run("unsubmit", "emr_datadbill", Collections.<Object>singletonList(621L));
        List<DynamicObject> records = DataAdjustBillOpRecordHelper.getOpRecordList(1L, 403L, 621L);
        assertEquals("unsubmit", records.get(0).getString("operation"));

        // Scheme 522 of model 404 pins the year member to FY2024.
        assertEquals("FY2024", DataAdjustSchemeHelper.getScheme(1L, 404L, 522L).getSchemeConfig().get("year").getMemberNumber());
        // With these arguments the scheme list of model 403 holds only S21, read by its number
        // field.
        assertEquals(Arrays.asList("S21"), DataAdjustSchemeHelper.queryByDefaultQFilter(1L, 403L, "2", "number", "number").stream()
                .map(d -> d.getString("number")).collect(Collectors.toList()));
        // Bill 621 has several rows for the same entity, so distinct leaves the two entities in
        // number|name form.
        assertEquals(Arrays.asList("E01|Company 01", "E02|Company 02"), DataAdjustBillHelper.getBillAdjustDataList(1L, 403L, 621L, true)
                .stream().map(r -> (String) r.get("entity")).distinct().sorted().collect(Collectors.toList()));

        // There is one column per field, named ctrl_field_ plus the lowercase field number, in
        // field order, and pkid comes last.
        assertEquals(Arrays.asList("ctrl_field_entity", "ctrl_field_year", "ctrl_field_period", "ctrl_field_amount", "ctrl_field_remark", "pkid"),
                DataAdjustHelper.createTraceListColumn(1L, 403L).stream().map(IListColumn::getKey).collect(Collectors.toList()));
    }
}
