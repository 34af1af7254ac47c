/*
 * Seeds two permission rows for user 7 on model 1, runs the upgrade, and checks the three rows it
 * appends after them. The derivation list gets a new permission item, and the rule list item is
 * copied to the share rule list and the calculation rule list.
 */
package kd.epm.emr.business.rules.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.permission.model.ModelPermHelper;
import stubhost.Store;

public class RulePermUpgradeServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load("{\"entities\": {\"" + ModelPermHelper.ENTITY + "\": ["
                + "{\"id\": 1, \"model\": 1, \"user\": 7, \"form\": \"emr_rule_list\", \"permitem\": \"47150e89000000ac\", \"allow\": true},"
                + "{\"id\": 2, \"model\": 1, \"user\": 7, \"form\": \"emr_dim_derivation_list\", \"permitem\": \"4715a0df000000ac\", \"allow\": true}]}}");
    }

    @Test
    public void rulePermissionsMoveToShareAndTranslationListsAndDerivationModifyBecomesDebug() {
        assertTrue(new RulePermUpgradeService().excute().isSuccess());
        List<Map<String, Object>> rows = Store.rows(ModelPermHelper.ENTITY);
        // The two seeded rows stay at indexes 0 and 1, so only subList(2, 5) holds what the
        // upgrade added, in the order the string below expects.
        assertEquals(5, rows.size());
        StringBuilder forms = new StringBuilder();
        for (Map<String, Object> r : rows.subList(2, 5)) {
            forms.append(r.get("form")).append('/').append(r.get("permitem")).append(' ');
        }
        assertEquals("emr_dim_derivation_list/49DRU4CE+T97 emr_sharerule_list/47150e89000000ac emr_pccalcrule_list/47150e89000000ac ",
                forms.toString());
    }
}
