/*
 * Tests how mapping relations are saved and how their lifecycle is managed, using an in-memory
 * Store seeded from JSON fixtures. Each test starts from a cleared store reloaded with the model
 * and mapping fixtures. It builds edit-page entry rows and a header context map, passes them to
 * the edit helper's check, save and update calls, and reads the results back through the mapping
 * service's key maps and the raw store rows. The second test changes the status of two fixture
 * mappings, then deletes them; a rule references one of the two.
 */
package kd.epm.emr.business.rules.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.business.rules.mapping.service.EmrMappingRelationService;
import stubhost.Store;

/** Mapping relations: saved from the edit page's rows, keyed, disabled and deleted unless a rule uses them. */
public class EmrMappingTest {
    @Before
    public void load() {
        // Clearing first keeps rows and ids written by one test out of the next; the mapping
        // fixture is loaded on top of the model fixture.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/mapping/mapping.json"));
    }

    /**
     * Each array is read by position as source member id, remark and target member id, so {1003L,
     * "a", 1004L} maps member 1003 with remark a to member 1004. Rows keep the given order, and a
     * call with no arguments yields an empty collection.
     */
    private static DynamicObjectCollection rows(Object[]... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
        for (Object[] v : values) {
            DynamicObject row = rows.addNew();
            row.set("oid_entity", v[0]);
            row.set("own_remark", v[1]);
            row.set("tid_entity", v[2]);
        }
        return rows;
    }

    /**
     * The number also serves as the localized name. The dimension fields are text lists of
     * dimension ids: 101 and 502 on the source side, 101 alone on the target side.
     */
    private static Map<String, Object> context(String number) {
        Map<String, Object> c = new HashMap<>();
        c.put("model", 1L);
        c.put("bizmodel", 402L);
        c.put("number", number);
        OrmLocaleValue name = new OrmLocaleValue();
        name.setLocaleValue(number);
        c.put("name", name);
        c.put("origin_dimfield", "[101, 502]");
        c.put("target_dimfield", "[101]");
        return c;
    }

    @Test
    public void savesAndUpdatesAMapping() {
        Map<String, Object> c = context("MP03");
        // Empty rows must be refused with a message before anything is stored.
        assertEquals("映射关系列表不能为空。", EmrMappingEditPluginHelper.checkBeforeSave(c, rows()));
        // Same source member and remark make two rows duplicates even with different targets; the
        // message names both rows counting from one.
        String dup = EmrMappingEditPluginHelper.checkBeforeSave(c, rows(new Object[]{1003L, "a", 1004L}, new Object[]{1003L, "a", 1005L}));
        assertTrue(dup, dup.contains("第1行与第2行"));
        DynamicObjectCollection good = rows(new Object[]{1003L, "a", 1004L}, new Object[]{1004L, "b", 1003L});
        assertNull(EmrMappingEditPluginHelper.checkBeforeSave(c, good));
        Long id = EmrMappingEditPluginHelper.doSave(good, c);
        // Keys join dimension|member and remark|value with a comma, so member 1003 with remark a
        // resolves to E02, the number of member 1004.
        assertEquals("Entity|E02", EmrMappingRelationService.getMappingKeyMap(id).get("Entity|E01,remark|a"));
        // A newly saved mapping is stored enabled, with status "1".
        assertEquals("1", Store.row("emr_mapping_relation", id).get("status"));

        // Update replaces the rows rather than adding to them, so only the single 1003/c row
        // remains.
        EmrMappingEditPluginHelper.doUpdate(id, rows(new Object[]{1003L, "c", 1003L}), c);
        assertEquals(1, EmrMappingRelationService.getMappingKeyMap(id).size());
        // The boolean overload drops the dimension and field prefixes, leaving bare member numbers
        // and values.
        assertEquals("E01", EmrMappingRelationService.getMappingKeyMap(id, true).get("E01,c"));
        try {
            // Member 999 is not in the model, so the save must throw a business exception rather
            // than store the row.
            EmrMappingEditPluginHelper.doSave(rows(new Object[]{999L, "x", 1003L}), context("MP04"));
            fail("saved an unknown member");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("成员不存在"));
        }
    }

    @Test
    public void disablesAndDeletesOnlyMappingsNoRuleUses() {
        List<Long> ids = new ArrayList<>(Arrays.asList(601L, 602L));
        // In the fixture, rule R05 uses mapping 601 and no rule uses 602. The call returns the
        // blocking rules and changes only the unused mapping.
        List<DynamicObject> refused = EmrMappingRelationService.updateMappingStatus(ids, "0");
        assertEquals("R05", refused.get(0).getString("number"));
        assertEquals("1", Store.row("emr_mapping_relation", 601L).get("status"));
        assertEquals("0", Store.row("emr_mapping_relation", 602L).get("status"));
        // A refused rule's reference text ends with its number and name joined by underscores.
        assertTrue(EmrMappingRelationServiceHelper.getReferenceRulesName(refused).endsWith("_R05_Derive"));

        // Deletion follows the same rule: the used mapping survives, the other is removed, and one
        // blocking rule comes back.
        refused = EmrMappingRelationService.deleteMapping(new ArrayList<>(Arrays.asList(601L, 602L)));
        assertEquals(1, refused.size());
        assertTrue(Store.exists("emr_mapping_relation", 601L));
        assertTrue(!Store.exists("emr_mapping_relation", 602L));
        // The batch map is keyed by mapping id, and the kept mapping 601 still holds its two
        // entries.
        assertEquals(2, EmrMappingRelationService.getBatchMappingKeyMap(Arrays.asList(601L, 602L), true).get(601L).size());
    }
}
