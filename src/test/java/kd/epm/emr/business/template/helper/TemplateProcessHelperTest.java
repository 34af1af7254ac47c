/*
 * Exercises TemplateProcessHelper on template records: copying templates together with their
 * member quotes, moving templates between catalogs, mapping templates to business models, and
 * opening the template picker. Each test starts from model.json and templates.json with Store,
 * ThreadCache and the host's recorded calls reset. Ids such as template 9001 and catalog 8002 come
 * from those files.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class TemplateProcessHelperTest {

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        // Host records each form the code asks to show; clearing the records makes
        // records().get(0) the call made by the current test.
        Host.clearRecords();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    @Test
    public void copyClonesTemplatesWithQuotesUnderFreeNumbers() {
        DynamicObject t01 = BusinessDataServiceHelper.loadSingle(9001L, "emr_templateentity");
        // The LinkedHashSet keeps the sources in a fixed order, and one source gives exactly one
        // copy.
        List<DynamicObject> copies = TemplateProcessHelper.copyTemplate(1L, new LinkedHashSet<>(Collections.singletonList(t01)));
        assertEquals(1, copies.size());
        // The copy's number and name are the source's with "copy" appended.
        assertEquals("T01copy", copies.get(0).getString("number"));
        long copyId = copies.get(0).getLong("id");
        assertEquals("Revenue T01copy", Store.row("emr_templateentity", copyId).get("name").toString());
        // All five quotes of the source are repeated under the new template id.
        assertEquals(5, Store.rows("emr_tplmemberquote").stream().filter(q -> ((Number) q.get("template")).longValue() == copyId).count());
        // a second copy of the same source takes the next free number
        assertEquals("T01copy1", TemplateProcessHelper.copyTemplate(1L, Collections.singleton(t01)).get(0).getString("number"));
    }

    @Test
    public void moveAndBizModelLookups() {
        // Puts 9001 into the template cache before it is moved; the catalog is then checked on the
        // Store row.
        TemplateCacheHelper.get(1L, 9001L);
        // moveReportTemplate returns the ids it moved and sets templatecatalog on each of their
        // rows.
        assertEquals(Collections.singleton(9001L), TemplateProcessHelper.moveReportTemplate(1L, Collections.singletonList(9001L), 8002L));
        assertEquals(8002L, ((Number) Store.row("emr_templateentity", 9001L).get("templatecatalog")).longValue());

        // The map is keyed by template id; template 9002 maps to the name "Report data".
        Map<Long, String> names = TemplateProcessHelper.getTemplateBizModels(1L, true);
        assertEquals("Report data", names.get(9002L));
        // Only the templates passed in appear as keys, each mapped to its business model ids, here
        // including 401.
        Map<Long, Set<Long>> ids = TemplateProcessHelper.getTemplateBizModelIdsMap(1L, new HashSet<>(Arrays.asList(9001L)));
        assertEquals(Collections.singleton(9001L), ids.keySet());
        assertTrue(ids.get(9001L).contains(401L));
    }

    @Test
    public void pickerListsTemplatesOfPermittedGroups() {
        RecordingFormView view = new RecordingFormView("emr_report", "page1");
        // The list filter the picker gets is read back as text from the recorded show call.
        TemplateProcessHelper.showFormTemplateSelect(view, 1L, null, DataPermTypeEnum.READ_WRITE, null, null, true);
        String shown = Host.records().get(0).toString();
        assertTrue(shown, shown.contains("formId=emr_template_treelist"));
        // The filter keeps groups numbered C02, C01 and root and the template groups 9001 and
        // 9002.
        assertTrue(shown, shown.contains("number in [C02, C01, root]") && shown.contains("group in [9001, 9002]"));
    }
}
