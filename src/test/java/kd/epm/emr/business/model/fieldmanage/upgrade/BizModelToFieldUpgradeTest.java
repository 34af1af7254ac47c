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
        assertEquals(2, fields.size());
        assertEquals(105L, fields.get(0).get("refid"));
        assertEquals(100, ((Number) fields.get(0).get("fieldsize")).intValue());
        assertEquals(fields.get(0).get("id"), Store.row("emr_relationmodelentity", 504L).get("reffield"));
        assertEquals(fields.get(0).get("id"), Store.row("emr_relationmodelentity", 505L).get("reffield"));
        // text rows 506 (size 50) and 507 (size 200) share one record, widened to the larger size
        Map<String, Object> note = fields.get(1);
        assertEquals("string", note.get("datatype"));
        assertEquals(200, ((Number) note.get("fieldsize")).intValue());
        assertEquals(note.get("id"), Store.row("emr_relationmodelentity", 506L).get("reffield"));
        assertEquals(note.get("id"), Store.row("emr_relationmodelentity", 507L).get("reffield"));
        // fields not created as new fields are left alone
        assertEquals(null, Store.row("emr_relationmodelentity", 501L).get("reffield"));
    }
}
