/*
 * Covers link mapping in two ways: reading configuration 960 with its scope rules and rebuilding
 * it as an entity, and the link rows made when entry operations run through the scheduler. run
 * dispatches synchronously on entry 9001, so the results are in the store when it returns.
 * linkRows then picks the generated rows out of the detail table by their islink flag. The second
 * test runs CREATELINK before DELETELINK and compares row counts, so that order matters.
 */
package kd.epm.emr.business.adjust.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.task.operation.AdjustOperTaskSchedulePlan;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import stubhost.Store;

/** Link-mapping configurations and the link rows they generate. */
public class LinkageMappingTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
        Store.load(Paths.get("src/test/resources/adjust/link.json"));
    }

    @Test
    public void configurationIsReadWithItsScopesAndRebuiltAsAnEntity() {
        LinkageConfiguration config = AdjustLinkMappingHelper.queryLinkMappingConfigById(1L, 403L, 960L);
        LinkageMappingBaseInfo info = config.getBaseInfo();
        // isEffectivePeriod pairs a year id with a period id: 4002 passes even with period 3005,
        // while 4003 fails even with 3003.
        assertEquals("适用2024仅所选年度所有期间", info.getEffectivePeriodPlainString());
        assertTrue(info.isApplyScene(5002L));
        assertFalse(info.isApplyScene(5003L));
        assertTrue(info.isEffectivePeriod(4002L, 3005L));
        assertFalse(info.isEffectivePeriod(4003L, 3003L));
        assertEquals(2, config.getItemList().size());

        // genDynamicObject rebuilds the stored shape; its apply-entity collection holds a single
        // row pointing at member 1002.
        DynamicObject entity = info.genDynamicObject();
        assertEquals("LK01", entity.getString("number"));
        assertEquals(1, entity.getDynamicObjectCollection("applyentity").size());
        assertEquals(1002L, entity.getDynamicObjectCollection("applyentity").get(0).getLong("entitymeb.id"));
    }

    private static void run(AdjustOperationTypeEnum type) {
        // Uses the same scenario, year and period as entry 9001, so the dispatched operation finds
        // that entry.
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 5002L, 4002L, 3003L);
        ctx.setEntityDimId(101L);
        ctx.setBizModelId(403L);
        AdjustOperTaskSchedulePlan.dispatchOperTaskSync(ctx, type, Collections.singletonList(9001L), new HashMap<>(), null);
    }

    private static List<Map<String, Object>> linkRows() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : Store.rows("emr_adjustdata_t1")) {
            // islink is compared as the string "1"; a row holding a number or a boolean there
            // would not match.
            if ("1".equals(r.get("islink"))) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void revenueRowCreatesHalfTheAmountNegatedOnCostAndDeleteLinkRemovesIt() {
        run(AdjustOperationTypeEnum.CREATELINK);
        List<Map<String, Object>> links = linkRows();
        assertEquals(1, links.size());
        Map<String, Object> link = links.get(0);
        assertEquals(2003L, link.get("d_account"));
        // compareTo ignores scale, so -50 and -50.00 both pass where equals would fail.
        assertEquals(0, new BigDecimal("-50").compareTo((BigDecimal) link.get("debit")));
        // The link row's dseq extends a source sequence with -1, and mainentry and linksource tie
        // it back to detail row 9101 and configuration 960.
        assertEquals("001-1", link.get("dseq"));
        assertEquals(9101L, link.get("mainentry"));
        assertEquals(960L, link.get("linksource"));
        // One generated link row on top of the three rows already stored.
        assertEquals(3, Store.rows("emr_adjustdata_t1").size() - 1);

        run(AdjustOperationTypeEnum.DELETELINK);
        assertTrue(linkRows().isEmpty());
        // Deleting links removes only generated rows and leaves the original three in place.
        assertEquals(3, Store.rows("emr_adjustdata_t1").size());
    }
}
