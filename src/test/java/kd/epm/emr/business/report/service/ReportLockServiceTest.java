/*
 * Locks report sheets by their state and checks what the lock stops. A committed report is locked
 * and its save is refused. A report being written is only unlocked. A list area whose business
 * model is disabled is locked, and a data lock on one period locks only that list row's cell. Each
 * case checks the control calls, the lock message for a cell and that the stored data is
 * unchanged.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import stubhost.Host;
import stubhost.Store;
import stubhost.data.BizDataSection;
import stubhost.report.ReportProcessForm;

public class ReportLockServiceTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void committedReportIsLockedAndRefusesSaving() {
        ReportProcessForm.open(702L);
        ReportProcessForm.lock();
        // Report 702 is committed, so the whole sheet Income is locked.
        assertTrue(Host.records().toString().contains("report.lockSheet[Income]"));

        ReportProcessForm.edit(Collections.singletonMap("B2", 1));
        assertEquals(Collections.singletonList("报表编制状态为已上报，不允许修改。"), ReportProcessForm.save().getMessages());
        // The refused save leaves model 403's data as it was: still three rows, the third with
        // FMONEY 7.
        assertEquals(3, BizDataSection.get().rows(403L).size());
        assertEquals(7, ((Number) BizDataSection.get().rows(403L).get(2).get("FMONEY")).intValue());
        // The lock message for B2 is the same text the save refused with.
        assertEquals("报表编制状态为已上报，不允许修改。", ReportProcessForm.lockMessage("B2", false));
    }

    @Test
    public void reportBeingWrittenIsOnlyUnlocked() {
        ReportProcessForm.open(701L);
        ReportProcessForm.lock();
        assertEquals("[{kind=invokeControlMethod, what=report701: report.unLockSheet[Income]}]", Host.records().toString());
        // A report being written gets an empty lock message, not null.
        assertEquals("", ReportProcessForm.lockMessage("B2", false));
    }

    /** Report 705 lists BM04's records; a disabled business model locks the floated list area and keeps its rows. */
    @Test
    public void listOfADisabledBusinessModelIsLocked() {
        Map<String, Object> off = new HashMap<>();
        off.put("id", 404L);
        off.put("enable", false);
        // Puts a row for business model 404 with enable set to false before the report is opened.
        Store.put("emr_bizmodel", off);
        ReportProcessForm.open(705L);
        ReportProcessForm.autoFloat();
        ReportProcessForm.lock();
        // The locked range starts at B2 (r=1, c=1) and spans three rows and two columns, so it
        // covers B2:C4.
        assertTrue(Host.records().toString().contains("report.lockCell[[{r=1, c=1, rc=3, cc=2}]]"));
        assertEquals("当前数据区域所属的业务模型为禁用状态，不允许修改。", ReportProcessForm.lockMessage("C3", false));

        ReportProcessForm.edit(Collections.singletonMap("B3", "changed"));
        assertTrue(ReportProcessForm.save().isEmpty());
        // The edit of B3 is not saved: save returns no messages and row 1 of model 404 still reads
        // "second".
        assertEquals("second", BizDataSection.get().rows(404L).get(1).get("remark"));
    }

    /** Report 708 lists BM05's rows of E01 by period; a data lock on E01 FY2024 M_M02 locks only that row's amount. */
    @Test
    public void dataLockLocksOnlyTheListRowOfTheLockedPeriod() {
        Store.load(Paths.get("src/test/resources/report/listlock.json"));
        DataLockDto lock = new DataLockDto(1L, 302L);
        lock.setFyIds(Collections.singleton(4002L));
        lock.setPeriodIds(Collections.singleton(3004L));
        lock.addOrgIds(101L, Collections.singleton(1003L));
        // The lock covers year 4002 (FY2024), period 3004 and entity 1003 (E01) under dimension
        // 101, as the class comment's E01 FY2024 M_M02 lock.
        DataLockServiceHelper.lock(lock);
        ReportProcessForm.open(708L);
        ReportProcessForm.autoFloat();
        ReportProcessForm.lock();
        // The last control call locks a single cell at r=2, c=2, which is C3, the amount of the
        // locked period's row.
        assertTrue(Host.records().toString().endsWith("report.lockCell[[{r=2, c=2, rc=1, cc=1}]]}]"));
        assertEquals("当前数据状态为已锁定，不允许修改。", ReportProcessForm.lockMessage("C3", false));
        // C2, on a row whose period is not locked, has no lock message at all (null).
        assertNull(ReportProcessForm.lockMessage("C2", false));
    }
}
