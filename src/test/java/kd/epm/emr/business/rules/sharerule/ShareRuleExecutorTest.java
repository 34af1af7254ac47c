/*
 * Runs share rules through ShareRuleExecutor and reads the written rows back from the business
 * data section as slash-joined strings. The fixtures supply a source amount of 100 on BM10 and
 * static and dynamic factors. Once amortize.json is loaded, they add amortizing rules that write
 * one row per period to BM14. The tests cover the plain share with its offset, rounding on the
 * last row, the failures for a missing factor, empty logic or missing period, each tail method,
 * and factor values that sum to zero.
 */
package kd.epm.emr.business.rules.sharerule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class ShareRuleExecutorTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    /**
     * BigDecimal values are stripped of trailing zeros and printed plainly, so 75.00 prints as 75;
     * any other value, null included, is appended as it is.
     */
    private static List<String> rows(String bizModel, String... fields) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> row : BizDataSection.get().rows(bizModel)) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                Object v = row.get(f);
                sb.append(sb.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * Passes an empty argument map, so no Year or Period pair reaches the executor; executeFor
     * supplies them for rules that need the period of the run.
     */
    private static void execute(long ruleId) {
        Rules rules = RuleHelper.createRules(1L, ruleId);
        new ShareRuleExecutor().doExecute(rules, new HashMap<>());
    }

    /**
     * Year is always FY2024 with id 4002; a null period leaves the Period pair out, which is how
     * the amortize test reaches its S03 failure.
     */
    private static void executeFor(long ruleId, String period) {
        BizRuleExecParam.BizRuleExecCommonParam param = new BizRuleExecParam.BizRuleExecCommonParam();
        param.addCommonParamPair("Year", 4002L, "FY2024");
        if (period != null) {
            param.addCommonParamPair("Period", 3003L, period);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", param);
        new ShareRuleExecutor().doExecute(RuleHelper.createRules(1L, ruleId), args);
    }

    @Test
    public void staticFactorSharesTheSourceToTheTargetAndOffsetsTheSource() {
        execute(9601L);
        assertEquals("[E01/A02/75, E02/A02/25]", rows("BM11", "Entity", "Account", "amount").toString());
        // The source keeps its 100, and a second row of -100 on AccountNone offsets it, so BM10
        // nets to zero once the 75 and 25 are shared out.
        assertEquals("[EntityNone/A02/100, EntityNone/AccountNone/-100]", rows("BM10", "Entity", "Account", "amount").toString());
    }

    @Test
    public void dynamicFactorPutsTheRoundingDifferenceOnTheLastRow() {
        execute(9602L);
        // 100 over three rows gives 33.33 each, which leaves 0.01; that remainder goes to the last
        // row, making 33.34, so the target still sums to 100.
        assertEquals("[E01/33.33, E02/33.33, EntityNone/33.34]", rows("BM11", "Entity", "amount").toString());
    }

    @Test
    public void aMissingFactorFailsAndIsLogged() {
        // With factor 9501 gone, rule S01 fails with its number in the message and writes no
        // target row.
        Store.remove("emr_sharefactor_entity", 9501L);
        try {
            execute(9601L);
            fail("a rule whose factor is gone does not run");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("S01"));
        }
        assertTrue(rows("BM11", "amount").isEmpty());

        Map<String, Object> logic = ((List<Map<String, Object>>) Store.row("emr_rule_entity", 9602L).get("entryentity")).get(0);
        // A logic content of the text null makes the next run of rule 9602 fail with S02 in its
        // message.
        logic.put("segment_commitexpression", "null");
        try {
            execute(9602L);
            fail("a logic without content does not run");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("S02"));
        }
    }

    @Test
    public void amortizeFactorSpreadsOverThePeriodsFromTheCurrentOne() {
        Store.load(Paths.get("src/test/resources/sharerule/amortize.json"));
        executeFor(9603L, "M_M01");
        assertEquals("[FY2024/M_M01/33.33, FY2024/M_M02/33.33, FY2024/M_M03/33.34]", rows("BM14", "Year", "Period", "amount").toString());
        try {
            executeFor(9603L, null);
            fail("amortizing needs the period of the run");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("S03"));
        }
    }

    @Test
    public void eachTailMethodPutsTheRoundingDifferenceOnItsRow() {
        String[] expected = {"[0.03, 0.02, 0.01]", "[0.03, 0.02, 0]", "[0.02, 0.02, 0.01]"};
        for (int method = 0; method < expected.length; method++) {
            // load() is called again on each pass, so every tail method starts from fresh fixtures
            // rather than from the BM14 rows written by the previous pass.
            load();
            Store.load(Paths.get("src/test/resources/sharerule/amortize.json"));
            // An amount of 0.05 cannot split evenly over three periods; each tail method places
            // the remainder differently, for example method 0 yields 0.03, 0.02 and 0.01.
            BizDataSection.get().rows("BM13").get(0).put("amount", new BigDecimal("0.05"));
            Map<String, Object> logic = ((List<Map<String, Object>>) Store.row("emr_rule_entity", 9604L).get("entryentity")).get(0);
            logic.put("segment_commitexpression", ((String) logic.get("segment_commitexpression"))
                    .replace("\"tailProcessMethod\":\"1\"", "\"tailProcessMethod\":\"" + method + "\""));
            executeFor(9604L, "M_M01");
            assertEquals("tail method " + method, expected[method], rows("BM14", "amount").toString());
        }
    }

    @Test
    public void factorValuesSummingToZeroShareNothing() {
        Map<String, Object> factor = Store.row("emr_sharefactor_entity", 9501L);
        // Changing a factor value from 1 to -3 makes the factor values add to zero, and the rule
        // then writes no target row at all.
        factor.put("factor", ((String) factor.get("factor")).replace("\"value\":\"1\"", "\"value\":\"-3\""));
        execute(9601L);
        assertTrue(rows("BM11", "amount").isEmpty());
    }
}
