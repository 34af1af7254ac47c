/*
 * Runs the bill operations submit, save, audit, unaudit and delete on emr_datadbill for the bills
 * in bills.json. Each test checks the operation result, the bill head, the model data written by
 * audit and the operation log. Both models' route caches are cleared, so each test reads the
 * routes just loaded.
 */
package kd.epm.emr.business.dataadjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import stubhost.Store;
import stubhost.data.BizDataSection;
import stubhost.op.OperationRunner;

/** Bills of the relation model 403 (rows in emr_datad_t1) and of the multi-dimensional model 404 (emr_datad_t2). */
public class DataAdjustBillOpTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 403L);
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 404L);
    }

    /**
     * The ids become the primary key list of one run, so several bills share one OperationResult.
     */
    private static OperationResult run(String op, Long... ids) {
        return OperationRunner.run(op, "emr_datadbill", Arrays.asList((Object[]) ids));
    }

    /**
     * Renders the log as "bill operation" strings in write order.
     */
    private static List<String> oplog() {
        return Store.rows("emr_databill_oplog").stream().map(r -> r.get("bill") + " " + r.get("operation")).collect(Collectors.toList());
    }

    /** bizdata rows of a model as "entity year period amount". */
    private static List<String> data(long bizModel, String metric) {
        // The amount column differs by model: "amount" for 403 and "FMONEY" for the cube model
        // 404.
        return BizDataSection.get().rows(bizModel).stream()
                .map(r -> r.get("Entity") + " " + r.get("Year") + " " + r.get("Period") + " " + new BigDecimal(r.get(metric).toString()).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void submitStampsBillAndRefusesRowsOutsideSchemeRange() {
        // Bill 622's first row uses EntityNone, which lies outside the scheme range, so only 621
        // succeeds. The error names row 1.
        OperationResult result = run("submit", 621L, 622L);
        assertEquals(Arrays.asList(621L), result.getSuccessPkIds());
        assertEquals("第1行“Entity”的“EntityNone”超出了数据范围，请检查数据。", result.getAllErrorInfo().get(0).getMessage());
        Map<String, Object> bill = Store.row("emr_datadbill", 621L);
        assertEquals(1L, ((Number) bill.get("submitor")).longValue());
        assertNotNull(bill.get("submittime"));
        // Only the bill that passed gets a log entry.
        assertEquals(Arrays.asList("621 submit"), oplog());
    }

    @Test
    public void billsOfTwoBusinessModelsAreRefused() {
        // Bill 621 belongs to model 403 and 624 to 404, so the whole save is refused and nothing
        // is logged.
        OperationResult result = run("save", 621L, 624L);
        assertEquals("请选择同一数据模型下的数据进行操作", result.getAllErrorInfo().get(0).getMessage());
        assertTrue(oplog().isEmpty());
    }

    @Test
    public void auditWritesMarkedRowsSummedByKeyAndTracesThem() {
        // Audit sets billstatus C and writes the bill's marked rows, adding amounts that share a
        // unique key into one row. It also writes a trace record.
        OperationResult result = run("audit", 621L);
        assertTrue(result.isSuccess());
        assertEquals("C", Store.row("emr_datadbill", 621L).get("billstatus"));
        // The first two rows come from bill 621. E02 FY2025 M_M01 3 is the baseline row, which is
        // left untouched.
        assertEquals(Arrays.asList("E01 FY2024 M_M01 150", "E02 FY2024 M_M01 20", "E02 FY2025 M_M01 3"), data(403L, "amount"));
        assertEquals(Arrays.asList("621 audit"), oplog());
        assertEquals("T8", Store.rows("epbs_datatrace").get(0).get("eventtype"));
    }

    @Test
    public void auditRefusesStoredKeyAndLockedPeriod() {
        // Locks fiscal year 4002, period 3003 and entity member 1003 on dimension 101 in domain
        // 301. These are FY2024, January and E01, as the lock message confirms.
        DataLockServiceHelper.lock(new DataLockDto(1L, 301L).setFyIds(Collections.singletonList(4002L))
                .setPeriodIds(Collections.singletonList(3003L)).addOrgIds(101L, Collections.singletonList(1003L)));
        // Bill 621 hits the lock, and bill 623 has a row whose key E02#FY2025#M_M01 is already
        // stored. Both fail, so model 403 keeps only its baseline row.
        OperationResult result = run("audit", 621L, 623L);
        assertFalse(result.isSuccess());
        assertEquals("主体：Company 01，财年：2024，期间：January已经被锁定。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("第1行的数据与后台模型数据的唯一键冲突，唯一键为“E02#FY2025#M_M01”，请检查数据。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals(1, BizDataSection.get().rows(403L).size());
    }

    @Test
    public void unauditRemovesTheAuditedRows() {
        run("audit", 621L);
        // Unaudit removes exactly the rows the audit wrote, leaving the baseline.
        OperationResult result = run("unaudit", 621L);
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("E02 FY2025 M_M01 3"), data(403L, "amount"));
        assertEquals(Arrays.asList("621 audit", "621 unaudit"), oplog());
    }

    @Test
    public void cubeAuditAddsToCellsAndUnauditTakesItBack() {
        // On the cube model, audit adds the bill's amount to the existing cell: 1000 plus 42 gives
        // 1042. Unaudit subtracts it back to 1000.
        run("audit", 624L);
        assertEquals(Arrays.asList("E01 FY2024 M_M01 1042"), data(404L, "FMONEY"));
        run("unaudit", 624L);
        assertEquals(Arrays.asList("E01 FY2024 M_M01 1000"), data(404L, "FMONEY"));
    }

    @Test
    public void deleteRemovesBillRows() {
        // Deleting bill 622 removes its head and its rows. Of rows 9001 to 9006, only 9005
        // disappears.
        OperationResult result = run("delete", 622L);
        assertTrue(result.isSuccess());
        assertEquals(null, Store.row("emr_datadbill", 622L));
        assertEquals(Arrays.asList(9001L, 9002L, 9003L, 9004L, 9006L),
                Store.rows("emr_datad_t1").stream().map(r -> ((Number) r.get("id")).longValue()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("622 delete"), oplog());
    }
}
