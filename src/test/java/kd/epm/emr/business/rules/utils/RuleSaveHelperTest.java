package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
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
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class RuleSaveHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
    }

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
        RuleSaveHelper.saveRule(bean);
        Map<String, Object> row = Store.row("emr_rule_entity", Long.parseLong(bean.getId()));
        assertEquals(2, bean.getSequence());
        List<Map<String, Object>> segments = (List<Map<String, Object>>) row.get("entryentity");
        assertEquals(1, segments.size());
        assertNull(segments.get(0).get("segment_commitjsexpr"));

        RuleSaveHelper.submitRules(Collections.singletonList(Long.parseLong(bean.getId())));
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, Long.parseLong(bean.getId()));
        rules.getRuleExecutor().execute(rules, new HashMap<>());
        List<Map<String, Object>> data = BizDataSection.get().rows("BM02");
        assertEquals("saved", data.get(data.size() - 1).get("remark"));
    }

    @Test
    public void badOrDuplicateNumbersAreRefused() {
        for (String number : new String[]{"S 01", "R01"}) {
            try {
                RuleSaveHelper.saveRule(bean(number));
                fail(number);
            } catch (KDBizException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(number));
            }
        }
    }
}
