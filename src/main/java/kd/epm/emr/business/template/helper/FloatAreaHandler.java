/*
 * Splits a data area's row or column headers into floating regions and paints those regions on the
 * spreadsheet. generateFloatInfos walks every position of the area and groups consecutive
 * positions whose header objects form a legal float, using OneGroupHeader and isLegalFloat.
 * generateFloatInfo turns each group into an IFloatInfo whose partition holds floating and fixed
 * scope infos, and can copy sort and parameter settings from a matching existing float. drawStyle,
 * drawFloatAreaStyle and drawRedPoint issue styles and cell tags through two invokers set to batch
 * mode, and startToInvoke is then called on each. The isRow flag fixed at construction decides
 * whether offsets, headers and ranges are read along rows or along columns.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.MetricInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.OneGroupHeader;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.partition.RowColPartition;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class FloatAreaHandler implements ITemplateConstant {

    /**
     * Data area setting that supplies the area range, headers and existing floats, and receives
     * the result of generateFloat.
     */
    private IDataAreaSetting dsa;
    private SpreadEasyInvoker rcEasyInvoker;//行列标
    private SpreadEasyInvoker spreadEasyInvoker;//浮动区标记
    private long modelId;
    /**
     * When true, drawStyle also calls drawRedPoint(true).
     */
    private boolean isDealReadPoint;
    /**
     * True to work along rows with row headers and row offsets; false to use columns.
     */
    private boolean isRow;
    /**
     * Gates the background fills in drawStyle.
     */
    private boolean isNeedDrawRC = false;

    /**
     * When true, generateFloatInfo copies sort dimensions and parameter settings from a float in
     * dsa with the same offsets and float fields; otherwise it gets a new FloatParameterSetting.
     */
    private boolean retainOriginSetting = true;//保留原始的设置

    public static final String FLOATAREA_BC = "red";//255, 0, 0

    public FloatAreaHandler(IClientViewProxy view, long modelId, IDataAreaSetting dsa, boolean isRow, boolean isDealReadPoint, boolean isNeedDrawRC) {
        this.dsa = dsa;
        this.modelId = modelId;
        this.isDealReadPoint = isDealReadPoint;
        this.isRow = isRow;
        this.isNeedDrawRC = isNeedDrawRC;
        // The header invoker targets the row or column header sheet chosen by isRow, while the
        // second invoker targets the middle sheet that carries the float tags.
        this.rcEasyInvoker = new SpreadEasyInvoker(view, RegionPositionEnum.getRowOrColEnum(isRow).getCode());
        this.setBatch(rcEasyInvoker);
        this.spreadEasyInvoker = new SpreadEasyInvoker(view, RegionPositionEnum.MIDDLE_SPREAD.getCode());
        this.setBatch(spreadEasyInvoker);

    }

    private final void setBatch(SpreadEasyInvoker easyInvoker) {
        if (easyInvoker != null) {
            easyInvoker.setBatch(true);
        }
    }

    //生成FloatInfo
    public IFloatInfo generateFloatInfo(int offset, int endOffset, OneGroupHeader groupHeader,
                                        Map<String, String> fieldToDimMap) {

        // Offsets are relative to the area start, and only the row pair or the column pair is set;
        // e.g. a row-mode group over positions 2..4 gives row_offset 2 and rowEnd_offset 4.
        IFloatInfo floatInfo = new DataAreaSetting.FloatInfo();
        if (isRow) {
            floatInfo.setRow_offset(offset);
            floatInfo.setRowEnd_offset(endOffset);
        } else {
            floatInfo.setCol_offset(offset);
            floatInfo.setColEnd_offset(endOffset);
        }
        floatInfo.setFloat_offset(groupHeader.getFloat_offset());
        RowColPartition rowColPartition = new RowColPartition();
        // Keys listed in floatNums reuse the first header object's scope info as it is; every
        // other key is fixed and becomes a new non-float ScopeInfo that joins the partition only
        // if it ends up holding members, field scopes or metrics.
        groupHeader.getHeaderMaps().forEach((k, v) -> {
            //浮动维度
            if (groupHeader.getFloatNums().contains(k)) {
                rowColPartition.addOneRowColScopeInfo(v.get(0).getScopeInfo());
            } else {
                //固定维度
                String dimNum = dsa.isRelation() ? fieldToDimMap.get(k) : k; //关联时，dimNum填充实际维度
                ScopeInfo scopeInfo = new ScopeInfo();
                scopeInfo.setFloat(false);
                // Metric keys are those built by coventFieldNum, for example "Amount@Metric".
                boolean isMetric = isMetric(k);
                scopeInfo.setNumber(k);
                // An AtomicBoolean is used because the lambda below cannot assign a local
                // variable.
                AtomicBoolean isExitData = new AtomicBoolean(false);
                List<MetricInfo> metricInfos = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(dimNum)) {//非指标维度
                    IRowColDimensionEntry rcDimEntry = new DefaultRowColDimensionEntry();
                    rcDimEntry.setDimension(getIDimension(dimNum));
                    fillFixDimMemSetting(rcDimEntry, dimNum, v);
                    scopeInfo.setRowColDimensionEntry(rcDimEntry);
                    if (CollectionUtils.isNotEmpty(rcDimEntry.getMembers())) {
                        isExitData.set(true);
                    }
                } else {
                    //指标维度
                    v.forEach(h -> {
                        IScopeInfo hScopeInfo = h.getScopeInfo();
                        if (hScopeInfo != null && hScopeInfo.getFieldScope() != null) {//有配置
                            if (isMetric) {
                                MetricInfo metricInfo = new MetricInfo(hScopeInfo.getNumber(), hScopeInfo.getFieldScope());
                                metricInfos.add(metricInfo);
                            } else {//主体
                                scopeInfo.setNumber(hScopeInfo.getNumber());
                                scopeInfo.addFieldScope(hScopeInfo.getFieldScope());
                                isExitData.set(true);
                            }
                        }
                    });
                }
                if (CollectionUtils.isNotEmpty(metricInfos)) {
                    scopeInfo.setMetricInfos(metricInfos);
                    isExitData.set(true);
                }
                if (isExitData.get()) {
                    rowColPartition.addOneRowColScopeInfo(scopeInfo);
                }

            }
        });
        floatInfo.setPartition(rowColPartition);
        // The float is matched against dsa's existing floats before its settings are chosen; with
        // no match the sort infos are null and the parameter setting is new.
        if (this.isRetainOriginSetting()) {
            IFloatInfo origin = matchOriginFloatInfo(floatInfo);
            floatInfo.setSortDimInfos(origin != null ? origin.getSortDimInfos() : null);
            floatInfo.setFloatParameterSettingInfo(origin != null ? origin.getFloatParameterSettingInfo() : new FloatParameterSetting());
        } else {
            floatInfo.setFloatParameterSettingInfo(new FloatParameterSetting());
        }
        return floatInfo;
    }


    /**
     * Returns the first existing float whose four offsets are equal and whose float fields hold
     * the same elements in any order; returns null for a null input or when there are no existing
     * floats.
     */
    private IFloatInfo matchOriginFloatInfo(IFloatInfo fi) {
        List<IFloatInfo> origins = dsa.getFloatInfos();
        if (fi != null && CollectionUtils.isNotEmpty(origins)) {
            for (IFloatInfo origin : origins) {
                if (origin.getRow_offset() == fi.getRow_offset() &&
                        origin.getRowEnd_offset() == fi.getRowEnd_offset() &&
                        origin.getCol_offset() == fi.getCol_offset() &&
                        origin.getColEnd_offset() == fi.getColEnd_offset() &&
                        CollectionUtils.isEqualCollection(origin.getFloatFields(), fi.getFloatFields())) {
                    return origin;
                }
            }
        }
        return null;
    }


    /**
     * Always replaces the entry's members, possibly with an empty list. Null or empty headers are
     * skipped; variable headers become placeholder members with id 0 that keep the header's
     * offset; member headers are looked up by model, dimension, view and number and are dropped
     * when not found.
     */
    public void fillFixDimMemSetting(IRowColDimensionEntry dimensionEntry, String dimNum, List<IHeaderObject> headerObjects) {
        List<IDimensionMember> dimMembers = new ArrayList<>(16);
        headerObjects.forEach(h -> {
            if (h == null || h.isEmpty()) {
                return;
            }
            IDimensionMember defaultMember = null;
            if (h.isVarType()) {//变量处理
                defaultMember = new EmrDefaultDimMember(0L, h.getName(), h.getNumber(), RangeEnum.ONLY.getIndex());
                defaultMember.setOffset(h.getOffset());
                defaultMember.setViewNumber(h.getViewNumber());
                defaultMember.setType(QuoteTypeEnum.VAR.getValue());
            } else {//成员处理
                MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, h.getViewNumber(), h.getNumber());
                if (memberBean != null) {
                    defaultMember = new EmrDefaultDimMember(memberBean.getId(), memberBean.getNameString(),
                            memberBean.getNumber(), RangeEnum.ONLY.getIndex());
                    defaultMember.setViewNumber(h.getViewNumber());
                    defaultMember.setViewId(memberBean.getViewId());
                    defaultMember.setType(QuoteTypeEnum.MEMBER.getValue());
                    defaultMember.setParentNum(h.getParentNum());
                }
            }
            if (defaultMember != null) {
                dimMembers.add(defaultMember);
            }
        });
        dimensionEntry.setMembers(dimMembers);

    }

    /**
     * The result is cached per thread under "getIDimension" with modelId and dimNum; it is null
     * when the model has no such dimension.
     */
    public IDimension getIDimension(String dimNum) {
        return (IDimension) EpbsThreadCache.get("getIDimension", modelId, dimNum, () -> {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            DimensionBean dimensionBean = modelCache.getDimension(dimNum);
            DefaultDimension dimension = null;
            if (dimensionBean != null) {
                dimension = new DefaultDimension(dimensionBean.getId(), dimensionBean.getNameString(), dimNum,
                        dimensionBean.getDseq(), dimensionBean.getDimType().getMemberTreemodel());
            }
            return dimension;
        });
    }


    /**
     * Gathers the red mark parameters for the full range of every float and sends them in one cell
     * tag call; it does nothing when there are no floats, and it returns this so calls can be
     * chained.
     */
    public FloatAreaHandler drawRedPoint(boolean isMark) {
        List<IFloatInfo> floatInfos = dsa.getFloatInfos(isRow);
        if (CollectionUtils.isNotEmpty(floatInfos)) {
            List<Map<String, Object>> pointParms = new ArrayList<>(16);
            floatInfos.forEach(f -> {
                pointParms.addAll(MarkSpecialCellHelper.getMarkPointParms(new QuickFloatBean(dsa, f).getFloatRange(),
                        FloatAreaHandler.FLOATAREA_BC, isMark));
            });
            spreadEasyInvoker.invokeSetCellTag(pointParms);
        }
        return this;
    }


    /**
     * Paints the header strip across the whole area first, then the float stripes after it so they
     * are applied over the base fill.
     */
    public void drawStyle() {
        if (isNeedDrawRC) {
            RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
            List<IHeaderInfo> headerInfos = getHeaderInfos();
            int r, rc, c, cc;
            // Example: in row mode, an area that starts at row 5 with 10 rows and 3 row headers is
            // styled over rows 5..14 and columns 0..2; setStyle takes the start row, the start
            // column, then the row count and the column count.
            if (isRow) {
                r = rangeModel.getY_start();
                rc = rangeModel.getRowSize();
                c = 0;
                cc = headerInfos.size();
            } else {
                r = 0;
                rc = headerInfos.size();
                c = rangeModel.getX_start();
                cc = rangeModel.getColSize();
            }
            rcEasyInvoker.setStyle(r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA"));
            drawFloatAreaStyle();
        }
        if (isDealReadPoint) {
            drawRedPoint(true);
        }
        // Runs whichever branches fired, so calls issued in either branch are sent.
        startToInvoke();
    }

    public void startToInvoke() {
        if (rcEasyInvoker != null) {
            rcEasyInvoker.startToInvoke();
        }
        if (spreadEasyInvoker != null) {
            spreadEasyInvoker.startToInvoke();
        }
    }

    /**
     * Each float is styled only across its own offsets; e.g. a row-mode area starting at row 5
     * with a float at offsets 2..4 is styled from row 7 for 3 rows over all header columns.
     */
    public void drawFloatAreaStyle() {
        List<IFloatInfo> floatInfos = dsa.getFloatInfos(isRow);
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        List<IHeaderInfo> headerInfos = getHeaderInfos();
        if (CollectionUtils.isNotEmpty(floatInfos)) {
            floatInfos.forEach(f -> {
                int r, rc, c, cc;
                if (isRow) {
                    r = rangeModel.getY_start() + f.getRow_offset();
                    rc = f.getRowEnd_offset() - f.getRow_offset() + 1;
                    c = 0;
                    cc = headerInfos.size();
                } else {
                    r = 0;
                    rc = headerInfos.size();
                    c = rangeModel.getX_start() + f.getCol_offset();
                    cc = f.getColEnd_offset() - f.getCol_offset() + 1;
                }
                rcEasyInvoker.setStyle(r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#DBE5F1"));
            });
        }

    }


    private List<IHeaderInfo> getHeaderInfos() {
        return isRow ? dsa.getRowHeaders() : dsa.getColHeaders();
    }


    /**
     * 根据标头拆分浮动区
     */
    public void generateFloat() {
        dsa.setFloatInfos(generateFloatInfos(), isRow);
    }

    /**
     * 生成FloatInfo
     */
    public List<IFloatInfo> generateFloatInfos() {
        // Each position builds a map from header key to that position's header object and feeds a
        // small state machine: with no open legal group it may open one, otherwise it extends the
        // group or closes it and may open a new one at this position.
        List<IHeaderInfo> headerInfos = getHeaderInfos();
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        int endOffset = 0;
        if (isRow) {
            endOffset = rangeModel.getRowSize();
        } else {
            endOffset = rangeModel.getColSize();
        }
        int offset = 0;
        OneGroupHeader groupHeader = null;
        List<IFloatInfo> floatInfos = new ArrayList<>(16);
        //存在关联时，默认一定是变量值有值，需要有字段得出实际的维度
        Map<String, String> fieldToDimMap = new HashMap<>(16);
        for (int i = 0; i < endOffset; i++) {
            Map<String, IHeaderObject> headerObjectMap = new LinkedHashMap<>(16);
            for (IHeaderInfo headerInfo : headerInfos) {
                //过滤属性标头
                if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                    continue;
                }
                //如果有关联维度，则填充此数据，下面的关联时，dimNum填充实际维度的值
                if (StringUtils.isNotEmpty(headerInfo.getRefDimension())) {
                    fieldToDimMap.put(headerInfo.getNumber(), headerInfo.getRefDimension());
                }
                // Metric headers are keyed as "number@Metric" so isMetric recognises them later;
                // LinkedHashMap keeps the header order. Every non-property header must have a
                // header object at index i.
                headerObjectMap.put(coventFieldNum(headerInfo.getNumber(), "Metric".equals(headerInfo.getType())),
                        headerInfo.getHeaderObjects().get(i));
            }
            OneGroupHeader curGroupHeader = new OneGroupHeader(headerObjectMap);
            // With no open legal group, a position starts one only if it is legal on its own;
            // other positions are skipped. A group that starts on the last position is emitted at
            // once with start and end equal.
            if (groupHeader == null || !groupHeader.isLegalFloat()) {
                if (curGroupHeader.isLegalFloat()) {
                    groupHeader = curGroupHeader;
                    groupHeader.addOneMap(headerObjectMap);
                    offset = i;
                    if (i == endOffset - 1) {
                        floatInfos.add(generateFloatInfo(offset, i, groupHeader, fieldToDimMap));
                    }
                }
                continue;
            }
            // A legal continuation extends the group; otherwise the group closes at i - 1, and the
            // current position opens a new group only if it is legal on its own.
            if (isLegalFloat(groupHeader, curGroupHeader)) {
                groupHeader.addOneMap(headerObjectMap);
            } else {
                floatInfos.add(generateFloatInfo(offset, i - 1, groupHeader, fieldToDimMap));
                if (curGroupHeader.isLegalFloat()) {
                    groupHeader = curGroupHeader;
                    groupHeader.addOneMap(headerObjectMap);
                    offset = i;
                } else {
                    groupHeader = null;
                }
            }
            if (groupHeader != null) {
                // Closes the group still open at the last position; e.g. with 6 positions and a
                // group opened at 3 and extended through 5, this emits offsets 3..5.
                if (i == endOffset - 1 && groupHeader.isLegalFloat()) {
                    floatInfos.add(generateFloatInfo(offset, i, groupHeader, fieldToDimMap));
                }
            }
        }
        return floatInfos;
    }


    /**
     * 是否是指标维度
     */
    public static boolean isMetric(String number) {
        // True only for exactly one "@" separating two non-empty parts; "Amount@Metric" gives 2
        // parts, while "Amount" or "Amount@" gives 1 because split drops trailing empty strings.
        if (StringUtils.isNotEmpty(number)) {
            return number.split("@").length == 2;
        }
        return false;
    }

    /**
     * 指标维度的number
     */
    public static String getMetricNum() {
        // Yields "Metric@Metric".
        return String.join("@", "Metric", "Metric");
    }

    /**
     * 覆盖指标维度的number
     */
    public static String coventFieldNum(String number, boolean isMetric) {
        // Example: ("Amount", true) gives "Amount@Metric"; ("Amount", false) gives "Amount".
        return isMetric ? String.join("@", number, "Metric") : number;
    }

    /**
     * 通过构造的number获取ScopeInfo
     */
    public static IScopeInfo getScopeInfo(Map<String, IScopeInfo> scopeInfoMap, IHeaderInfo headerInfo) {
        // Rebuilds the map key from the header's number and whether its type is "Metric".
        return getScopeInfo(scopeInfoMap, headerInfo.getNumber(), "Metric".equals(headerInfo.getType()));
    }

    /**
     * 通过构造的number获取ScopeInfo
     */
    public static IScopeInfo getScopeInfo(Map<String, IScopeInfo> scopeInfoMap, String number, boolean isMetric) {
        return scopeInfoMap.get(coventFieldNum(number, isMetric));
    }

    /**
     * 判断两个组是否合法
     */
    public boolean isLegalFloat(OneGroupHeader groupHeader, OneGroupHeader curGroupHeader) {
        //当前组存在浮动标头
        if (curGroupHeader.isExitFloat()) {
            return false;
        }
        Set<String> floatNums = groupHeader.getFloatNums();
        Set<String> fixNums = groupHeader.getFixNums();
        //固定维度与浮动维度重复
        if (floatNums.stream().anyMatch(f -> curGroupHeader.getFixNums().contains(f))) {
            return false;
        }
        //如果上边有合计，则不能往下边拆
        if (groupHeader.isHasSumFix() || curGroupHeader.isHasSumFix()) {
            return false;
        }
        //如果是指标维度，并且设置了过滤条件，不能往下拆
        if (groupHeader.isMetricHasFilter() || curGroupHeader.isMetricHasFilter()) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(fixNums)) {
            if (curGroupHeader.isEmptyRow()) {
                return false;
            }
            //包含固定维度即可
            if (!curGroupHeader.getFixNums().containsAll(fixNums)) {
                return false;
            }
        }
        return true;
    }

    //往下拖拽时，返回动态的列数，浮动区添加对应标头，仍然使用原成员
    public List<Integer> fillFixMembers(List<IDimensionMember> members, int row, int col) {
        List<IFloatInfo> floatInfos = dsa.getFloatInfos(isRow);
        IHeaderInfo headerInfo = getHeaderInfos().get(isRow ? col : row);
        List<Integer> datas = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(floatInfos) && headerInfo != null) {
            return datas;
        }
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        int startIndex = isRow ? rangeModel.getY_start() : rangeModel.getX_start();
        int offset = isRow ? row - rangeModel.getY_start() : col - rangeModel.getX_start();
        for (IFloatInfo f : floatInfos) {
            int start = isRow ? f.getRow_offset() : f.getCol_offset();
            int end = isRow ? f.getRowEnd_offset() : f.getColEnd_offset();
            int endOffset = offset + members.size() - 1;//成员结束位置
            //选择的位置在浮动区内，说明是从浮动区内部拖拽的值，后面的值无需处理
            if (start <= offset && end >= offset) {
                int size = endOffset - end;
                for (int i = 0; i < size; i++) {
                    datas.add(end + startIndex);
                }
                break;
            } else if (endOffset >= start && endOffset <= end) {//大于开始位置，小于结束位置，说明是覆盖了浮动区
                for (int i = endOffset; i >= start; i--) {
                    members.remove(i - offset);
                }
                break;
            }
        }
        return datas;
    }

    public IDataAreaSetting getDsa() {
        return dsa;
    }

    public boolean isRetainOriginSetting() {
        return retainOriginSetting;
    }

    public void setRetainOriginSetting(boolean retainOriginSetting) {
        this.retainOriginSetting = retainOriginSetting;
    }

}
