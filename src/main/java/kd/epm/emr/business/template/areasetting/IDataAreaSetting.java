/*
 * Declares the serializable contract for a report data area, also extending IAdjustRange. It
 * covers the area's range strings and id, its style type and its per-axis float layout: IFloatInfo
 * lists, indexes, ranges and lock offsets. It also covers row, column, page, viewpoint and filter
 * dimensions with their header lists, and float values recorded for deletion or multi-metric use.
 * The rest spans relation info, business model identity, and queries for selected fields and
 * variables. AreaInfo reads getAreaRange through CellArea and indexes the row or column header
 * lists to place a cell.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.RangeModel;

public interface IDataAreaSetting extends Serializable, IAdjustRange {
    public String getAreaRangeId();

    public void setAreaRangeId(String areaRangeId);

    /**
     * AreaInfo passes this string to the CellArea constructor, so it must be in a form CellArea
     * parses.
     */
    public String getAreaRange();

    public String getAreaRangeWithFloat(boolean reset);

    public String getAreaRangeStart();

    public void setAreaRange(String range);

    public String getOriginalAreaRange();

    public void setOriginalAreaRange(String originalzone);

    public StyleTypeEnum getStyleType();

    public void setStyleType(StyleTypeEnum styleType);


    public FloatTypeEnum getFloatOnWhere();

    public FloatTypeEnum getFloatOnWhere(boolean reset);

    public List<IFloatInfo> getFloatInfos();

    public List<IFloatInfo> getRowColFloatInfos();

    /**
     * Sets both axes in one call; the overload taking isRow replaces one axis only.
     */
    public void setFloatInfos(List<IFloatInfo> rowFloatInfos, List<IFloatInfo> colFloatInfos);

    public List<IFloatInfo> getFloatInfos(boolean isRow);

    public IFloatInfo getFloatInfo4ListModel();

    /**
     * Returned as a Set, so each float index appears at most once per axis.
     */
    public Set<Integer> getFloatIndexes(boolean isRow);

    public void setFloatInfos(List<IFloatInfo> floatInfos, boolean isRow);

    public List<String> getRowdims();

    public void setRowdims(List<String> rowdims);

    public List<String> getColdims();

    public List<String> getColdims(boolean resetFloat);

    public List<String> getRowdims(boolean resetFloat);

    public void setColdims(List<String> coldims);

    /**
     * AreaInfo indexes this list by absolute column, and the column header list by absolute row,
     * so both lists must reach as far as those coordinates go.
     */
    public List<IHeaderInfo> getRowHeaders();

    public void setRowHeaders(List<IHeaderInfo> rowHeaders);

    public List<IHeaderInfo> getColHeaders();

    public void setColHeaders(List<IHeaderInfo> colHeaders);

    public List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    public void addAreaViewpointmembentry(IViewPointDimensionEntry viewPointDimensionEntry);

    public void addAreaViewpointmembentry(List<IViewPointDimensionEntry> viewPointDimensionEntrys);

    public List<IPageDimensionEntry> getPagemembentry();

    public List<IPageDimensionEntry> getPagemembentryNoFilterDim();

    public List<IPageDimensionEntry> getPagemembentry(boolean reset);

    public List<String> getCommonPageDims();

    public List<String> getCommonPageDims(boolean reset);

    public List<String> getFilterDims();

    public void addPagemembentry(IPageDimensionEntry pageMembEntry);

    public void addPagemembentrys(List<IPageDimensionEntry> pageMembEntries);


    public FilterView getFilterView();

    public void setFilterView(FilterView filteview);

    List<SequenceInfo> getSequenceInfos();

    void setSequenceInfos(List<SequenceInfo> sequenceInfos);


    public void refresh();

    /**
     * The Supplier lets the implementation create IHeaderObject instances without naming a
     * concrete class.
     */
    public void completeHeaderObjects(Supplier<IHeaderObject> newHeaderFun);


    /**某一行or列是否被选中浮动*/
    boolean isFloat(int index, boolean isRow);


    /**
     * Pairs with isFloat above, taking the same index and axis flag.
     */
    IFloatInfo getFloatInfo(int index, boolean isRow);

    FloatParameterSetting getFloatParam4ListModel();


    /**
     * Overload of the documented single-argument form that also receives a range.
     */
    RangeModel getFloatRange(IFloatInfo floatInfo, RangeModel range);

    /**
     * 获取浮动行列对应值区
     * @param floatInfo
     * @return
     */
    RangeModel getFloatRange(IFloatInfo floatInfo);



    /**
     * The Tuple carries two RangeModel lists; the overload below adds lockRow and lockCol
     * arguments.
     */
    Tuple<List<RangeModel>, List<RangeModel>> getFloatDimRanges(IFloatInfo floatInfo);

    Tuple<List<RangeModel>, List<RangeModel>> getFloatDimRanges(IFloatInfo floatInfo, int lockRow, int lockCol);

    Tuple<List<RangeModel>, List<RangeModel>> getRelationFloatRanges();

    Tuple<List<RangeModel>, List<RangeModel>> getRelationFloatRanges(int lockRow, int lockCol);

    /**
     * 更新浮动区域范围
     *
     * @param floatInfo 浮动信息
     * @param oldRange  浮动区域范围，增浮动WorkArea范围
     * @param newRange  新的浮动区域范围, 过滤后的范围
     */
    void updateFloatRange(IFloatInfo floatInfo, RangeModel oldRange, RangeModel newRange, int lockRowCol);

    boolean hasFloat(boolean colOnly);


    boolean headerHasSetFloat();

    boolean headerHasSetFloat(boolean withCtrlFloat);

    /**
     * Overload of the three-argument form below, without the ignoreFloat flag.
     */
    Map<String, IHeaderObject> getCellMember(int row, int col);

    /**
     * @param row         模型要转换的行
     * @param col         模型要转换的列
     * @param ignoreFloat 是否忽略浮动
     * @return 根据数据区域信息，返回指定行和列上的维度成员编码信息
     */
    Map<String, IHeaderObject> getCellMember(int row, int col, boolean ignoreFloat);


    /**
     * 记录行列列表中删除的浮动数据
     *
     * @param delFloatValues
     */
    public void setDelFloatValues(Map<List<String>, Object> delFloatValues);

    /**
     * Adds one entry to the map that setDelFloatValues replaces wholesale.
     */
    public void addDelFloatValue(List<String> keyWithDim, Object value);

    /**
     * 返回行列联动中删除的浮动数据
     *
     * @return
     */
    public Map<List<String>, Object> getDelFloatValues();

    /**
     * Keys here and in the deleted-value map are lists. In hash-based maps, lookups therefore
     * match by List.equals, element by element, and a key list changed after insertion can no
     * longer be found.
     */
    public void setMultiMetricFloatValMap(Map<List<Object>, Object> multiMetricFloatValMap);

    public void addMultiMetricFloatValMap(List<Object> keyWithDim, Object value);

    public Map<List<Object>, Object> getMultiMetricFloatValMap();

    void clearHistoryFloatData();

    Map<String, List<IHeaderObject>> getFixMemberMap();

    Map<String, List<IHeaderObject>> getCompleteFixMemberMap();

    boolean isCompleteFixDim();

    List<String> getRowColDims();

    public void setRowColDims(List<String> rowColDims);

    RelationAreaInfo getRelationAreaInfo();

    public void setRelationAreaInfo(RelationAreaInfo relationAreaInfo);

    boolean isRelation();

    boolean isRelationListMode();

    /**
     * 获取绝对行列对应的浮动行列位置
     *
     * @param absRowCol 绝对行或列
     * @param isRow     是否为行
     */
    int absRowColToIndex(int absRowCol, boolean isRow);

    /**
     * Paired with getFloatRangeModels below; both select rows or columns through isRow.
     */
    List<RangeModel> getFloatDataRangeModels(boolean isRow);

    List<RangeModel> getFloatRangeModels(boolean isRow);

    /**
     * 业务模型编号
     *
     * @return
     */
    String getBizModelNum();

    void setBizModelNum(String bizModelNum);

    /**
     * Boxed, so callers must allow for null, unlike FieldScopeDTO's primitive bizModelId.
     */
    Long getBizModelId();

    void setBizModelId(Long bizModelId);

    /**
     * 获取数据区域所有查询到的字段
     *
     * @param reset 是否去掉浮动产生的字段
     * @return
     */
    Set<String> getSelectFields(boolean reset);

    DataAreaUsageEnum getUsage();

    void setUsage(DataAreaUsageEnum usage);

    boolean hasListNonDimensionScopes();

    boolean hasVar(String var);

    /**映射取数，过滤维度转成单成员*/
    void transFilterDimMem(IDimension dimension, ReportContext context);

    /**查询行列指定维度是否有变量**/
    boolean rowColHasVar(String varStartWith, boolean isRow);


    /**
     * 转换数据区域中的年或期间变量
     */
    void transYearOrPeriodVarView(String yearOrPeriod, String varGGnn);

    Map<String, IHeaderInfo> getRowColHeaderMap();

    void removeRowCols(Set<String> dims);

    List<IHeaderInfo> getFilterHeaders(Set<String> set, Set<String> noRowColDims, boolean row);

    /**
     * Report-side counterparts of hasVar and getSelectFields sit here and below.
     */
    boolean hasVarForReport(String varStr);

    Set<String> getSelectFieldsForReport(boolean reset);

    boolean isQueryArea4Report();

    List<RangeModel> getLockFloatRC4Report(List<RangeModel> rangeLst);

    /**
     * Takes fixed-dimension ranges and returns a Tuple of two RangeModel lists.
     */
    Tuple<List<RangeModel>, List<RangeModel>> getLockFixRC(List<RangeModel> fixdimRangeLst);

    List<Integer> getFloatRCs(boolean isRow);

    /**
     * Optional, so callers must handle an area with no metric header.
     */
    Optional<IHeaderInfo> getMetricHeaderInfo();

    Map<String, String> getField2DimMap();

    List<RangeModel> getBlockFloatRMs();

    Map<String, Set<String>> getRefDimProperties();
}
