/*
 * Finds which float of a data area holds a given cell. getFloatInfo builds a QuickFloatBean for
 * each float on the chosen axis and returns the first whose float range, or float data range when
 * isFloatArea is false, contains the cell. getFloatCellInfo wraps that match in a FloatCellInfo,
 * and isInFloatArea tests a position against a float's offsets.
 */
package kd.epm.emr.business.template.helper;

import java.util.List;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.epbs.common.util.CollectionUtils;

//获取浮动区信息的辅助类
public class FloatInfoHelper {


    //参数,dsa,是指行还是列，行标，列标，是浮动区域还是浮动数据区
    public static IFloatInfo getFloatInfo(IDataAreaSetting dsa, boolean isRow, int row, int col, boolean isFloatArea) {

        List<IFloatInfo> floatInfos = dsa.getFloatInfos(isRow);
        if (CollectionUtils.isNotEmpty(floatInfos)) {
            for (IFloatInfo floatInfo : floatInfos) {
                QuickFloatBean quickFloatBean = new QuickFloatBean(dsa, floatInfo);
                if (isFloatArea && quickFloatBean.getFloatRange().checkIsInArea(row, col)
                        || !isFloatArea && quickFloatBean.getFloatDataRange().checkIsInArea(row, col)) {
                    return floatInfo;
                }
            }
        }
        return null;
    }
    public static FloatCellInfo getFloatCellInfo(IDataAreaSetting dsa, boolean isRow, int row, int col) {

        IFloatInfo floatInfo = getFloatInfo(dsa, isRow, row, col, true);
        if (floatInfo != null) {
            return new FloatCellInfo(row, col, dsa, floatInfo);
        }
        return null;
    }

    /**
     * Offsets are relative to start; e.g. in row mode with start 5 and offsets 2..4, r = 7 gives 2
     * and is inside, while r = 10 gives 5 and is outside.
     */
    public static boolean isInFloatArea(IFloatInfo floatInfo, boolean isRow, int r, int c, int start) {

        if (isRow) {
            return floatInfo.getRow_offset() <= (r - start) && floatInfo.getRowEnd_offset() >= (r - start);
        }

        return floatInfo.getCol_offset() <= (c - start) && floatInfo.getColEnd_offset() >= (c - start);
    }


}
