/*
 * Exercises DataLockServiceHelper's lock, unlock and getLockData on model 1. A DataLockDto names
 * the domain, a merge flag, fiscal years, periods and entity members per dimension. Each test
 * locks one fiscal year and two periods, so every locked member adds one emr_datalock_set row per
 * period.
 */
package kd.epm.emr.business.datalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import stubhost.Store;

public class DataLockServiceHelperTest {
    private static final long MODEL = 1L, DOMAIN = 301L, ENTITY_DIM = 101L, FY2024 = 4002L, M01 = 3003L, M02 = 3004L;
    /**
     * E02_SHARE is a share member of E02. The tests use it to check that a lock on a share reaches
     * its source member and the other way round.
     */
    private static final long E01 = 1003L, E02 = 1004L, E02_SHARE = 1006L;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    private static DataLockDto dto(boolean merge, Long... orgs) {
        // The dto always covers FY2024 and the periods M01 and M02. Only the merge flag and the
        // entity members change between calls.
        return new DataLockDto(MODEL, DOMAIN, merge).setFyIds(Collections.singletonList(FY2024))
                .setPeriodIds(Arrays.asList(M01, M02)).addOrgIds(ENTITY_DIM, Arrays.asList(orgs));
    }

    @Test
    public void lockShowsSourceAndShareMembersAndUnlockRemovesThem() {
        DataLockServiceHelper.lock(dto(false, E01, E02_SHARE));
        // Two members by two periods by one year gives 4 lock rows.
        assertEquals(4, Store.rows("emr_datalock_set").size());
        // The lock was made through E02_SHARE, yet a lookup by E02 sees the lock on both the
        // source and the share.
        DataLockResult locked = DataLockServiceHelper.getLockData(dto(false, E01, E02));
        assertTrue(locked.check(FY2024, M01, E01));
        assertTrue(locked.check(FY2024, M02, E02));
        assertTrue(locked.check(FY2024, M02, E02_SHARE));

        // Unlocking by E02 also removes the lock made through its share, leaving no rows.
        DataLockServiceHelper.unLock(dto(false, E01, E02));
        assertTrue(Store.rows("emr_datalock_set").isEmpty());
        assertFalse(DataLockServiceHelper.getLockData(dto(false, E01, E02)).check(FY2024, M01, E01));
    }

    @Test
    public void commonLockKeepsMergeLocksAndMergeLookupSeesOnlyThem() {
        DataLockServiceHelper.lock(dto(true, E01));
        DataLockServiceHelper.lock(dto(false, E01, E02));
        // The total is 4 rows, and the merge lookup returns only the 2 merge rows of E01.
        assertEquals(4, Store.rows("emr_datalock_set").size());
        assertEquals(2, DataLockServiceHelper.getLockData(dto(true, E01, E02), "entity,locktype").size());

        // Unlocking the common locks leaves the merge lock of E01 in place, so the merge check
        // still holds for E01 but not for E02.
        DataLockServiceHelper.unLock(dto(false, E01, E02));
        DataLockResult merge = DataLockServiceHelper.getLockData(dto(true, E01, E02));
        assertTrue(merge.check(FY2024, M01, E01));
        assertFalse(merge.check(FY2024, M01, E02));
    }

    @Test
    public void lockWithoutOrgsKeepsExistingLocks() {
        DataLockServiceHelper.lock(dto(false, E01, E02));
        // This dto names no members, so the lock call adds no rows and removes none, and the 4
        // existing rows stay.
        DataLockServiceHelper.lock(new DataLockDto(MODEL, DOMAIN, false).setFyIds(Collections.singletonList(FY2024))
                .setPeriodIds(Arrays.asList(M01, M02)));
        assertEquals(4, Store.rows("emr_datalock_set").size());
    }
}
