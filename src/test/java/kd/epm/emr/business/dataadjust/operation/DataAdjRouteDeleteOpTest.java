/*
 * Deleting route 901 through the delete operation removes the stored route and also evicts the
 * cached route bean of model 403. A later lookup therefore returns null, not the stale bean.
 */
package kd.epm.emr.business.dataadjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import stubhost.Store;
import stubhost.op.OperationRunner;

public class DataAdjRouteDeleteOpTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 403L);
    }

    @Test
    public void deleteClearsTheCachedRoute() {
        // This first lookup loads and caches the route of model 403 before the delete runs.
        assertEquals("emr_datad_t1", DataAdjustCustomFormHelper.queryRouteBean(1L, 403L).getEntryFormNum());
        OperationRunner.run("delete", "emr_dataadjust_route", Collections.<Object>singletonList(901L));
        assertNull(Store.row("emr_dataadjust_route", 901L));
        // Had the delete not evicted the cache, this would still return the bean cached above.
        assertNull(DataAdjustCustomFormHelper.queryRouteBean(1L, 403L));
    }
}
