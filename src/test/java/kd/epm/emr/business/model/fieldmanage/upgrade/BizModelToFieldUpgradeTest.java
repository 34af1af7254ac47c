/*
 * Runs the upgrade that turns business-model field rows into shared field-management records and
 * checks the records it creates. Rows with the same number share one record, and each row is
 * linked to that record through reffield. Text rows that share a record widen it to the largest
 * size among them. Numeric plain fields get a record of their own data type, marked as a metric.
 * Rows the upgrade does not treat as new fields keep a null reffield.
 */
package kd.epm.emr.business.model.fieldmanage.upgrade;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubhost.Store;

public class BizModelToFieldUpgradeTest {
    @Test
    public void sameRelationFieldsShareOneNewFieldManageRecord() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/fieldupgrade.json"));
        new BizModelToFieldUpgrade().excute();
        List<Map<String, Object>> fields = Store.rows("emr_fieldmanage");
        // Exactly three records come out of the fixture: scen, note and amt.
        assertEquals(3, fields.size());
        Map<String, Object> scen = byNumber(fields, "scen");
        // scen keeps refid 105 and a size of 100, and both of its rows, 504 and 505, point to it.
        assertEquals(105L, scen.get("refid"));
        assertEquals(100, ((Number) scen.get("fieldsize")).intValue());
        assertEquals(scen.get("id"), Store.row("emr_relationmodelentity", 504L).get("reffield"));
        assertEquals(scen.get("id"), Store.row("emr_relationmodelentity", 505L).get("reffield"));
        // text rows 506 (size 50) and 507 (size 200) share one record, widened to the larger size
        Map<String, Object> note = byNumber(fields, "note");
        assertEquals("string", note.get("datatype"));
        assertEquals(200, ((Number) note.get("fieldsize")).intValue());
        assertEquals(note.get("id"), Store.row("emr_relationmodelentity", 506L).get("reffield"));
        assertEquals(note.get("id"), Store.row("emr_relationmodelentity", 507L).get("reffield"));
        // a numeric plain field (row 508, currency) gets a record of its own type
        Map<String, Object> amt = byNumber(fields, "amt");
        assertEquals("currency", amt.get("datatype"));
        // The metric flag is stored as the Boolean TRUE, not as a string.
        assertEquals(Boolean.TRUE, amt.get("ismetric"));
        assertEquals(amt.get("id"), Store.row("emr_relationmodelentity", 508L).get("reffield"));
        // fields not created as new fields are left alone
        assertEquals(null, Store.row("emr_relationmodelentity", 501L).get("reffield"));
    }

    /**
     * findFirst().get() throws NoSuchElementException when no record has the number, so a missing
     * record fails the test.
     */
    private static Map<String, Object> byNumber(List<Map<String, Object>> rows, String number) {
        return rows.stream().filter(r -> number.equals(r.get("number"))).findFirst().get();
    }
}
