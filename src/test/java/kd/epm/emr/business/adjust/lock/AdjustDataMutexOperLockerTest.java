/*
 * Checks the data-mutex locker returned by the factory. A batch of two combinations is acquired,
 * shows up as two new keys, and is released back to the starting set. Keys held before the test
 * are recorded and subtracted, so keys already in the shared mutex do not change the counts. Lock
 * details cannot be read through this locker, and the call throws.
 */
package kd.epm.emr.business.adjust.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;

public class AdjustDataMutexOperLockerTest {
    /**
     * Each map names the combination, group, entity and operation the locker keys on; the two
     * entries differ only in dataObjId.
     */
    private static List<Map<String, Object>> locks() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String combo : new String[]{"E01@A01", "E02@A02"}) {
            Map<String, Object> m = new HashMap<>();
            m.put("dataObjId", combo);
            m.put("groupId", "mutextest");
            m.put("entityKey", "emr_mutextest");
            m.put("operationKey", "AUDITOPERATION");
            list.add(m);
        }
        return list;
    }

    @Test
    public void heldLocksAreListedUnderEncodedIdsAndTheirDetailsAreRefused() {
        IOperLocker locker = AdjustLockOperFactory.getLockerInstance(LockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX);
        // Recorded first so that only the keys added by this batch are counted.
        Set<String> before = new HashSet<>(locker.getAllKeys("emr_mutextest"));
        Map<String, Boolean> got = locker.batchRequire(locks());
        assertEquals(Arrays.asList(true, true), Arrays.asList(got.get("E01@A01"), got.get("E02@A02")));
        Set<String> held = new HashSet<>(locker.getAllKeys("emr_mutextest"));
        held.removeAll(before);
        assertEquals(2, held.size());
        // the ids reach the mutex encoded
        assertFalse(held.toString().contains("E01@A01"));
        // The prefix lookup returns nothing here, even with an empty prefix.
        assertEquals(Collections.emptyList(), locker.getKeysWithPrefix("emr_mutextest", ""));
        locker.batchRelease(locks());
        assertEquals(before, new HashSet<>(locker.getAllKeys("emr_mutextest")));
        // Asking this locker for lock details raises a business exception instead of returning a
        // map.
        try {
            locker.getAllLockInfos("emr_mutextest");
            fail();
        } catch (KDBizException e) {
            assertEquals("需要平台的网络互斥界面才能正常获取锁的信息。", e.getMessage());
        }
    }
}
