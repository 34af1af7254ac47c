/*
 * Calls a rule task of model 1, domain 301 by its merge-rule type and checks the data it writes,
 * the task log it leaves and its refusal of a missing parameter. The three calls share one store,
 * so the log count carries over from call to call.
 */
package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.epbs.common.util.Pair;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class MergeCallRuleHelperTest {
    @Test
    public void mergeTypeTaskRunsWithCallerAndPresetParams() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
        Store.load(Paths.get("src/test/resources/rules/calltask.json"));
        // Year and Period come from the task's preset members, Entity from the caller.
        MergeCallRuleHelper.callTaskRule(1L, 301L, MergeRuleTypeEnum.CONVERT, 101L,
                Collections.singletonMap("Entity", Pair.onePair(1003L, "E01")));
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        // The converted amount in the first BM02 row must be exactly 20, since the delta is 0.
        assertEquals(20.0, ((Number) rows.get(0).get("amount")).doubleValue(), 0);
        List<Map<String, Object>> logs = Store.rows("emr_rule_task_log");
        // Each run writes one log row.
        assertEquals(1, logs.size());
        assertEquals("2", logs.get(0).get("status"));
        // The log row points at task 8801, the CONVERT task loaded from calltask.json.
        assertEquals(8801L, ((Number) logs.get(0).get("ruletask")).longValue());
        // No task of the calculate type: skipped, nothing runs.
        MergeCallRuleHelper.callTaskRule(1L, 301L, MergeRuleTypeEnum.CALCULATE, 101L, Collections.emptyMap());
        // The log count is still one, which shows the CALCULATE call ran nothing.
        assertEquals(1, Store.rows("emr_rule_task_log").size());
        try {
            // Entity is not among the task's preset members, so an empty caller map has to be
            // refused.
            MergeCallRuleHelper.callTaskRule(1L, 301L, MergeRuleTypeEnum.CONVERT, 101L, Collections.emptyMap());
            fail("ran without the required entity");
        } catch (KDBizException e) {
            // The message names the missing parameter, Entity.
            assertTrue(e.getMessage(), e.getMessage().contains("缺少参数“Entity”"));
        }
    }
}
