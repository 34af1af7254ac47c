/*
 * Exports the selected rate 912 through downloadExcel with a Host-supplied form view. It then
 * finds the written file's path among the Host records and reads the workbook back with POI to
 * check the data row.
 */
package kd.epm.emr.business.exchangerate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import kd.bos.form.IFormView;
import stubhost.Host;
import stubhost.Store;

public class ExchangeRateExcelExportHelperTest {
    @Test
    public void exportWritesOneRowPerSelectedRate() throws Exception {
        Store.clear();
        // Records are cleared so the loop below sees only the file record from this export.
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/exchangerate/rates.json"));
        ExchangeRateExcelExportHelper.downloadExcel((IFormView) Host.supply(IFormView.class), 1L, new Long[]{912L});

        String path = null;
        // Scans every record; if several file records existed, the last one's path would win.
        for (Object r : Host.records()) {
            Map<?, ?> m = (Map<?, ?>) r;
            if ("file".equals(m.get("kind"))) {
                path = (String) m.get("what");
            }
        }
        // DataFormatter returns cell text as displayed, so the rate compares as "7.2" whatever the
        // cell's numeric type.
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            // Five physical rows in total and a single selected rate put the data row at index 4,
            // after four rows that precede it. Columns 0, 4 and 13 hold the rate number, period
            // and period-end rate.
            Row row = wb.getSheetAt(0).getRow(4);
            assertEquals(5, wb.getSheetAt(0).getPhysicalNumberOfRows());
            assertEquals("R02", fmt.formatCellValue(row.getCell(0)));
            assertEquals("M_M02", fmt.formatCellValue(row.getCell(4)));
            assertEquals("7.2", fmt.formatCellValue(row.getCell(13)));
        }
    }
}
