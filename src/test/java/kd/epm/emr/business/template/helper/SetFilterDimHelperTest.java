/*
 * Follows the excluded-dimensions dialog through SetFilterDimHelper from opening to reloading. The
 * dims chosen in the close callback go into the page cache, dims no longer in range are dropped,
 * and the rest are written into a template model that is then saved. A fresh page cache is then
 * filled from the template cache, so the saved choice must come back. MapPageCache holds the page
 * cache state between the steps.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImplTest;

import stubhost.Store;
import stubhost.op.MapPageCache;

public class SetFilterDimHelperTest {

    /** The designer's "excluded dimensions" dialog: chosen dims kept in the page cache, saved with the template. */
    @Test
    public void chosenDimsInRangeAreSavedWithTheTemplate() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        SetFilterDimHelper helper = SetFilterDimHelper.getInstance();
        MapPageCache cache = new MapPageCache();
        List<Map<String, String>> rangeDims = Collections.singletonList(Collections.singletonMap("number", "Year"));
        // Before any choice, the dialog receives an empty string as its filter dims parameter.
        FormShowParameter dialog = helper.getSetFilterDimFormShowParameter(rangeDims, cache, new AbstractFormPlugin() { });
        assertEquals("epbs_tplsetfilterdim", dialog.getFormId());
        assertEquals("", dialog.getCustomParam(SetFilterDimHelper.FILTERDIMS_KEY));

        // The close callback stores the dialog's returned JSON array, Year and Currency, in the
        // cache.
        helper.setFilterDimCallBack(new ClosedCallBackEvent(dialog, SetFilterDimHelper.CALLBACK_SET_FILTER_DIM, "[\"Year\",\"Currency\"]"), cache);
        // Currency left the range (e.g. its area was deleted)
        helper.removeSetFilterDimsCache(Arrays.asList("Year", "Entity"), cache);
        ITemplateModel<EmrTemplateInfo> model = new TemplateModel<>();
        model.setTemplateBaseInfo(TemplateServiceImplTest.template(9001L, "T01"));
        helper.fillBack2TemplateModelFilterDims(model, cache);
        // Saving stores the template, so TemplateCacheHelper can read it back by model 1 and id
        // 9001.
        TemplateServiceImpl.getInstance(null).saveTemplate(model.getTemplateBaseInfo(), Collections.emptyList());

        MapPageCache reopened = new MapPageCache();
        helper.loadFilterDimsCache(TemplateCacheHelper.get(1L, 9001L), reopened);
        assertEquals(Collections.singletonList("Year"), helper.getFilterDimsByCache(reopened));
        // An empty range drops every chosen dim and leaves the cache key null.
        helper.removeSetFilterDimsCache(Collections.<String>emptyList(), reopened);
        assertNull(reopened.get(SetFilterDimHelper.CACHE_SET_FILTER_DIM));
    }
}
