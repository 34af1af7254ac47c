/*
 * Lets formula calculation read cell values straight from a sheet by A1-style address.
 */
package kd.epm.emr.business.spread.datacollect;

import java.util.regex.Pattern;

import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.formula.calculate.IExternalDataProvider;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.Point;

/**
 * sheet表格数据提供，用于计算过程中自动数据获取
 */
public class SheetDataProvider implements IExternalDataProvider {

    //单单元格坐标，如 A1
    private static final Pattern p = Pattern.compile("[A-Z]+\\d+");

    private ISheet sheet;

    public SheetDataProvider(ISheet sheet) {
        this.sheet = sheet;
    }

    /**
     * 根据key获取对应的值
     *
     * @param key 注意key是表格坐标格式A4、AB8
     * @return
     */
    @Override
    public Object get(String key) {
        if (this.sheet == null) {
            return null;
        }
        //单单元格公式
        if (isCorrectCellAxis(key)) {
            Point point = ExcelUtils.pos2Point(key);
            // An empty cell reads as 0, as does any key that is not a single-cell address; only a
            // missing sheet yields null.
            return this.sheet.getCell(point.y, point.x).getValue() == null ? 0 : this.sheet.getCell(point.y, point.x).getValue();
        }
        return 0;
    }

    @Override
    public boolean containsKey(String key) {
        return isCorrectCellAxis(key);
    }

    public static boolean isCorrectCellAxis(String axis) {
        return p.matcher(axis).matches();
    }

}
