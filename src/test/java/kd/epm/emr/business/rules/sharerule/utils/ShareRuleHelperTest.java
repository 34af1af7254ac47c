/*
 * Covers ShareRuleHelper from search to task run: a paged search by number, reading a rule into a
 * DTO, saving it as a copy, refusing a blank number, and listing and running the rule's task. It
 * also checks the model or factor prefixes that autoRef puts on target field settings. task.json
 * adds the task fixtures on top of the model and share rule fixtures.
 */
package kd.epm.emr.business.rules.sharerule.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.sharerule.dto.ShareRuleDto;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class ShareRuleHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
        Store.load(Paths.get("src/test/resources/sharerule/task.json"));
    }

    @Test
    public void ruleIsFoundSavedAsCopyAndRunByItsTask() {
        // Searching for S0 reports a total of two rules.
        Map<String, Object> page = ShareRuleHelper.searchRules(1L, 301L, "S0", 1, 10);
        assertEquals(2, page.get("total"));

        ShareRuleDto dto = ShareRuleHelper.getRule("9601");
        assertEquals(9501L, (long) dto.getLogics().get(0).getPageVo().getShareRuleFactorPageVO().getShareFactorId());
        // Clearing both the rule id and the logic id makes saveRule store a new rule S03 beside
        // 9601, with its own logic carrying the same logic name.
        dto.setId(null);
        dto.setNumber("S03");
        dto.getLogics().get(0).setLogicId(null);
        String id = ShareRuleHelper.saveRule(dto);
        assertEquals("S03", Store.row("emr_rule_entity", Long.valueOf(id)).get("number"));
        assertEquals("by head count", ShareRuleHelper.getRule(id).getLogics().get(0).getLogicName());

        dto.setId(null);
        // A number of a single space is refused with the empty-number message asserted below, so a
        // whitespace-only number counts as blank.
        dto.setNumber(" ");
        try {
            ShareRuleHelper.saveRule(dto);
            fail("a rule without number is refused");
        } catch (RuntimeException e) {
            assertEquals("规则编码不能为空。", e.getMessage());
        }

        assertEquals("T51", ShareRuleHelper.listTaskByRuleId("9601").get(0).getNumber());
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", 9951L);
        // Running task 9951 executes the share rule and writes its two target rows to BM11.
        assertTrue(ShareRuleHelper.executeRuleTask(param));
        assertEquals(2, BizDataSection.get().rows("BM11").size());
    }

    @Test
    public void autoRefPrefixesTheFactorOrTargetModel() {
        // With factor 9501 and mode "0", the first field is prefixed by the factor number F01 and
        // the second by the source model BM10; with no factor and mode "1", the prefix is the
        // target model BM11.
        List<ShareRuleTargetValueVo> byFactor = ShareRuleHelper.autoRef(1L, 4102L, 4101L, 9501L, Collections.emptySet(), "0");
        assertEquals("F01.Entity", byFactor.get(0).getImportSettingValue());
        assertEquals("BM10.Account", byFactor.get(1).getImportSettingValue());
        // average sharing: the group fields come from the target model
        List<ShareRuleTargetValueVo> average = ShareRuleHelper.autoRef(1L, 4102L, 4101L, null, Collections.singleton(101L), "1");
        assertEquals("BM11.Entity", average.get(0).getImportSettingValue());
    }
}
