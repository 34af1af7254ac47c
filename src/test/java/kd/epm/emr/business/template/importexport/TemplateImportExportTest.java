/*
 * Round-trips templates through TemplateExportService and back through TemplateImportValidator and
 * TemplateImportService. Export writes files and returns a map keyed by file path. The validator
 * turns the file's bytes into a package checked against the target model, and doImport writes the
 * templates and their member quotes under a given catalog. Import refuses template numbers that
 * already exist, and validation refuses members the target model lacks.
 */
package kd.epm.emr.business.template.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportResult;
import kd.epm.emr.business.template.importexport.export.TemplateExportService;
import kd.epm.emr.business.template.importexport.impor.TemplateImportService;
import kd.epm.emr.business.template.importexport.impor.TemplateImportValidator;

import stubhost.Store;

public class TemplateImportExportTest {

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    /**
     * With merge set, all ids go into one file, otherwise into one file per id. The first file's
     * bytes are returned, which is the only file when merging or exporting a single id. The
     * progress callback does nothing.
     */
    private static byte[] export(boolean merge, Long... ids) throws Exception {
        Map<String, String> files = new TemplateExportService().export(Arrays.asList(ids), 1L, merge, p -> { });
        assertEquals(merge ? 1 : ids.length, files.size());
        return Files.readAllBytes(Paths.get(files.keySet().iterator().next()));
    }

    @Test
    public void exportedTemplatesAreValidatedAndImported() throws Exception {
        byte[] file = export(true, 9001L, 9002L);
        TemplateImportPackage pkg = new TemplateImportValidator().validate("t.json", file, 1L);
        try {
            // The exported templates still exist, so this first import fails on the duplicate
            // number T01.
            new TemplateImportService().doImport(pkg, 1L, 8001L);
            fail();
        } catch (KDBizException e) {
            assertEquals("导入的模板【T01】编码重复。", e.getMessage());
        }
        // Removing both source rows frees their numbers, so the same package imports on the second
        // try.
        Store.remove("emr_templateentity", 9001L);
        Store.remove("emr_templateentity", 9002L);
        TemplateImportResult result = new TemplateImportService().doImport(pkg, 1L, 8001L);
        assertTrue(result.success);
        assertEquals(2, result.successCount);
        Map<String, Object> t01 = Store.rows("emr_templateentity").stream().filter(r -> "T01".equals(r.get("number"))).findFirst().get();
        // The imported T01 lands in catalog 8001, the catalog passed to doImport.
        assertEquals(8001L, ((Number) t01.get("templatecatalog")).longValue());
        long id = ((Number) t01.get("id")).longValue();
        // the imported template reads back with its quotes: viewpoint Scenario=Actual on area1
        ThreadCache.clear();
        // The viewpoint is rebuilt from the imported quotes; five quotes were written for the new
        // id, the same count as the source has.
        ITemplateModel model = TemplateCacheHelper.get(1L, id);
        assertEquals("Actual", model.getSheetManager().getAreaRanges().get(0).getAreaViewpointmembentry().get(0).getMember().getNumber());
        assertEquals(5, Store.rows("emr_tplmemberquote").stream().filter(q -> ((Number) q.get("template")).longValue() == id).count());
    }

    @Test
    public void fileWithUnknownMemberIsRefused() throws Exception {
        byte[] file = export(false, 9001L);
        // another model: the same dimensions, but without the account A01 the template quotes
        load();
        // Row 2002 is the account A01 that the exported template quotes; without it the member is
        // missing from the target.
        Store.remove("emr_memberofaccount", 2002L);
        try {
            // Validation alone raises the error, naming the member, the business model and the
            // dimension.
            new TemplateImportValidator().validate("t.json", file, 1L);
            fail();
        } catch (KDBizException e) {
            assertEquals("导入模板的维度成员【A01】在目标体系的数据模型【BM01】维度【Account】下不存在。", e.getMessage());
        }
    }
}
