/*
 * Checks that the rules factory picks the right executor for each rule type, and that script rules
 * read, change and write business model data through a cell set. Script tests build rules from
 * inline script text, run them with an empty argument map, and read BM02's rows back from the
 * business data section. The fixture rows used by the worked numbers are E01/Actual 10, E02/Actual
 * 5 and E01/Budget 7, in that stored order. The store is reloaded before every test because the
 * scripts write to it.
 */
package kd.epm.emr.business.rules.scriptrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.calcconfigrule.EmrConfigRuleExecutorNew;
import kd.epm.emr.business.rules.derivationrule.DerivationRuleExecutor;
import kd.epm.emr.business.rules.pccalcrule.PcCalcRuleExecutor;
import kd.epm.emr.business.rules.sharerule.ShareRuleExecutor;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrRulesTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/script.json"));
    }

    private static Class<?> executorOf(RuleTypeEnum type) {
        // Creates a rule of the given type with fixed ids and number R and returns only its
        // executor's class, so no script or data is involved.
        return EmrRulesFactory.getInstance().createRule(1L, 1L, 301L, "R", 1, type.getType()).getRuleExecutor().getClass();
    }

    @Test
    public void eachRuleTypeGetsItsExecutor() {
        assertEquals(EmrScriptRuleExecutor.class, executorOf(RuleTypeEnum.SCRIPT));
        assertEquals(EmrConfigRuleExecutor.class, executorOf(RuleTypeEnum.CONFIG_CAL));
        assertEquals(DerivationRuleExecutor.class, executorOf(RuleTypeEnum.CONFIG_DERIVATION));
        assertEquals(ShareRuleExecutor.class, executorOf(RuleTypeEnum.CONFIG_SHARE));
        // The two config types map to different executors: CONFIG_CAL to the plain one and
        // CONFIG_CONFIGRULE to the New one.
        assertEquals(EmrConfigRuleExecutorNew.class, executorOf(RuleTypeEnum.CONFIG_CONFIGRULE));
        assertEquals(PcCalcRuleExecutor.class, executorOf(RuleTypeEnum.CONFIG_PCCALC));
    }

    @Test
    public void scriptRuleReadsComputesAndWritesBusinessModelData() {
        // Rule 9001 comes from the script fixture, and its rows are checked by position after the
        // run.
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 9001L);
        assertEquals(EmrScriptRuleExecutor.class, rules.getRuleExecutor().getClass());
        rules.getRuleExecutor().execute(rules, new HashMap<>());

        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        assertEquals(4, rows.size());
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(rows.get(0).get("amount").toString())));
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(rows.get(1).get("amount").toString())));
        assertEquals(7, ((Number) rows.get(2).get("amount")).intValue());
        // The inserted row is appended after the existing three, for entity G01, with the remark
        // and amount the script set.
        Map<String, Object> inserted = rows.get(3);
        assertEquals("G01", inserted.get("Entity"));
        assertEquals("plus 7", inserted.get("remark"));
        assertEquals(0, new BigDecimal("37").compareTo(new BigDecimal(inserted.get("amount").toString())));
    }

    @Test
    public void cellSetCannotBeUsedAfterSave() {
        // save() closes the cell set, so the later getSum must raise a RuleException that mentions
        // save().
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 301L,
                "var ds = GETDATASET(SCOPE('BM02', D_Entity(['E01']))); ds.save(); ds.getSum('amount');");
        try {
            rules.getRuleExecutor().execute(rules, new HashMap<>());
        } catch (RuleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("save()"));
            // Returning here is the pass; reaching the throw below means no exception was raised.
            return;
        }
        throw new AssertionError("expected a RuleException");
    }

    @Test
    public void laterPassesSeeEarlierDeletesAndWrites() {
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 301L,
                "var ds = GETDATASET(SCOPE('BM02', D_Entity(['E01','E02'])));"
                        + "ds.forEach(function(c){ if (c.Scenario == 'Actual' && c.Entity == 'E01') c.delete(); });"
                        + "ds.forEach(function(c){ c.set(c.amount + 1, 'amount'); if (c.Entity == 'E02') c.set('Budget', 'Scenario'); });"
                        + "var s = ds.getSum('amount', 'Scenario@Budget');"
                        + "ds.forEach(function(c){ if (c.Entity == 'E02') c.set('' + s, 'remark'); }); ds.save();");
        rules.getRuleExecutor().execute(rules, new HashMap<>());

        // the second pass changes the rows left after the delete; the sum finds E02 under its new scenario
        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        // Worked: E02 goes from 5 to 6 and E01/Budget from 7 to 8. Both are then Budget, so s = 6
        // + 8 = 14, and the deleted E01/Actual row leaves two rows.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("6").compareTo(new BigDecimal(rows.get(0).get("amount").toString())));
        assertEquals(0, new BigDecimal("14").compareTo(new BigDecimal(rows.get(0).get("remark").toString())));
        assertEquals(0, new BigDecimal("8").compareTo(new BigDecimal(rows.get(1).get("amount").toString())));
    }

    @Test
    public void cellSetSortsReadsAddsAndClears() {
        // Descending by amount puts E01/Actual (10) first. a reads E02/Actual's 5 before add
        // raises it to 15, and DGETS finds two E01 values, which gives E01Actual/5/2.
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 301L,
                "var ds = GETDATASET(SCOPE('BM02', D_Entity(['E01','E02']))); ds.orderBy('amount', 'D');"
                        + "var first = null; ds.forEach(function(c){ if (first == null) first = c.Entity + c.Scenario; });"
                        + "var a = ds.get('amount', 'Entity@E02,Scenario@Actual'); ds.add(10, 'amount', 'Entity@E02,Scenario@Actual');"
                        + "ds.clear('remark', 'Entity@E01,Scenario@Budget'); var g = DGETS('BM02', 'amount', 'Entity@E01');"
                        + "ds.set(first + '/' + a + '/' + g.length, 'remark', 'Entity@E02,Scenario@Actual'); ds.save();");
        rules.getRuleExecutor().execute(rules, new HashMap<>());

        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        assertEquals("E01Actual/5/2", rows.get(1).get("remark"));
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(rows.get(1).get("amount").toString())));
        // Clearing E01/Budget's remark stores it as null rather than as an empty value.
        assertEquals(null, rows.get(2).get("remark"));
    }

    @Test
    public void writesBeforeASortAreSavedOnTheirOwnRows() {
        // The write happens before the sort, yet save puts 100 + 10 = 110 on E01/Actual's own row.
        // E01/Budget keeps 7 in its stored position.
        Rules rules = EmrRulesFactory.getInstance().createRule(1L, 301L,
                "var ds = GETDATASET(SCOPE('BM02', D_Entity(['E01','E02'])));"
                        + "ds.forEach(function(c){ if (c.Entity == 'E01' && c.Scenario == 'Actual') c.set(c.amount + 100, 'amount'); });"
                        + "ds.orderBy('remark', 'D'); ds.save();");
        rules.getRuleExecutor().execute(rules, new HashMap<>());

        List<Map<String, Object>> rows = BizDataSection.get().rows("BM02");
        assertEquals(0, new BigDecimal("110").compareTo(new BigDecimal(rows.get(0).get("amount").toString())));
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(rows.get(2).get("amount").toString())));
    }
}
