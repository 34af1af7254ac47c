/*
 * Runs derivation rules through the rule factory and checks the remark field of BM03 rows. Rule
 * 9010 fills remarks from the entity in associate mode, 9011 writes an expression value when its
 * condition matches, and 9012 sets the target of a matching mapping entry. Every run takes entity,
 * year and period from the common parameter built by args, and a run without a period must be
 * refused. Rows a run does not fill keep a single-space remark.
 */
package kd.epm.emr.business.rules.derivationrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class DerivationRuleExecutorTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/derivation.json"));
    }

    /**
     * With withPeriod false the Period pair is left out, so the executor's check for the three
     * dimensions can be exercised.
     */
    private static Map<String, Object> args(boolean withPeriod) {
        BizRuleExecParam.BizRuleExecCommonParam param = new BizRuleExecParam.BizRuleExecCommonParam();
        param.addCommonParamPair("Entity", 1003L, "E01");
        param.addCommonParamPair("Year", 4002L, "FY2024");
        if (withPeriod) {
            param.addCommonParamPair("Period", 3003L, "M_M01");
        }
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", param);
        return args;
    }

    @Test
    public void associateModeFillsEmptyFieldsOfTheRunsRowsFromTheEntity() {
        // Rule 9010 comes from derivation.json, loaded in setup.
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 9010L);
        rules.getRuleExecutor().execute(rules, args(true));
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM03");
        // Only row 0 takes the entity's name for E01; rows 1 and 2 keep the single space.
        assertEquals("Company 01", rows.get(0).get("remark"));
        assertEquals(" ", rows.get(1).get("remark"));
        assertEquals(" ", rows.get(2).get("remark"));

        try {
            rules.getRuleExecutor().execute(rules, args(false));
            fail("a run without period is refused");
        } catch (RuntimeException e) {
            // The refusal comes as a RuntimeException whose message names entity, fiscal year and
            // period.
            assertTrue(e.getMessage(), e.getMessage().contains("主体、财年和期间"));
        }
    }

    @Test
    public void conditionModeWritesTheMatchingExpressionsValue() {
        // derivemodes.json adds rules 9011 and 9012 on top of the setup data.
        Store.load(Paths.get("src/test/resources/rules/derivemodes.json"));
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 9011L);
        Map<String, Object> e02 = args(true);
        BizRuleExecParam.BizRuleExecCommonParam param = (BizRuleExecParam.BizRuleExecCommonParam) e02.get("bizRuleExecCommonParam");
        // A second Entity pair is added to the same parameter, and the run then acts for 1004/E02.
        param.addCommonParamPair("Entity", 1004L, "E02");
        rules.getRuleExecutor().execute(rules, e02);
        // the condition names E01 only
        assertEquals(" ", BizDataSection.get().rows("BM03").get(2).get("remark"));
        // A fresh E01 run matches the condition, so only row 0 gets "first company".
        rules.getRuleExecutor().execute(rules, args(true));
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM03");
        assertEquals("first company", rows.get(0).get("remark"));
        assertEquals(" ", rows.get(1).get("remark"));
        assertEquals(" ", rows.get(2).get("remark"));
    }

    @Test
    public void mappingModeSetsTheTargetOfTheMatchingMappingEntry() {
        Store.load(Paths.get("src/test/resources/rules/derivemodes.json"));
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 9012L);
        Map<String, Object> e02 = args(true);
        ((BizRuleExecParam.BizRuleExecCommonParam) e02.get("bizRuleExecCommonParam")).addCommonParamPair("Entity", 1004L, "E02");
        // The E02 run sets row 2 to "mapped" and leaves row 0 blank.
        rules.getRuleExecutor().execute(rules, e02);
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM03");
        assertEquals(" ", rows.get(0).get("remark"));
        assertEquals("mapped", rows.get(2).get("remark"));
    }
}
