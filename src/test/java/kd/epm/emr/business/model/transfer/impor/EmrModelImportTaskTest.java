/*
 * Imports model 1 into model 2 and checks that every row is copied with a new id. Each id
 * reference in the copies is rewritten to point at the matching copy instead of model 1's row.
 * This includes ids held in text, such as a field list and the JSON of a template sheet. ofModel2
 * and one only see rows whose model is 2, so each assertion compares ids among the copies. The
 * last check confirms model 1 still has its seven entity members.
 */
package kd.epm.emr.business.model.transfer.impor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Store;

public class EmrModelImportTaskTest {
    @SuppressWarnings("unchecked")
    @Test
    public void anExportedModelIsCopiedWithItsIdsRemapped() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/transfer.json"));
        Map<String, Object> params = new HashMap<>();
        params.put("srcModelId", 1L);
        params.put("tarModelId", 2L);
        // The source and target models are passed by id under srcModelId and tarModelId.
        new EmrModelImportTask().execute(RequestContext.get(), params);

        Map<String, Object> e01 = one("emr_memberofentity", "E01");
        Map<String, Object> g01 = one("emr_memberofentity", "G01");
        Map<String, Object> entityDim = one("emr_dimension", "Entity");
        // E01's parent and dimension must be the copied G01 and Entity rows, not the originals in
        // model 1.
        assertEquals(g01.get("id"), e01.get("parent"));
        assertEquals(entityDim.get("id"), e01.get("dimension"));
        Map<String, Object> template = one("emr_templateentity", "T01");
        assertEquals(one("emr_businessdomain", "D01").get("id"), template.get("businessdomain"));
        // Only the first quote of model 2 is checked; its template, business model and member must
        // all be copies.
        Map<String, Object> quote = ofModel2("emr_tplmemberquote").get(0);
        assertEquals(template.get("id"), quote.get("template"));
        assertEquals(one("emr_bizmodel", "BM01").get("id"), quote.get("bizmodel"));
        assertEquals(e01.get("id"), quote.get("member"));
        assertEquals(2, ofModel2("emr_bizmodel").size());
        // BM02's unique-check field list names the copied Entity dimension
        assertEquals(String.valueOf(entityDim.get("id")), one("emr_bizmodel", "BM02").get("uniquecheck"));
        // the property value id inside the sheet JSON points at the copied value
        String sheetData = (String) ((List<Map<String, Object>>) template.get("sheetentry")).get(0).get("sheetdata");
        // Matching the id followed by a comma shows the whole id was replaced, not just a prefix
        // of a longer number.
        assertTrue(sheetData.contains("\"pvid\":" + one("emr_propertydefinedvalue", "North").get("id") + ","));
        // the rule's assigned template and the data-scheme control point at the copies
        Object rule = one("emr_rule_entity", "R01").get("id");
        // The assignment is found through the copied rule's id, so the lookup only succeeds if
        // that reference was rewritten.
        Map<String, Object> assigned = Store.rows("emr_rule_assigntemplate").stream().filter(r -> rule.equals(r.get("rule"))).findFirst().get();
        assertEquals(template.get("id"), assigned.get("template"));
        Map<String, Object> control = one("emr_dataschemecontrol", "DC01");
        assertEquals(one("emr_bizmodel", "BM02").get("id"), control.get("bizmodel"));
        // controldimfield is a list of sub-entries; the first one's fbasedataid must be the copied
        // remark field.
        assertEquals(one("emr_relationmodelentity", "remark").get("id"), ((List<Map<String, Object>>) control.get("controldimfield")).get(0).get("fbasedataid"));
        // the source model is untouched
        assertEquals(7, Store.rows("emr_memberofentity").stream().filter(r -> ((Number) r.get("model")).longValue() == 1L).count());
    }

    /**
     * Compares through longValue because the stored model id may be any Number type.
     */
    private static List<Map<String, Object>> ofModel2(String entity) {
        return Store.rows(entity).stream().filter(r -> ((Number) r.get("model")).longValue() == 2L).collect(Collectors.toList());
    }

    /**
     * Numbers repeat across models, hence the filter on model 2 first; findFirst().get() fails the
     * test when the copy is missing.
     */
    private static Map<String, Object> one(String entity, String number) {
        return ofModel2(entity).stream().filter(r -> number.equals(r.get("number"))).findFirst().get();
    }
}
