/*
 * Runs a real scheme deletion over the loaded store and passes its result to the multi-result
 * dialog. The view's showForm is overridden to capture the form that opens. The test checks the
 * form id, the count title, the error text and the more flag, and that the result is also left in
 * the page cache.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.EMROperationResult;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ShowOperationMsgHelperTest {

    @Test
    public void resultDialogShowsCountsAndTheRefusals() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        Store.load(Paths.get("src/test/resources/report/schemes.json"));
        // Three ids give one success (614) and two refusals, which produces the 3/1/2 counts in
        // the title.
        EMROperationResult result = ReportSchemeHelper.deleteReportSchemes(1L, new ArrayList<>(Arrays.asList(611L, 612L, 614L)));
        // A one-element array lets the anonymous view pass the shown parameter out of its
        // callback.
        FormShowParameter[] shown = new FormShowParameter[1];
        RecordingFormView view = new RecordingFormView() {
            @Override
            public void showForm(FormShowParameter parameter) {
                shown[0] = parameter;
            }
        };
        // With 2 and 1 as the last arguments, errorMsg holds the RS12 refusal but not RS11, and
        // hasMore is true.
        ShowOperationMsgHelper.showOperationResultMulti(result, "删除方案", view, null, 2, 1);
        assertEquals("emr_operationresult", shown[0].getFormId());
        assertEquals("共3张单据，成功1张，失败2张。", shown[0].getCustomParam("title"));
        String errors = shown[0].getCustomParam("errorMsg");
        assertTrue(errors, errors.contains("RS12 Yearly:仅计划状态") && !errors.contains("RS11"));
        assertEquals(Boolean.TRUE, shown[0].getCustomParam("hasMore"));
        assertNotNull(view.getService(IPageCache.class).get("operationresult"));
    }
}
