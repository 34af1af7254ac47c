/*
 * Drives the submit path of McOpFlowService for orgs 1002, 1003 and 1004. COMMIT accepts only orgs
 * whose earlier step is done, sets their flow status to C and writes one data lock. BACK on the
 * same set then clears those statuses and the lock. The two submits must run in this order,
 * because BACK undoes what COMMIT wrote.
 */
package kd.epm.emr.business.allinone.flow.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.epbs.common.enums.RangeEnum;
import stubhost.Store;

public class McOpFlowServiceTest {
    private static ResultBoxView submit(StageOpTypeEnum op) {
        // Every submit uses business model 0, rooted at org 1002, with RangeEnum.ONLY and the same
        // three-org set.
        McFlowExecuteContext ctx = new McFlowExecuteContext(
                McFlowServiceHelper.buildFlowContext(1L, 301L, 0L, 5002L, 4002L, 3003L, 101L, 1002L, null), op, true,
                new HashSet<>(Arrays.asList(1002L, 1003L, 1004L)), RangeEnum.ONLY);
        return new ResultBoxView(new McOpFlowService(ctx).doSubmit());
    }

    @Test
    public void commitSubmitsCalculatedOrgsAndLocksThemBackReleases() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/flow.json"));
        ResultBoxView r = submit(StageOpTypeEnum.COMMIT);
        // Two orgs are refused, E02 for calculation not done and G01 for merge not done. That
        // leaves only E01 to be submitted.
        assertEquals(Arrays.asList("组织E02未完成计算。", "组织G01未完成合并。"), r.errors);
        // Three of E01's control rows now carry flow status C.
        assertEquals("[E01/C, E01/C, E01/C]", flows("C"));
        assertEquals(1, Store.rows("emr_datalock_set").size());
        // One lock row is written for E01 as entity 1003, not one per control row.
        assertEquals(1003L, ((Number) Store.rows("emr_datalock_set").get(0).get("entity")).longValue());

        // BACK reports no errors, removes every C flow status and deletes the lock row.
        assertTrue(submit(StageOpTypeEnum.BACK).errors.isEmpty());
        assertEquals("[]", flows("C"));
        assertTrue(Store.rows("emr_datalock_set").isEmpty());
    }

    private static String flows(String status) {
        return Store.rows("emr_mergecontrolstatus").stream().filter(x -> status.equals(x.get("flowstatus")))
                .map(x -> x.get("orgnumber") + "/" + x.get("flowstatus")).collect(Collectors.toList()).toString();
    }

    /**
     * Sorts the error messages so the comparison doesn't depend on the order the service reports
     * them in.
     */
    private static final class ResultBoxView {
        final java.util.List<String> errors;

        ResultBoxView(ResultBox box) {
            errors = box.getErrorList().stream().map(e -> e.getMessage()).sorted().collect(Collectors.toList());
        }
    }
}
