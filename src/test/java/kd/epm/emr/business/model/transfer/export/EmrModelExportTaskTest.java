/*
 * Exports model 1 and checks the package it builds through the per-entity row counts the task
 * records in Host. The counts come from the first Host record's what.data map, keyed by entity
 * name. The checks cover model, dimension, member, business model and reference rows. They also
 * cover the report part: templates of the model's domains and member quotes of its business
 * models.
 */
package kd.epm.emr.business.model.transfer.export;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Host;
import stubhost.Store;

public class EmrModelExportTaskTest {
    @Test
    @SuppressWarnings("unchecked")
    public void thePackageHoldsTheRowsOfEachListedEntity() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/transfer.json"));
        new EmrModelExportTask().execute(RequestContext.get(), Collections.singletonMap("modelId", 1L));
        // The counts are boxed Integers, so they are compared with int literals.
        Map<String, Object> counts = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) Host.records().get(0)).get("what")).get("data");
        assertEquals(1, counts.get("epbs_model"));
        assertEquals(6, counts.get("emr_dimension"));
        assertEquals(7, counts.get("emr_memberofentity"));
        assertEquals(2, counts.get("emr_bizmodel"));
        assertEquals(8, counts.get("emr_dimmodelref"));
        // report part: templates of the model's domains and quotes of its business models
        assertEquals(1, counts.get("emr_templateentity"));
        // One quote row, the same one that EmrModelImportTaskTest finds copied into model 2.
        assertEquals(1, counts.get("emr_tplmemberquote"));
    }
}
