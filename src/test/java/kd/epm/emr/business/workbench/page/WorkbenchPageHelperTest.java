/*
 * Checks how WorkbenchPageHelper and TemplateQueryHelper expand catalog selections of model 1 on
 * the catalog fixture. The selections are turned into sub-catalog ids, template ids and template
 * catalog names. The rel helper builds a report relation from an id and a type. In these calls,
 * type 2 entries expand as catalogs and type 1 entries stand for a single template.
 */
package kd.epm.emr.business.workbench.page;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.business.workbench.report.TemplateQueryHelper;
import stubhost.Store;

public class WorkbenchPageHelperTest {
    private static WorkbenchCatelogReportRelation rel(long id, String type) {
        WorkbenchCatelogReportRelation r = new WorkbenchCatelogReportRelation();
        r.setId(id);
        r.setType(type);
        return r;
    }

    @Test
    public void catalogsExpandToTheirSubcatalogsTemplates() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/workbench/catalogs.json"));
        // Catalog 852 expands to its sub-catalog 853 first and to itself last.
        assertEquals(Arrays.asList(853L, 852L), WorkbenchPageHelper.getReportTemplateCateIds(1L, Arrays.asList(852L)));
        // Duplicates are kept: 861 comes once from catalog 852 and once from the direct type 1
        // entry.
        assertEquals(Arrays.asList(861L, 862L, 863L, 861L),
                WorkbenchPageHelper.getReportTempalte(1L, Arrays.asList(rel(852L, "2"), rel(861L, "1"))));
        assertEquals(Arrays.asList("T11", "T1"),
                WorkbenchPageHelper.getReportTempalteCate(1L, Arrays.asList(rel(852L, "2"), rel(862L, "1"))));
        // the template query keeps only released templates of the catalog and its subcatalogs
        assertEquals(Arrays.asList(861L, 862L), TemplateQueryHelper.getCatalogQFilter(1L, 852L, true));
        assertEquals(Arrays.asList(862L), TemplateQueryHelper.getCatalogQFilter(1L, 853L, false));
    }
}
