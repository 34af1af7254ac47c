/*
 * Drives ShareRuleEngineService for rule 9701 to preview the four data sets of a share: source,
 * factor, target and offset. The first test builds the engine directly and checks that the
 * previews save nothing. The second builds the engine through Runner from a JSON argument file.
 * Rows print as slash-joined strings with trailing zeros stripped from BigDecimal values.
 */
package kd.epm.emr.business.rules.sharerule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import stubhost.Runner;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class ShareRuleEngineServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    private static List<String> rows(DataSet dataSet, String... fields) {
        List<String> result = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                Object v = row.get(f);
                sb.append(sb.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            result.add(sb.toString());
        }
        return result;
    }

    @Test
    public void debugPreviewShowsSourceFactorTargetAndOffsetWithoutSaving() {
        // Built with true and an empty common parameter; the last two assertions show that these
        // previews leave BM11 empty and BM10 with its single source row.
        ShareRuleEngineService engine = new ShareRuleEngineService(1L, 9701L, true, new RuleExecParam.RuleExecCommonParam());
        assertEquals("[EntityNone/A02/100]", rows(engine.queryShareSourceDataSet(), "Entity", "Account", "amount").toString());
        assertEquals("[E01/0.75, E02/0.25]", rows(engine.queryShareFactorDataSet(), "Entity", "$ratio").toString());
        List<String> target = rows(engine.createShareTargetDataSet(), "Entity", "amount");
        // containsAll is used instead of equality because the target set holds more than these two
        // rows; the Runner test shows a third row with no entity carrying 100.
        assertTrue(target.toString(), target.containsAll(java.util.Arrays.asList("E01/75", "E02/25")));
        assertEquals("[EntityNone/AccountNone/-100]", rows(engine.createShareOffsetDataSet(), "Entity", "Account", "amount").toString());
        assertTrue(BizDataSection.get().rows("BM11").isEmpty());
        assertEquals(1, BizDataSection.get().rows("BM10").size());
    }

    @Test
    public void debugPreviewStartsFromTheRunner() throws Exception {
        // the debug engine, built from JSON as the debug form builds it (the content constructor takes as many arguments)
        String call = ShareRuleEngineService.class.getName() + "#";
        String args = "src/test/resources/sharerule/debug-args.json";
        assertEquals("[EntityNone/A02/100]", rows((DataSet) Runner.invoke(call + "queryShareSourceDataSet", args), "Entity", "Account", "amount").toString());
        assertEquals("[E01/0.75, E02/0.25]", rows((DataSet) Runner.invoke(call + "queryShareFactorDataSet", args), "Entity", "$ratio").toString());
        assertEquals("[EntityNone/AccountNone/-100]", rows((DataSet) Runner.invoke(call + "createShareOffsetDataSet", args), "Entity", "Account", "amount").toString());
        // Here the full target list is compared, including the row with a null entity that carries
        // the whole source amount of 100.
        assertEquals("[E01/75, E02/25, null/100]", rows((DataSet) Runner.invoke(call + "createShareTargetDataSet", args), "Entity", "amount").toString());
    }
}
