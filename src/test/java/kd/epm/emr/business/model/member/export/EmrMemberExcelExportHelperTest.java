/*
 * Checks that exporting entity members writes the change-record column in the text form the import
 * reads. Records are joined by semicolons, and each record is its type, effective date and expiry
 * date separated by bars; an open record has an empty expiry. Sheet row 0 holds the requested
 * column names in the requested order, and member rows follow from index 1.
 */
package kd.epm.emr.business.model.member.export;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import stubhost.Store;

public class EmrMemberExcelExportHelperTest {
    @After
    public void dropChangeCache() {
        // the change records cache outlives the store: leave none behind for other tests
        EntityChangeCacheHelper.invalidate(101L);
    }

    @Test
    public void changeRecordsColumnReadsBackAsTheImportFormat() {
        Store.clear();
        EntityChangeCacheHelper.invalidate(101L);
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/versioning.json"));
        Store.load(Paths.get("src/test/resources/model/export.json"));
        // The column list both picks the exported fields and orders them.
        List<List<String>> sheet = new EmrMemberExcelExportHelper().export(1L, 101L, Arrays.asList("number", "bizchangerds"));
        assertEquals(Arrays.asList("number", "bizchangerds"), sheet.get(0));
        // The first record of E01 expires the day before the second takes effect; the second is
        // open ended, so its last field is empty before the final semicolon.
        assertEquals(Arrays.asList("E01", "add|2024-01-01|2024-02-14;stop|2024-02-15|;"), sheet.get(3));
        // a member without records shows the initial record dated by its creation
        assertEquals(Arrays.asList("G01", "initNewlyAdded|2023-12-01|;"), sheet.get(2));
    }
}
