/*
 * Drives an articulation check from a report list and checks its outcome. A form plugin with a
 * recording view holds a bill list whose selected row id 681 matches the emr_reportlistentity row
 * loaded in setup. Year and period dimension info is cached in the view's page cache before
 * ArticulationCheckServiceHelper.checkUp runs. The test then reads the last "jobs" record from
 * Host to confirm ChkCheckTask ran, and reads the stored check report for main member 1004. A
 * second call with the selection emptied must end in a tip notification instead.
 */
package kd.epm.emr.business.rules.articulationcheck.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ChkCheckTaskTest {
    @Before
    public void load() {
        // Clearing first keeps rows from earlier tests out. The inline JSON loads after the files,
        // so list row 681 sits alongside the model and the check rules.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
        Store.load("{\"entities\": {\"emr_reportlistentity\": [{\"id\": 681, \"maindimmem\": 1004, \"template\": 7001}]}}");
    }

    /**
     * Takes the member from the member cache of model 1 for dimension dimId, and passes field as
     * both the second and third constructor argument.
     */
    private static ReportAreaDimInfo dim(String dimNum, String field, long dimId, long memberId) {
        ReportAreaDimInfo info = new ReportAreaDimInfo(dimNum, field, field, "emr_rptscheme", true, false);
        info.setDimMember(ReportRecordDimMember.loadReportRecordDimMember(EpbsMemberCacheHelper.get(1L, dimId).getMember(memberId), 1L));
        return info;
    }

    @Test
    public void selectedListRowsAreCheckedInABackgroundJob() {
        RecordingFormView view = new RecordingFormView();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        BillList list = new BillList();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(681L));
        list.setSelectedRows(rows);
        view.addControl("billlistap", list);
        // LinkedHashMap keeps year ahead of period in insertion order when the dims are cached.
        Map<String, ReportAreaDimInfo> dims = new LinkedHashMap<>();
        dims.put("year", dim("Year", "year", 104L, 4002L));
        dims.put("period", dim("Period", "period", 103L, 3003L));
        EmrEditReportHelper.cacheReportListDimInfo(view.getPageCache(), dims);

        ArticulationCheckServiceHelper.checkUp(plugin, view.getPageCache(), 1L, 6601L, "Entity", "emr_reportlistentity");

        // The loop keeps the last "jobs" record, so the newest job is the one asserted on; with
        // none recorded, job stays null and the next assertion throws NullPointerException.
        Map<String, Object> job = null;
        for (Object r : Host.records()) {
            if ("jobs".equals(((Map<String, Object>) r).get("kind"))) {
                job = (Map<String, Object>) ((Map<String, Object>) r).get("what");
            }
        }
        assertEquals(ChkCheckTask.class.getName(), job.get("taskClass"));
        assertEquals("done", job.get("run"));
        // Only one check report is expected, so row 0 is the one for member 1004, taken from list
        // row 681's maindimmem.
        Map<String, Object> report = Store.rows("emr_artcheckrpt").get(0);
        assertEquals(1004L, ((Number) report.get("maindimmem")).longValue());
        assertEquals("500", report.get("rightresult"));
        assertEquals(2, ((Number) report.get("resulttype")).intValue());

        // nothing selected: the user is told to select rows
        rows.clear();
        ArticulationCheckServiceHelper.checkUp(plugin, view.getPageCache(), 1L, 6601L, "Entity", "emr_reportlistentity");
        // The last record must be the tip, so the empty selection adds no job record after it.
        assertEquals("showTipNotification", ((Map<String, Object>) Host.records().get(Host.records().size() - 1)).get("kind"));
    }
}
