/*
 * Checks the task filters that EmrEtlHelper builds by running each QFilter against epdm_etl_task
 * and comparing the sorted set of matching task ids.
 */
package kd.epm.emr.business.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubhost.Store;

public class EmrEtlHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/etl/tasks.json"));
    }

    private static Set<Long> tasks(QFilter f) {
        // A TreeSet makes the comparison independent of query order and of repeated rows.
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epdm_etl_task", "id", new QFilter[]{f})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void domainFilterKeepsTasksReadingOrWritingItsEnabledModels() {
        // BM03 (enabled) -> data model 601 -> resource 611; the disabled BM04's 612 is left out
        assertEquals(new TreeSet<>(java.util.Arrays.asList(621L, 622L)), tasks(EmrEtlHelper.getDmTaskFilterByDomainId(301L, false)));
        // The query filter for model 1 with the argument "9" matches no task in the fixture.
        assertTrue(tasks(EmrEtlHelper.getDmTaskQueryFilter(Collections.singletonList(1L), "9", false)).isEmpty());
    }
}
