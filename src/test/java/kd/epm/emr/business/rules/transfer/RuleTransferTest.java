/*
 * Rules, rule tasks, share factors and share rules are each exported to a package string, removed
 * from the store and imported back with a new id. Each test exports first, so the package carries
 * the rows as they stood before removal. The first import attempt always runs while the row still
 * exists, so the number clash is refused. The second attempt runs after `Store.remove` and must
 * succeed. The sub-task test also copies model 1 into model 2, so that imported references have to
 * be resolved against the other model's rows.
 */
package kd.epm.emr.business.rules.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.rules.transfer.exports.RuleExportService;
import kd.epm.emr.business.rules.transfer.exports.RuleTaskExportService;
import kd.epm.emr.business.rules.transfer.exports.ShareFactorExportService;
import kd.epm.emr.business.rules.transfer.exports.ShareRuleExportService;
import kd.epm.emr.business.rules.transfer.imports.RuleImportService;
import kd.epm.emr.business.rules.transfer.imports.RuleTaskImportService;
import kd.epm.emr.business.rules.transfer.imports.ShareFactorImportService;
import kd.epm.emr.business.rules.transfer.imports.ShareRuleImportResult;
import kd.epm.emr.business.rules.transfer.imports.ShareRuleImportService;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.model.transfer.ShareFactorImportResult;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.util.GZIPUtils;
import stubhost.Store;

/** Rule, rule-task, share-factor and share-rule packages: exported, removed from the model, imported back under new ids. */
public class RuleTransferTest {
    /**
     * Every test starts from a cleared store plus the shared model and the rule-task flow
     * fixtures, so rows removed or added by one test never leak into another.
     */
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
    }

    /**
     * Returns the first row of the entity whose number matches, or null. It ignores the model, so
     * it is only safe while one model holds that number.
     */
    private static Map<String, Object> byNumber(String entity, String number) {
        return Store.rows(entity).stream().filter(r -> number.equals(r.get("number"))).findFirst().orElse(null);
    }

    @Test
    public void exportsAndImportsRules() {
        // The package is built while rules 901 and 902 are still stored; it stays valid after they
        // are removed below.
        String pkg = new RuleExportService().export(new HashSet<>(Arrays.asList(901L, 902L)));
        try {
            // With `IMPORTTYPE_NEW` an existing number is a hard refusal, and the exception
            // message has to name the clashing number, R01.
            new RuleImportService().importRules(pkg, 1L, 301L, "951", ImportEnum.IMPORTTYPE_NEW);
            fail("imported a number that exists");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("R01"));
        }
        // Both rules must be gone before the import; leaving either one would make the
        // `IMPORTTYPE_NEW` import throw again.
        Store.remove("emr_rule_entity", 901L);
        Store.remove("emr_rule_entity", 902L);
        // `importRules` returns how many rules it wrote: two rules were exported and two come
        // back.
        assertEquals(2, new RuleImportService().importRules(pkg, 1L, 301L, "951", ImportEnum.IMPORTTYPE_NEW));
        Map<String, Object> r01 = byNumber("emr_rule_entity", "R01");
        // The imported rule gets a fresh id instead of reusing 901, even though 901 is now free.
        assertNotEquals(901L, ((Number) r01.get("id")).longValue());
        // The category comes from the `"951"` argument of `importRules`, stored as a number.
        assertEquals(951L, ((Number) r01.get("rulecategory")).longValue());
        List<Map<String, Object>> segments = (List<Map<String, Object>>) r01.get("entryentity");
        // imported logics come in saved, not submitted
        assertEquals("var x = 1 + 1;", segments.get(0).get("segment_jsexpr"));
        assertEquals("0", segments.get(0).get("segment_status"));

        // The package is unzipped, one name is edited and the result is zipped again, so its
        // contents no longer match what the export produced.
        String tampered = GZIPUtils.zipAndBase64(GZIPUtils.unZipAndBase64(pkg).replace("Rule one", "Rule 1"));
        try {
            // The edited package is refused even in the add-and-update mode, where R01 now exists.
            // The content check therefore runs before the number handling, and its message must
            // mention the checksum in either language.
            new RuleImportService().importRules(tampered, 1L, 301L, "951", ImportEnum.IMPORTTYPE_ADDANDUPADTA);
            fail("imported a changed file");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("checksum") || e.getMessage().contains("校验"));
        }
    }

    @Test
    public void exportsAndImportsRuleTasks() {
        // Task export takes the task ids plus the model id, here task 801 of model 1.
        String pkg = new RuleTaskExportService().export(Collections.singleton(801L), 1L);
        Store.remove("emr_rule_task_entity", 801L);
        assertEquals(1, new RuleTaskImportService().importTasks(pkg, 1L, 301L, ImportEnum.IMPORTTYPE_NEW));
        Map<String, Object> t01 = byNumber("emr_rule_task_entity", "T01");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) t01.get("ruleentry");
        // Node rows come back in the exported order; any reordering during import would fail this
        // list comparison.
        assertEquals(Arrays.asList("A", "5", "1", "2", "6", "Z"), nodes.stream().map(n -> n.get("nodetype")).collect(Collectors.toList()));
        // Importing into the same model 1 leaves the referenced ids 901 and 951 as they were
        // exported.
        assertEquals(Arrays.asList(901L, 951L), ((List<Map<String, Object>>) t01.get("basedataref")).stream()
                .map(r -> ((Number) r.get("refid")).longValue()).collect(Collectors.toList()));
    }

    @Test
    public void importedSubTaskRefersToTheTargetModelsDimensionAndMember() {
        // Model 1 is copied into model 2, so model 2 gets its own domain, dimension and member
        // rows under new ids, which the task import must find.
        new ModelImportHandler<>(new EmrModelImportContext(2L)).importFrom(new ModelExportHandler<>(new EmrModelExportContext(1L)));
        // Task T05 of model 1 holds one sub-task node whose property points at dimension 101 and
        // member 1002, plus base-data references to the same two ids.
        Store.load("{\"entities\": {\"emr_rule_task_entity\": [{\"id\": 805, \"model\": 1, \"domain\": 301, \"number\": \"T05\", \"name\": \"Sub\","
                + " \"status\": \"1\", \"flowstyle\": \"{}\", \"ruleentry\": [{\"id\": 8051, \"nodetype\": \"4\", \"nodenumber\": \"sub\", \"nodename\": \"Sub\","
                + " \"nodedetail\": [{\"id\": 80511, \"nodemetadata\": \"emr_rule_task_entity\","
                + " \"property\": \"{\\\"@type\\\":\\\"subTask\\\",\\\"taskId\\\":801,\\\"subTaskParamList\\\":[{\\\"dimId\\\":101,\\\"mid\\\":{\\\"1002\\\":10}}]}\"}]}],"
                + " \"basedataref\": [{\"id\": 80501, \"reftype\": \"dimension\", \"refid\": 101}, {\"id\": 80502, \"reftype\": \"member\", \"refid\": 1002}]}]}}");
        // The export reads from model 1. The import below targets model 2 and the model-2 domain
        // numbered D01.
        String pkg = new RuleTaskExportService().export(Collections.singleton(805L), 1L);
        assertEquals(1, new RuleTaskImportService().importTasks(pkg, 2L, model2Id("emr_businessdomain", "D01"), ImportEnum.IMPORTTYPE_NEW));
        // Both references must now carry the ids of model 2's Entity dimension and G01 member, not
        // 101 and 1002 from model 1.
        assertEquals(Arrays.asList(model2Id("emr_dimension", "Entity"), model2Id("emr_memberofentity", "G01")),
                ((List<Map<String, Object>>) model2Row("emr_rule_task_entity", "T05").get("basedataref")).stream()
                        .map(r -> ((Number) r.get("refid")).longValue()).collect(Collectors.toList()));
    }

    private static Map<String, Object> model2Row(String entity, String number) {
        // `Long.valueOf(2L).equals` matches only a Long model value, so an Integer 2 would not
        // match. `get()` throws when no row exists, which fails the test.
        return Store.rows(entity).stream().filter(r -> Long.valueOf(2L).equals(r.get("model")) && number.equals(r.get("number"))).findFirst().get();
    }

    private static long model2Id(String entity, String number) {
        return ((Number) model2Row(entity, number).get("id")).longValue();
    }

    @Test
    public void exportsAndImportsShareFactors() {
        // Adds share factor 532, whose number is F02.
        Store.load(Paths.get("src/test/resources/importexport/factor.json"));
        ShareFactorExportService export = new ShareFactorExportService();
        // The export file name begins with the factor number and an underscore.
        assertTrue(export.getExportFileName(Collections.singleton(532L)).startsWith("F02_"));
        String pkg = export.export(Collections.singleton(532L));
        // A clash is reported through the result's fail count rather than thrown, unlike rule
        // import.
        ShareFactorImportResult refused = new ShareFactorImportService().importFactors(pkg, 1L, 301L);
        assertEquals(1, refused.getFailCount());
        Store.remove("emr_sharefactor_entity", 532L);
        // Once 532 is removed, the same package counts one success.
        assertEquals(1, new ShareFactorImportService().importFactors(pkg, 1L, 301L).getSuccessCount());
        Map<String, Object> f02 = byNumber("emr_sharefactor_entity", "F02");
        assertNotEquals(532L, ((Number) f02.get("id")).longValue());
        // The imported factor keeps business model 402, keeps its factor text referring to E02,
        // and keeps its single dimension-field row.
        assertEquals(402L, ((Number) f02.get("bizmodel")).longValue());
        assertTrue((String) f02.get("factor"), ((String) f02.get("factor")).contains("E02"));
        assertEquals(1, ((List<?>) f02.get("emr_sharefactor_dimfield")).size());
    }

    @Test
    public void exportsAndImportsShareRules() {
        // This is a minimal share-rule logic: business model 401 on both the origin and target
        // side, one field 501, and every condition and storage list empty.
        String logic = "{\"logicName\":\"l1\",\"executeCondValue\":[],\"shareRuleOriginPageVo\":{\"bizModelId\":401,\"fieldIdList\":[501],"
                + "\"shareRuleDataRangeVoList\":[],\"refConditionValue\":[],\"reverStorageValue\":[]},\"shareRuleFactorPageVO\":{\"shareRuleFactorFieldPageVoList\":[]},"
                + "\"shareRuleTargetPageVo\":{\"bizModelId\":401,\"shareRuleStoragePageVoList\":[],\"noHitFactorStoragePageVoList\":[]}}";
        String expr = RuleHelper.zipObject(com.alibaba.fastjson.JSON.parseObject(logic));
        // Share rule 907, numbered S01 with rule type 6, stores the same compressed logic as both
        // its saved and its committed expression.
        Store.load("{\"entities\": {\"emr_rule_entity\": [{\"id\": 907, \"model\": 1, \"domain\": 301, \"number\": \"S01\", \"name\": \"Share\", \"ruletype\": \"6\","
                + " \"status\": \"1\", \"rulecategory\": 951, \"entryentity\": [{\"id\": 9071, \"segment_name\": \"l1\", \"segment_status\": \"1\", \"segment_isenable\": \"1\","
                + " \"segment_expression\": \"" + expr + "\", \"segment_commitexpression\": \"" + expr + "\"}]}]}}");
        String pkg = new ShareRuleExportService().export(Collections.singleton(907L));
        // Share-rule import collects refusals in `getFailedMessages` instead of throwing, and the
        // first message names S01.
        assertTrue(new ShareRuleImportService().importRules(pkg, 1L, 301L, "951", ImportEnum.IMPORTTYPE_NEW).getFailedMessages().get(0).contains("S01"));
        Store.remove("emr_rule_entity", 907L);
        ShareRuleImportResult result = new ShareRuleImportService().importRules(pkg, 1L, 301L, "951", ImportEnum.IMPORTTYPE_NEW);
        // A new number counts as an add, not an update.
        assertEquals(1, result.getAddCount());
        Map<String, Object> s01 = byNumber("emr_rule_entity", "S01");
        String stored = (String) ((List<Map<String, Object>>) s01.get("entryentity")).get(0).get("segment_expression");
        // The field id 501 survives because the import stays within model 1.
        assertTrue(GZIPUtils.unZipAndBase64(stored).contains("\"fieldIdList\":[501]"));
    }
}
