/*
 * Opens report forms from report-list rows through OpenReportEditHelper.openReportByTab. An
 * overridden view captures the shown forms and tip messages instead of displaying them. A second
 * call with the same rows, made while the first opening still holds its flag, must show nothing
 * and post a tip instead.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class OpenReportEditHelperTest {
    /**
     * Collects, in order, every form the helper asks the view to show.
     */
    private final List<FormShowParameter> shown = new ArrayList<>();
    /**
     * Collects the tip messages the helper posts.
     */
    private final List<String> tips = new ArrayList<>();
    private final RecordingFormView view = new RecordingFormView() {
        @Override
        public void showForm(FormShowParameter parameter) {
            shown.add(parameter);
        }

        @Override
        public void showTipNotification(String tip) {
            tips.add(tip);
        }
    };

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        Store.load(Paths.get("src/test/resources/report/reportlist.json"));
    }

    @Test
    public void entityRowsOpenOneReportFormCarryingTheirPostman() {
        List<DynamicObject> rows = QueryServiceHelper.query("emr_reportlistentity",
                "id,model,rptscheme,template,maindimmem,year,period,dim1,report", null);
        // The page cache comes from the view, and both calls receive the same one.
        IPageCache pageCache = view.getService(IPageCache.class);
        OpenReportEditHelper.openReportByTab(view, pageCache, rows, false, null);

        // All the rows open as a single report form.
        assertEquals(1, shown.size());
        FormShowParameter p = shown.get(0);
        assertEquals("emr_reportprocess", p.getFormId());
        assertTrue(p.toString(), p.toString().contains("caption=报表编制 : Company 01"));
        assertEquals(Long.valueOf(611L), p.getCustomParam("rptscheme"));
        // The page id starts with a prefix, then the entity member id 1003, then the calling
        // view's page id.
        assertTrue(p.getPageId(), p.getPageId().startsWith("Prefix_Ent_1003_" + view.getPageId()));
        // The postman travels as a serialized string in a custom parameter and is restored with
        // ObjectSerialUtil. Its sort view key is the entity member id.
        AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes((String) p.getCustomParam("reportpostman"));
        assertEquals(Long.valueOf(1003L), postman.getSortViewPK());

        // the same report again while the first opening holds its flag
        OpenReportEditHelper.openReportByTab(view, pageCache, rows, false, null);
        // No second form is shown; the user gets the tip instead.
        assertEquals(1, shown.size());
        assertEquals("前一报表操作未完成，请稍后重试。", tips.get(0));
    }
}
