/*
 * Tests SpreadDataModelUtil on the shared one-area sheet from TemplateModelJSONUtilTest. The first
 * test checks that row and column edits shift the sheet's cells. The second checks that pasted
 * ranges are written into cells, that cells outside the data area are listed, and that values of
 * the wrong type are refused. The paste test loads the model fixture after clearing the caches,
 * because values inside the data area are checked against the model.
 */
package kd.epm.emr.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;

import stubhost.Store;

public class SpreadDataModelUtilTest {

    @Test
    public void rowAndColumnEditsMoveTheSheetCells() {
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        // Inserting at row index 1 pushes D2's Boolean, at (1,3), down to D3, at (2,3), and leaves
        // D2 empty.
        SpreadDataModelUtil.adjustSheet(new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, Collections.singletonList(1)), sm);
        assertNull(sm.getSheet().getCell(1, 3).getValue());
        assertEquals(Boolean.TRUE, sm.getSheet().getCell(2, 3).getValue());
        // Deleting column index 2 moves the Boolean from (2,3) to (2,2), and the sheet shrinks
        // from 4 to 3 columns.
        SpreadDataModelUtil.adjustSheet(new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, Collections.singletonList(2)), sm);
        assertEquals(Boolean.TRUE, sm.getSheet().getCell(2, 2).getValue());
        assertEquals(3, sm.getSheet().getMaxColumnCount());
    }

    @Test
    public void pastedValuesGoToTheCellsAndWrongTypesAreReported() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        ReportContext ctx = new ReportContext(1L, 401L, 301L);
        // B2 is the area's A01/January cell: an amount in accounting form becomes its number
        assertEquals("", SpreadDataModelUtil.rangeValuesSync(1L, ctx, "[[\"(1,234.50)\", {\"r\":1,\"c\":1,\"rc\":1,\"cc\":1}]]", sm));
        assertEquals(0, new BigDecimal("-1234.5").compareTo((BigDecimal) sm.getSheet().getCell(1, 1).getValue()));
        // C5:D5 lie outside the area: values are trimmed and the changed cells listed
        assertEquals("C5->note;D5->5", SpreadDataModelUtil.rangeValuesSync(1L, ctx, "[[\" note \", 5, {\"r\":4,\"c\":2,\"rc\":1,\"cc\":2}]]", sm));
        // text into the number cell is refused with the cell's position, the cell keeps its value
        String msg = SpreadDataModelUtil.rangeValuesSync(1L, ctx, "[[\"x\", {\"r\":1,\"c\":1,\"rc\":1,\"cc\":1}]]", sm);
        assertTrue(msg, msg.startsWith("B2->数据区域单元格【B2】的录入值【x】数据类型错误"));
        assertEquals(0, new BigDecimal("-1234.5").compareTo((BigDecimal) sm.getSheet().getCell(1, 1).getValue()));
    }
}
