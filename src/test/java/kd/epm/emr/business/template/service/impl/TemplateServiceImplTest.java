/*
 * Tests the save, load, delete and lookup paths of TemplateServiceImpl and offers two helpers that
 * other tests reuse: template() builds a base info record, and save() stores a template the way
 * the designer does. Loading through TemplateCacheHelper rebuilds viewpoint and page entries from
 * the stored quotes, because the stored sheet JSON holds neither.
 */
package kd.epm.emr.business.template.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.TemplateModelJSONUtilTest;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.business.template.model.TemplateSheet;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.ITemplateService;

import stubhost.Store;

public class TemplateServiceImplTest {
    /**
     * getInstance is called with null, and every test shares this one instance.
     */
    private final ITemplateService service = TemplateServiceImpl.getInstance(null);

    @Before
    public void load() {
        // Only model.json is loaded; each test creates its templates through save().
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    /**
     * Builds an info of model 1 and domain 301 with status "1", version 1 and one sheet, Sheet1;
     * the group equals the id and the catalog is the id minus 1000, so 9001 goes to catalog 8001.
     */
    public static EmrTemplateInfo template(long id, String number) {
        EmrTemplateInfo t = new EmrTemplateInfo();
        t.setId(id);
        t.setNumber(number);
        t.setName("Revenue " + number);
        t.setModelId(1L);
        t.setStatus("1");
        t.setVersionNumber(BigDecimal.ONE);
        t.setGroup(id);
        t.setTemplatecatalog(id - 1000L);
        t.setBusinessDomain(301L);
        t.addSingleTemplateSheet("Sheet1");
        return t;
    }

    /** Saves a template as the designer does: quotes from the sheet, pages and views stripped from the JSON. */
    public static ITemplateModel<EmrTemplateInfo> save(ITemplateService service, long id, String number) {
        return save(service, id, number, "BM01");
    }

    /**
     * The sample sheet's first area is set to bizModel before quotes are built, so the quotes name
     * that business model. buildMemberQuote runs before resetPageViewsBeforeSave because it reads
     * the viewpoint and page entries that call removes. restorePageViewsAfterSave puts them back,
     * so the returned model still shows them.
     */
    public static ITemplateModel<EmrTemplateInfo> save(ITemplateService service, long id, String number, String bizModel) {
        ITemplateModel<EmrTemplateInfo> model = new TemplateModel<>();
        model.setTemplateBaseInfo(template(id, number));
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        ((DataAreaSetting) sm.getAreaRanges().get(0)).setBizModelNum(bizModel);
        List<TemplateMemberQuote> quotes = service.buildMemberQuote(model, sm);
        Map<String, ?> pvs = TemplateProcessHelper.resetPageViewsBeforeSave(sm);
        model.setSheetManager(sm);
        service.saveTemplate(model.getTemplateBaseInfo(), quotes);
        TemplateProcessHelper.restorePageViewsAfterSave(sm, (Map) pvs);
        return model;
    }

    /**
     * Returns each quote of the template as "usetype:dimension:member" in a sorted set, so the
     * comparison does not depend on row order.
     */
    private static Set<String> quotes(long templateId) {
        Set<String> q = new TreeSet<>();
        for (Map<String, Object> r : Store.rows("emr_tplmemberquote")) {
            if (((Number) r.get("template")).longValue() == templateId) {
                q.add(r.get("usetype") + ":" + r.get("dimension") + ":" + r.get("member"));
            }
        }
        return q;
    }

    @Test
    public void saveWritesTemplateRowAndItsMemberQuotes() {
        save(service, 9001L, "T01");
        // This is the only template saved in the test, so the first row is T01.
        Map<String, Object> row = Store.rows("emr_templateentity").get(0);
        assertEquals("T01", row.get("number"));
        String data = (String) ((List<Map<String, Object>>) row.get("sheetentry")).get(0).get("sheetdata");
        // Parsing the stored sheet data shows the viewpoint and page entries were stripped before
        // the write.
        IDataAreaSetting stored = TemplateModelJSONUtil.parseSheetManager(data).getAreaRanges().get(0);
        assertTrue(stored.getAreaViewpointmembentry().isEmpty() && stored.getPagemembentry().isEmpty());
        // biz model, view Scenario=Actual, page Entity=G01, row Account=A01, column Period=M_M01
        assertEquals(new TreeSet<>(Arrays.asList("8:0:0", "1:105:5002", "2:101:1002", "3:102:2002", "4:103:3003")), quotes(9001L));
    }

    @Test
    public void saveRefusesQuoteOfMemberOutsideItsView() {
        // Member 3003 belongs to the Period dimension 103, not to dimension 102 it is quoted under
        // here, so the save rejects it.
        TemplateMemberQuote bad = new TemplateMemberQuote(1L, 9001L, 401L, 102L, 3003L, "1", "3", "10", 202L, 0, "area1", 0L, 0L, null);
        try {
            service.saveTemplate(template(9001L, "T01"), Collections.singletonList(bad));
            fail();
        } catch (KDBizException e) {
            assertEquals("成员“3003”不存在。", e.getMessage());
        }
        // The check runs before any write, so no template row is stored.
        assertTrue(Store.rows("emr_templateentity").isEmpty());
    }

    @Test
    public void loadRebuildsViewpointAndPageEntriesFromQuotes() {
        save(service, 9001L, "T01");
        save(service, 9002L, "T02");
        // TemplateCacheHelper loads 9001 and fills in viewpoint Actual and page Entity=G01 from
        // its quotes.
        IDataAreaSetting area = TemplateCacheHelper.get(1L, 9001L).getSheetManager().getAreaRanges().get(0);
        assertEquals("Actual", area.getAreaViewpointmembentry().get(0).getMember().getNumber());
        assertEquals("Entity", area.getPagemembentry().get(0).getDimension().getNumber());
        assertEquals("G01", area.getPagemembentry().get(0).getMembers().get(0).getNumber());
        // batchGet returns the models keyed by template id, each with the same rebuilt entries.
        Map<Long, ITemplateModel> all = TemplateCacheHelper.batchGet(1L, new HashSet<>(Arrays.asList(9001L, 9002L)));
        assertEquals("T02", all.get(9002L).getTemplateBaseInfo().getNumber());
        assertEquals("Actual", ((ITemplateModel<?>) all.get(9002L)).getSheetManager().getAreaRanges().get(0)
                .getAreaViewpointmembentry().get(0).getMember().getNumber());
    }

    @Test
    public void deleteRemovesTemplatesWithQuotesAndPurgeDropsOrphans() {
        save(service, 9001L, "T01");
        save(service, 9002L, "T02");
        // Deleting 9001 removes both its row and its quotes.
        service.deleteTemplate(EmrTemplateInfo.class, Collections.singletonList(9001L));
        assertEquals(1, Store.rows("emr_templateentity").size());
        assertTrue(quotes(9001L).isEmpty());
        // Removing the 9002 row directly leaves its quotes without a template; clearInvalidQuotes
        // for model 1 drops them and keeps the quotes of 9003.
        Store.remove("emr_templateentity", 9002L);
        save(service, 9003L, "T03");
        service.clearInvalidQuotes(1L);
        assertTrue(quotes(9002L).isEmpty());
        assertEquals(5, quotes(9003L).size());
    }

    @Test
    public void lookupsReadSavedTemplates() {
        save(service, 9001L, "T01");
        save(service, 9002L, "T02");
        List<Long> ids = Arrays.asList(9001L, 9002L);
        // getSimpleTemplateInfo reads base fields such as the number and the model id.
        EmrTemplateInfo simple = service.getSimpleTemplateInfo(EmrTemplateInfo.class, 9001L);
        assertEquals("T01", simple.getNumber());
        assertEquals(1L, simple.getModelId());
        // set and read back under the same key on an info not bound to a record
        EmrTemplateInfo info = template(9003L, "T03");
        info.setModifyTime(new java.util.Date(0L));
        assertEquals(new java.util.Date(0L), info.getModifyTime());
        // The loaded sheet data comes back compressed, marked by the #gzip# prefix.
        assertTrue(service.getTemplateInfo(EmrTemplateInfo.class, 9002L, false).getData().startsWith("#gzip#"));
        // Each tuple holds the number, then the name, keyed by template id.
        Map<Long, Tuple<String, String>> names = service.getTemplateNumberName("emr_templateentity", ids);
        assertEquals("Revenue T02", names.get(9002L).item2);
        assertEquals(2, service.queryTemplateDyns("emr_templateentity", ids, new ArrayList<>(Arrays.asList("number"))).size());
        // Only the listed sheet entry fields are read, and the sheets are grouped by template id.
        Map<Long, List<TemplateSheet>> sheets = service.getTemplateSheet("emr_templateentity", ids,
                Arrays.asList("sheetentry.sheetname", "sheetentry.sheetdata"));
        assertEquals("Sheet1", sheets.get(9001L).get(0).getSheetName());
    }

    @Test
    public void forcedSheetReloadReplacesTheLoadedSheets() {
        save(service, 9001L, "T01");
        // The info returned with false already carries its one sheet.
        EmrTemplateInfo info = service.getTemplateInfo(EmrTemplateInfo.class, 9001L, false);
        assertEquals(1, info.getTemplateSheet().size());
        // Passing true forces a reload, and the loaded sheets are replaced rather than added to,
        // so the count stays 1.
        info.loadTemplateSheet(true);
        assertEquals(1, info.getTemplateSheet().size());
        assertEquals("Sheet1", info.getTemplateSheet().get(0).getSheetName());
    }
}
