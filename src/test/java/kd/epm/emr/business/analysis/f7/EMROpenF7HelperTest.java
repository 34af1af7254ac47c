/*
 * Checks that the picker helper opens a member-selection form for a field, for a dimension or for
 * a dimension id. A form view that records each shown form in a list catches what would be
 * displayed. The test then reads the dimension, business model, multi-select and view ids from
 * each form's custom params. An id with no dimension in the data opens nothing.
 */
package kd.epm.emr.business.analysis.f7;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class EMROpenF7HelperTest {

    @Test
    public void pickersOpenOnTheFieldsDimensionAndViews() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        final List<FormShowParameter> shown = new ArrayList<>();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        // Overriding showForm records the parameter instead of displaying it, so each open call
        // adds at most one entry.
        plugin.setView(new RecordingFormView() {
            @Override
            public void showForm(FormShowParameter parameter) {
                shown.add(parameter);
            }
        });

        // Opens the picker through business model 404's field for dimension 101, with 1003
        // preselected at scope 10.
        EMROpenF7Helper.openDimensionByField(AdanalyticsModelHelper.getRelationFiled(1L, 404L, 101L), true,
                Collections.singletonMap(1003L, 10), plugin, "entity");
        EMROpenF7Helper.openDimension(1L, 404L, AdanalyticsModelHelper.getDimensionById(1L, 102L), false, null, plugin, "account");
        // Dimension 999 does not exist in model 1, so no form is shown. This is why exactly two
        // forms are recorded.
        EMROpenF7Helper.openDimensionByDimensionId(1L, 999L, true, null, plugin, "none");

        assertEquals(2, shown.size());
        FormShowParameter f7 = shown.get(0);
        // Joins the four custom params into one string; the entity picker carries view ids [201]
        // and the account picker [202].
        assertEquals("101 404 false [201]", f7.getCustomParam("dimensionId") + " " + f7.getCustomParam("bizModelId") + " "
                + f7.getCustomParam("multiSelect") + " " + f7.getCustomParam("viewIds"));
        FormShowParameter f8 = shown.get(1);
        assertEquals("102 404 true [202]", f8.getCustomParam("dimensionId") + " " + f8.getCustomParam("bizModelId") + " "
                + f8.getCustomParam("multiSelect") + " " + f8.getCustomParam("viewIds"));
    }
}
