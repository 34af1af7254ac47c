/*
 * Exercises `RuleHelper` checks and lookups against model 1: the required parameters and data
 * locks, replacing the DC currency placeholder, rule and category lookups, category delete checks,
 * field references inside zipped objects, and opening the field-scope form. Each test clears the
 * store and loads the model, and some tests add their own rows on top.
 */
package kd.epm.emr.business.rules.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.util.Pair;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class RuleHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    /**
     * Entity and Year are always set; Period is added only on request, so the same helper gives a
     * complete and an incomplete parameter set.
     */
    private static BizRuleExecParam param(boolean withPeriod) {
        BizRuleExecParam p = new BizRuleExecParam();
        p.addCommonParamPair("Entity", 1003L, "E01");
        p.addCommonParamPair("Year", 4002L, "FY2024");
        if (withPeriod) {
            p.addCommonParamPair("Period", 3003L, "M_M01");
        }
        return p;
    }

    /**
     * Turns the check's exception into its message, with null for a pass, so the tests can assert
     * on the text.
     */
    private static String refused(BizRuleExecParam p) {
        try {
            RuleHelper.checkRuleParam(1L, 301L, p);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void ruleParamNeedsEntityYearPeriodAndAnUnlockedCell() {
        assertEquals(null, refused(param(true)));
        // Without Period, the refusal lists entity, fiscal year and period as required.
        assertTrue(refused(param(false)).contains("主体、财年和期间"));
        // Locks year 4002 and period 3003 for org 1003 under key 101 in domain 301. These are
        // exactly the values in `param(true)`, so the earlier pass now becomes a refusal.
        DataLockServiceHelper.lock(new DataLockDto(1L, 301L, false).setFyIds(Collections.singletonList(4002L))
                .setPeriodIds(Collections.singletonList(3003L)).addOrgIds(101L, Arrays.asList(1003L)));
        String msg = refused(param(true));
        // The lock refusal names the entity, the year and the period by their numbers.
        assertTrue(msg, msg.contains("E01") && msg.contains("FY2024") && msg.contains("M_M01"));
    }

    @Test
    public void currencyDcBecomesTheEntitysDefaultCurrency() {
        BizRuleExecParam p = param(true);
        // `DC` with id 0 is replaced by `checkCurrency` with the entity's default currency: for
        // E01 that gives id 6002, CNY.
        p.addCommonParamPair("Currency", 0L, "DC");
        RuleHelper.checkCurrency(p, 1L);
        Pair<Long, String> currency = p.getCommonParam().getParams().get("Currency");
        assertEquals(Long.valueOf(6002L), currency.p1);
        assertEquals("CNY", currency.p2);

        // Adding the pairs again overwrites the Currency and Entity keys. The new lookup follows
        // the current entity E02 and gives USD.
        p.addCommonParamPair("Currency", 0L, "DC");
        p.addCommonParamPair("Entity", 1004L, "E02");
        RuleHelper.checkCurrency(p, 1L);
        assertEquals("USD", p.getCommonParam().getParams().get("Currency").p2);
    }

    @Test
    public void ruleCategoryPathAndNumberLookups() {
        Store.load(Paths.get("src/test/resources/rules/script.json"));
        // C2 is a child of C1 (long number `C1!C2`), and rule R03 sits in C2.
        Store.load("{\"entities\": {\"emr_rule_category\": [{\"id\": 8001, \"number\": \"C1\", \"name\": \"Closing\", \"longnumber\": \"C1\"},"
                + " {\"id\": 8002, \"number\": \"C2\", \"name\": \"Monthly\", \"longnumber\": \"C1!C2\", \"parent\": 8001}],"
                + " \"emr_rule_entity\": [{\"id\": 9003, \"number\": \"R03\", \"name\": \"Third\", \"model\": 1, \"rulecategory\": 8002}]}}");
        // The lookup maps each rule id to a pair of number and name; rule 9001 comes from
        // script.json.
        assertEquals("Third", RuleHelper.queryRuleNumberAndName(Arrays.asList(9001L, 9003L)).get(9003L).p2);
        assertEquals("R01", RuleHelper.queryRuleNumberAndName(Arrays.asList(9001L, 9003L)).get(9001L).p1);
        // The category path joins the names from the root down with a slash.
        assertEquals("Closing/Monthly", RuleHelper.getRuleCategoryDetailByIds(Arrays.asList(9003L)).get(9003L));

        Store.load("{\"entities\": {\"emr_rule_task_entity\": [{\"id\": 9301, \"number\": \"T1\", \"name\": \"Close\","
                + " \"basedataref\": [{\"id\": 9311, \"refid\": 8002}]}]}}");
        // Task T1 references category 8002, so deleting both is refused. The message lists the
        // category and the task as number_name.
        String refused = RuleHelper.checkDeleteRuleCategory(Arrays.asList(8001L, 8002L));
        assertTrue(refused, refused.contains("C2_Monthly") && refused.contains("T1_Close"));
        // C1 on its own passes with an empty string, even though its child is referenced.
        assertEquals("", RuleHelper.checkDeleteRuleCategory(Collections.singletonList(8001L)));

        // The boolean form reports whether field 501 appears in the zipped content for type 6. The
        // list form returns only the ids found: 501, not 503.
        String zipped = RuleHelper.zipObject(Collections.singletonMap("fields", Arrays.asList(501L)));
        assertTrue(RuleHelper.quoteField(zipped, "501", "6"));
        assertEquals(Arrays.asList(501L), RuleHelper.quoteField(zipped, Arrays.asList(501L, 503L), "6"));
    }

    @Test
    public void fieldScopeFormOpensModalWithTheChosenScopes() {
        // The anonymous plugin gets a recording view, so the form it shows can be read back from
        // `Host.records()`.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(new RecordingFormView());
        RuleHelper.openFieldScopeForm(plugin, "Fields", 1L, 402L, "[{\"id\":\"503\",\"number\":\"amount\"}]", "fields",
                new HashMap<>());
        // The last record is the form just opened. Its `what` text must carry the form id,
        // business model 402 and the chosen scope number.
        String shown = String.valueOf(((Map<String, Object>) Host.records().get(Host.records().size() - 1)).get("what"));
        assertTrue(shown, shown.contains("formId=emr_rule_factors_select") && shown.contains("bizmodelid=402")
                && shown.contains("amount"));
    }
}
