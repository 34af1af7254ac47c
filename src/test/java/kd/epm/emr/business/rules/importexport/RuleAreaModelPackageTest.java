/*
 * Exports model 1 and imports it as model 2, then checks that rule-area rows were copied with new
 * ids. It also checks that every reference inside the copies points at model 2 rows. Covered
 * references include a rule's category and domain, a task's base-data refs and parameter
 * dimension, member ids embedded in mapping JSON text, and mapping ids on rules. Rate scheme
 * members, the rate scheme id inside a translation rule's expression, and a check's business model
 * are covered too.
 */
package kd.epm.emr.business.rules.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import stubhost.Store;

/** The rule-area actions of a model package: copied into model 2 with their ids remapped. */
public class RuleAreaModelPackageTest {
    /**
     * Returns the first row of the entity with model 2 and the given number, or throws an
     * AssertionError naming both, so a missing copy fails with a clear message.
     */
    private static Map<String, Object> inModel2(String entity, String number) {
        return Store.rows(entity).stream().filter(r -> Long.valueOf(2L).equals(r.get("model")) && number.equals(r.get("number")))
                .findFirst().orElseThrow(() -> new AssertionError(entity + " " + number + " not copied"));
    }

    /**
     * Reads any numeric field as a long, whether it is stored as Integer or Long.
     */
    private static long id(Map<String, Object> row, String field) {
        return ((Number) row.get(field)).longValue();
    }

    @Test
    public void copiesRuleAreaEntitiesWithNewIds() {
        // Every file loads before the import, so each row referenced in model 1 exists when the
        // export reads it.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
        Store.load(Paths.get("src/test/resources/mapping/mapping.json"));
        Store.load(Paths.get("src/test/resources/importexport/refs.json"));
        Store.load(Paths.get("src/test/resources/rules/pccalc.json"));
        // Hands the model 1 export handler to the model 2 import handler, which copies everything
        // in a single call.
        new ModelImportHandler<>(new EmrModelImportContext(2L)).importFrom(new ModelExportHandler<>(new EmrModelExportContext(1L)));

        long domain = id(inModel2("emr_businessdomain", "D01"), "id");
        long category = id(inModel2("emr_rule_category", "C01"), "id");
        Map<String, Object> rule = inModel2("emr_rule_entity", "R01");
        assertEquals(category, id(rule, "rulecategory"));
        assertEquals(domain, id(rule, "domain"));

        Map<String, Object> task = inModel2("emr_rule_task_entity", "T01");
        // Ref 0 must hold R01's new id and ref 1 C01's new id.
        List<Map<String, Object>> refs = (List<Map<String, Object>>) task.get("basedataref");
        assertEquals(id(rule, "id"), id(refs.get(0), "refid"));
        assertEquals(category, id(refs.get(1), "refid"));
        long entityDim = id(inModel2("emr_dimension", "Entity"), "id");
        assertEquals(entityDim, id(((List<Map<String, Object>>) task.get("paramentry")).get(0), "dimension"));

        // Looks up E01 of model 2 directly, because the mapping stores member ids inside text
        // rather than in an id field.
        long e01 = id(Store.rows("emr_memberofentity").stream()
                .filter(r -> Long.valueOf(2L).equals(r.get("model")) && "E01".equals(r.get("number"))).findFirst().get(), "id");
        String origin = (String) ((List<Map<String, Object>>) inModel2("emr_mapping_relation", "MP01").get("mappingentry")).get(0).get("originmappingtext");
        // The mapping text is JSON, so the new id is matched as the substring "memberId": followed
        // by the number.
        assertTrue(origin, origin.contains("\"memberId\":" + e01));
        // mappings come in before the rules that use them
        long mp01 = id(inModel2("emr_mapping_relation", "MP01"), "id");
        assertEquals(mp01, id(((List<Map<String, Object>>) inModel2("emr_rule_entity", "R05").get("mappingids")).get(0), "fbasedataid"));

        Map<String, Object> scheme = inModel2("emr_exchangeratescheme", "RS01");
        Map<String, Object> rate = Store.rows("emr_exchangerate").stream().filter(r -> scheme.get("id").equals(r.get("ratescheme"))).findFirst().get();
        // RS01's rate in model 1 targets member 6003, and the copied rate must no longer point at
        // it.
        assertNotEquals(6003L, id(rate, "target"));
        // rate schemes come in before the translation rules that use them
        String expr = (String) ((List<Map<String, Object>>) inModel2("emr_rule_entity", "P01").get("entryentity")).get(0).get("segment_commitexpression");
        // The expression is parsed with PcCalcRuleHelper, and its first logic entry's rate scheme
        // id must be PC01's copy.
        assertEquals(id(inModel2("emr_exchangeratescheme", "PC01"), "id"),
                PcCalcRuleHelper.parsePcCalcLogicPageVo(expr).getLogicEnties().get(0).getRateSchemeId().longValue());
        assertEquals(id(inModel2("emr_bizmodel", "BM01"), "id"), id(inModel2("emr_artcheck", "CK09"), "businessmodel"));
    }
}
