/*
 * Checks the Redis-backed locker end to end. A batch acquires each combination once, and repeating
 * the batch fails for combinations already held. Keys take the form 1_groupId_dataObjId, and
 * releasing the batch frees them so they can be acquired again.
 */
package kd.epm.emr.business.adjust.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AdjustRedisOperLockerTest {
    private static Map<String, Object> lock(String combo) {
        Map<String, Object> m = new HashMap<>();
        m.put("dataObjId", combo);
        m.put("groupId", "locktest");
        m.put("entityKey", "emr_locktest");
        m.put("operationKey", "AUDITOPERATION");
        return m;
    }

    @Test
    public void heldLocksAreListedAndRefusedUntilReleased() {
        IOperLocker locker = new AdjustRedisOperLocker();
        List<Map<String, Object>> locks = Arrays.asList(lock("E01@A01"), lock("E02@A02"));
        // The first batch takes both combinations; repeating the same batch then reports false
        // because both are still held.
        assertTrue(locker.batchRequire(locks).get("E01@A01"));
        assertFalse(locker.batchRequire(locks).get("E02@A02"));

        assertEquals(2, locker.getAllKeys("emr_locktest").size());
        // The prefix is matched against the start of the key, so only E01's combination comes
        // back.
        List<String> e01 = locker.getKeysWithPrefix("emr_locktest", "1_locktest_E01");
        assertEquals(Collections.singletonList("1_locktest_E01@A01"), e01);
        // Lock info is keyed by the full lock key and keeps the group and operation given when the
        // lock was taken.
        EmrMutexLockDataInfo info = locker.getAllLockInfos("emr_locktest").get("1_locktest_E02@A02");
        assertEquals("AUDITOPERATION", info.getOperationKey());
        assertEquals("locktest", info.getGroupId());

        locker.batchRelease(new ArrayList<>(locks));
        assertTrue(locker.getAllKeys("emr_locktest").isEmpty());
        assertTrue(locker.batchRequire(locks).get("E01@A01"));
        // Releases the re-acquired locks so no keys are left behind for other tests.
        locker.batchRelease(locks);
    }
}
