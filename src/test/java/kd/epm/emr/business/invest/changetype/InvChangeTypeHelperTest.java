/*
 * Covers investment change types for model 1. Reading the models writes default types missing from
 * the store, orders them, and leaves out disabled ones. The setting and id maps read the same
 * rows. The second test resolves a child's effective org under parent G01 (1002) for one merge
 * slice.
 */
package kd.epm.emr.business.invest.changetype;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import stubhost.Store;

public class InvChangeTypeHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/invest/changetype.json"));
    }

    @Test
    public void seedsMissingDefaultTypesAndOrdersByDseqDefaultFirst() {
        // Reading has a side effect: the store ends with six type rows.
        Map<String, ChangeTypeModel> models = InvChangeTypeHelper.getInvChangeTypeModel(1L);
        assertEquals(6, Store.rows(InvChangeTypeHelper.ENTITY_TYPE).size());
        // C02 has dseq 0 and sorts with initNewlyAdded (4), after it; the disabled C03 is left out
        assertEquals(Arrays.asList("sameControlParentNewlyAdded", "C01", "sameControlParentDisposal", "initNewlyAdded", "C02"),
                new ArrayList<>(models.keySet()));
        // C02 is fifth, after initNewlyAdded.
        assertEquals(5, models.get("C02").seq());

        Map<String, String> setting = InvChangeTypeHelper.getInvChangeTypeSetting(1L);
        assertEquals("1", setting.get("C02"));
        assertEquals("2", setting.get("sameControlParentDisposal"));
        // Id 923 maps back to the default type initNewlyAdded.
        assertEquals("initNewlyAdded", InvChangeTypeHelper.getChangeTypeModels(1L).get(923L).getRealChangeType());
    }

    @Test
    public void effectiveOrgsOfAParentDropThoseTheMergeStructureExcludes() {
        Store.load(Paths.get("src/test/resources/invest/mergeset.json"));
        // The arguments are model 1, 301, entity dimension 101, Actual, FY2024 and M01.
        FilterOrgStructParam param = new FilterOrgStructParam(1L, 301L, 101L, 5002L, 4002L, 3003L);
        // G01's E02 is marked not merged for Actual FY2024 M01
        assertEquals(Long.valueOf(1003L), InvChangeTypeHelper.queryEffectiveOrg(param, 1002L, "E01", true));
        // With true, an entity the merge structure excludes yields 0; with false its own id 1004
        // comes back.
        assertEquals(Long.valueOf(0L), InvChangeTypeHelper.queryEffectiveOrg(param, 1002L, "E02", true));
        assertEquals(Long.valueOf(1004L), InvChangeTypeHelper.queryEffectiveOrg(param, 1002L, "E02", false));
    }
}
