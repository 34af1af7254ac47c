/*
 * Checks that SpreadJsonHelper copies spread JSON into a sheet model. Lock flags of cells in the
 * named sheet's dataTable become the cells' lock state. A JSON array of row, column and formula
 * entries sets cell formulas.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtilTest;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;

public class SpreadJsonHelperTest {

    @Test
    public void lockedCellsAndFrontFormulasOfTheSpreadGoToTheSheetModel() {
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        // B2 locked, C2 unlocked, G9 (outside the 6x4 sheet) locked: the sheet grows to hold it
        String spread = "{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{\"1\":{\"1\":{\"style\":{\"locked\":true}},"
                + "\"2\":{\"style\":{\"locked\":false}}},\"8\":{\"6\":{\"style\":{\"locked\":true}}}}}}}}";
        // The dataTable keys are the row index, then the column index, and the assertions read
        // them back with getCell in that order.
        SpreadJsonHelper.syncSpreadCellToSm(spread, sm, "Sheet1");
        assertTrue(CellUserObjectHelper.isLock(sm.getSheet().getCell(1, 1)));
        assertFalse(CellUserObjectHelper.isLock(sm.getSheet().getCell(1, 2)));
        assertTrue(CellUserObjectHelper.isLock(sm.getSheet().getCell(8, 6)));

        // updateFormula returns true when it applied an entry; the entry r=2, c=2 lands on
        // getCell(2, 2).
        assertTrue(SpreadJsonHelper.updateFormula("[{\"r\":2,\"c\":2,\"f\":\"=B2*2\"}]", sm));
        assertEquals("=B2*2", sm.getSheet().getCell(2, 2).getFormula());
        // An empty string applies nothing and returns false.
        assertFalse(SpreadJsonHelper.updateFormula("", sm));
    }
}
