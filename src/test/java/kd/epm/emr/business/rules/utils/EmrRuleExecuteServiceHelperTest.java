/*
 * Runs stored business rules against the BM02 data section of model 1, first through a template
 * with caller-given parameters and then through a generated clear script. Both calls report
 * problems as a returned collection, so an empty result is the success signal. Each test reloads
 * the model and the script fixtures, so row counts start from the same data.
 */
package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.rules.support.ClearRuleScriptBuilder;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.util.Pair;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrRuleExecuteServiceHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
    }

    @Test
    public void templateRulesRunWithTheTemplatesMembers() {
        // Only Entity is supplied by the caller (1003, numbered E01); template 7001 fills in the
        // rest. Failures come back keyed by id, so an empty map means every rule ran.
        Map<Long, String> failures = EmrRuleExecuteServiceHelper.executeBizRules(1L, 7001L,
                Collections.singletonMap("Entity", Pair.onePair(1003L, "E01")));
        assertTrue(failures.toString(), failures.isEmpty());
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        // After the run BM02 holds four rows, and the row written by the rule is last.
        assertEquals(4, rows.size());
        assertEquals("plus 7", rows.get(3).get("remark"));
    }

    @Test
    public void generatedClearScriptDeletesTheScopesRows() {
        // The clear script targets table BM02 of model 1 with no third argument, and its scope is
        // limited to entity member E01.
        ClearRuleScriptBuilder builder = new ClearRuleScriptBuilder(1L, "BM02", null);
        builder.scopeMember(new RuleDimensionMember("Entity", null, Collections.singletonList("E01")));
        assertTrue(EmrRuleExecuteServiceHelper.executeBizRuleScript(builder).isEmpty());
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        // Only the E02 row survives, so the delete was confined to the E01 scope.
        assertEquals(1, rows.size());
        assertEquals("E02", rows.get(0).get("Entity"));
    }
}
