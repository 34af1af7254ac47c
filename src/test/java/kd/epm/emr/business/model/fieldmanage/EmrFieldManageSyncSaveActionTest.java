/*
 * Checks that saving a managed field pushes its number and size to the business-model field rows
 * that use it. It also checks that the push is refused as a whole when a business model using the
 * field has a data-adjustment scheme. The bean describes field 601 of model 1 as it is after
 * editing. Row 502 starts out with the number remark.
 */
package kd.epm.emr.business.model.fieldmanage;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import stubhost.Store;

public class EmrFieldManageSyncSaveActionTest {
    /**
     * JUnit makes a new test instance for each test, so this bean starts empty and load() fills it
     * every time.
     */
    private final FieldManageBean field = new FieldManageBean();

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/fieldmanage.json"));
        field.setId(601L);
        field.setModelId(1L);
        field.setNumber("memo");
        field.setFieldSize(500);
    }

    @Test
    public void aChangedFieldIsPushedToTheBusinessModelsUsingIt() {
        new EmrFieldManageSyncSaveAction(field).execute();
        assertEquals("memo", Store.row("emr_relationmodelentity", 502L).get("number"));
        assertEquals(500, ((Number) Store.row("emr_relationmodelentity", 502L).get("fieldsize")).intValue());
    }

    @Test
    public void aBusinessModelWithAdjustmentDataIsNotChanged() {
        // One adjustment scheme on business model 402 of model 1 is enough to block the sync.
        Store.load("{\"entities\": {\"emr_dataadjustscheme\": [{\"id\": 509, \"model\": 1, \"bizmodel\": 402}]}}");
        try {
            new EmrFieldManageSyncSaveAction(field).execute();
            // Thrown inside the try block, but an AssertionError is not a KDBizException, so it
            // escapes the catch and fails the test.
            throw new AssertionError("no refusal");
        } catch (KDBizException e) {
            // Row 502 keeps its old number, so nothing was written before the refusal.
            assertEquals("remark", Store.row("emr_relationmodelentity", 502L).get("number"));
        }
    }
}
