/*
 * Checks scheme deletion and status changes against rows reloaded before each test from the model,
 * record and scheme JSON files. Deletion is judged by the returned operation result: the ids that
 * succeeded, the bill count, and one refusal message per rejected scheme. Status changes are
 * judged by reading the stored status column back after each call. Each step of the status test
 * depends on the state the step before it left.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.emr.common.report.model.EMROperationResult;
import stubhost.Store;

public class ReportSchemeHelperTest {

    /**
     * Both tests change emr_rptscheme, so each one starts from freshly loaded rows.
     */
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        Store.load(Paths.get("src/test/resources/report/schemes.json"));
    }

    /**
     * Reads the status code straight from the stored scheme row, so the check does not depend on
     * what updateStatus returned.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "emr_rptscheme").getString("status");
    }

    @Test
    public void deleteRemovesOnlyPlanSchemesWithoutRecordsChecksOrDeniedPermission() {
        // Five ids go in and only 614 passes. Each of the four refusals breaks a different rule:
        // plan status only, existing report records, existing check settings, or missing
        // management permission.
        EMROperationResult result = ReportSchemeHelper.deleteReportSchemes(1L,
                new ArrayList<>(Arrays.asList(611L, 612L, 613L, 614L, 615L)));
        assertEquals(Arrays.asList(614L), result.getSuccessPkIds());
        assertEquals(5, result.getBillCount());
        List<String> messages = result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
        assertEquals(4, messages.size());
        // The messages are compared with startsWith, because each one begins with the scheme
        // number and name followed by the reason.
        assertTrue(messages.get(0), messages.get(0).startsWith("RS12 Yearly:仅计划状态"));
        assertTrue(messages.get(1), messages.get(1).startsWith("RS11 Monthly:所选方案已产生报表记录"));
        assertTrue(messages.get(2), messages.get(2).startsWith("RS13 Quarterly:当前编报方案已存在勾稽设置"));
        assertTrue(messages.get(3), messages.get(3).startsWith("RS15 Locked:无所选方案的管理权"));
        // The deleted row is gone and the refused rows stay, which leaves five scheme rows in the
        // table.
        assertTrue(Store.rows("emr_rptscheme").stream().noneMatch(r -> Long.valueOf(614L).equals(r.get("id"))));
        assertEquals(5, Store.rows("emr_rptscheme").size());
    }

    @Test
    public void statusChangesFollowTheCycleAndRefuseWrongStatusOrDisabledModel() {
        // The message says only plan-status schemes can be published, yet 611 still moves to A. So
        // a mixed set is refused only for the schemes that break the rule.
        assertEquals("仅计划状态的编报方案可发布。",
                ReportSchemeHelper.updateStatus(new HashSet<>(Arrays.asList(611L, 612L)), "btn_enable", RptSchemeStatusEnum.ENABLE));
        assertEquals("A", status(611L));
        // A null return means no refusal, even though 611 is already A.
        assertNull(ReportSchemeHelper.updateStatus(new HashSet<>(Arrays.asList(611L)), "btn_enable", RptSchemeStatusEnum.ENABLE));
        // Closing both moves each of them to C.
        assertNull(ReportSchemeHelper.updateStatus(new HashSet<>(Arrays.asList(611L, 612L)), "btn_close", RptSchemeStatusEnum.CLOSE));
        assertEquals("C", status(611L));
        assertEquals("C", status(612L));
        // 614 is not in closed status, so cancelling its lock is refused with the closed-only
        // message.
        assertEquals("仅关闭状态的编报方案可取消锁定。",
                ReportSchemeHelper.updateStatus(new HashSet<>(Arrays.asList(614L)), "btn_cancelclose", RptSchemeStatusEnum.ENABLE));

        // Scheme 616 references a business model that is not enabled. The refusal names both the
        // scheme and the model, and the stored status stays A.
        String refused = ReportSchemeHelper.updateStatus(new HashSet<>(Arrays.asList(616L)), "btn_enable", RptSchemeStatusEnum.ENABLE);
        assertEquals("所选方案Stopped中引用的业务模型Stopped model未启用，请先启用该业务模型。", refused);
        assertEquals("A", status(616L));
    }
}
