/*
 * Tests the period translation calculation rule from start to finish. The factory builds Rules for
 * rule ids from the pccalc fixture, and they run with entity, year and period parameters. The
 * translated values are then read back from the business data section of cube 401. Within a
 * method, later runs read values that earlier runs wrote, so the order of the runs matters; the
 * expected numbers are the fixture values times the period rates.
 */
package kd.epm.emr.business.rules.pccalcrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class PcCalcRuleExecutorTest {
    @Before
    public void load() {
        // The store is rebuilt for every test, so values written by one test's runs never reach
        // another.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/pccalc.json"));
    }

    /**
     * Runs in fiscal year FY2024, whose member id is 4002 here.
     */
    private static void run(long ruleId, long periodId, String period) {
        run(ruleId, 4002L, "FY2024", periodId, period);
    }

    /**
     * Each pair is a dimension with a member id and number; the entity is always E01, so only E01
     * is in scope. The parameters are passed under the bizRuleExecCommonParam key.
     */
    private static void run(long ruleId, long yearId, String year, long periodId, String period) {
        BizRuleExecParam.BizRuleExecCommonParam param = new BizRuleExecParam.BizRuleExecCommonParam();
        param.addCommonParamPair("Entity", 1003L, "E01");
        param.addCommonParamPair("Year", yearId, year);
        param.addCommonParamPair("Period", periodId, period);
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", param);
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, ruleId);
        rules.getRuleExecutor().execute(rules, args);
    }

    /**
     * Returns the first CNY amount in cube 401 for the account and period, or null when no cell
     * matches. The mddx test relies on that null. FMONEY is parsed from its text, so any stored
     * numeric type compares exactly.
     */
    private static BigDecimal cny(String account, String period) {
        for (Map<String, Object> cell : BizDataSection.get().rows(401L)) {
            if ("CNY".equals(cell.get("Currency")) && account.equals(cell.get("Account")) && period.equals(cell.get("Period"))) {
                return new BigDecimal(cell.get("FMONEY").toString());
            }
        }
        return null;
    }

    @Test
    public void translatesTheRunsCellsThenCarriesTheTranslatedValueForward() {
        // P01 (value before translation * average rate 7.05) for E01 in M_M01; E02 is not in the run
        run(9030L, 3003L, "M_M01");
        // compareTo ignores scale, so 705.00 and 705 count as equal, where equals would not.
        assertEquals(0, new BigDecimal("705").compareTo(cny("A01", "M_M01")));
        assertEquals(0, new BigDecimal("282").compareTo(cny("A02", "M_M01")));
        assertEquals(6, BizDataSection.get().rows(401L).size());

        // P02 (last period translated + change before translation * 7.15) in M_M02: 705 + (90 - 100) * 7.15
        run(9031L, 3004L, "M_M02");
        // Worked: 705 + (90 − 100) × 7.15 = 705 − 71.5 = 633.5.
        assertEquals(0, new BigDecimal("633.5").compareTo(cny("A01", "M_M02")));

        // no rate for M_M03: nothing is written, the rule's trace tells why
        run(9030L, 3005L, "M_M03");
        // The trace is keyed by rule id and then cube id; its first line names the currency pair
        // that has no rate.
        Map<Long, List<String>> trace = TraceLogCache.get(9030L);
        assertTrue(String.valueOf(trace), trace.get(401L).get(0).contains("USD|CNY"));
        // The count goes from six to eight: the M_M02 run added cells and the failed M_M03 run
        // added none.
        assertEquals(8, BizDataSection.get().rows(401L).size());
    }

    @Test
    public void onAnMddxCubeTheCalculationRunsOnTheCellsOfThePeriod() {
        // Loaded over the base fixture; the same two runs must give the same translated values as
        // before.
        Store.load(Paths.get("src/test/resources/rules/pccalc-mddx.json"));
        run(9030L, 3003L, "M_M01");
        run(9031L, 3004L, "M_M02");
        assertEquals(0, new BigDecimal("705").compareTo(cny("A01", "M_M01")));
        assertEquals(0, new BigDecimal("633.5").compareTo(cny("A01", "M_M02")));
        // the cube has no A02 cell in M_M02 to translate
        assertEquals(null, cny("A02", "M_M02"));
    }

    @Test
    public void methodsThreeAndFiveReadThePreviousYearsLastPeriod() {
        // FY2024's last period M_M03: USD 300, translated CNY 2000; FY2025/M_M02: USD 420 at 7.5
        Store.load(Paths.get("src/test/resources/rules/pccalc-yearend.json"));
        // Worked: (420 − 300) × 7.5 = 900, the change from FY2024's last period. Rule 9033 then
        // adds FY2024's translated 2000 and gives 2900.
        run(9032L, 4003L, "FY2025", 3004L, "M_M02");
        assertEquals(0, new BigDecimal("900").compareTo(cny("A01", "M_M02")));
        run(9033L, 4003L, "FY2025", 3004L, "M_M02");
        assertEquals(0, new BigDecimal("2900").compareTo(cny("A01", "M_M02")));
    }
}
