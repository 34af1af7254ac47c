/*
 * Rewrites ids inside imported rows: a rule logic's scope JSON, a check's member range and a
 * task's flow style JSON, each driven by a map from old id to new id. The rows are loaded with
 * `BusinessDataServiceHelper` and changed in memory, and the tests assert on those in-memory
 * objects.
 */
package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubhost.Store;

public class RuleImportHelperTest {
    @Before
    public void load() {
        Store.clear();
        // Rule R05 has one logic whose scope lists dimension 101 (Entity) with member 1003 (E01),
        // every id held as a string.
        Store.load("{\"entities\": {\"emr_rule_entity\": [{\"id\": 9005, \"number\": \"R05\", \"ruletype\": \"4\", \"entryentity\": [{\"id\": 9105,"
                + " \"segment_scope\": \"[{\\\"id\\\":\\\"101\\\",\\\"number\\\":\\\"Entity\\\",\\\"members\\\":[{\\\"id\\\":\\\"1003\\\",\\\"number\\\":\\\"E01\\\"}]}]\"}]}]}}");
    }

    @Test
    public void importedRuleLogicScopeGetsTheNewIds() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(9005L, "emr_rule_entity");
        // The dimension and the member each get their own mapping, since both ids occur in the
        // scope.
        Map<Long, Long> ids = new HashMap<>();
        ids.put(101L, 111L);
        ids.put(1003L, 1113L);
        RuleImportHelper.getInstance(rule).replaceId(ids);
        String scope = rule.getDynamicObjectCollection("entryentity").get(0).getString("segment_scope");
        // The new ids are written as quoted strings, and no trace of 1003 may remain.
        assertTrue(scope, scope.contains("\"111\"") && scope.contains("\"1113\"") && !scope.contains("1003"));
    }

    @Test
    public void importedCheckScopeGetsTheNewMemberIds() {
        // A check with two member rows, where only 1003 will appear in the map.
        Store.load("{\"entities\": {\"emr_artcheck\": [{\"id\": 655, \"number\": \"CK05\", \"memberrange\": [{\"id\": 6551, \"memberid\": 1003},"
                + " {\"id\": 6552, \"memberid\": 1009}]}]}}");
        DynamicObject check = BusinessDataServiceHelper.loadSingle(655L, "emr_artcheck");
        // The map has no entry for 1009. Its row stays in the collection with member id 0 rather
        // than being removed.
        ArticulationCheckImportHelper.getInstance(check).replaceCheckId(Collections.singletonMap(1003L, 1113L));
        assertEquals(1113L, check.getDynamicObjectCollection("memberrange").get(0).getLong("memberid"));
        // a member the package does not carry is dropped
        assertEquals(0L, check.getDynamicObjectCollection("memberrange").get(1).getLong("memberid"));
    }

    @Test
    public void importedSingleNodeTaskFlowGetsTheNewNodeId() {
        // The flow style holds one ordered node with id `"501"`.
        Store.load("{\"entities\": {\"emr_rule_task_entity\": [{\"id\": 8851, \"number\": \"T51\","
                + " \"flowstyle\": \"{\\\"orderedNodes\\\":[{\\\"id\\\":\\\"501\\\",\\\"type\\\":\\\"ruleNode\\\",\\\"data\\\":{}}]}\"}]}}");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(8851L, "emr_rule_task_entity");
        // The static form takes the task and the node-id map and rewrites the flow style in place,
        // writing the new id as `"601"`.
        RuleImportHelper.replaceTaskStyle(task, Collections.singletonMap(501L, 601L));
        assertTrue(task.getString("flowstyle"), task.getString("flowstyle").contains("\"601\""));
    }
}
