package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertTrue;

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
        Store.load("{\"entities\": {\"emr_rule_entity\": [{\"id\": 9005, \"number\": \"R05\", \"ruletype\": \"4\", \"entryentity\": [{\"id\": 9105,"
                + " \"segment_scope\": \"[{\\\"id\\\":\\\"101\\\",\\\"number\\\":\\\"Entity\\\",\\\"members\\\":[{\\\"id\\\":\\\"1003\\\",\\\"number\\\":\\\"E01\\\"}]}]\"}]}]}}");
    }

    @Test
    public void importedRuleLogicScopeGetsTheNewIds() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(9005L, "emr_rule_entity");
        Map<Long, Long> ids = new HashMap<>();
        ids.put(101L, 111L);
        ids.put(1003L, 1113L);
        RuleImportHelper.getInstance(rule).replaceId(ids);
        String scope = rule.getDynamicObjectCollection("entryentity").get(0).getString("segment_scope");
        assertTrue(scope, scope.contains("\"111\"") && scope.contains("\"1113\"") && !scope.contains("1003"));
    }
}
