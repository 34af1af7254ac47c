/*
 * Checks two base-data sync tasks, the one in the task package and the one in the package above
 * it. Both copy names and parents from base data into the entity dimension's members. Existing
 * members are renamed, new ones are added under their mapped parent, and each new entity member
 * gets one initial change record. Each test reloads the Store from the shared model and the
 * base-data fixture. The change cache is invalidated afterwards because the sync writes change
 * records.
 */
package kd.epm.emr.business.model.member.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Host;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import stubhost.Store;

public class EmrBaseDataMemberSyncTaskTest {
    @After
    public void dropChangeCache() {
        // the change records cache outlives the store: leave none behind for other tests
        EntityChangeCacheHelper.invalidate(101L);
    }

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/basedatasync.json"));
    }

    private static Map<String, Object> member(String number) {
        return Store.rows("emr_memberofentity").stream().filter(r -> number.equals(r.get("number"))).findFirst().orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void membersOfBaseDataDimensionsAreAddedAndUpdated() {
        // The task takes no parameters; an empty map is passed.
        new EmrBaseDataMemberSyncTask().execute(RequestContext.get(), Collections.emptyMap());
        assertEquals("Company 01 (org)", member("E01").get("name"));
        assertEquals(1002L, member("E04").get("parent"));
        // entity members get their initial change record
        assertEquals(1, ((java.util.List<?>) member("E04").get("bizchangerds")).size());
        // The task's result is in the what.data map of the last record Host holds, and its code is
        // the string "200", not a number.
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>)
                Host.records().get(Host.records().size() - 1)).get("what")).get("data");
        assertEquals("200", result.get("code"));
    }

    @Test
    public void theOlderTaskSyncsTheSameWay() {
        // Fully qualified because it has the same simple name as the task imported by package.
        new kd.epm.emr.business.model.member.EmrBaseDataMemberSyncTask().execute(RequestContext.get(), Collections.emptyMap());
        assertEquals("Group 01 (org)", member("G01").get("name"));
        assertEquals(1002L, member("E04").get("parent"));
    }
}
