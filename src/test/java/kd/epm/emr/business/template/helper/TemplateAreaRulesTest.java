/*
 * Covers TemplateProcessHelper's rules for drawing areas. Range text must run from the top-left
 * corner to the bottom-right one. An area that shares rows with a row-floating area is refused
 * with a message. Only dimension fields may be dragged to the page dimension. The area checks use
 * the sample sheet from TemplateModelJSONUtilTest, while the page check reads model.json.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtilTest;

import stubhost.Store;

/** The designer's checks before an area is drawn or floated. */
public class TemplateAreaRulesTest {

    @Test
    public void areasMayNotCrossAFloatingArea() {
        assertTrue(TemplateProcessHelper.validateArea("B2:C3"));
        // With the corners reversed the range is invalid.
        assertFalse(TemplateProcessHelper.validateArea("C3:B2"));
        // checkRowColOverlapOnAreaRanges returns null when no two ranges share a row or column;
        // B2:C3 and E3:F4 both hold row 3, so it reports ROW.
        assertNull(TemplateProcessHelper.checkRowColOverlapOnAreaRanges(Arrays.asList("B2:C3", "E5:F6")));
        assertEquals(TemplateProcessHelper.ROW, TemplateProcessHelper.checkRowColOverlapOnAreaRanges(Arrays.asList("B2:C3", "E3:F4")));

        // the sample's area B2:C3 with its Account row header set floating
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        // Marking the first row header's scope as floating is what makes the area count as
        // row-floating in the checks below.
        sm.getAreaRanges().get(0).getRowHeaders().get(0).getHeaderObjects().get(0).getScopeInfo().setFloat(true);
        assertEquals("已存在行浮动的数据区域，不允许横向再设置数据区域。",
                TemplateProcessHelper.checkCanNewArea("E3:F4", sm.getAreaRanges(), false));
        // B6:C7 lies in rows below B2:C3, so no message is returned and the area may be drawn.
        assertNull(TemplateProcessHelper.checkCanNewArea("B6:C7", sm.getAreaRanges(), false));
        // a row float needs a free column left of the area; a column float on top of it would float both ways
        assertEquals("编辑用途多维数据区域暂不支持行列同时浮动。",
                TemplateProcessHelper.checkCanSetFloat(false, sm.getAreaRanges().get(0), sm.getAreaRanges()));
    }

    @Test
    public void onlyDimensionFieldsGoToThePage() {
        // Clearing Store and ThreadCache before loading keeps data and cached lookups of other
        // tests out of this one.
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // BM02 is a relation model: its text field "remark" has no dimension
        assertEquals("非维度类型的字段不允许拖动到页面维。", TemplateProcessHelper.checkCanAdd2Page(1L, "BM02", "B2:C3", "remark", null));
        // A dimension field gives null, meaning the drag is allowed.
        assertNull(TemplateProcessHelper.checkCanAdd2Page(1L, "BM02", "B2:C3", "Entity", null));
    }
}
