/*
 * Runs BizModelUpgrade on the model and biz-model fixtures. It then checks the relation-model
 * field rows that the upgrade creates or rewrites, and the type it gives each biz model. The view
 * helper reads the view of a field's only dimension member.
 */
package kd.epm.emr.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import stubhost.Store;

public class BizModelUpgradeTest {
    @Test
    public void dimensionReferencesBecomeFieldsAndDomainFieldsGetTheirDimension() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/upgrade/bizmodel.json"));
        assertTrue(new BizModelUpgrade().excute().isSuccess());

        // BM21 had no fields: its Entity reference becomes a new field with the reference's view
        List<Map<String, Object>> bm21 = Store.rows("emr_relationmodelentity").stream()
                .filter(r -> Long.valueOf(421L).equals(r.get("bizmodel"))).collect(Collectors.toList());
        assertEquals(1, bm21.size());
        assertEquals("Entity", bm21.get(0).get("number"));
        assertEquals(201L, view(bm21.get(0)));
        // BM22's account field is merged with its reference
        Map<String, Object> merged = Store.row("emr_relationmodelentity", 531L);
        assertEquals("Account", merged.get("number"));
        assertEquals(false, merged.get("ismetric"));
        assertEquals(202L, view(merged));
        // a domain field of BM02 named after a domain dimension is linked to it
        Map<String, Object> linked = Store.row("emr_relationmodelentity", 532L);
        assertEquals(106L, linked.get("dimension"));
        assertEquals("2", linked.get("createtype"));
        assertEquals(206L, view(linked));
        // the raw SQL: a model with a unique check becomes type 2, the others keep their type
        assertEquals("2", Store.row("emr_bizmodel", 402L).get("type"));
        assertEquals("1", Store.row("emr_bizmodel", 401L).get("type"));
    }

    /**
     * Fails the test unless the field has exactly one dimension member, then returns that member's
     * view entry, for example 201 for BM21's Entity field.
     */
    private static Object view(Map<String, Object> field) {
        List<?> members = (List<?>) field.get("dimmembers");
        assertEquals(1, members.size());
        return ((Map<?, ?>) members.get(0)).get("view");
    }
}
