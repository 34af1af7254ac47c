/*
 * Exercises ArticulationCheckServiceHelper against the check rules from artcheck.json.
 * Single-context checks for E01 (member 1003) and E02 (member 1004) each create one
 * emr_artcheckrpt row and later update it. Other tests cover the template status derived from
 * those rows, a check started from an open report, a batch check over report ids, and percent
 * conversion. Amounts are changed through BizDataSection rows of BM01, which the check reads, so a
 * later check sees the new values.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ReportCheckResultEnum;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;
import stubhost.Host;
import stubhost.Store;
import stubhost.data.BizDataSection;
import stubhost.op.RecordingFormView;

public class ArticulationCheckServiceHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
    }

    /**
     * Year 4002 and period 3003 are fixed, with 1, 401 and 6601 as the leading context arguments;
     * only the org member id and org number vary between calls.
     */
    private static CalContext ctx(long orgId, String org) {
        List<CalCommonDim> dims = new ArrayList<>();
        dims.add(new CalCommonDim("Year", "year", "year", null, new CalMember(204L, "Year_V", "FY", "FY2024", 4002L, "FY2024", "2024")));
        dims.add(new CalCommonDim("Period", "period", "period", null, new CalMember(203L, "Period_V", "Q1", "M_M01", 3003L, "M_M01", "January")));
        CalContext ctx = new CalContext(1L, 401L, 6601L, orgId, dims);
        ctx.setOrg(org);
        return ctx;
    }

    /**
     * Finds the report by main dimension member and throws instead of returning null, so a missing
     * report fails with the member id in the message.
     */
    private static Map<String, Object> report(long org) {
        for (Map<String, Object> r : Store.rows("emr_artcheckrpt")) {
            if (((Number) r.get("maindimmem")).longValue() == org) {
                return r;
            }
        }
        throw new AssertionError("no check report for " + org);
    }

    @Test
    public void leftAndRightFormulasAreComputedPerEntityAndReportsCreatedThenUpdated() {
        // E01 passes with left 100 and right 60, and E02 fails with right 500; resulttype 1 goes
        // with a pass and 2 with a failure.
        assertEquals(CheckResultenum.SUCCESS, ArticulationCheckServiceHelper.check(ctx(1003L, "E01")));
        assertEquals(CheckResultenum.FAIL, ArticulationCheckServiceHelper.check(ctx(1004L, "E02")));
        Map<String, Object> e01 = report(1003L);
        assertEquals("100", e01.get("leftresult"));
        assertEquals("60", e01.get("rightresult"));
        assertEquals(1, ((Number) e01.get("resulttype")).intValue());
        assertEquals("500", report(1004L).get("rightresult"));
        assertEquals(2, ((Number) report(1004L).get("resulttype")).intValue());

        // the cost of E01 grows past its revenue: checking that report again turns it to "not passed"
        BizDataSection.get().rows("BM01").get(1).put("FMONEY", 160);
        CalContext again = ctx(1003L, "E01");
        // With source type CHECK_REPORT and the report id set, the check updates that report
        // rather than adding a row, which is why the count stays at 2.
        again.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT.getSourceType());
        again.setProperty("reportIds", Collections.singletonList(e01.get("id")));
        assertEquals(CheckResultenum.FAIL, ArticulationCheckServiceHelper.check(again));
        assertEquals(2, Store.rows("emr_artcheckrpt").size());
        assertEquals("160", report(1003L).get("rightresult"));
        assertEquals(2, ((Number) report(1003L).get("resulttype")).intValue());

        // E02 books revenue 600: a recheck of its report passes it
        Map<String, Object> revenue = new HashMap<>(BizDataSection.get().rows("BM01").get(0));
        revenue.put("Entity", "E02");
        revenue.put("FMONEY", 600);
        BizDataSection.get().rows("BM01").add(revenue);
        CalContext recheck = ctx(1004L, "E02");
        // RECHECK_REPORT likewise rewrites the existing report, turning resulttype from 2 to 1.
        recheck.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT.getSourceType());
        recheck.setProperty("reportIds", Collections.singletonList(report(1004L).get("id")));
        assertEquals(CheckResultenum.SUCCESS, ArticulationCheckServiceHelper.check(recheck));
        assertEquals("600", report(1004L).get("leftresult"));
        assertEquals(1, ((Number) report(1004L).get("resulttype")).intValue());
    }

    @Test
    public void templateCheckStatusFollowsTheEntitysReports() {
        Map<String, Long> period = new HashMap<>();
        period.put("year", 4002L);
        period.put("period", 3003L);
        // No check has run yet, so no reports exist, and the status is already SUCCESS.
        assertEquals(ReportCheckResultEnum.SUCCESS.getIndex(), ArticulationCheckServiceHelper.getTemplateCheckResult(1L, 6601L, 1003L, period, 7001L));
        ArticulationCheckServiceHelper.check(ctx(1003L, "E01"));
        ArticulationCheckServiceHelper.check(ctx(1004L, "E02"));
        assertEquals(ReportCheckResultEnum.SUCCESS.getIndex(), ArticulationCheckServiceHelper.getTemplateCheckResult(1L, 6601L, 1003L, period, 7001L));
        // The status follows each entity's own report for template 7001: 1003 passed, 1004 failed.
        assertEquals(ReportCheckResultEnum.FAIL.getIndex(), ArticulationCheckServiceHelper.getTemplateCheckResult(1L, 6601L, 1004L, period, 7001L));
    }

    private static ReportRecordDimMember member(long dimId, long memberId) {
        return ReportRecordDimMember.loadReportRecordDimMember(EpbsMemberCacheHelper.get(1L, dimId).getMember(memberId), 1L);
    }

    @Test
    public void openReportIsCheckedAndTheUserTold() {
        // The record is keyed by dimension number; entity 1004 is E02, the entity that fails.
        Map<String, ReportRecordDimMember> record = new LinkedHashMap<>();
        record.put("Entity", member(101L, 1004L));
        record.put("Year", member(104L, 4002L));
        record.put("Period", member(103L, 3003L));
        RecordingFormView view = new RecordingFormView();
        ArticulationCheckServiceHelper.execCheckUp(view, 1L, 6601L, record, "Entity", 7001L);
        assertEquals(1, Store.rows("emr_artcheckrpt").size());
        assertEquals("500", report(1004L).get("rightresult"));
        assertEquals(2, ((Number) report(1004L).get("resulttype")).intValue());
        // The last record is the success notification even though the stored verdict is a failure.
        assertEquals("showSuccessNotification", ((Map<String, Object>) Host.records().get(Host.records().size() - 1)).get("kind"));
    }

    @Test
    public void batchCheckGivesAVerdictPerEntityAndTemplate() {
        // Reports 671 and 672 tie members 1003 and 1004 to template 7001; the batch check starts
        // from these ids.
        Store.load("{\"entities\": {\"emr_templateentity\": [{\"id\": 7001, \"number\": \"T01\"}], \"emr_reportentity\": ["
                + "{\"id\": 671, \"maindimmem\": 1003, \"template\": 7001}, {\"id\": 672, \"maindimmem\": 1004, \"template\": 7001}]}}");
        // Only the year and period dims of ctx are used, so the org arguments 0 and "" have no
        // effect here.
        List<CalCommonDim> dims = ctx(0L, "").getCalCommonDims();
        // Both maps carry the same member ids, the first keyed by field name and the second by
        // dimension number.
        Map<String, Long> mapping = new HashMap<>();
        mapping.put("year", 4002L);
        mapping.put("period", 3003L);
        Map<String, Long> members = new HashMap<>();
        members.put("Year", 4002L);
        members.put("Period", 3003L);
        Map<Pair<Long, Long>, CheckResultenum> verdicts = ArticulationCheckServiceHelper.check(1L, 6601L, "Entity",
                Arrays.asList(671L, 672L), false, dims, mapping, members);
        // Verdicts are keyed by a pair of entity member and template id.
        assertEquals(CheckResultenum.SUCCESS, verdicts.get(Pair.onePair(1003L, 7001L)));
        assertEquals(CheckResultenum.FAIL, verdicts.get(Pair.onePair(1004L, 7001L)));
        assertEquals("500", report(1004L).get("rightresult"));
    }

    @Test
    public void eachPercentLiteralBecomesItsOwnDecimal() {
        // Each literal is divided separately: 2% becomes 0.02 and 12% becomes 0.12, and the rest
        // of the expression is left unchanged.
        assertEquals("A*0.02+B*0.12", ArticulationCheckServiceHelper.changePercentToDec("A*2%+B*12%"));
    }
}
