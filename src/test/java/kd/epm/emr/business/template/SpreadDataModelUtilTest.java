package kd.epm.emr.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;

public class SpreadDataModelUtilTest {

    @Test
    public void rowAndColumnEditsMoveTheSheetCells() {
        ISheetManager sm = TemplateModelJSONUtilTest.sheetManager();
        SpreadDataModelUtil.adjustSheet(new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, Collections.singletonList(1)), sm);
        assertNull(sm.getSheet().getCell(1, 3).getValue());
        assertEquals(Boolean.TRUE, sm.getSheet().getCell(2, 3).getValue());
        SpreadDataModelUtil.adjustSheet(new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, Collections.singletonList(2)), sm);
        assertEquals(Boolean.TRUE, sm.getSheet().getCell(2, 2).getValue());
        assertEquals(3, sm.getSheet().getMaxColumnCount());
    }
}
