/*
 * Runs the spread validators used before the entry page's actions against a sheet built in memory
 * and an entry with a resolved page layout. Messages are collected per row in an
 * AdjustInformationCollector, where key n is the nth data row and -1 holds messages about the
 * whole sheet. Several validators can share one collector, and their messages then accumulate
 * under the same keys.
 */
package kd.epm.emr.business.adjust.validator.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AdjustRunningTimePageLayout;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.util.Pair;
import stubhost.Store;

/** The checks the entry page runs on its sheet before tempsave/save/submit/back/audit. */
public class SpreadValidatorTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    /** Header row: column signs (member columns carry their dimension id); then one row per entry line. */
    private static SheetManager sheet(Object[]... rows) {
        SheetManager m = new SheetManager();
        ISheet s = m.getSheet();
        String[] signs = {"groupnum", "dseq", "d_entity", "d_account", "debit", "credit", "summoney"};
        Long[] dims = {null, null, 101L, 102L, null, null, null};
        for (int c = 0; c < signs.length; c++) {
            s.getCell(0, c).setUserObject("entitysign", signs[c]);
            s.getCell(0, c).setUserObject("memId", dims[c]);
        }
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < signs.length; c++) {
                // Member columns keep the member id as the memId user object, which is where the
                // validators read it; other columns hold the raw cell value.
                if (dims[c] != null) {
                    s.getCell(r + 1, c).setUserObject("memId", rows[r][c]);
                } else {
                    s.getCell(r + 1, c).setValue(rows[r][c]);
                }
            }
        }
        return m;
    }

    /**
     * Builds an unsaved entry with id 0, the given number and status, and a runtime layout taken
     * from the designer layout.
     */
    private static AdjustManualModel entry(String number, String status) {
        AdjustManualModel entry = new AdjustManualModel();
        entry.put("id", 0L);
        entry.put("model", 1L);
        entry.put("number", number);
        entry.put("name", "New entry");
        entry.setBizModelId(403L);
        entry.setStatus(status);
        entry.setEntityDimId(101L);
        entry.setProcessId(7002L);
        AdjustRunningTimePageLayout layout = new AdjustRunningTimePageLayout(AdjustCatalogHelper.queryDesignerPageLayout(1L, 403L, 0L));
        // Each pair fixes a head dimension id to a member in the layout.
        long[][] head = {{105L, 5002L}, {104L, 4002L}, {103L, 3003L}, {107L, 7002L}, {106L, 6002L}};
        for (long[] dm : head) {
            layout.setCommonDim(dm[0], dm[1]);
        }
        entry.setRunningTimePageLayout(layout);
        return entry;
    }

    /**
     * The context and the entry/sheet pair must be set before validate; findings go to the
     * collector passed to the validator's constructor.
     */
    private static void validate(AbstractSpreadValidator<AdjustManualModel> v, AdjustManualModel entry,
                                                       ISheetManager sheet) {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 5002L, 4002L, 3003L);
        ctx.setBizModelId(403L);
        v.setCtx(ctx);
        v.setCheckData(Pair.onePair(entry, sheet));
        v.validate();
    }

    @Test
    public void sheetChecksReportPerRowAndForTheWholeSheet() {
        AdjustInformationCollector c = new AdjustInformationCollector();
        // Row 1 is complete, row 2 uses account 9999 which has no member, and row 3 fills both
        // debit and credit.
        SheetManager sheet = sheet(new Object[]{"G01", "001", 1003L, 2002L, new BigDecimal("100"), null, new BigDecimal("100")},
                new Object[]{"G01", "002", 1004L, 9999L, null, new BigDecimal("100"), new BigDecimal("-100")},
                new Object[]{"G01", "003", 1004L, 2003L, new BigDecimal("5"), new BigDecimal("5"), new BigDecimal("0")});
        // All three validators report into the same collector.
        validate(new AdjustCheckDataNotNullSpreadValidator(c, "btn_save"), entry("NEW01", "0"), sheet);
        // Number ADJ001 is already used by a stored entry, which triggers the duplicate-number
        // message.
        validate(new AdjustCheckBaseInfoSpreadValidator(c, "btn_save"), entry("ADJ001", "0"), sheet);
        // Auditing an entry in status 0 triggers the temporarily-saved message.
        validate(new AdjustCheckFlowStatusSpreadValidator(c, "btn_audit"), entry("NEW01", "0"), sheet);
        // row 2: unknown account; row 3: debit and credit both filled
        assertEquals(Collections.singletonList("维度“[Account]”成员为空或已被删除，请检查。"), c.getErrorMsgs().get(2));
        assertEquals(Collections.singletonList("金额数据不完整，请检查。"), c.getErrorMsgs().get(3));
        // Row 1 passes every check, so it has no key in the map.
        assertEquals(null, c.getErrorMsgs().get(1));
        // ADJ001 is taken; a temporarily saved entry cannot be audited
        assertEquals(Arrays.asList("编码已存在。", "当前分录是暂存状态,不可执行操作。"), c.getErrorMsgs().get(-1));
    }

    @Test
    public void memberChecksReportAccountsWithoutDirectionAndReadOnlyMembers() {
        // AccountNone gets no debit/credit direction; the cost account A02 is read-only for everyone
        Store.load("{\"entities\": {\"emr_memberofaccount\": [{\"id\": 2004, \"drcrdirect\": \"0\"}],"
                + " \"epbs_dataperm\": [{\"id\": 2, \"model\": 1, \"dimension\": \"Account\", \"member\": 2003, \"user\": 0, \"permval\": 1}]},"
                + " \"modelcache\": {}}");
        SheetManager sheet = sheet(new Object[]{"G01", "001", 1003L, 2002L, new BigDecimal("100"), null, new BigDecimal("100")},
                new Object[]{"G01", "002", 1004L, 2003L, null, new BigDecimal("100"), new BigDecimal("-100")},
                new Object[]{"G01", "003", 1003L, 2004L, new BigDecimal("5"), null, new BigDecimal("5")});
        AdjustInformationCollector c = new AdjustInformationCollector();
        // Only row 3, whose account has no direction, is reported.
        validate(new AdjustCheckDimMemSpreadValidator(c, "btn_save"), entry("NEW01", "0"), sheet);
        assertEquals(Collections.singletonMap(3, Collections.singletonList("请检查科目是否存在借贷算法。")), c.getErrorMsgs());
        // A fresh collector, so the permission check's messages are counted on their own.
        c = new AdjustInformationCollector();
        validate(new AdjustCheckDimMemberPermSpreadValidator(c, "btn_save"), entry("NEW01", "0"), sheet);
        // Only row 2 is reported, because it uses member 2003, which the permission row makes
        // read-only.
        assertEquals(Collections.singletonMap(2, Collections.singletonList("表格维度[Account]无权或只读，不能进行操作。")), c.getErrorMsgs());
    }
}
