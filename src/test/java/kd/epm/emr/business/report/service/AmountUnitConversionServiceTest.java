/*
 * Checks amount-unit switching. The sheet keeps the stored amounts while the client receives them
 * divided for the chosen unit. The unit button shows its label, and the choice is kept in the page
 * cache under the tab key. A repeat choice sends no second conversion, and list areas convert only
 * their currency column.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class AmountUnitConversionServiceTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    @Test
    public void thousandsAreShownWhileTheSheetKeepsYuan() {
        ReportProcessForm.open(701L);
        // the sheet keeps the stored amounts, the client is sent them in thousands
        assertEquals(new BigDecimal("100"), ReportProcessForm.amountUnit(3).get("B2"));
        String shown = Host.records().toString();
        assertTrue(shown, shown.contains("btn_dataunit {text={zh_CN=千元}}"));
        assertTrue(shown, shown.contains("report.updataValue[[{r=1, c=1, v=0.1}]]"));
        assertTrue(shown, shown.contains("report.updataValue[[{r=2, c=2, v=0.04}]]"));
        // The unit is stored under the report|template key of the open tab.
        assertEquals("3", ReportProcessForm.getPageCache().get("701|901|updateAmountUnit"));

        // choosing the same unit again converts nothing twice
        Host.clearRecords();
        // Only one record is left, so no values are sent again.
        ReportProcessForm.amountUnit(3);
        assertEquals(1, Host.records().size());
    }

    /** Report 705 lists BM04 records: only its currency field (amount, column C) is converted, not the remark. */
    @Test
    public void listAreasConvertTheirCurrencyColumn() {
        ReportProcessForm.open(705L);
        ReportProcessForm.autoFloat();
        Host.clearRecords();
        ReportProcessForm.amountUnit(3);
        String shown = Host.records().toString();
        // Amounts 10 and 30 become 0.01 and 0.03 in column C, which is zero-based column 2.
        assertTrue(shown, shown.contains("report.updataValue[[{r=1, c=2, v=0.01}]]") && shown.contains("report.updataValue[[{r=3, c=2, v=0.03}]]"));
        assertEquals(4, Host.records().size());
    }
}
