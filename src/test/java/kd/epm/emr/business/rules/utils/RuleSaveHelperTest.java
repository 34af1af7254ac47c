/*
 * Saves, submits, edits and deletes rules and rule logics through `RuleSaveHelper`, then checks
 * the stored rows in model 1. One test also runs a submitted rule to prove that the committed
 * script executes. Each test reloads the model and script.json, so rule R01 (id 9001) exists at
 * the start of every test.
 */
package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.common.util.Pair;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class RuleSaveHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
    }

    /**
     * Builds a one-logic script rule for model 1, domain 301. The logic inserts one BM02 row
     * marked `saved`.
     */
    private static RuleBean bean(String number) {
        RuleBean bean = new RuleBean();
        bean.setModelId("1");
        bean.setDomainId("301");
        bean.setNumber(number);
        bean.setName("Saved rule");
        bean.setRuleType("1");
        RuleLogic logic = new RuleLogic();
        logic.setLogicCode("L1");
        logic.setLogicName("insert one row");
        RuleOptionProps owner = new RuleOptionProps();
        // The logic belongs to business model 402.
        owner.setValue("402");
        logic.setLogicBelong(owner);
        logic.setJsExpression("INSERT('BM02', 'Entity,Scenario,remark,amount', 'E02,Budget,saved,5');");
        logic.setIsEnable(true);
        bean.addRuleLogic(logic);
        return bean;
    }

    @Test
    public void savedThenSubmittedScriptRuleRuns() {
        RuleBean bean = bean("S01");
        // `saveRule` writes back the new id and a sequence to the bean, and both are read below.
        RuleSaveHelper.saveRule(bean);
        Map<String, Object> row = Store.row("emr_rule_entity", Long.parseLong(bean.getId()));
        // With script.json loaded, the saved rule gets sequence 2.
        assertEquals(2, bean.getSequence());
        List<Map<String, Object>> segments = (List<Map<String, Object>>) row.get("entryentity");
        assertEquals(1, segments.size());
        // Saving fills only the saved expression. The committed one stays null until the rule is
        // submitted.
        assertNull(segments.get(0).get("segment_commitjsexpr"));

        // After submit, the factory builds the rule and runs it with an empty parameter map, and
        // the inserted row ends up last in BM02.
        RuleSaveHelper.submitRules(Collections.singletonList(Long.parseLong(bean.getId())));
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, Long.parseLong(bean.getId()));
        rules.getRuleExecutor().execute(rules, new HashMap<>());
        List<Map<String, Object>> data = BizDataSection.get().rows("BM02");
        assertEquals("saved", data.get(data.size() - 1).get("remark"));
    }

    @Test
    public void badOrDuplicateNumbersAreRefused() {
        // `S 01` is refused for its space and R01 because it already exists. Each message must
        // name the number.
        for (String number : new String[]{"S 01", "R01"}) {
            try {
                RuleSaveHelper.saveRule(bean(number));
                fail(number);
            } catch (KDBizException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(number));
            }
        }
    }

    @Test
    public void loadedRuleIsEditedLogicByLogic() {
        // `fromDynamicObject` turns stored rule 9001 into a bean, including its template list of
        // (7001, 0).
        RuleBean rule = RuleSaveHelper.fromDynamicObject(BusinessDataServiceHelper.loadSingle(9001L, "emr_rule_entity"));
        assertEquals("R01", rule.getNumber());
        assertEquals(Collections.singletonList(Pair.onePair(7001L, 0L)), rule.getTemplates());
        rule.setName("Doubled");
        // Only the name is changed, and the stored row must follow it.
        RuleSaveHelper.updateOneRule(rule);
        assertEquals("Doubled", Store.row("emr_rule_entity", 9001L).get("name"));

        RuleLogic added = bean("S02").getLogics().get(0);
        // A logic taken from a fresh bean is attached to rule 9001 through its rule id. Saving it
        // appends a second segment.
        added.setRuleId("9001");
        RuleSaveHelper.saveOneRuleLogic(added);
        List<Map<String, Object>> segments = (List<Map<String, Object>>) Store.row("emr_rule_entity", 9001L).get("entryentity");
        assertEquals(2, segments.size());
        // The test copies the stored segment id into the logic so that `existRule` and the delete
        // can find it.
        added.setId(String.valueOf(segments.get(1).get("id")));
        assertTrue(RuleSaveHelper.existRule(added));
        RuleSaveHelper.deleteOneRuleLogic(added);
        assertFalse(RuleSaveHelper.existRule(added));
        try {
            // A second delete of the same logic throws, with a message saying it has already been
            // deleted.
            RuleSaveHelper.deleteOneRuleLogic(added);
            fail("a logic deleted already is refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("已经被删除"));
        }

        // The status is written as the string `"0"`.
        RuleSaveHelper.updateRuleStatus(9001L, "0");
        assertEquals("0", Store.row("emr_rule_entity", 9001L).get("status"));
    }
}
