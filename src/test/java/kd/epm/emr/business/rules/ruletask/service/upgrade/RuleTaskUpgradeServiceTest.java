/*
 * Upgrades a legacy rule task into the flow layout and then runs the result. After the upgrade,
 * task 810 must hold begin, rule, container and end nodes along with base data references and flow
 * relations. Executing it through the task helper must then succeed, run every node and write the
 * container's inner rule output.
 */
package kd.epm.emr.business.rules.ruletask.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class RuleTaskUpgradeServiceTest {
    @Test
    public void laysOutLegacyTaskAsARunnableFlow() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
        Store.load(Paths.get("src/test/resources/ruletask/legacy.json"));
        new RuleTaskUpgradeService().excute();
        Map<String, Object> task = Store.row("emr_rule_task_entity", 810L);
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) task.get("ruleentry");
        // begin -> rule 901 -> container (rule 904, category 951) -> end
        assertEquals(Arrays.asList("1", "1", "2", "A", "5", "Z"), nodes.stream().map(n -> n.get("nodetype")).collect(Collectors.toList()));
        Map<String, Object> container = nodes.get(4);
        // The container's details point at its inner nodes' entry ids, 8102 and 8103, in order.
        assertEquals(Arrays.asList(8102L, 8103L), ((List<Map<String, Object>>) container.get("nodedetail")).stream()
                .map(d -> ((Number) d.get("nodedata")).longValue()).collect(Collectors.toList()));
        // One base data reference per rule or category: two of type 1 and one of type 2.
        assertEquals(Arrays.asList("1", "1", "2"), ((List<Map<String, Object>>) task.get("basedataref")).stream()
                .map(r -> r.get("reftype")).collect(Collectors.toList()));
        // Three relations chain the four top-level steps in a line.
        assertEquals(3, ((List<?>) task.get("flownoderelation")).size());

        BizRuleExecParam param = new BizRuleExecParam();
        param.addCommonParamPair("Entity", 1003L, "E01");
        RuleTaskExecuteContext context = new RuleTaskExecuteContext();
        context.setBizRuleExecParam(param);
        assertTrue(RuleTaskHelper.executeRuleTask(810L, context).isSuccess());
        // The status map has one entry per node, inner nodes included, which gives six.
        assertEquals(6, context.getStatusMap().size());
        // the container's member rule ran
        assertTrue(BizDataSection.get().rows(402L).stream().anyMatch(r -> "r04".equals(r.get("remark"))));
    }
}
