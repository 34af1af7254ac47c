/*
 * Runs calculation-config rule 9020 from calcconfig.json in two ways. Executed through the rule
 * factory with a common parameter, it writes its result into the BM01 cube rows. Queried through
 * EmrConfigRuleService in PREVIEW mode, it returns columns and rows but does not write. The
 * preview also shows that a variable filter needs a value in the variables map passed to query.
 */
package kd.epm.emr.business.rules.calcconfigrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.calcconfigrule.service.EmrConfigRuleService;
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrConfigRuleExecutorNewTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/calcconfig.json"));
    }

    @Test
    public void flowWritesTheRunsNotesIntoTheCube() {
        // The common parameter fixes entity E01, year FY2024 and period M_M01, the scope of the
        // cells the run writes.
        BizRuleExecParam.BizRuleExecCommonParam param = new BizRuleExecParam.BizRuleExecCommonParam();
        param.addCommonParamPair("Entity", 1003L, "E01");
        param.addCommonParamPair("Year", 4002L, "FY2024");
        param.addCommonParamPair("Period", 3003L, "M_M01");
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", param);
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 9020L);
        rules.getRuleExecutor().execute(rules, args);

        // E01's actual note 10 * 1.5 overwrites the cell E01/A02/FY2024/M_M01 (60); E02 is not in the run
        List<Map<String, Object>> cells = BizDataSection.get().rows("BM01");
        // After the run BM01 holds a single row. compareTo ignores decimal scale, so a stored 15
        // or 15.0 both match.
        assertEquals(1, cells.size());
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(cells.get(0).get("FMONEY").toString())));
    }

    @Test
    public void previewShowsTheRowsWithoutWritingAndNeedsItsVariables() {
        // The preview gets the commit expression of the rule's first logic entry as stored on the
        // rule itself.
        List<Map<String, Object>> logics = (List<Map<String, Object>>) Store.row("emr_rule_entity", 9020L).get("entryentity");
        String content = (String) logics.get(0).get("segment_commitexpression");
        Map<String, Object> vars = new HashMap<>();
        // Listing both E01 and E02 for the Entity variable gives two preview rows; the second is
        // E02's with 7.5.
        vars.put("Entity", Arrays.asList("E01", "E02"));
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> preview = EmrConfigRuleService.of(1L, 301L)
                .query(9020L, content, UiDataModeEnum.PREVIEW, null, vars);
        assertEquals(200, preview.getCode());
        assertEquals("Amount", preview.getData().item1.get(4).getName());
        assertEquals(2, preview.getData().item2.size());
        assertEquals("E02", preview.getData().item2.get(1).getString("Entity"));
        assertEquals(0, new BigDecimal("7.5").compareTo(preview.getData().item2.get(1).getBigDecimal("FMONEY")));
        // The cube cell still holds 60 after the preview.
        assertEquals(60, ((Number) BizDataSection.get().rows("BM01").get(0).get("FMONEY")).intValue());

        try {
            // An empty variables map leaves the variable filter without a value; the query throws
            // KDBizException, and the message is matched on its refusal text.
            EmrConfigRuleService.of(1L, 301L).query(9020L, content, UiDataModeEnum.PREVIEW, null, Collections.emptyMap());
            fail("a variable filter without a value is refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("无法预览数据"));
        }
    }
}
