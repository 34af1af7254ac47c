/*
 * Saves business domains together with their dimension-view refs. Three refs are saved and linked
 * to the new domain. A fourth ref goes past the limit set in the domain fixture's parameter,
 * raising KDBizException without saving the domain.
 */
package kd.epm.emr.business.model.bizmodel.action;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubhost.Store;

public class EmrDomainSaveActionTest {
    /**
     * An unsaved ref holding only the dimension and view ids.
     */
    private static DynamicObject dimView(long dim, long view) {
        DynamicObject dv = BusinessDataServiceHelper.newDynamicObject("emr_dimmodelref");
        dv.set("dimension", dim);
        dv.set("view", view);
        return dv;
    }

    @Test
    public void aDomainIsSavedWithinTheDimensionLimitOfTheParameter() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/domain.json"));
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        domain.set("number", "D02");
        DynamicObject[] three = {dimView(101L, 201L), dimView(105L, 205L), dimView(104L, 204L)};
        // The first argument is null, and the model is 1.
        new EmrDomainSaveAction(null, 1L, domain, three).execute();
        // The domain's primary key is assigned on save, and the refs point to it through
        // businessdomain.
        assertEquals(3, Store.rows("emr_dimmodelref").stream().filter(r -> domain.getPkValue().equals(r.get("businessdomain"))).count());

        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        other.set("number", "D03");
        DynamicObject[] four = {dimView(101L, 201L), dimView(105L, 205L), dimView(104L, 204L), dimView(106L, 206L)};
        try {
            new EmrDomainSaveAction(null, 1L, other, four).execute();
            // Thrown outside the catch type, so a missing refusal fails the test.
            throw new AssertionError("no refusal");
        } catch (KDBizException e) {
            // The count stays at two, so D03 was not saved.
            assertEquals(2, Store.rows("emr_businessdomain").size());
        }
    }
}
