/*
 * Runs MetadataEnumUpgradeService over the model, analysis metadata and route rows loaded into the
 * Store. It checks that the run succeeds and that only business model 402 gets its dynformid set,
 * to emr_bm_402.
 */
package kd.epm.emr.business.adanalytics.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import stubhost.Store;

public class MetadataEnumUpgradeServiceTest {
    @Test
    public void regeneratesTheFormsOfRoutedBizModelsThatExist() {
        // Reset first so rows left by other tests cannot change which business models are found.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/routes.json"));
        // The service's result object must report success before the stored rows are inspected.
        assertTrue(new MetadataEnumUpgradeService().excute().isSuccess());
        assertEquals("emr_bm_402", Store.row("emr_bizmodel", 402L).get("dynformid"));
        // 401's form is not deployed and 404 has no type-0 route: both stay as they were
        assertEquals(null, Store.row("emr_bizmodel", 401L).get("dynformid"));
        assertEquals(null, Store.row("emr_bizmodel", 404L).get("dynformid"));
    }
}
