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
import stubhost.Store;
import stubhost.data.BizDataSection;

public class ShareRuleExecutorTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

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

    private static void execute(long ruleId) {
        Rules rules = RuleHelper.createRules(1L, ruleId);
        new ShareRuleExecutor().doExecute(rules, new HashMap<>());
    }

    @Test
    public void staticFactorSharesTheSourceToTheTargetAndOffsetsTheSource() {
        execute(9601L);
        assertEquals("[E01/A02/75, E02/A02/25]", rows("BM11", "Entity", "Account", "amount").toString());
        assertEquals("[EntityNone/A02/100, EntityNone/AccountNone/-100]", rows("BM10", "Entity", "Account", "amount").toString());
    }

    @Test
    public void dynamicFactorPutsTheRoundingDifferenceOnTheLastRow() {
        execute(9602L);
        assertEquals("[E01/33.33, E02/33.33, EntityNone/33.34]", rows("BM11", "Entity", "amount").toString());
    }

    @Test
    public void aMissingFactorFailsAndIsLogged() {
        Store.remove("emr_sharefactor_entity", 9501L);
        try {
            execute(9601L);
            fail("a rule whose factor is gone does not run");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("S01"));
        }
        assertTrue(rows("BM11", "amount").isEmpty());
    }
}
