/*
 * Checks that the trace-log clean task deletes rows older than three months from three trace
 * entities. Each row's opdate is set relative to the current time, so the test does not depend on
 * when it runs.
 */
package kd.epm.emr.business.task;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Store;

public class DataTraceLogCleanTaskTest {
    /**
     * Gives now minus the given months and days, formatted as yyyy-MM-dd HH:mm:ss for the opdate
     * field.
     */
    private static String monthsAgo(int months, int days) {
        return LocalDateTime.now().minusMonths(months).minusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void deletesTracesOlderThanThreeMonths() {
        Store.clear();
        // Trace 1 is three months and a day old and goes; trace 2, two months and 27 days, is just
        // inside the limit and stays; entry 11 at four months goes; source 21 at one day stays.
        Store.load("{\"entities\": {"
                + "\"emr_datatrace\": [{\"id\": 1, \"opdate\": \"" + monthsAgo(3, 1) + "\"}, {\"id\": 2, \"opdate\": \"" + monthsAgo(2, 27) + "\"}],"
                + "\"emr_datatrace_entry\": [{\"id\": 11, \"opdate\": \"" + monthsAgo(4, 0) + "\"}],"
                + "\"emr_datatracesource\": [{\"id\": 21, \"opdate\": \"" + monthsAgo(0, 1) + "\"}]}}");
        new DataTraceLogCleanTask().execute(RequestContext.get(), Collections.emptyMap());
        assertEquals(Collections.singletonList(2L), ids("emr_datatrace"));
        assertEquals(Collections.emptyList(), ids("emr_datatrace_entry"));
        assertEquals(Collections.singletonList(21L), ids("emr_datatracesource"));
    }

    /**
     * Reads the remaining rows' ids as longs, whatever Number type the store holds them in.
     */
    private static Object ids(String entity) {
        return Store.rows(entity).stream().map(r -> ((Number) r.get("id")).longValue()).collect(java.util.stream.Collectors.toList());
    }
}
