/*
 * Upgrades business models to MDDX storage and back. Each call updates a single log row in
 * emr_bizmodel_mddx_rd, whose status reads 3 after an upgrade, 5 after a reverse and 4 when the
 * model is already MDDX. Relation model 402 switches its type from 3 to 2, with its data moved
 * into a cube named EMR_BM02_402; the reverse restores T_BM02. Multidimensional model 404 gets
 * storagedbtype 2 and its rows copied.
 */
package kd.epm.emr.business.model.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubhost.Store;
import stubhost.data.BizDataSection;

public class BizModeltoMDDXServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/mddx.json"));
    }

    /**
     * Asserts exactly one row; after the reverse upgrade it still holds, so the same log row is
     * updated rather than a new one added.
     */
    private static Map<String, Object> log() {
        List<Map<String, Object>> rows = Store.rows("emr_bizmodel_mddx_rd");
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRelationModelMovesToMddxWithItsDataAndBack() {
        BizModeltoMDDXService service = new BizModeltoMDDXService();
        service.upgrade(1L, 402L);
        Map<String, Object> bm = Store.row("emr_bizmodel", 402L);
        assertEquals("2", bm.get("type"));
        assertEquals("EMR_BM02_402", bm.get("cubenumber"));
        assertEquals("3", log().get("status"));
        // Cube writes are collected per cube number in the section's changes.
        Map<String, Object> cube = (Map<String, Object>) Store.section("cube").changes();
        String cells = String.valueOf(cube.get("EMR_BM02_402"));
        assertTrue(cells, cells.contains("Entity=E01, Scenario=Actual, remark=ok, amount=10.5"));

        service.reverseUpgrade(Collections.singleton(402L));
        bm = Store.row("emr_bizmodel", 402L);
        assertEquals("3", bm.get("type"));
        assertEquals("T_BM02", bm.get("cubenumber"));
        assertEquals("5", log().get("status"));
    }

    @Test
    public void aMultidimensionalModelCopiesItsCubeFromTheModelsDataSource() {
        new BizModeltoMDDXService().upgrade(1L, 404L);
        assertEquals("3", log().get("status"));
        assertEquals("2", Store.row("emr_bizmodel", 404L).get("storagedbtype"));
        assertEquals("[{Entity=E01, Scenario=Actual, amount=10.5}]",
                String.valueOf(BizDataSection.get().rows("EMR_M001_BM04")));
    }

    @Test
    public void anMddxModelIsNotUpgradedAgain() {
        // Marks 402 as already stored in MDDX before the upgrade.
        Store.load("{\"entities\": {\"emr_bizmodel\": [{\"id\": 402, \"storagedbtype\": \"2\"}]}}");
        new BizModeltoMDDXService().upgrade(1L, 402L);
        assertEquals("4", log().get("status"));
        // The log's info explains the skip and names MDDX.
        assertTrue(String.valueOf(log().get("info")).contains("MDDX"));
    }
}
