/*
 * Wraps one data-area setting and one float definition, and works out the float's geometry as it
 * is needed, with each value oriented by whether the float runs along rows. Each getter fills its
 * field on the first call and reuses it after that. Most getters build on isRowFloat,
 * getDataRange, getFloatRange or getOriginalFloatRange, so the float type and area range are read
 * once per instance. Positions along the float (start, end, fSize, dStart, dEnd) use a range's Y
 * values for a row float and its X values otherwise. Positions across the float (otherStart,
 * otherFStart) take the opposite axis. Because results are cached, later changes to the wrapped
 * setting or float info do not show up here.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.RangeModel;

public class QuickFloatBean implements Serializable {

    private static final long serialVersionUID = -623835134945816906L;
    /**
     * Both are set in the constructor and never reassigned; every value below is derived from
     * them.
     */
    private IDataAreaSetting dataAreaSetting;
    private IFloatInfo floatInfo;

    /**
     * Null until the first getter call; each getter then fills it from the setting's row or column
     * list, with the two lists swapped by float direction.
     */
    private List<String> dimNums;
    private List<String> fixDimNums;

    // 浮动方向的表头信息
    private List<IHeaderInfo> headerInfos;
    // 固定方向的表头信息
    private List<IHeaderInfo> fixInfos;
    /**
     * Boxed so that null means not yet computed; the Integer and object fields below follow the
     * same rule.
     */
    private Boolean isRowFloat;
    private RangeModel dataRange;
    private RangeModel floatRange;
    private RangeModel floatDataRange;
    /**
     * Read from floatInfo's own original range, whereas floatRange is resolved by the setting
     * against the data range.
     */
    private RangeModel originalFloatRange;
    private Integer sOffset;
    private Integer eOffset;
    //浮动维度另一个维度起点
    private Integer otherStart;
    private Integer otherEnd;

    /**
     * Across-float bounds of the float range, whereas otherStart and otherEnd are the across-float
     * bounds of the whole data range.
     */
    private Integer otherFStart;
    private Integer otherFEnd;

    // 浮动起点
    private Integer start;
    private Integer end;
    // 浮动原始起点
    private Integer originalStart;
    /**
     * The number of rows (row float) or columns in the float range; oriFSize is the same count on
     * the original range.
     */
    private Integer fSize;
    private Integer oriFSize;
    private Integer dStart;
    private Integer dEnd;

    private Map<String, Integer> floatDimIndexMap;

    private List<String> groupFields;

    public QuickFloatBean(IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo) {
        this.dataAreaSetting = dataAreaSetting;
        this.floatInfo = floatInfo;
    }

    public List<String> getDimNums() {
        if (dimNums == null) {
            dimNums = isRowFloat() ? dataAreaSetting.getRowdims() : dataAreaSetting.getColdims();
        }
        return dimNums;
    }

    public List<String> getFixDimNums() {
        if (fixDimNums == null) {
            fixDimNums = isRowFloat() ? dataAreaSetting.getColdims() : dataAreaSetting.getRowdims();
        }
        return fixDimNums;
    }


    public List<IHeaderInfo> getHeaderInfos() {
        if (headerInfos == null) {
            headerInfos = isRowFloat() ? dataAreaSetting.getRowHeaders() : dataAreaSetting.getColHeaders();
        }
        return headerInfos;
    }


    public List<IHeaderInfo> getFixInfos() {
        if (fixInfos == null) {
            fixInfos = isRowFloat() ? dataAreaSetting.getColHeaders() : dataAreaSetting.getRowHeaders();
        }
        return fixInfos;
    }

    /**
     * Any float type other than ROW, including null, is treated as a column float.
     */
    public boolean isRowFloat() {
        if (isRowFloat == null) {
            isRowFloat = FloatTypeEnum.ROW == floatInfo.getFloatType();
        }
        return isRowFloat;
    }


    public RangeModel getDataRange() {
        if (dataRange == null) {
            dataRange = new RangeModel(dataAreaSetting.getAreaRange());
        }
        return dataRange;
    }

    /**
     * The data range is computed first and handed to the setting, so the float range is resolved
     * within the current area range.
     */
    public RangeModel getFloatRange() {
        if (floatRange == null) {
            floatRange = dataAreaSetting.getFloatRange(floatInfo, getDataRange());
        }
        return floatRange;
    }

    /**
     * Combines the two ranges: a row float keeps the data range's X span and the float range's Y
     * span, and a column float swaps the roles. Example: data X 2..9, Y 3..20 and float Y 5..7
     * give X 2..9, Y 5..7.
     */
    public RangeModel getFloatDataRange() {
        if (floatDataRange == null) {
            RangeModel dRange = getDataRange();
            RangeModel fRange = getFloatRange();
            int x_start, x_end, y_start, y_end;
            if (isRowFloat()) {
                x_start = dRange.getX_start();
                x_end = dRange.getX_end();
                y_start = fRange.getY_start();
                y_end = fRange.getY_end();
            } else {
                x_start = fRange.getX_start();
                x_end = fRange.getX_end();
                y_start = dRange.getY_start();
                y_end = dRange.getY_end();
            }
            floatDataRange = new RangeModel(x_start, x_end, y_start, y_end);
        }

        return floatDataRange;
    }

    public RangeModel getOriginalFloatRange() {
        if (originalFloatRange == null) {
            originalFloatRange = new RangeModel(floatInfo.getOriginalRange());
        }
        return originalFloatRange;
    }

    public int getSOffset() {
        if (sOffset == null) {
            sOffset = isRowFloat() ? floatInfo.getRow_offset() : floatInfo.getCol_offset();
        }
        return sOffset;
    }

    public int getEOffset() {
        if (eOffset == null) {
            eOffset = isRowFloat() ? floatInfo.getRowEnd_offset() : floatInfo.getColEnd_offset();
        }

        return eOffset;
    }

    /**
     * The data range's X start for a row float, its Y start otherwise.
     */
    public int getOtherStart() {
        if (otherStart == null) {
            otherStart = isRowFloat() ? getDataRange().getX_start() : getDataRange().getY_start();
        }
        return otherStart;
    }

    public int getOtherEnd() {
        if (otherEnd == null) {
            otherEnd = isRowFloat() ? getDataRange().getX_end() : getDataRange().getY_end();
        }
        return otherEnd;
    }

    /**
     * Same axis choice as getOtherStart but on the float range, returned boxed.
     */
    public Integer getOtherFStart() {
        if (otherFStart == null) {
            otherFStart = isRowFloat() ? getFloatRange().getX_start() : getFloatRange().getY_start();
        }
        return otherFStart;
    }

    public Integer getOtherFEnd() {
        if (otherFEnd == null) {
            otherFEnd = isRowFloat() ? getFloatRange().getX_end() : getFloatRange().getY_end();
        }
        return otherFEnd;
    }

    /**
     * The float range's Y start for a row float, its X start otherwise; getEnd mirrors this with
     * the end values.
     */
    public int getStart() {
        if (start == null) {
            start = isRowFloat() ? getFloatRange().getY_start() : getFloatRange().getX_start();
        }
        return start;
    }

    public int getEnd() {
        if (end == null) {
            end = isRowFloat() ? getFloatRange().getY_end() : getFloatRange().getX_end();
        }
        return end;
    }

    /**
     * Taken from the original range, so it can differ from getStart once the setting has resolved
     * the float range.
     */
    public Integer getOriginalStart() {
        if (originalStart == null) {
            originalStart = isRowFloat() ? getOriginalFloatRange().getY_start() : getOriginalFloatRange().getX_start();
        }
        return originalStart;
    }

    public int getfSize() {
        if (fSize == null) {
            fSize = isRowFloat() ? getFloatRange().getRowSize() : getFloatRange().getColSize();
        }
        return fSize;
    }

    public int getOriFSize() {
        if (oriFSize == null) {
            oriFSize = isRowFloat() ? getOriginalFloatRange().getRowSize() : getOriginalFloatRange().getColSize();
        }
        return oriFSize;
    }

    /**
     * Along-float bounds of the whole data range, chosen on the same axis as getStart.
     */
    public Integer getDStart() {
        if (dStart == null) {
            dStart = isRowFloat() ? getDataRange().getY_start() : getDataRange().getX_start();
        }
        return dStart;
    }

    public Integer getDEnd() {
        if (dEnd == null) {
            dEnd = isRowFloat() ? getDataRange().getY_end() : getDataRange().getX_end();
        }
        return dEnd;
    }

    /**
     * Collects the numbers of float-direction headers that are not properties, in header order,
     * then removes any that FloatLogicHelper lists as sum fields. Example: headers A, B
     * (property), C with sum field C give [A].
     */
    public List<String> getGroupFields() {
        if (groupFields == null) {
            groupFields = new ArrayList<>(16);
            getHeaderInfos().forEach(h -> {
                if (!h.isProperty()) {
                    groupFields.add(h.getNumber());
                }
            });
            List<String> sumFields = FloatLogicHelper.getSumFields(floatInfo);
            if (CollectionUtils.isNotEmpty(sumFields)) {
                // 去除求和字段
                groupFields.removeAll(sumFields);
            }
        }
        return groupFields;
    }

    public IDataAreaSetting getDataAreaSetting() {
        return dataAreaSetting;
    }

    public IFloatInfo getFloatInfo() {
        return floatInfo;
    }

    /**
     * Maps each non-property header number to otherFStart plus its position in the full header
     * list; property headers are skipped but still use up a position. Example: otherFStart 4 and
     * headers A, P (property), B give A→4 and B→6. A repeated number keeps the later index.
     */
    public Map<String, Integer> getFloatDimIndexMap(){
        if (floatDimIndexMap==null){
            floatDimIndexMap = new HashMap<>(16);
            // This local start shadows the field of the same name and holds getOtherFStart, not
            // getStart.
            int start = getOtherFStart();
            for (int i = 0; i < getHeaderInfos().size(); i++) {
                IHeaderInfo headerInfo = getHeaderInfos().get(i);
                if (headerInfo.isProperty()){
                    continue;
                }
                floatDimIndexMap.put(headerInfo.getNumber(),start+i);
            }
        }
        return floatDimIndexMap;
    }
}
