/*
 * Runs the scheduled rule task job with a parameter JSON whose Entity list holds two members. Task
 * 801 therefore runs once per member combination and is logged each time, and the final host
 * record carries the overall result. A second call without year and period must be refused.
 */
package kd.epm.emr.business.rules.ruletask.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import stubhost.Host;
import stubhost.Store;

public class RuleExecuteTaskTest {
    private static Map<String, Object> params(String members) {
        Map<String, Object> p = new HashMap<>();
        // The members text is spliced in just before the closing brace, so it must be empty or
        // begin with a comma. Each member is p1 id and p2 number.
        p.put("params", "{\"Entity\": [{\"p1\": 1003, \"p2\": \"E01\"}, {\"p1\": 1004, \"p2\": \"E02\"}]" + members + "}");
        p.put("modelId", 1L);
        p.put("domainId", 301L);
        p.put("taskId", 801L);
        return p;
    }

    @Test
    public void runsTheTaskOncePerParameterCombination() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
        new RuleExecuteTask().execute(RequestContext.get(),
                params(", \"Year\": [{\"p1\": 4002, \"p2\": \"FY2024\"}], \"Period\": [{\"p1\": 3003, \"p2\": \"M_M01\"}]"));
        List<Map<String, Object>> logs = Store.rows("emr_rule_task_log");
        // Two entities times one year and one period give two runs, each logged with status "2".
        assertEquals(2, logs.size());
        assertTrue(logs.stream().allMatch(l -> "2".equals(l.get("status"))));
        // The last host record is the task result, with the success flag under what.data.
        Map<String, Object> last = (Map<String, Object>) Host.records().get(Host.records().size() - 1);
        assertEquals("taskResult", last.get("kind"));
        assertEquals(true, ((Map<String, Object>) ((Map<String, Object>) last.get("what")).get("data")).get("success"));
        try {
            // Empty members text leaves only Entity, and the missing year makes the job throw.
            new RuleExecuteTask().execute(RequestContext.get(), params(""));
            fail("ran without year and period");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("财年"));
        }
    }
}
