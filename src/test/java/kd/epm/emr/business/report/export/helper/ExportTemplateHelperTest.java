/*
 * Drives ExportTemplateHelper through a plug-in bound to a recording view. A scheme VO fills the
 * template entry, a template selection replaces its rows, and page members picked for the selected
 * row are written back. getExportTemplateList then rebuilds the templates from the entry. Each row
 * carries the group id, catalog, template number and a readable filter-member text, and the
 * members themselves can still be read back afterwards.
 */
package kd.epm.emr.business.report.export.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;
import stubhost.op.RecordingFormView;

/** The export-scheme form's template entry, filled and read back as its plug-in does. */
public class ExportTemplateHelperTest {

    /**
     * The view is built with the export-scheme form id and supplies the model whose entry rows the
     * asserts read.
     */
    private final RecordingFormView view = new RecordingFormView("emr_export_scheme", "es-page");
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() { };

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        // The helper reaches the view only through the plug-in, so the view must be attached
        // before each test.
        plugin.setView(view);
    }

    @Test
    public void loadSelectAndPickPageMembers() {
        ReportExportParamVO vo = ExportSchemeHelperTest.param();
        // The one template gets two Entity members so its row shows a filter text.
        vo.getExportTemplateList().get(0).setPageDimensionEntries(Collections.singletonList(ExportSchemeHelperTest.entry(101L, "Entity",
                new EmrDefaultDimMember(1003L, "Company 01", "E01", 10), new EmrDefaultDimMember(1004L, "Company 02", "E02", 10))));
        ExportTemplateHelper.loadExportTemplateByParamVO(plugin, vo);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ExportTemplateHelper.SCHEMEENTRYENTITY);
        assertEquals(1, rows.size());
        assertEquals(951L, rows.get(0).getLong("tempgroupid"));
        assertEquals("Finance", rows.get(0).getString("tempcatalog"));
        // The text is the dimension name, a full-width colon, the member names joined by commas,
        // and a closing full-width semicolon.
        assertEquals("Entity：Company 01,Company 02；", rows.get(0).getString("filtermember"));

        // templates picked in the selector replace the entry; the group's cached members stay with it
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(913L));
        picked.add(new ListSelectedRow(911L));
        ExportTemplateHelper.selectTemplateCallBack(plugin, 1L, picked);
        // Rows follow the pick order, 913 then 911, not id order.
        assertEquals(Arrays.asList("T13", "T11"), Arrays.asList(rows.get(0).getString("tempnumber"), rows.get(1).getString("tempnumber")));
        // T13 was not in the entry before, so it has no members yet.
        assertNull(rows.get(0).get("filtermember"));
        assertEquals("Entity：Company 01,Company 02；", rows.get(1).getString("filtermember"));

        // page members chosen for the selected row (T13) come back serialized; no selected row is refused
        List<IPageDimensionEntry> year = Collections.singletonList(ExportSchemeHelperTest.entry(104L, "Year", new EmrDefaultDimMember(4002L, "2024", "FY2024", 10)));
        try {
            // With no entry grid on the view there is no selected row, and the helper throws
            // instead of choosing one.
            ExportTemplateHelper.callBackPageMember(plugin, ObjectSerialUtil.toByteSerialized(year), 1L);
            fail();
        } catch (KDBizException e) {
            assertEquals("not find selected row", e.getMessage());
        }
        EntryGrid grid = new EntryGrid();
        // Selecting row 0 targets T13, the row that had no members.
        grid.setSelectRows(0);
        view.addControl(ExportTemplateHelper.SCHEMEENTRYENTITY, grid);
        ExportTemplateHelper.callBackPageMember(plugin, ObjectSerialUtil.toByteSerialized(year), 1L);
        // The serialized Year list becomes the row's filter text.
        assertEquals("Year：2024；", rows.get(0).getString("filtermember"));

        List<ExportTemplateVO> back = ExportTemplateHelper.getExportTemplateList(plugin);
        // T13 belongs to group 952, not the 951 of the loaded scheme, so the group comes from the
        // picked template.
        assertEquals(952L, back.get(0).getTemplateGroupId());
        assertEquals("FY2024", back.get(0).getPageDimensionEntries().get(0).getMembers().get(0).getNumber());
        // T11 still carries both Entity members that were cached with it.
        assertEquals(2, back.get(1).getPageDimensionEntries().get(0).getMembers().size());
    }
}
