/*
 * Describes one floating row or column block. It holds absolute start and end rows and columns,
 * its float_offset among several floats, a partition, range type, member display and sort
 * dimensions. It also holds top, the original range, parameter settings, original per-position
 * formulas and float counts. getFloatType derives the axis from the row offset alone.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.partition.IRowColPartition;
import kd.epm.emr.common.template.enums.FloatTypeEnum;

public interface IFloatInfo extends Serializable {
    /**
     * 浮动起始行（绝对行号，从1开始）
     */
    int getRow_offset();

    void setRow_offset(int row_offset);

    /**
     * 浮动起始列（绝对列号，从1开始）
     */
    int getCol_offset();

    void setCol_offset(int col_offset);

    /**
     * 浮动结束行（绝对行号，从1开始）
     */
    int getRowEnd_offset();

    void setRowEnd_offset(int rowEnd_offset);

    /**
     * 浮动结束列（绝对列号，从1开始）
     */
    int getColEnd_offset();

    void setColEnd_offset(int colEnd_offset);

    /**
     * 默认从0开始。 在有多个浮动时使用的值。如[[FR1]][[FC2]][[FC2]]
     */
    int getFloat_offset();

    void setFloat_offset(int float_offset);

    IRowColPartition getPartition();

    void setPartition(IRowColPartition partition);

    int getRangeType();

    void setRangeType(int rangeType);

    /**
     * Member display is a String here, unlike the FloatMemberDisplayEnum on IRowColDimensionEntry.
     */
    String getMemberDisplay();

    void setMemberDisplay(String memberDisplay);

    List<SortDiminfo> getSortDimInfos();

    void setSortDimInfos(List<SortDiminfo> sortDimInfos);

    default FloatTypeEnum getFloatType() {
        // A row offset above -1 means ROW: 5 or 0 gives ROW, while -1 gives COL whatever the
        // column offset is. A column float must therefore keep its row offset at -1 or below.
        return getRow_offset() > -1 ? FloatTypeEnum.ROW : FloatTypeEnum.COL;
    }

    /**
     * Boxed, so an unset top may come back as null rather than 0.
     */
    Integer getTop();

    void setTop(Integer top);

    String getOriginalRange();

    void setOriginalRange(String originalRange);

    List<String> getDims(boolean ignoreFloat);

    IScopeInfo getFloatSettingByDimNum(String dimNum);

    Map<String, IScopeInfo> groupFloatDimSetting();

    boolean isBlockFloat();

    FloatParameterSetting getFloatParameterSettingInfo();

    void setFloatParameterSettingInfo(FloatParameterSetting floatParameterSetting);

    boolean isShowAll();

    boolean isShowText();

    /**该浮动行列对应的多字段浮动项的原始数值*/
    Map<Integer, String> getOriginFloatFormula();

    void setOriginFloatFormula(Map<Integer, String> originFloatFormula);

    /**获取浮动区域查询的字段*/
    Set<String> getFloatFields();

    /**获取浮动位置多个值的增量*/
    int getFloatCounts();

    void setFloatCounts(int floatCounts);

    /**参数筛选中字段取值方式选择引用维度以外的字段*/
    boolean hasNotDimFiledCondition();
}
