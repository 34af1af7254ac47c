/*
 * Exports articulation check 651 to an Excel workbook, using a member range added for the test. It
 * reads every cell of the first sheet back and checks that the number, the formula and the member
 * range appear. It also checks that the file is offered for download.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ArticulationCheckExcelExportHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
        // Adds to check 651 one member range row: dimension 101, member 1003, bound type "1" and
        // bound 10.
        Store.load("{\"entities\": {\"emr_artcheck\": [{\"id\": 651, \"memberrange\": [{\"id\": 6531, \"seq\": 1, \"dimension\": 101,"
                + " \"memberid\": 1003, \"boundtype\": \"1\", \"membbound\": 10}]}]}}");
    }

    @Test
    public void checkSettingsAreWrittenToTheWorkbookAndOffered() throws Exception {
        RecordingFormView view = new RecordingFormView();
        view.getModel().setValue("businessmodel_id", 401L);
        view.getModel().setValue("rptscheme_id", 6601L);
        Host.clearRecords();
        // The export runs for model 1 and check 651, with the business model and scheme read from
        // the view's model values set above.
        ArticulationCheckExcelExportHelper.downloadExcel(view, 1L, new Object[]{651L});

        // The first host record of the export holds the workbook's file path under "what".
        String file = String.valueOf(((Map<String, Object>) Host.records().get(0)).get("what"));
        StringBuilder text = new StringBuilder();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(file))) {
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    // Every cell is joined with '|', so neighbouring cells can be matched as
                    // "value|value".
                    text.append(cell.toString()).append('|');
                }
            }
        }
        assertTrue(text.toString(), text.indexOf("CK01|") >= 0 && text.indexOf("V(\"BM01\",\"Account.A02\")") >= 0);
        // The member range is written as "Entity:Only[E01];", and the next cell holds E01's name.
        assertTrue(text.toString(), text.indexOf("|Entity:Only[E01];|Company 01.") >= 0);
        assertTrue(Host.records().toString().contains("downloads"));
    }
}
