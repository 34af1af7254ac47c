/*
 * Drives entry operations end to end through AdjustOperTaskSchedulePlan: save, audit, back and
 * delete, an asynchronous save, an audit refused by a data lock, ids from two business models,
 * split copy and copy. run builds a context for model 1, year 4002, entity dimension 101 and
 * business model 403, dispatches synchronously and returns the record log. cube reads the OLAP
 * cells back as Entity/Account, and detailLogs waits for trace rows written in the background.
 * Within a test, each step depends on the status the previous step left.
 */
package kd.epm.emr.business.adjust.task.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;
import kd.epm.epbs.common.thread.ThreadPoolService;
import stubhost.Store;
import stubhost.data.OlapSection;

public class AdjustOperTaskSchedulePlanTest {
    /**
     * The cube the audits in these tests write to and read back from.
     */
    private static final String CUBE = "EMR_M001_BM03";

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    /**
     * Shorthand for operations that take no extra parameters.
     */
    private static AdjustOperationRecordLog run(AdjustOperationTypeEnum type, long scene, long period, Long... ids) {
        return run(type, scene, period, new HashMap<>(), ids);
    }

    private static AdjustOperationRecordLog run(AdjustOperationTypeEnum type, long scene, long period, Map<String, Object> params,
                                                Long... ids) {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, scene, 4002L, period);
        ctx.setEntityDimId(101L);
        ctx.setBizModelId(403L);
        return AdjustOperTaskSchedulePlan.dispatchOperTaskSync(ctx, type, Arrays.asList(ids), params, null);
    }

    private static Map<String, String> cube() {
        Map<String, String> cells = new HashMap<>();
        for (Object[] r : OlapSection.get().query(CUBE, Arrays.asList("Entity", "Account"), Collections.singletonList("FMONEY"),
                null, true)) {
            // stripTrailingZeros followed by toPlainString turns -100.00 into -100, so assertions
            // compare text whatever the scale.
            cells.put(r[0] + "/" + r[1], ((BigDecimal) r[2]).stripTrailingZeros().toPlainString());
        }
        return cells;
    }

    private static List<String> detailLogs(int n) {
        // Trace rows are written off the calling thread, so this polls every 50 ms for up to 100
        // rounds, about 5 seconds, until at least n rows exist. After that it returns whatever is
        // there, so a short count fails the assertion instead of hanging.
        for (int i = 0; i < 100 && Store.rows("emr_adjustdata_log").size() < n; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String> logs = new java.util.ArrayList<>();
        for (Map<String, Object> r : Store.rows("emr_adjustdata_log")) {
            logs.add((String) r.get("detaillog"));
        }
        // Sorted so that list positions in the assertions do not depend on the order rows were
        // written.
        java.util.Collections.sort(logs);
        return logs;
    }

    @Test
    public void saveAuditBackAndDelete() {
        AdjustOperationRecordLog log = run(AdjustOperationTypeEnum.SAVEOPERATION, 5002L, 3003L, 9001L, 9002L);
        // Only 9001 saves and moves to status 1; 9002 is refused as unbalanced and stays at status
        // 0.
        assertEquals(1, log.getAtomicSuccessConut().get());
        assertEquals(Collections.singletonList("分录ADJ002（Unbalanced）: 当前单据不平衡，无法进行保存操作。"), log.getErrorMsgs());
        assertEquals("1", Store.row("emr_rptadjust", 9001L).get("status"));
        assertEquals("0", Store.row("emr_rptadjust", 9002L).get("status"));

        // audit writes the balances by account direction: revenue (credit) debit 100 -> -100, cost (debit) credit 100 -> -100
        run(AdjustOperationTypeEnum.AUDITOPERATION, 5002L, 3003L, 9001L);
        // Audit moves the entry to status 3 and records reviewer 1.
        assertEquals("3", Store.row("emr_rptadjust", 9001L).get("status"));
        assertEquals(1L, Store.row("emr_rptadjust", 9001L).get("reviewer"));
        Map<String, String> cells = cube();
        assertEquals("-100", cells.get("E01/A01"));
        assertEquals("-100", cells.get("E02/A02"));
        // the recomputed cells are traced (written in the background)
        assertEquals("E02|A02|FY2024|CNY|M_M01|EJE|RouteNone|Actual=-100", detailLogs(2).get(1));

        // Back reverses the audited amounts, so the cube is empty again, and two more trace rows
        // bring the total to four.
        run(AdjustOperationTypeEnum.BACKOPERATION, 5002L, 3003L, 9001L);
        assertEquals("2", Store.row("emr_rptadjust", 9001L).get("status"));
        assertTrue(cube().isEmpty());
        assertEquals(4, detailLogs(4).size());

        run(AdjustOperationTypeEnum.DELETEOPERATION, 5002L, 3003L, 9001L, 9002L);
        assertNull(Store.row("emr_rptadjust", 9001L));
        assertTrue(Store.rows("emr_adjustdata_t1").isEmpty());
        // Four progress rows, one for each operation dispatched in this test.
        assertEquals(4, Store.rows("emr_adjustprogressentity").size());
        // one trace row per deleted entry row, the entity read from the head
        assertTrue(detailLogs(7).contains("G01|A01|FY2024|CNY|M_M01|EJE|RouteNone|Actual=50"));
    }

    @Test
    public void unSyncRunsInThePoolAndLeavesItsResultInTheProgressRow() {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 5002L, 4002L, 3003L);
        ctx.setEntityDimId(101L);
        ctx.setBizModelId(403L);
        // The unsynchronised dispatch returns at once; awaitIdle blocks until the pool drains or
        // 60 seconds pass, and only then does the progress row hold the outcome.
        AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx, AdjustOperationTypeEnum.SAVEOPERATION, Arrays.asList(9001L, 9002L),
                new HashMap<>());
        ThreadPoolService.awaitIdle(60000L);
        assertEquals("1", Store.row("emr_rptadjust", 9001L).get("status"));
        Map<String, Object> progress = Store.rows("emr_adjustprogressentity").get(0);
        // The progress row carries the same success count and error message that the synchronous
        // log returns.
        assertEquals("2", progress.get("status"));
        assertEquals(1, progress.get("successcount"));
        assertEquals("分录ADJ002（Unbalanced）: 当前单据不平衡，无法进行保存操作。", progress.get("errormsg"));
    }

    @Test
    public void auditOfALockedOrganisationIsRefused() {
        run(AdjustOperationTypeEnum.SAVEOPERATION, 5002L, 3003L, 9001L);
        // Locks organisation 1002 for year 4002 and period 3003 after the save. The audit is then
        // refused with the lock message, the status stays at 1 and the cube stays empty.
        DataLockServiceHelper.lock(new DataLockDto(1L, 301L, false).setFyIds(Collections.singletonList(4002L))
                .setPeriodIds(Collections.singletonList(3003L)).addOrgIds(101L, Collections.singletonList(1002L)));
        AdjustOperationRecordLog log = run(AdjustOperationTypeEnum.AUDITOPERATION, 5002L, 3003L, 9001L);
        assertEquals(Collections.singletonList("分录ADJ001（Intercompany revenue）: 分录组织已经被锁定，无法进行操作。"), log.getErrorMsgs());
        assertEquals("1", Store.row("emr_rptadjust", 9001L).get("status"));
        assertTrue(cube().isEmpty());
    }

    @Test
    public void idsOfTwoBusinessModelsRunEachInItsOwnModel() {
        // Adds a second business model and entry 9003, so a single dispatch spans two models. Each
        // entry's amounts go to its own model's cube, giving two cells in EMR_M001_BM04 and two in
        // CUBE.
        Store.load(Paths.get("src/test/resources/adjust/twomodels.json"));
        AdjustOperationRecordLog log = run(AdjustOperationTypeEnum.SAVEOPERATION, 5002L, 3003L, 9001L, 9003L);
        assertEquals(Collections.emptyList(), log.getErrorMsgs());
        run(AdjustOperationTypeEnum.AUDITOPERATION, 5002L, 3003L, 9001L, 9003L);
        assertEquals(2, OlapSection.get().query("EMR_M001_BM04", Arrays.asList("Entity", "Account"),
                Collections.singletonList("FMONEY"), null, true).size());
        assertEquals(2, cube().size());
        assertEquals(4, detailLogs(4).size());
    }

    @Test
    public void splitCopyPutsRowsUnderTheirSmallestCommonParentInTheTargetTree() {
        Store.load(Paths.get("src/test/resources/adjust/from.json"));
        // tarEntity names the target subject, 1002, for the split copy.
        Map<String, Object> params = new HashMap<>();
        params.put("tarEntity", 1002L);
        assertEquals(1, run(AdjustOperationTypeEnum.SPILTORGCOPYOPERATION, 5002L, 3003L, params, 9001L).getAtomicSuccessConut().get());
        List<Map<String, Object>> heads = Store.rows("emr_rptadjust");
        // The copy is the last head appended to the store.
        Map<String, Object> copy = heads.get(heads.size() - 1);
        assertEquals(1002L, copy.get("belongsubject"));
        List<Object> routes = new java.util.ArrayList<>();
        for (Map<String, Object> e : Store.rows("emr_adjustdata_t1")) {
            if (copy.get("id").equals(e.get("adjust"))) {
                routes.add(e.get("d_route"));
            }
        }
        // each row's route is the member of its company under G01
        assertEquals(Arrays.asList(8003L, 8004L), routes);
    }

    @Test
    public void copyMovesHeadToContextPeriodWithNewNumber() {
        // The copy takes scenario 5003 and period 3004 from the context, not from the source
        // entry.
        AdjustOperationRecordLog log = run(AdjustOperationTypeEnum.COPYOPERATION, 5003L, 3004L, 9001L);
        assertEquals(1, log.getAtomicSuccessConut().get());
        List<Map<String, Object>> heads = Store.rows("emr_rptadjust");
        Map<String, Object> copy = heads.get(heads.size() - 1);
        assertEquals(5003L, copy.get("scenario"));
        assertEquals(3004L, copy.get("period"));
        assertEquals("0", copy.get("status"));
        assertEquals("2", copy.get("sourcetype"));
        // fromsign joins the source's scenario, year, period, subject and number.
        assertEquals("Actual,FY2024,M_M01,Entity(G01),ADJ001", copy.get("fromsign"));
        int rows = 0;
        for (Map<String, Object> e : Store.rows("emr_adjustdata_t1")) {
            if (copy.get("id").equals(e.get("adjust"))) {
                rows++;
            }
        }
        // Both detail rows of the source are copied under the new head.
        assertEquals(2, rows);
        // the copied rows follow the head: auditing the copy writes to the target scenario/period
        run(AdjustOperationTypeEnum.SAVEOPERATION, 5003L, 3004L, (Long) copy.get("id"));
        run(AdjustOperationTypeEnum.AUDITOPERATION, 5003L, 3004L, (Long) copy.get("id"));
        List<String> cells = new java.util.ArrayList<>();
        for (Object[] r : OlapSection.get().query(CUBE, Arrays.asList("Scenario", "Period", "Account"), Collections.singletonList("FMONEY"),
                null, true)) {
            cells.add(r[0] + "/" + r[1] + "/" + r[2] + "=" + ((BigDecimal) r[3]).stripTrailingZeros().toPlainString());
        }
        java.util.Collections.sort(cells);
        // Only the copy's cells exist, because the source entry was never audited in this test.
        assertEquals(Arrays.asList("Budget/M_M02/A01=-100", "Budget/M_M02/A02=-100"), cells);
    }
}
