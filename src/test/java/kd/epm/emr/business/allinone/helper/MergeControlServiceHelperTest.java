/*
 * Tests the all-in-one merge helper. executeCslInOne merges the children of org 1002 into it on
 * the thread pool. Afterwards SRPT cells in business model 401 hold each child's amount under G01,
 * with the child as route, and G01's business-model-0 row shows merge status C. A second test
 * checks that a data lock refuses the merge before any progress row exists, and that converting an
 * org into its own currency is refused.
 */
package kd.epm.emr.business.allinone.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.epbs.common.thread.ThreadPoolService;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class MergeControlServiceHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/process.json"));
    }

    /**
     * A new context for each call, so the CONVERT check never sees state left by the merge call.
     */
    private static ExecuteContext ctx() {
        ExecuteContext ctx = new ExecuteContext(1L, 301L, 5002L, 4002L, 3003L);
        ctx.setSubjectDimId(101L);
        return ctx;
    }

    private static List<String> messages(ResultBox box) {
        return box.getErrorList().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void smartMergeAggregatesChildrenIntoTheParentByRoute() {
        // The box data holds a set of progress ids, read below with an unchecked cast.
        ResultBox box = MergeControlServiceHelper.executeCslInOne(ctx(), new MergeCondition(), Collections.singleton(1002L));
        // The merge runs on the thread pool. Without this wait, the progress status and SRPT cells
        // would be read before it finishes; 60000 bounds the wait.
        ThreadPoolService.awaitIdle(60000L);
        Long progressId = ((Set<Long>) box.getData()).iterator().next();
        assertEquals("4", Store.row("emr_mergeprogressentity", progressId).get("status"));
        List<String> srpt = BizDataSection.get().rows(401L).stream().filter(c -> "SRPT".equals(c.get("Process")))
                .map(c -> c.get("Entity") + "/" + c.get("Route") + "=" + c.get("FMONEY")).sorted().collect(Collectors.toList());
        // Each child gets its own SRPT cell under G01, with 100 from E01 and 72 from E02.
        assertEquals(Arrays.asList("G01/E01=100", "G01/E02=72"), srpt);
        Map<String, Object> g01 = Store.rows("emr_mergecontrolstatus").stream()
                .filter(r -> "G01".equals(r.get("orgnumber")) && ((Number) r.get("bizmodel")).longValue() == 0L).findFirst().get();
        assertEquals("C", g01.get("mergestatus"));
    }

    @Test
    public void lockedOrgsAndConversionIntoOwnCurrencyAreRefused() {
        // Locks org 1002 on dimension 101 for year 4002 and period 3003, the same values ctx()
        // uses, so the merge below hits the lock.
        DataLockServiceHelper.lock(new DataLockDto(1L, 301L).setFyIds(Collections.singletonList(4002L))
                .setPeriodIds(Collections.singletonList(3003L)).addOrgIds(101L, Collections.singletonList(1002L)));
        ResultBox box = MergeControlServiceHelper.executeCslInOne(ctx(), new MergeCondition(), Collections.singleton(1002L));
        assertEquals(Collections.singletonList("“G01”数据已锁定，无法执行操作。"), messages(box));
        // The empty progress table shows that the lock check runs before any progress row is
        // written.
        assertTrue(Store.rows("emr_mergeprogressentity").isEmpty());

        // With CONVERT to USD, only E02 is refused, because its default currency is already USD;
        // E01 adds no message.
        assertEquals(Collections.singletonList("所选组织“E02”默认币与指定币种相同，不涉及折算，不可执行“折算”操作。"), messages(
                MergeControlServiceHelper.checkCalculate(ctx(), new HashSet<>(Arrays.asList(1003L, 1004L)), MergeTaskTypeEnum.CONVERT, "USD")));
    }
}
