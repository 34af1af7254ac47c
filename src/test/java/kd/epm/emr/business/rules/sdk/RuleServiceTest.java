/*
 * Runs rules through RuleService against fixtures in the in-memory Store, then checks the return
 * code, the rows written to business model BM02 and the trace row. Each test starts from a cleared
 * Store that is reloaded with the model and rule script fixtures, so rows written by one test
 * never reach the next.
 */
package kd.epm.emr.business.rules.sdk;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.sdk.epm.emr.model.EmrRuleParameter;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class RuleServiceTest {
    @Before
    public void load() {
        // Store is static, so this clear is what keeps rows written by an earlier test out of the
        // row counts asserted below.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
    }

    /**
     * Every parameter targets model 1, domain 301 and Entity member 1003 with rule type and
     * trigger type 1, so only the rule number differs between tests.
     */
    private static EmrRuleParameter param(String number) {
        EmrRuleParameter p = new EmrRuleParameter();
        p.setModelId(1L);
        p.setDomainId(301L);
        p.setRuleNumber(number);
        p.setRuleType("1");
        p.setRuleExecParam(Collections.singletonMap("Entity", 1003L));
        p.setTriggerType("1");
        p.setTriggerId(1L);
        return p;
    }

    @Test
    public void executesTheRuleByNumberAndTraces() {
        assertEquals(200, new RuleService().execute(param("R01")).getCode());
        assertEquals(4, BizDataSection.get().rows("BM02").size());
        assertEquals("L12", Store.rows("epbs_datatrace").get(0).get("eventtype"));
    }

    @Test
    public void writesByConditionAfterOrderByFindTheExistingRow() {
        assertEquals(200, new RuleService().execute(param("R02")).getCode());
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        // There are three rows here against four in the first test, because R02 finds the existing
        // second row and writes its amount of 11 there instead of adding a row.
        assertEquals(3, rows.size());
        assertEquals(11, ((Number) rows.get(1).get("amount")).intValue());
    }

    @Test(expected = KDBizException.class)
    public void unknownRuleNumberIsRefused() {
        new RuleService().execute(param("R09"));
    }
}
