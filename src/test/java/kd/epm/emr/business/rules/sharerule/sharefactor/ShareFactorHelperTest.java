/*
 * Exercises ShareFactorHelper's save, update, status change and delete against the in-memory
 * Store. Factor rows are built as platform dynamic objects from pairs of member id and value. The
 * context map carries the header fields of the factor being saved, and the saved factor JSON is
 * read back through getStaticFactorData. The last test checks that factors referenced by rules are
 * kept when the other factors are disabled or deleted.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.common.constant.DimConstant;
import stubhost.Rows;
import stubhost.Store;

public class ShareFactorHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    /**
     * Arguments alternate member id and value, so an odd count throws
     * ArrayIndexOutOfBoundsException at memberAndValue[i + 1]. Each pair fills the Entity member
     * field and the factor value field of one emr_sharefactor_entity row.
     */
    private static DynamicObjectCollection entry(Object... memberAndValue) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < memberAndValue.length; i += 2) {
            Map<String, Object> row = new HashMap<>();
            row.put("f7wnmemberid_Entity", memberAndValue[i]);
            row.put("wn_sign_xhgbsharefactor_val", memberAndValue[i + 1]);
            rows.add(Rows.toObject("emr_sharefactor_entity", row));
        }
        return rows;
    }

    /**
     * The tests pass type "0" for the static factor and "2" for the amortize one; the other keys
     * stay fixed, tying every factor to model 1, domain 301 and business model 4101.
     */
    private static Map<String, Object> context(String number, String type) {
        Map<String, Object> c = new HashMap<>();
        c.put("model", 1L);
        c.put("domain", 301L);
        c.put("number", number);
        c.put("name", new OrmLocaleValue("Floor space"));
        c.put("bizmodel", 4101L);
        c.put("type", type);
        c.put("beanIdStr", "[101]");
        c.put("field", "5101");
        c.put("valuetype", "0");
        return c;
    }

    @Test
    public void staticFactorIsSavedWithItsRowsAndUpdated() {
        // Members 1003 and 1004 come back as E01 and E02 with values 60 and 40, and the new factor
        // is stored with status 1.
        long id = ShareFactorHelper.doSave(entry(1003L, 60, 1004L, 40), context("F03", "0"));
        Map<String, Object> saved = Store.row("emr_sharefactor_entity", id);
        assertEquals("1", saved.get("status"));
        List<ShareFactorStaticEntryDataVO> rows = ShareFactorHelper.getStaticFactorData((String) saved.get("factor"));
        assertEquals("E01", rows.get(0).getColDataList().get(0).getMemberNum());
        assertEquals("40", rows.get(1).getValue());
        assertEquals("[Entity]", ShareFactorHelper.getFieldsByFactorId(id).stream().map(f -> f.getNumber()).collect(java.util.stream.Collectors.toList()).toString());

        // The update replaces the rows rather than merging them, so only the single E02 row
        // remains.
        ShareFactorHelper.doUpdate(id, entry(1004L, 5), context("F03", "0"));
        rows = ShareFactorHelper.getStaticFactorData((String) Store.row("emr_sharefactor_entity", id).get("factor"));
        assertEquals(1, rows.size());
        assertEquals("E02", rows.get(0).getColDataList().get(0).getMemberNum());

        try {
            // Member 9999 is unknown, and the refusal message names the offending row, here the
            // first.
            ShareFactorHelper.doSave(entry(9999L, 1), context("F04", "0"));
            fail("an unknown member is refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("第1行"));
        }
    }

    @Test
    public void amortizeFactorOnTheMeasureKeyStoresFieldZero() {
        Map<String, Object> c = context("F05", "2");
        c.put("amortizeinputtype", "1");
        c.put("amortizemetricnumber", DimConstant.MEASURE_KEY);
        c.put("amortizemethod", "0");
        c.put("isspecstart", false);
        c.put("amortizenum", 3);
        DynamicObjectCollection ratios = new DynamicObjectCollection();
        // An empty ratio collection is enough, since the only assertion is that a measure-key
        // amortize metric stores 0 in the field column.
        long id = ShareFactorHelper.doSave(ratios, c);
        assertEquals(0L, ((Number) Store.row("emr_sharefactor_entity", id).get("field")).longValue());
    }

    @Test
    public void factorsUsedByRulesAreNeitherDisabledNorDeleted() {
        // Factor 9501 is referenced by rule S01, so it keeps status 1 and the rule is returned;
        // the unreferenced 9502 switches to 0.
        List<DynamicObject> refs = ShareFactorHelper.updateFactorStatus(new ArrayList<>(Arrays.asList(9501L, 9502L)), "0");
        assertEquals("S01", refs.get(0).getString("number"));
        assertEquals("1", Store.row("emr_sharefactor_entity", 9501L).get("status"));
        assertEquals("0", Store.row("emr_sharefactor_entity", 9502L).get("status"));
        assertEquals("by head count", ShareFactorHelper.getReferencedRulesWithLogic(9501L).get(0).getLogicName());

        // Delete follows the same rule: one referencing rule is returned, 9501 survives and 9502
        // is removed.
        refs = ShareFactorHelper.deleteShareFactor(new ArrayList<>(Arrays.asList(9501L, 9502L)));
        assertEquals(1, refs.size());
        assertTrue(Store.exists("emr_sharefactor_entity", 9501L));
        assertFalse(Store.exists("emr_sharefactor_entity", 9502L));
    }
}
