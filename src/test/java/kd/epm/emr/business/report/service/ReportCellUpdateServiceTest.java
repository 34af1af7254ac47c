/*
 * Pastes a text value and a numeric value into report 701. It checks that the form converts the
 * number, drops the text and records both a restore call and a data-type error message.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class ReportCellUpdateServiceTest {

    @Before
    public void load() {
        Store.clear();
        // Host records pile up across tests, and this test reads them, so they are cleared here.
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void textInAnAmountCellIsRefusedAndNumbersKept() {
        ReportProcessForm.open(701L);
        // A LinkedHashMap keeps the cells in the order they were put in, so B3 is processed before
        // C2.
        Map<String, Object> pasted = new LinkedHashMap<>();
        pasted.put("B3", "abc");
        pasted.put("C2", "12.5");
        Map<String, Object> cells = ReportProcessForm.paste(pasted);
        assertEquals(new BigDecimal("12.5"), cells.get("C2"));
        assertFalse(cells.containsKey("B3"));
        String shown = Host.records().toString();
        // The restore is given in zero-based indexes. B3 is row 3 and column B, which gives r=2
        // and c=1, and v=null empties the refused cell.
        assertTrue(shown, shown.contains("restored, what={r=2, c=1, v=null}"));
        assertTrue(shown, shown.contains("数据区域单元格【B3】的录入值【abc】数据类型错误，应为【默认】。"));
    }
}
