/*
 * Runs the calculate dispatcher over two organisations, 1003 and 1004. It checks the progress rows
 * and control-status rows the dispatcher writes into Store. The context carries model 1 with 301,
 * 5002, 4002 and 3003, and subject dimension 101. The fixtures come from model.json and
 * process.json.
 */
package kd.epm.emr.business.allinone.dispatch;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import stubhost.Store;

public class McCalculateServiceDispatcherTest {
    @Test
    public void calculateRunsEachOrgWithItsOwnProgressAndStatus() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/process.json"));
        ExecuteContext ctx = new ExecuteContext(1L, 301L, 5002L, 4002L, 3003L);
        ctx.setSubjectDimId(101L);
        ctx.setDispatcherTypeEnum(MergeTaskTypeEnum.CALCULATE);
        CalculateMergeCondition condition = new CalculateMergeCondition();
        // Two organisations go in, and the first assertion expects exactly two progress rows.
        condition.setExcuteOrgSet(new HashSet<>(Arrays.asList(1003L, 1004L)));
        DispatcherFactory.getDispatcher(MergeTaskTypeEnum.CALCULATE).dispatchService(ctx, condition);

        // Only the status column is compared, in table order, so both progress rows must end with
        // status 4.
        assertEquals("[4, 4]", Store.rows("emr_mergeprogressentity").stream().map(r -> r.get("status")).collect(Collectors.toList()).toString());
        // distinct() collapses the statuses, so this passes only if every control-status row holds
        // C. The size check that follows stops an almost empty table from passing.
        assertEquals("[C]", Store.rows("emr_mergecontrolstatus").stream().map(r -> r.get("calculatestatus")).distinct()
                .collect(Collectors.toList()).toString());
        assertEquals(6, Store.rows("emr_mergecontrolstatus").size());
    }
}
