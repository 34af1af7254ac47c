/*
 * Enables business model 403 through EmrBizModelService and checks what the enable provisions:
 * adjustment routes, a "none" member for each dimension's view, and a viewpoint quote on a
 * template. The data lives in the static in-memory Store. The test clears it first, then layers
 * the shared model fixture and the enable fixture on top. batchEnable returns a map from model id
 * to message, and the test treats a null entry as success. Enabling a second time must also
 * succeed without adding duplicate rows.
 */
package kd.epm.emr.business.model.bizmodelref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import stubhost.Store;

public class EmrBizModelServiceTest {
    @Test
    public void enablingAMultiModelProvisionsItsFormsAndNoneMembers() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/enable.json"));
        // batchEnable takes the enable flag and the ids to act on; only 403 is enabled here.
        Map<Long, String> result = new EmrBizModelService(1L).batchEnable(true, new Long[]{403L});
        assertNull(result.get(403L));
        assertEquals(true, Store.row("emr_bizmodel", 403L).get("enable"));
        // adjustment entry form and data-adjust bill form routes of the model
        assertEquals(1, count("emr_adjustrelation", "bizmodel", 403L));
        assertEquals(1, count("emr_dataadjust_route", "bizmodel", 403L));
        // a "none" member under the root of each dimension's view
        assertEquals(1, count("emr_memberofscenario", "number", "ScenarioNone"));
        // The parent check reads only the first ScenarioNone row; the count above already proves
        // that row is the only one.
        assertEquals(5001L, Store.rows("emr_memberofscenario").stream().filter(r -> "ScenarioNone".equals(r.get("number")))
                .findFirst().get().get("parent"));
        assertEquals(1, count("emr_memberofyear", "number", "FYNone"));
        // view 201 had its EntityNone already, and enabling again makes no second none member
        assertEquals(1, count("emr_memberofentity", "number", "EntityNone"));
        // The second enable is called on a model that is already enabled; the counts after it show
        // the provisioning adds nothing it already made.
        assertNull(new EmrBizModelService(1L).batchEnable(true, new Long[]{403L}).get(403L));
        assertEquals(1, count("emr_memberofscenario", "number", "ScenarioNone"));
        // template T02 uses BM03: the disabled Currency dimension becomes a viewpoint on its default member CNY
        Map<String, Object> viewpoint = Store.rows("emr_tplmemberquote").stream()
                .filter(r -> Long.valueOf(106L).equals(r.get("dimension"))).findFirst().get();
        // Only the first quote row for dimension 106 is checked; it must belong to template 572
        // and point at member 6002.
        assertEquals(572L, viewpoint.get("template"));
        assertEquals(6002L, viewpoint.get("member"));
    }

    /**
     * Counts rows whose field equals the value using value.equals, so the value must have the
     * stored type: a Long 403L does not equal an Integer 403.
     */
    private static long count(String entity, String field, Object value) {
        return Store.rows(entity).stream().filter(r -> value.equals(r.get(field))).count();
    }
}
