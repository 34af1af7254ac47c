/*
 * Feeds AdjustEntryImportHandler an in-memory WorkBookData whose columns follow the export's field
 * list, then checks the Store and the validation result. A valid sheet saves a head in
 * emr_rptadjust with its rows in emr_adjustdata_t1. An invalid one gets messages keyed by Excel
 * row number and adds no head.
 */
package kd.epm.emr.business.adjust.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import stubhost.Store;

public class AdjustEntryImportHandlerTest {
    /**
     * Field list for model 1 and business model 403; a field's position in it is its column index
     * in the built sheet.
     */
    private List<AdjustFieldInfo> fields;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
        fields = AdjustEntryExportHelper.getAdjustFieldInfoList(1L, 403L);
    }

    /** A sheet as the export writes it: "sign=value;..." per row. */
    private WorkBookData book(String... rows) {
        // Maps each field's column sign to its index. A sign not in fields gives a null key, so
        // the value lands under null.
        Map<String, Integer> heads = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            heads.put(fields.get(i).getColumnSign(), i);
        }
        List<Map<Integer, String>> list = new ArrayList<>();
        for (String r : rows) {
            Map<Integer, String> row = new HashMap<>();
            for (String cell : r.split(";")) {
                // Limit 2 keeps a value that contains "=" whole; a ";" inside a value would split
                // it.
                String[] kv = cell.split("=", 2);
                row.put(heads.get(kv[0]), kv[1]);
            }
            list.add(row);
        }
        WorkBookData book = new WorkBookData();
        book.setHeadIndexMap(heads);
        book.setRows(list);
        return book;
    }

    /**
     * HEAD fills the head columns. A row string that starts with HEAD begins a new entry, and a
     * row with only ROW fields continues the previous one.
     */
    private static final String HEAD = "number=IMP01;name=Imported;subjecttype.number=Entity;belongsubject.number=G01;"
            + "scenario.number=Actual;year.number=FY2024;period.number=M_M02;process.number=EJE;currency.number=CNY;"
            + "balancetype=借贷平衡;entrysource=普通;linkcreatetype=普通调整;";
    private static final String ROW = "adjustdata.islink=否;adjustdata.groupnum=G01;";

    private AdjustEntryImportContext importBook(WorkBookData book) {
        // A new context per import, built from the cached model 1, business model 403 and the same
        // field list.
        AdjustEntryImportContext ctx = new AdjustEntryImportContext(EmrModelCacheHelper.get(1L), 403L, fields);
        new AdjustEntryImportHandler(ctx).execute(book);
        return ctx;
    }

    @Test
    public void headAndRowsAreSavedAsTemporaryEntry() {
        WorkBookData book = book(HEAD + ROW + "adjustdata.dseq=1;adjustdata.d_entity.number=E01;adjustdata.d_account.number=A01;adjustdata.debit=30;adjustdata.description=Sales to E02",
                ROW + "adjustdata.dseq=2;adjustdata.d_entity.number=E02;adjustdata.d_account.number=A02;adjustdata.credit=30");
        importBook(book);
        assertTrue(book.getValidResult().isOk());
        Map<String, Object> head = null;
        for (Map<String, Object> h : Store.rows("emr_rptadjust")) {
            if ("IMP01".equals(h.get("number"))) {
                head = h;
            }
        }
        assertEquals("0", head.get("status"));
        assertEquals("3", head.get("sourcetype"));
        // Period number M_M02 is stored as member id 3004.
        assertEquals(3004L, head.get("period"));
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> e : Store.rows("emr_adjustdata_t1")) {
            if (head.get("id").equals(e.get("adjust"))) {
                // Every entry row takes the head's period as d_period.
                assertEquals(3004L, e.get("d_period"));
                rows.add(e.get("groupnum") + " " + e.get("d_account") + " "
                        + ((java.math.BigDecimal) e.get("summoney")).stripTrailingZeros().toPlainString() + " " + e.get("description"));
            }
        }
        assertEquals(2, rows.size());
        // The first row's debit of 30 is stored as summoney 30, account A01 as id 2002, and group
        // number G01 as G1.
        assertTrue(rows.toString(), rows.contains("G1 2002 30 Sales to E02"));
    }

    @Test
    public void unknownMemberAndDuplicateNumberAreReportedPerExcelRow() {
        WorkBookData book = book(HEAD + ROW + "adjustdata.dseq=1;adjustdata.d_entity.number=E01;adjustdata.d_account.number=A99;adjustdata.debit=30",
                HEAD + ROW + "adjustdata.dseq=1;adjustdata.d_entity.number=E01;adjustdata.d_account.number=A01;adjustdata.debit=30");
        importBook(book);
        assertFalse(book.getValidResult().isOk());
        // the first sheet row is Excel row 2
        assertEquals("Account编码(adjustdata.d_account.number)填写的 A99 不正确", book.getValidResult().getValidResultMap().get("2"));
        assertEquals("分录编码“IMP01”与第2行重复。", book.getValidResult().getValidResultMap().get("3"));
        // Only the two heads from entries.json remain, so nothing from the failed sheet was saved.
        assertEquals(2, Store.rows("emr_rptadjust").size());
    }
}
