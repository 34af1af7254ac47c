/*
 * Verifies that a spread JSON string becomes a GrapeCity Documents workbook whose sheet name and
 * cell values survive the conversion.
 */
package kd.epm.emr.business.spread;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.Workbook;

public class EmrSpreadUtilsTest {

    @Test
    public void workbookFromSpreadJsonKeepsSheetsAndValues() throws Exception {
        Workbook wb = EmrSpreadUtils.getWorkbook("{\"version\":\"14.0.0\",\"sheetCount\":1,\"sheets\":{\"Report\":{\"name\":\"Report\","
                + "\"rowCount\":5,\"columnCount\":5,\"data\":{\"dataTable\":{\"1\":{\"2\":{\"value\":42}}}}}}}");
        IWorksheet sheet = wb.getWorksheets().get(0);
        assertEquals("Report", sheet.getName());
        // The dataTable keys are row then column, so 42 under "1"/"2" lands at zero-based row 1,
        // column 2; it is read as a Number and compared as a double.
        assertEquals(42.0, ((Number) sheet.getRange(1, 2).getValue()).doubleValue(), 0.0);
    }
}
