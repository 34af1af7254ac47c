/*
 * Checks EntityVersioningUtil.filterEntityByVersion, which keeps only the organisation members
 * that their change records make valid in the given period. The input order is kept and excluded
 * ids are removed. EntityChangeCacheHelper keeps the change records of dimension 101 outside the
 * Store. Each test therefore invalidates the cache before loading and again after finishing;
 * otherwise records cached from other data would be used.
 */
package kd.epm.emr.business.model.dimension;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import stubhost.Store;

public class EntityVersioningUtilTest {
    /**
     * Candidate members passed to every call; the results keep this order.
     */
    private static final List<Long> ORGS = Arrays.asList(1002L, 1003L, 1004L, 1005L);

    @After
    public void dropChangeCache() {
        // the change records cache outlives the store: leave none behind for other tests
        EntityChangeCacheHelper.invalidate(101L);
    }

    @Before
    public void load() {
        Store.clear();
        EntityChangeCacheHelper.invalidate(101L);
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/versioning.json"));
    }

    /**
     * Builds the filter parameters; only the period member varies, so the tests compare periods
     * 3003 and 3005 with every other setting the same.
     */
    private static FilterOrgStructParam period(long periodId) {
        return new FilterOrgStructParam(1L, 301L, 101L, 5002L, 4002L, periodId);
    }

    @Test
    public void entitiesValidInThePeriodByTheirChangeRecords() {
        // E01 added 2024-01-01, disabled 2024-02-15; E02 added 2024-03-01; groups have no records
        assertEquals("[1002, 1003, 1005]", EntityVersioningUtil.filterEntityByVersion(period(3003L), ORGS).toString());
        // In period 3005 member 1003 is excluded and 1004 is included, the reverse of period 3003.
        assertEquals("[1002, 1004, 1005]", EntityVersioningUtil.filterEntityByVersion(period(3005L), ORGS).toString());
    }

    @Test
    public void childrenOfAnExcludedEntityAreDroppedUnlessTurnedOff() {
        // Store.load also accepts inline JSON; this replaces the change records of member 1002
        // with one record that takes effect later.
        Store.load("{\"entities\": {\"emr_memberofentity\": [{\"id\": 1002, \"bizchangerds\": "
                + "[{\"id\": 10021, \"changetype\": 951, \"bizeffdate\": \"2024-06-01\"}]}]}}");
        // Must follow the load; otherwise the cache would still serve the records read from the
        // versioning fixture.
        EntityChangeCacheHelper.invalidate(101L);
        // G01 is added only in June: its child E01 goes with it, unless autoDelChild is off
        assertEquals("[1005]", EntityVersioningUtil.filterEntityByVersion(period(3003L), ORGS).toString());
        // setAutoDelChild returns the parameter, so it can be chained; with it off, child 1003
        // stays although its parent 1002 is excluded.
        assertEquals("[1003, 1005]", EntityVersioningUtil.filterEntityByVersion(period(3003L).setAutoDelChild(false), ORGS).toString());
    }
}
