/*
 * Checks that the log-clearing task deletes the stored progress rows and detail log rows older
 * than six months and keeps the others. Ids 1 and 11 are gone and one row of each table remains.
 * Which rows count as old depends on the stored dates compared with the time the test runs.
 */
package kd.epm.emr.business.adjust.task.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Store;

public class LogClearScheduleTaskTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/adjust/logs.json"));
    }

    @Test
    public void purgesProgressAndDetailLogsOlderThanSixMonths() {
        new LogClearScheduleTask().execute(RequestContext.get(), new HashMap<>());
        assertNull(Store.row("emr_adjustprogressentity", 1L));
        assertNull(Store.row("emr_adjustdata_log", 11L));
        assertEquals(1, Store.rows("emr_adjustprogressentity").size());
        assertEquals(1, Store.rows("emr_adjustdata_log").size());
    }
}
