/*
 * Runs articulation checks on the reports of one entity and then works with the check report list.
 * It notes several check reports at once and checks how each check's effect type changes the
 * result type. It also builds the list's result and formula columns and formats a row's formula in
 * member names along with the result of each side.
 */
package kd.epm.emr.business.rules.articulationcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.IListColumn;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ChkCheckReportListHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
    }

    /**
     * Returns the first check report row of the given check. Long.valueOf(...).equals matches only
     * when the stored value is a Long, and a missing row fails the test with an AssertionError.
     */
    private static Map<String, Object> report(long artcheck) {
        for (Map<String, Object> r : Store.rows("emr_artcheckrpt")) {
            if (Long.valueOf(artcheck).equals(r.get("artcheck"))) {
                return r;
            }
        }
        throw new AssertionError("no report of check " + artcheck);
    }

    @Test
    public void batchNoteAnnotatesAndPassesNoteAndReportChecks() {
        // CK02: CK01 (tip only) as a note-and-report check; both fail for E02, whose reports the check creates
        Map<String, Object> ck02 = Store.copy(Store.row("emr_artcheck", 651L));
        // The copy is made a note-and-report check by giving it a new id and effect type "2".
        // Store.put then adds it beside CK01.
        ck02.put("id", 652L);
        ck02.put("chkeffecttype", "2");
        Store.put("emr_artcheck", ck02);
        CalContext ctx = new CalContext(1L, 401L, 6601L, 1004L, new ArrayList<>());
        ctx.setOrg("E02");
        // Runs every check of scheme 6601 of business model 401 for member 1004 (E02), which
        // creates a check report for each of CK01 and CK02.
        ArticulationCheckServiceHelper.check(ctx);
        ChkCheckReportListHelper.batchNoteReports(new RecordingFormView(), Arrays.asList(report(651L).get("id"), report(652L).get("id")), "explained");
        Map<String, Object> tipOnly = report(651L);
        Map<String, Object> noteAndReport = report(652L);
        // startsWith allows the note to carry more text after the given one.
        assertTrue(String.valueOf(tipOnly.get("note")), String.valueOf(tipOnly.get("note")).startsWith("explained"));
        // The tip-only report keeps result type 2, while the note-and-report one is set to 1 once
        // noted.
        assertEquals(2, ((Number) tipOnly.get("resulttype")).intValue());
        assertTrue(String.valueOf(noteAndReport.get("note")).startsWith("explained"));
        assertEquals(1, ((Number) noteAndReport.get("resulttype")).intValue());
        try {
            // Id 669 has no check report row, so the batch is refused with a KDBizException.
            ChkCheckReportListHelper.batchNoteReports(new RecordingFormView(), Collections.singletonList((Object) 669L), "x");
            fail("reports that are gone are refused");
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("刷新"));
        }
    }

    @Test
    public void listShowsTheFormulaInWordsAndTheResultsPerSide() {
        List<IListColumn> columns = new ArrayList<>();
        // Four placeholder columns stand in for the list's own columns, so the added ones land at
        // known indexes.
        for (int i = 0; i < 4; i++) {
            columns.add(ChkCheckReportListHelper.createNewColumn("c" + i, "c" + i));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        ChkCheckReportListHelper.createListColumns(args);
        columns = args.getListColumns();
        ChkCheckReportListHelper.addFormulaColumn(columns, 6);
        // createListColumns appends the left and right result columns at 4 and 5, and
        // addFormulaColumn puts the formula column at index 6.
        assertEquals("leftresultcol", ((ListColumn) columns.get(4)).getKey());
        assertEquals("rightresultcol", ((ListColumn) columns.get(5)).getKey());
        assertEquals("checkformula", ((ListColumn) columns.get(6)).getKey());

        CalContext ctx = new CalContext(1L, 401L, 6601L, 1003L, new ArrayList<>());
        ctx.setOrg("E01");
        ArticulationCheckServiceHelper.check(ctx);
        DynamicObject row = null;
        // If several rows match entity 1003, the last match is the one loaded.
        for (Map<String, Object> r : Store.rows("emr_artcheckrpt")) {
            if (Long.valueOf(1003L).equals(r.get("maindimmem"))) {
                row = BusinessDataServiceHelper.loadSingle(r.get("id"), "emr_artcheckrpt");
            }
        }
        PackageDataEvent formula = new PackageDataEvent(new ColumnDesc("checkformula", "checkformula"), row, "");
        ChkCheckReportListHelper.packageData(formula, new RecordingFormView().getPageCache(), 1L);
        // The formula is formatted in member names: A01 shows as Revenue and A02 as Cost, each
        // under its business model.
        assertEquals("V(Report data.NULL.Account@Revenue)>=V(Report data.NULL.Account@Cost)", formula.getFormatValue());

        PackageDataEvent left = new PackageDataEvent(new ListTemplateTextColumnDesc("leftresultcol", "leftresultcol"), row, "");
        ChkCheckReportListHelper.packageData(left, new RecordingFormView().getPageCache(), 1L);
        PackageDataEvent right = new PackageDataEvent(new ListTemplateTextColumnDesc("rightresultcol", "rightresultcol"), row, "");
        ChkCheckReportListHelper.packageData(right, new RecordingFormView().getPageCache(), 1L);
        assertEquals("100", ((TemplateTextItem) left.getFormatValue()).getTem());
        // E01's sides are 100 and 60, so Revenue >= Cost holds.
        assertEquals("60", ((TemplateTextItem) right.getFormatValue()).getTem());
    }
}
