/*
 * Checks EmrTemplateAddViewDimOp, which gives the templates of a business model a viewpoint quote
 * for a dimension, and checks that the op drops the cached template. viewdim.json supplies the
 * data for business model BM03. Template T03 is saved against BM03 through the designer's save
 * path before the op runs.
 */
package kd.epm.emr.business.template.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImplTest;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefResult;

import stubhost.Store;

public class EmrTemplateAddViewDimOpTest {

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/viewdim.json"));
    }

    @Test
    public void disabledDimensionBecomesViewpointOfTheTemplatesOfTheModel() {
        TemplateServiceImplTest.save(TemplateServiceImpl.getInstance(null), 9003L, "T03", "BM03");
        // Loads the template into the cache first, so the test can show that the op drops the
        // cached entry.
        TemplateCacheHelper.get(1L, 9003L);
        // Runs for model 1 and business model 403 with an empty parameter object.
        BizModelMuitlRefResult result = new EmrTemplateAddViewDimOp().execute(1L, 403L, new BizModelMuitlRefParam());
        assertTrue(result.isResult());
        // Use type "1" marks a viewpoint quote; dimension 106 gets exactly one, on member 6002.
        List<Map<String, Object>> views = Store.rows("emr_tplmemberquote").stream()
                .filter(q -> "1".equals(q.get("usetype")) && ((Number) q.get("dimension")).longValue() == 106L).collect(Collectors.toList());
        assertEquals(1, views.size());
        assertEquals(6002L, ((Number) views.get(0).get("member")).longValue());
        // the cached template was dropped: a load in the next request shows the Currency viewpoint
        ThreadCache.clear();
        // Member 6002 reads back here under its number CNY.
        IDataAreaSetting area = TemplateCacheHelper.get(1L, 9003L).getSheetManager().getAreaRanges().get(0);
        assertTrue(area.getAreaViewpointmembentry().stream().anyMatch(v -> "CNY".equals(v.getMember().getNumber())));
    }
}
