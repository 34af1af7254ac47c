/*
 * Exercises the mutex lock service across two users on object 9 for emr_rule/execute. The first
 * user takes the lock, and a second user is refused and cannot release it normally. The second
 * user can force-release the lock and then take it over. The user is switched by copying the
 * current RequestContext, changing the user id and setting the copy. The finally block restores
 * the original context, so later code runs as the first user again.
 */
package kd.epm.emr.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.context.RequestContext;

import stubhost.Store;

public class MutexServiceHelperTest {
    @Test
    public void anotherUserIsRefusedUntilTheLockIsReleased() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/serviceHelper/mutex.json"));
        RequestContext admin = RequestContext.get();
        assertTrue(MutexServiceHelper.request("9", "emr_rule", "execute"));
        // Before the switch this check answers true for the first user; after the second user
        // takes the lock it answers false.
        assertTrue(MutexServiceHelper.isCurUserMultiIPLogin());
        RequestContext other = RequestContext.copy(admin);
        other.setCurrUserId(2L);
        RequestContext.set(other);
        try {
            assertFalse(MutexServiceHelper.request("9", "emr_rule", "execute"));
            // The lock info stores the holder as a user id string, which is resolved here to the
            // first user's name.
            String holder = MutexServiceHelper.getLockInfo("9", "emr_rule", "execute").get("userid");
            assertEquals("Administrator", MutexServiceHelper.getUserNameByUserId(holder));
            assertFalse(MutexServiceHelper.release("9", "emr_rule", "execute"));
            // The batch result maps each id to whether it was granted: 9 is still held by the
            // first user, and 10 is free.
            assertEquals("{9=false, 10=true}", MutexServiceHelper.batchRequest(new HashSet<>(Arrays.asList("9", "10")), "emr_rule", "execute").toString());
            // forceRelease succeeds where the plain release failed, which lets the second user
            // acquire 9 on the next line.
            assertTrue(MutexServiceHelper.forceRelease("9", "emr_rule", "execute"));
            assertTrue(MutexServiceHelper.request("9", "emr_rule", "execute"));
            assertFalse(MutexServiceHelper.isCurUserMultiIPLogin());
            // Both releases succeed because the second user now holds both 9 and 10.
            assertEquals("{9=true, 10=true}", MutexServiceHelper.batchRelease(Arrays.asList("9", "10"), "emr_rule", "execute").toString());
        } finally {
            RequestContext.set(admin);
        }
    }
}
