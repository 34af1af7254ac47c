/*
 * Runs ModelInitTask for a new model and checks the rows it writes for that model. These are three
 * change types, five dimensions in a set order, one business domain, five dimension-model refs and
 * one copied auth set. The task reports its outcome as a taskResult record on Host, which last
 * reads. With no modelId the result carries an exception text and nothing is written.
 */
package kd.epm.emr.business.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Host;
import stubhost.Store;

public class ModelInitTaskTest {
    /**
     * Id of the model the init fixture defines; every row is matched against it.
     */
    private static final long MODEL = 3000000002L;

    @Test
    @SuppressWarnings("unchecked")
    public void newModelGetsChangeTypesDimensionsDomainAndAuthSets() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/init.json"));
        // The task reads the model id from the "modelId" key of the parameter map.
        new ModelInitTask().execute(RequestContext.get(), Collections.singletonMap("modelId", MODEL));

        assertEquals(3, ofModel("emr_invchangetype").size());
        assertEquals("[Entity, Year, Period, Scenario, Currency]",
                ofModel("emr_dimension").stream().map(r -> r.get("number")).collect(Collectors.toList()).toString());
        assertEquals(1, ofModel("emr_businessdomain").size());
        assertEquals(5, ofModel("emr_dimmodelref").size());
        // the Entity preset is copied (entry pointed at the member entity); the Account one has no dimension here
        List<Map<String, Object>> auth = ofModel("epbs_authset");
        assertEquals(1, auth.size());
        assertEquals("emr_memberofentity", ((List<Map<String, Object>>) auth.get(0).get("entryentity")).get(0).get("entitynumber"));
        Map<String, Object> result = (Map<String, Object>) last("taskResult").get("data");
        assertEquals("success", result.get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMissingModelIdIsReportedInTheResult() {
        Store.clear();
        // Both the store and the parameters are empty.
        new ModelInitTask().execute(RequestContext.get(), Collections.emptyMap());
        Map<String, Object> result = (Map<String, Object>) last("taskResult").get("data");
        assertTrue(String.valueOf(result.get("result")).contains("Exception"));
        assertTrue(Store.rows("emr_dimension").isEmpty());
    }

    private static List<Map<String, Object>> ofModel(String entity) {
        // The comparison is made as a Long, so only rows whose model value is a Long of that id
        // match.
        return Store.rows(entity).stream().filter(r -> Long.valueOf(MODEL).equals(r.get("model"))).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> last(String kind) {
        Map<String, Object> found = null;
        for (Object r : Host.records()) {
            if (kind.equals(((Map<String, Object>) r).get("kind"))) {
                found = (Map<String, Object>) ((Map<String, Object>) r).get("what");
            }
        }
        return found;
    }
}
