/*
 * Collects, for one sheet cell at row r and column c, the dimension members, relation-field scopes
 * and row values that place it in a multidimensional or relation data area, and turns them into
 * display text. The constructors choose the path: the AnalysisSheet constructor reads row and
 * column header objects directly, while the ISheetManager constructors find the data area setting
 * that covers the cell and fill the maps through initData, fillHeaderMap and, for relation list
 * areas, collectRowMap. Each path that gets past its guards ends with exchangeDimMem, which
 * rewrites members against the context's area context. The filled maps are then read by
 * getAllDimMemberMessage, getRCDimMemberMessage and getRCFieldMemMap, which look up names, data
 * types and enum values in the model caches. When a guard rejects the cell, the maps stay empty
 * and isMDCell stays false.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.MetricInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.helper.FloatInfoHelper;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.report.model.YearOrPeriodVarParam;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * Serializable covers the whole cell snapshot, including the context, area setting and cell
 * fields, so those referenced objects must be serializable too for it to succeed. Implementing
 * EmrAnalyticsConstant makes that interface's constants usable here without qualification.
 */
public class CellInfo implements  Serializable,EmrAnalyticsConstant {

    private static final long serialVersionUID = 4085714416344814977L;
    /**
     * Separates a label from its value in message lines, e.g. "Account|1001 Cash;\n" in the full
     * dimension message.
     */
    private static final String SEPARATOR_SIGN = "|";
    private static final String DIM_SEPARATOR_MEMBER = "："; // 全角冒号
    private static final String DIM_SEPARATOR_DIM = "，"; // 全角逗号
    /**
     * Ends each dimension line in the full messages, whereas DIM_SEPARATOR_DIM ends entries in the
     * one-line row/column summary.
     */
    private static final String DIM_SEPARATOR_DIM2 = ";\n";
    private static final String RETURN_SIGN = "\n";
    private static final String MEMNUM_SEPARATOR_MEMNAME = " ";
    /**
     * Joins a member's original number to its current number when exchangeDimMem has recorded an
     * original, e.g. "oriNum >> number".
     */
    private static final String EXCHANGEMEMNUM = " >> ";

    private static final String LEFT_BRACE = "{";
    private static final String RIGHT_BRACE = "}";

    private static final String LEFT_ANGLE_BRACKET = "<";
    private static final String RIGHT_ANGLE_BRACKET=">";
    /**
     * Output pattern used by getValueByDataType for DATETIME fields.
     */
    private static final String DATETIME_FORMAT="yyyy/MM/dd HH:mm:ss";

    /**
     * Shared report context; initDataForAnalysisSheet sets its area context, and most lookups take
     * the model and business model ids from it.
     */
    private ReportContext context;
    /**
     * Stays null on the AnalysisSheet path and when the cell is outside every area; several
     * readers guard against that.
     */
    private IDataAreaSetting areaSetting;
    private IFloatInfo rowfloatInfo;
    private IFloatInfo colFloatInfo;


    /**
     * Sheet coordinates of the cell; a value of -1 for either one makes initBaseCellInfo reject
     * the cell.
     */
    private int r;
    private int c;

    /**
     * Keyed by dimension or field number, in insertion order; a later put for the same key
     * replaces the earlier member, so header members override viewpoint and page members.
     */
    private Map<String, SimpleDimMember> dimMemberMap = new LinkedHashMap<>(16);
    // fieldNum ,FieldScope
    private Map<String, IScopeInfo> fieldScopeMap = new LinkedHashMap<>(16);

    // dimNum,memNum  or  fieldNum,FieldValue
    private Map<String, String> rcDimMemMap = new LinkedHashMap<>(16);
    /**
     * Built lazily by getAllDimMemMap and never rebuilt once it is non-empty, so later changes to
     * dimMemberMap are not reflected.
     */
    private Map<String, String> allDimMemMap = new LinkedHashMap<>(16);
    //all dims
    private List<String> allDims = new ArrayList<>(16);
    //view point and page dims
    private List<String> vpDims = new ArrayList<>(16);
    // row col dims
    private List<String> rcDims = new ArrayList<>(16);

    //multi dimension cell
    private boolean isMDCell = false;
    /**
     * Chooses report behaviour: filter views are read, period variables checked, and relation
     * field messages produced only when this is true.
     */
    private boolean isReport ;

    /**
     * When true, initData stops in list mode right after finding fieldNum, so collectRowMap is not
     * run and rowMap stays null.
     */
    private boolean rangeValues;
    /**
     * Cell value taken through getEnumCellVal; getMetricInfo formats it by the selected field's
     * data type.
     */
    private Object val;
    private String fieldNum;// setting area column  header field

    private List<String> viewDims;
    private List<String> pageDims;

    /**
     * In relation list mode, holds the value of each non-property column in the cell's row, keyed
     * by header number.
     */
    private Map<String,Object> rowMap;

    /**
     * Set only when the AnalysisSheet path is given no range model; getAreaId then returns the
     * model id.
     */
    private boolean isAnalytics;

    private boolean isRelation;

    /**
     * Created lazily and refilled on each getRCFieldMemMap call; puts overwrite by key, so
     * repeated calls do not duplicate entries.
     */
    private Map<String,Object> rcFieldMemMap;

    // 单元格是否属于有效范围
    private boolean isEffectiveCell;

    /**
     * Set in initData from the area setting's check on the period dimension; when true,
     * getRCFieldMemMap also adds the year member.
     */
    private boolean hasPeriodVar;


    private Cell cell;

    // 是否存在非视图过滤的字段
    private boolean hasNonViewFilterField=false;


    /**
     * Field numbers whose values are shown as "******"; filled from the relation data permission's
     * hidden fields and from no-permission cells found in collectRowMap.
     */
    private Set<String> noPermFields = new HashSet<>(16);

    /**
     * Builds the cell from an analysis sheet's headers; isReport is forced to true, and sdmPVMap
     * supplies page and viewpoint members.
     */
    public CellInfo(int r, int c, AnalysisSheet sheet, ReportContext context, Map<String,SimpleDimMember>  sdmPVMap, RangeModel rangeModel,boolean isRelation) {
        this.r = r;
        this.c = c;
        this.context = context;
        this.isReport = true;

        this.initDataForAnalysisSheet(sheet, context, sdmPVMap,rangeModel,isRelation);
    }

    /**
     * Fills the maps from the row and column header objects of an analysis sheet; returns early,
     * leaving the maps empty, when the cell is outside the range or a header lacks a complete set
     * of members.
     */
    protected final void initDataForAnalysisSheet(AnalysisSheet sheet, ReportContext context, Map<String,SimpleDimMember> sdmPVMap,  RangeModel rangeModel,boolean isRelation) {

        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rDimNums = rowHeader.getDimNums();
        List<String> cDimNums = colHeader.getDimNums();
        int rowDimSize = rDimNums.size();
        int colDimSize = cDimNums.size();
        // With no range model the cell counts as an analytics cell; the flag also changes how
        // isNotCompleteDimMem judges the headers below and makes getAreaId return the model id.
        if (rangeModel==null){
            rangeModel = new RangeModel(rowDimSize, colHeader.getObjects().size() - 1, colDimSize, rowHeader.getObjects().size() - 1);
            isAnalytics =true;
        }


        if (!rangeModel.isColInArea(c) || !rangeModel.isRowInArea(r)) {
            return;
        }
        HeadObject rHeadObj = rowHeader.get(r, false);
        HeadObject cHeadObj = colHeader.get(c, false);
        // A cell whose row or column header object lacks a member for one of its dimensions gets
        // no dimensions at all.
        if (HeadVoHelper.isNotCompleteDimMem(rHeadObj, rDimNums,isAnalytics)
                || HeadVoHelper.isNotCompleteDimMem(cHeadObj, cDimNums,isAnalytics)) {
            return;
        }

        // Each page or viewpoint member is listed both as a page dimension and as a viewpoint
        // dimension, in sdmPVMap's order.
        sdmPVMap.forEach((k,v)->{
            getPageDims().add(k);
            getVpDims().add(k);
        });

        // allDims orders viewpoint dimensions first, then row, then column dimensions;
        // getMDCellMsg prints its lines in this order.
        rcDims.addAll(rDimNums);
        rcDims.addAll(cDimNums);
        allDims.addAll(vpDims);
        allDims.addAll(rcDims);
        // Page members are stored first, so header members with the same key overwrite them below.
        getDimMemberMap().putAll(sdmPVMap);

        this.isRelation =  isRelation;
        // The area context must be set here because exchangeDimMem at the end reads it.
        context.setAreaContext(sdmPVMap,rcDims,"");

        // Relation sheets take no members from the headers, and the cell is not treated as
        // multidimensional.
        if (!isRelation){
            getDimMemberMap().putAll(MutilHeadVoHelper.getDimMemberMap(rHeadObj, context.getModelId(), rDimNums));
            getDimMemberMap().putAll(MutilHeadVoHelper.getDimMemberMap(cHeadObj, context.getModelId(), cDimNums));
        }


        isMDCell = !isRelation;
        this.cell = sheet.getCell(r, c,false);
        this.val = CellUserObjectHelper.getEnumCellVal(cell);

        // Runs last so the year and period handling sees every member collected above.
        exchangeDimMem();
    }


    /**
     * 初始化单元格基本信息
     */
    protected final boolean initBaseCellInfo(int r, int c, ReportContext context,boolean isReport) {
        // A rejected cell keeps its default fields, including a null context, and the calling
        // constructor stops there.
        if (r == -1 || c == -1 || context == null) {
            return false;
        }
        this.r = r;
        this.c = c;
        this.context = context;
        this.isReport = isReport;
        return true;
    }

    public CellInfo(int r, int c, ISheetManager sm, ReportContext context, boolean isReport) {
        if(!this.initBaseCellInfo(r, c, context, isReport)) {
            return;
        }

        this.initDataForReport(sm, context);
    }

    /**
     * rangeValues is stored before initData runs because initData reads it in list mode.
     */
    public CellInfo(int r, int c, ISheetManager sm, ReportContext context, boolean isReport,boolean rangeValues) {
        this.rangeValues = rangeValues;
        if(!this.initBaseCellInfo(r, c, context, isReport)) {
            return;
        }

        this.initDataForReport(sm, context);
    }


    public CellInfo(int r, int c, ISheetManager sm, ReportContext context, IDataAreaSetting dsa, boolean isReport) {
        if(!this.initBaseCellInfo(r, c, context, isReport)) {
            return;
        }
        this.initData(sm, context, dsa);
    }

    /**
     * Fills the cell from one data area setting; the cell must lie in that area's range, otherwise
     * nothing, not even areaSetting, is set.
     */
    public final void initData(ISheetManager sm, ReportContext context, IDataAreaSetting dsa) {
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        if(!rangeModel.checkIsInArea(r, c)) {
            return;
        }
        // Reports update the context from the area setting through TranNumberHelper; other uses
        // only load the business model named by the area.
        if (isReport) {
            TranNumberHelper.updateReportContext(sm, dsa, context);
        } else{
            context.fillBizModel(dsa.getBizModelNum());
        }

        this.areaSetting = dsa;
        this.rowfloatInfo = FloatInfoHelper.getFloatInfo(dsa,true, r, c,false);
        this.colFloatInfo = FloatInfoHelper.getFloatInfo(dsa,false, r, c,false);
        // Offsets are relative to the area's start: Y is the row and X the column, so an area
        // starting at row 3 gives rOffset 4 for r = 7, which indexes the header objects.
        int rOffset = r - rangeModel.getY_start();
        int cOffset = c - rangeModel.getX_start();

        // Page dimensions must be listed before the filter views are read, since
        // addSingleDimMember drops page members whose dimension is not listed here.
        dsa.getPagemembentryNoFilterDim().forEach(p->{
            getPageDims().add(p.isRelationField()? p.getNumber():p.getDimension().getNumber());

        });
        // The sheet's filter view is read before the area's, so area members replace sheet members
        // with the same key.
        collectDimMemberFilterView(sm.getFilterView());
        collectDimMemberFilterView(dsa.getFilterView());


        // The assignment stores the area's relation flag for the rest of the method and for later
        // calls.
        if(!(isRelation=dsa.isRelation())) {
            rcDims.addAll(dsa.getRowColDims());
            fillHeaderMap(dsa.getRowHeaders(), rOffset,true,sm.getSheet());
            fillHeaderMap(dsa.getColHeaders(), cOffset,false,sm.getSheet());
            // The cell is multidimensional only when every row/column dimension received a header
            // value, e.g. three dimensions with two values give false.
            isMDCell = rcDims.size() == rcDimMemMap.size();
        } else {
            // Viewpoint entries with a field scope become filter scopes; an entry with neither a
            // scope nor a dimension marks a non-view filter field, which makes isSum return true.
            for (IViewPointDimensionEntry entry: areaSetting.getAreaViewpointmembentry()){
                if (entry.getFieldScope()!=null){
                    getFieldScopeMap().put(entry.getNumber(), CondFilterHelper.getFieldScope(entry.getNumber(),entry.getFieldScope()));
                } else if (entry.getDimension()==null){
                    hasNonViewFilterField=true;
                }
            }
            rcDims.addAll(dsa.getRelationAreaInfo().getRowColFields());

            // Hidden fields from the relation data permission are masked in every message this
            // cell builds.
            Set<String> hiddenFields = RelationDataPermService.getInstance(getContext().getModelId(),getContext().getBizModelId()).getHiddenFields();
            if (CollectionUtils.isNotEmpty(hiddenFields)){
                this.noPermFields.addAll(hiddenFields);
            }

            if (dsa.isRelationListMode()){
                // cache rowMap for list report
                if ( cOffset>=areaSetting.getColHeaders().size()){
                    return ;
                }
                IHeaderInfo headerInfo = dsa.getColHeaders().get(cOffset);
                // Property columns carry no field, so fieldNum stays null and the cell is not
                // effective.
                if (headerInfo==null || "Property".equals(headerInfo.getType())){
                    return ;
                }
                this.fieldNum = headerInfo.getNumber();

                if (rangeValues){
                    return;
                }

                this.rowMap = collectRowMap(sm,areaSetting);
                // The cell is effective only when its row has at least one non-null value;
                // collectRowMap returns an empty map otherwise.
                this.isEffectiveCell = MapUtils.isNotEmpty(rowMap);

            } else {
                // Both headers are filled before the results are combined, so members from the
                // column header are recorded even when the row header is incomplete.
                boolean rowComplete = fillHeaderMap(dsa.getRowHeaders(), rOffset, true, sm.getSheet());
                boolean colComplete = fillHeaderMap(dsa.getColHeaders(), cOffset, false, sm.getSheet());
                isEffectiveCell=  rowComplete && colComplete ;
            }
        }


        if(isReport){
            hasPeriodVar = getAreaSetting().hasVarForReport(getYearOrPeriodDimNum(false));
        }


        // allDims is built only after both filter views and headers are read, viewpoint dimensions
        // first.
        allDims.addAll(vpDims) ;
        allDims.addAll(rcDims) ;

        this.cell = sm.getSheet().getCell(r, c);
        this.val = CellUserObjectHelper.getEnumCellVal(cell);

        exchangeDimMem();
    }

    /**
     * The first area whose range contains the cell is used; if none does, the cell keeps its
     * default, empty state.
     */
    private final void initDataForReport(ISheetManager sm, ReportContext context) {
        for(IDataAreaSetting areaRange : sm.getAreaRanges()) {
            RangeModel rangeModel = new RangeModel(areaRange.getAreaRange());
            if(rangeModel.checkIsInArea(r, c)) {
                this.initData(sm, context, areaRange);
                return;
            }
        }
    }


    /**
     * Filter views are read only for reports; viewpoint members are added before page members.
     */
    private final void collectDimMemberFilterView(FilterView filterView){

        if(!isReport || filterView==null){
            return;
        }
        if (filterView.getViewPointDomain()!=null) {
            filterView.getViewPointDomain().getDimensions().forEach(d -> {
                addSingleDimMember(d,false);
            });
        }
         if (filterView.getPageDomain()!=null) {
            filterView.getPageDomain().getDimensions().forEach(d -> {
                addSingleDimMember(d,true);
            });
        }
    }

    /**
     * Relation fields are keyed by their field number, plain dimensions by their dimension number.
     */
    public static String getFieldNum(IDimension d){
        return d.isRelationField()?d.getFieldNum():d.getNumber();
    }

    /**
     * Viewpoint members are always recorded, page members only for listed page dimensions; when a
     * dimension has several members, each put replaces the last, so the final member remains.
     */
    private final void addSingleDimMember(IDimension d,boolean isPage){
        String fieldNum= getFieldNum(d);
        if (isPage && (!getPageDims().contains(fieldNum))){
            return;
        }
        if (!isPage){
            getViewDims().add(fieldNum);
        }
        getVpDims().add(fieldNum);
        d.getMembers().forEach(mem -> {
            getDimMemberMap().put(fieldNum, new SimpleDimMember(mem.getNumber(), mem.getViewNumber(), d.getNumber()));
        });
    }

    /**
     * Records the member or value each non-property header holds at the given offset and reports
     * whether the row or column is complete; for relation areas, float settings supply scopes that
     * can replace the header's own.
     */
    private final boolean fillHeaderMap(List<IHeaderInfo> infos, int offset,boolean isRow,ISheet sheet) {
        boolean isComplete = true;
        Map<String,IScopeInfo> scopeInfoMap = new HashMap<>(16);

        IFloatInfo floatInfo=null;
        // The scope map comes from the float settings only for relation areas that float in this
        // direction; otherwise it stays empty and floatInfo stays null.
        if (isRelation()  && (floatInfo= isRow?rowfloatInfo:colFloatInfo)!=null){
            scopeInfoMap = floatInfo.groupFloatDimSetting();
        }

        boolean isEmptyVal=false;
        for (IHeaderInfo hi : infos) {
            if(!hi.isProperty()) {
                IHeaderObject ho = hi.getHeaderObjects().get(offset);
                if(ho != null) {
                    IScopeInfo scopeInfo = scopeInfoMap.get(hi.getNumber());
                    // An empty header value makes the row or column incomplete for dimensions and
                    // metric fields, and for other fields when there is neither float info nor a
                    // scope; otherwise the empty value is kept and remembered.
                    if(StringUtils.isEmpty(ho.getNumber())){
                        if (hi.isDimension() || hi.isMetricField()) {
                            isComplete = false;
                            continue;
                        }else if (floatInfo==null && ho.getScopeInfo()==null){
                            isComplete = false;
                            continue;
                        }
                        isEmptyVal = true;
                    }

                    getRcDimMemMap().put(hi.getNumber(), ho.getNumber());
                    if (hi.isDimension()) {
                        getDimMemberMap().put(hi.getNumber(),  VarLogicHelper.getSimpleDimMember(hi.getDimNumber(), ho));
                    } else if (hi.isRelationField()) {
                        getFieldScopeMap().put(hi.getNumber(), ho.getScopeInfo());
                    } else if (hi.isMetricField()) {

                        // For a metric column the header object's number is the metric field
                        // itself, so it becomes fieldNum; a matching metric scope from the float
                        // settings replaces the header's scope.
                        fieldNum = ho.getNumber();
                        getFieldScopeMap().put(ho.getNumber(), ho.getScopeInfo());
                        if(MapUtils.isNotEmpty(scopeInfoMap) &&  (scopeInfo=scopeInfoMap.get(FloatAreaHandler.coventFieldNum(hi.getNumber(),true)))!=null ){
                            Optional<MetricInfo> optional = scopeInfo.getMetricInfos().stream().filter(p -> p.getNumber().equals(fieldNum)).findFirst();
                            if (optional.isPresent()){
                                ScopeInfo sif = new ScopeInfo();
                                sif.setNumber(fieldNum);
                                sif.addFieldScope(optional.get().getFieldScope());
                                getFieldScopeMap().put(fieldNum, sif);
                            }
                        }
                        // Metric fields skip the sum-scope check below.
                        continue;
                    }

                    // A non-float scope that contains a sum field scope replaces any scope stored
                    // above for this header.
                    if (scopeInfo!=null && !scopeInfo.isFloat()  && scopeInfo.getFieldScopes().stream().anyMatch(p -> p.isSum())){
                        getFieldScopeMap().put(hi.getNumber(), scopeInfo);
                    }

                } else {
                    // A missing header object at this offset marks the row or column incomplete.
                    isComplete = false;
                }
            }
        }

        // A float row or column with an empty value counts as complete only when data exists
        // somewhere in it; the index passed is r for rows and c for columns.
        if (isComplete && isEmptyVal && floatInfo!=null){
            isComplete=FloatLogicHelper.isExitDataFromWholeRC(new QuickFloatBean(getAreaSetting(),floatInfo),sheet,isRow? getR() : getC());
        }

        return isComplete;
    }

    public IDataAreaSetting getAreaSetting() {
        return areaSetting;
    }

    public IFloatInfo getFloatInfo(boolean isRow){
        return isRow?rowfloatInfo:colFloatInfo;
    }

    public int getR() {
        return this.r;
    }

    public int getC() {
        return this.c;
    }


    public ReportContext getContext() {
        return this.context;
    }

    public long getModelId() {
        return  getContext().getModelId();
    }

    public Map<String, SimpleDimMember> getDimMemberMap() {
        return dimMemberMap;
    }

    public Map<String, IScopeInfo> getFieldScopeMap() {
        return fieldScopeMap;
    }

    public Map<String, String> getRcDimMemMap() {
        return rcDimMemMap;
    }


    public boolean isRelation() {
        return isRelation;
    }

    /**
     * Relation cells always count as floating; multidimensional cells only when a row or column
     * float setting covers them.
     */
    public boolean isFloat() {
        return isRelation() || getFloatInfo(true) !=null ||  getFloatInfo(false) !=null ;
    }

    public boolean isMDCell(){
        return isMDCell;
    }

    /**
     * Multidimensional cells get the dimension message, relation cells in reports get the field
     * message, and every other cell gets an empty string.
     */
    public String getAllDimMemberMessage() {
        if(isMDCell()) {
            return getMDCellMsg();
        }
        else if(isReport && isRelation()) {
            return getRelationCellMsg();
        }

        return "";
    }

    /**
     * 关系单元格字段信息提示文本
     */
    private String getRelationCellMsg() {

        // When the selected column is a metric, other metric fields without a row/column value are
        // left out; dimension-backed fields are printed first, then the other fields, then the
        // metric lines.
        boolean metricFieldSelected= isMetricField(getFieldNum());

        List<String> dimFields = new ArrayList<>(16);
        List<String> nonDimFields = new ArrayList<>(16);
        BizModelFieldBean fieldBean = null;
        if (getAreaSetting() != null) {
        // Fields the business model does not know are skipped.
        for (String field : getAreaSetting().getSelectFieldsForReport(true)) {

            if ((fieldBean=getFieldBean(field))==null){
                continue;
            }
            if (fieldBean.getDimensionBean()!=null){
                dimFields.add(field);
            }else {
                if (metricFieldSelected && fieldBean.isMetric()){
                    if (!getRcDimMemMap().containsKey(field)){
                        continue;
                    }
                }
                nonDimFields.add(field);
            }
        }
        }
        StringBuilder info = new StringBuilder();
        info.append(getModelInfo());


        for (String fieldNum : dimFields) {
            fillSingleDimMemMessage(fieldNum, info, SEPARATOR_SIGN, MEMNUM_SEPARATOR_MEMNAME, DIM_SEPARATOR_DIM2);
        }

        for (String fieldNum : nonDimFields) {
            fillSingleFieldMessage(fieldNum, info, SEPARATOR_SIGN, MEMNUM_SEPARATOR_MEMNAME, RETURN_SIGN);
        }

        info.append(getMetricInfo());

        return info.toString();
    }


    private boolean isMetricField(String fieldNum) {
        BizModelFieldBean fieldBean = getFieldBean(fieldNum);
        return fieldBean != null && fieldBean.isMetric();
    }

    /**
     * Lists only the selected field when it is a metric, otherwise every metric of the relation
     * area; the value is masked when the cell itself has no permission.
     */
    private String getMetricInfo() {
        StringBuilder info = new StringBuilder();
        String selectedField = getFieldNum();
        List<String> metricFields = new ArrayList<>(16);
        if (isMetricField(selectedField)) {
            metricFields.add(selectedField);
        } else if (getAreaSetting() != null && getAreaSetting().getRelationAreaInfo() != null) {
            metricFields = getAreaSetting().getRelationAreaInfo().getMetrics();
        }

        for (String fieldNum: metricFields) {
            BizModelFieldBean fieldBean;
            if ((fieldBean = getFieldBean(fieldNum)) != null) {
                info.append(QuoteTypeEnum.METRIC.getName())
                        .append(LEFT_ANGLE_BRACKET)
                        .append(getFieldName(fieldNum))
                        .append(RIGHT_ANGLE_BRACKET)
                        .append(SEPARATOR_SIGN)
                        .append(isNoPerm() ? "******" : getValueByDataType(fieldNum, val))
                        .append(RETURN_SIGN);

                info.append(ResManager.loadKDString("度量数据类型", "CellInfo_2", "epm-emr-business", new Object[0]))
                        .append(SEPARATOR_SIGN)
                        .append(fieldBean.getDataType().getDesc());
            }
        }
        return info.toString();
    }

    /**
     * Prints the model line, one line per dimension in allDims order, then the data type resolved
     * for the full combination of member numbers.
     */
    private String getMDCellMsg() {

        StringBuilder info = new StringBuilder();

        info.append(getModelInfo());

        getAllDims().forEach(s -> fillSingleDimMemMessage(s, info, SEPARATOR_SIGN, MEMNUM_SEPARATOR_MEMNAME, DIM_SEPARATOR_DIM2));

        // dimNum - memberNumber
        Map<String, String> memMap = new HashMap<>(16);
        getDimMemberMap().forEach((k,v)-> {
            memMap.put(k, v.getNumber());
        });

        MemberDataType memberDataType = new BizModelMemberServiceHelper(getModelId(),getContext().getBizModelId()).getMemberDataType(memMap);
        info.append("\n");
        info.append(ResManager.loadKDString("维度组合数据类型：%s","CellInfo_1","epm-emr-business",new Object[] {memberDataType.getMemberDataTypeEnum().getName()}));

        return info.toString();
    }

    // 模型类型、编码及名称
    private String getModelInfo() {
        StringBuilder info = new StringBuilder();
        // Returns an empty string when the business model is not found; otherwise e.g. "type|M01
        // Name;\n".
        BizModelBean modelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getContext().getBizModelId());

        if (modelBean==null){
            return "";
        }
        String modelType = getBizModelTypeName(modelBean);
        info.append(modelType).append(SEPARATOR_SIGN).append(modelBean.getNumber()).append(MEMNUM_SEPARATOR_MEMNAME).append(modelBean.getNameString()).append(DIM_SEPARATOR_DIM2);
        return info.toString();
    }

    /**
     * Multidimensional models that are not extended come first, then extended multidimensional
     * models; every other model is reported as relation.
     */
    public static String getBizModelTypeName(BizModelBean modelBean) {
        if(modelBean == null) {
            return "";
        }
        return modelBean.isMultiAndNotExtModel() ?
                ResManager.loadKDString("多维模型","CellInfo_0","epm-emr-business",new Object[0]) :
                modelBean.isExtMultiModel()?
                        ResManager.loadKDString("拓展多维模型","CellInfo_4","epm-emr-business",new Object[0])
                        : ResManager.loadKDString("关系模型","CellInfo_3","epm-emr-business",new Object[0]);
    }

    /**
     * 行维度列维度维度成员关系
     */
    public String getRCDimMemberMessage() {

        // Non-report cells with an area setting also get this summary; the final character is
        // trimmed to remove the trailing full-width comma, e.g. "Account：1001 Cash，Entity：E1 HQ".
        if (isMDCell() || (!isReport && getAreaSetting()!=null)){
            StringBuilder info = new StringBuilder();
            getRcDims().forEach(dim -> fillSingleDimMemMessage(dim, info, DIM_SEPARATOR_MEMBER, MEMNUM_SEPARATOR_MEMNAME, DIM_SEPARATOR_DIM));
            if (info.length() > 0) {
                return info.substring(0,info.length()-1);
            }
        }
        return "";
    }

    /**
     * Applies the list-mode logic first, then the area-context logic; when that reports a change
     * and both year and period members exist, their numbers are cleared and each keeps the
     * original number from its variable parameter.
     */
    public Map<String, SimpleDimMember> exchangeDimMem() {
        if (getContext().getAreaContext() !=null) {
            handleListReportDCLogic();
            boolean handleLogic = TranNumberHelper.handleLogic(getDimMemberMap(), getContext().getAreaContext());
            if (handleLogic){
                SimpleDimMember yearSdm = getDimMemberMap().get(getContext().getAreaContext().getYearDimNum());
                SimpleDimMember periodSdm = getDimMemberMap().get(getContext().getAreaContext().getPeriodDimNum());
                if (yearSdm!=null && periodSdm!=null){
                    YearOrPeriodVarParam yearFloatVar = VarLogicHelper.getYearOrPeriodVarParam(yearSdm);
                    YearOrPeriodVarParam periodFloatVar = VarLogicHelper.getYearOrPeriodVarParam(periodSdm);
                    yearSdm.setNumber(null);
                    periodSdm.setNumber(null);
                    yearSdm.setOriNum(yearFloatVar.getOriNum());
                    periodSdm.setOriNum(periodFloatVar.getOriNum());
                }
            }
        }
        return getDimMemberMap();
    }

    /**
     * Only relation list areas take part; the context's main dimension members are passed along
     * with the cell's own members.
     */
    private void handleListReportDCLogic() {
        IDataAreaSetting dsa = getAreaSetting();
        if(dsa == null || !dsa.isRelationListMode()) {
            return;
        }
        TranNumberHelper.handleListReportDCLogic(getDimMemberMap(), getContext().getAreaContext(), getContext().getMainDimMemMap());
    }

    /**
     * Uses the area setting when there is one, otherwise the business model from the model cache.
     */
    private boolean isRelationByModel(){
        if (getAreaSetting()!=null){
            return getAreaSetting().isRelation();
        }
        return EpbsModelCacheHelper.get(getModelId()).getBizModelById(getContext().getBizModelId()).isRelationModelOrExtMultiModel();
    }
    /**
     * Writes nothing when the key has no member; the label is the field name for relation models
     * and the dimension name otherwise, and the member name is looked up with the member's own
     * dimension and view numbers.
     */
    private void fillSingleDimMemMessage(String dimOrFieldNum, StringBuilder info, String dimSep, String memNumSepName, String dimSepDim) {

        SimpleDimMember sdm = getDimMemberMap().get(dimOrFieldNum);
        if(sdm != null) {
            boolean isRelation = isRelationByModel();
            String number = sdm.getNumber();
            info.append(isRelation ? getFieldName(dimOrFieldNum) : getDimName(dimOrFieldNum)).append(dimSep);
            if (noPermFields.contains(dimOrFieldNum)){
                info.append("******").append(dimSepDim);
            }else {
                String numberStr= number;
                if (StringUtils.isNotEmpty(sdm.getOriNum())){
                    numberStr = String.join(EXCHANGEMEMNUM,sdm.getOriNum(),number);
                }
                info.append(numberStr)
                        .append(memNumSepName)
                        .append(getMemberName(sdm.getDimNum(), number, sdm.getViewNum()))
                        .append(dimSepDim);
            }
        }
    }

    /**
     * Fields that hold a member are printed as dimensions; others print as "Name|num {value}"
     * followed by the line end, taking the value from the field scope text first, then the row
     * map, then the header value.
     */
    private void fillSingleFieldMessage(String fieldNum, StringBuilder info, String dimSep, String memNumSepName, String dimSepDim) {

        if (getDimMemberMap().containsKey(fieldNum)){
            fillSingleDimMemMessage(fieldNum, info, dimSep, memNumSepName, dimSepDim);
        }else {
            info.append(getFieldName(fieldNum))
                    .append(dimSep)
                    .append(fieldNum)
                    .append(memNumSepName);
            if (noPermFields.contains(fieldNum)){
                info.append("******").append(dimSepDim);
            }else {
                String fieldValue="";
                IScopeInfo scopeInfo;
                if ((scopeInfo=getFieldScopeMap().get(fieldNum))!=null){
                    fieldValue = CondFilterHelper.transScopeInfo(scopeInfo);
                }else {
                    Object objValue;
                    // getRowMap creates an empty map when none was collected, so this lookup falls
                    // through to the header value.
                    if ((objValue=getRowMap().get(fieldNum))!=null || (objValue=getRcDimMemMap().get(fieldNum))!=null  ){
                        fieldValue=getValueByDataType(fieldNum, objValue);

                    }
                }
                info.append(LEFT_BRACE)
                        .append(fieldValue)
                        .append(RIGHT_BRACE)
                        .append(dimSepDim);
            }
        }
    }

    /**
     * Returns an empty string for a missing field number or value and "******" for fields without
     * permission; dates are formatted, enum values turned into their display names, and anything
     * else printed as is.
     */
    private String getValueByDataType(String fieldNum, Object objValue) {
        String fieldValue="";
        if (StringUtils.isEmpty(fieldNum) || objValue==null){
            return fieldValue;
        }
        if (noPermFields.contains(fieldNum)){
            return  "******";
        }
        BizModelFieldBean fieldBean = getFieldBean(fieldNum);
        if (fieldBean!=null && BizModelErDataTypeEnum.DATETIME==fieldBean.getDataType()){
            try {
                // A value that cannot be parsed as a date is printed unchanged.
                fieldValue=new SimpleDateFormat(DATETIME_FORMAT).format(OlapDateUtils.getDate(objValue));
            } catch (ParseException e) {
                fieldValue=objValue.toString();
            }
        } else if (fieldBean!=null && BizModelErDataTypeEnum.ENUMTP==fieldBean.getDataType()){
            Tuple<String, EnumValueBean, String> ev = SpreadDataModelUtil.getEnumValue(getModelId(), fieldBean.getEnumId(), objValue);
            // Falls back to the raw value when the enum value cannot be resolved.
            fieldValue=(ev==null || ev.p2==null)? objValue.toString() : ev.p2.getNameString();
        }else {
            fieldValue=objValue.toString();
        }
        return fieldValue;
    }

    /**
     * Looks up a member name only when a view number is present; otherwise returns null.
     */
    private String getMemberName(String dimNum, String memNum, String viewNum) {
        if(StringUtils.isNotEmpty(viewNum)) {
            MemberBean memBean = EpbsThreadCache.findMemberBeanByNum(getModelId(), dimNum, viewNum, memNum);
            if(memBean != null) {
                return memBean.getNameString();
            }
        }

        return null;
    }

    private String getDimName(String dimNum) {
        // Cached per thread under a key built from "getDimName", the model id and the dimension
        // number; unknown dimensions are cached as an empty string.
        return (String) ThreadCache.get(String.join("|", "getDimName", getModelId()+"", dimNum), () -> {
            DimensionBean dimBean = EpbsModelCacheHelper.get(getModelId()).getDimension(dimNum);
            if(dimBean != null) {
                return dimBean.getNameString();
            }

            return "";
        });
    }

    private String getFieldName(String fieldNum) {
        // The key also includes the business model id, since field names belong to a business
        // model.
        return (String) ThreadCache.get(String.join("|", "getFieldName", getModelId()+"", getContext().getBizModelId()+"",fieldNum),
                () -> {
                    BizModelFieldBean fieldBean = getFieldBean(fieldNum);
                    if(fieldBean != null) {
                        return fieldBean.getNameString();
                    }
                    return "";
                });
    }

    private BizModelFieldBean getFieldBean(String fieldNum){
        BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(getModelId(),getContext().getBizModelId(), fieldNum);
        return fieldBean;
    }


    /**
     * Maps each key to its member number, e.g. Entity to E1.
     */
    public Map<String, String> getAllDimMemMap(){
        if (MapUtils.isEmpty(allDimMemMap)) {
            getDimMemberMap().forEach((k,v)-> {
                allDimMemMap.put(k, v.getNumber());
            });
        }
        return allDimMemMap;
    }

    public List<String> getAllDims() {
        return allDims;
    }
    public List<String> getVpDims() {
        return vpDims;
    }

    public List<String> getRcDims() {
        return rcDims;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public List<String>  getViewDims(){
        if (viewDims==null){
            viewDims= new ArrayList<>(16);
        }
        return viewDims;
    }
    public List<String>  getPageDims(){
        if (pageDims==null){
            pageDims= new ArrayList<>(16);
        }
        return pageDims;
    }

    public Object getVal() {
        return this.val;
    }

    public Map<String, Object> getRowMap() {
        if (rowMap==null){
            this.rowMap = new LinkedHashMap<>(16);
        }
        return rowMap;
    }

    /**
     * Walks every column header of a list area and reads this row's value for each one; the column
     * read is the area's first column plus the header index, e.g. an area starting at column 2
     * reads column 5 for header 3.
     */
    public final Map<String,Object>  collectRowMap(ISheetManager sm,IDataAreaSetting dsa){

        Map<String, Object> rowMap = new LinkedHashMap<>(16);
        if (dsa!=null && dsa.isRelationListMode()  && StringUtils.isNotBlank(getFieldNum())){
            RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
            int rOffset = getR() - rangeModel.getY_start();
            int cOffset = rangeModel.getX_start();

            AtomicBoolean exitData = new AtomicBoolean(false);
            for (int i = 0; i < dsa.getColHeaders().size(); i++) {
                IHeaderInfo headerInfo = dsa.getColHeaders().get(i);
                if (headerInfo.isProperty()){
                    continue;
                }
                Object val=null;
                // Dimension values come from the header objects, and non-empty ones are also
                // stored as members; other values come from the cell itself.
                if (headerInfo.isDimension()){
                    if (headerInfo.getHeaderObjects().size() > rOffset){
                        IHeaderObject ho = headerInfo.getHeaderObjects().get(rOffset);
                        if (ho != null){
                            val = ho.getNumber();
                            if (!ho.isEmpty()) {
                                getDimMemberMap().put(headerInfo.getNumber(),
                                        VarLogicHelper.getSimpleDimMember(headerInfo.getDimNumber(), ho));
                            }
                        }
                    }
                } else {
                    Cell cell = sm.getSheet().getCell(getR(), cOffset + i, false);
                    // A no-permission cell adds its field to the masked set before its value is
                    // read.
                    if(CellUserObjectHelper.isNoPermCell(cell)) {
                        this.noPermFields.add(headerInfo.getNumber());
                    }
                    val=CellUserObjectHelper.getEnumCellVal(cell);
                }

                if(!exitData.get() && val!=null ){
                    exitData.set(true);
                }
                rowMap.put(headerInfo.getNumber(),val );
            }
            // A row whose values are all null yields an empty map, which marks the cell as not
            // effective.
            if (!exitData.get()){
                rowMap.clear();
            }
        }
        return rowMap;
    }

    public boolean isAnalytics() {
        return isAnalytics;
    }

    public String getAreaId() {
        // Analytics cells use the model id as their area id; other cells use their area setting's
        // id.
        return isAnalytics?getModelId()+"":getAreaSetting().getAreaRangeId();
    }


    public boolean isEffectiveCell() {
        // Multidimensional cells are always effective; relation cells rely on the flag set in
        // initData.
        return isMDCell || this.isEffectiveCell;
    }

    /**
     * For each row/column field, puts a member number, a converted row value in list mode, the
     * whole scope for the selected field, a converted single value for other scoped fields, or a
     * converted header value; fields with none of these are left out.
     */
    public Map<String,Object> getRCFieldMemMap(){
        if (rcFieldMemMap==null){
            rcFieldMemMap=new LinkedHashMap<>(16);
        }

        // An ineffective cell returns before the area setting is read.
        if (!isEffectiveCell){
            return rcFieldMemMap;
        }

        boolean relationListMode = getAreaSetting().isRelationListMode();

        getRcDims().forEach(f->{

            Object val=null;
            SimpleDimMember sdm1;
            IScopeInfo scopeInfo;

            boolean flag=false;
            if ((sdm1=getDimMemberMap().get(f))!=null){
                val=sdm1.getNumber();
                flag=true;
            } else if (relationListMode){
                if (getRowMap().containsKey(f)){
                    flag=true;
                    val=getExchangeValue(f,getRowMap().get(f));
                }
            } else {
                if ((scopeInfo=getFieldScopeMap().get(f))!=null){
                    flag=true;
                    FieldScope fieldScope = scopeInfo.getFieldScope();
                    if (f.equals(fieldNum)){
                        val = fieldScope;
                    } else {
                        // A scope that does not reduce to a single value is kept whole.
                        Object singleValue =CondFilterHelper.getSingleValue(fieldScope);

                        if (singleValue!=null){
                            val =getExchangeValue(f,singleValue);
                        } else {
                            val = fieldScope;
                        }
                    }
                } else {
                    if (getRcDimMemMap().containsKey(f)){
                        flag=true;
                        val = getExchangeValue(f, getRcDimMemMap().get(f));
                    }
                }

            }

            if(flag){
                rcFieldMemMap.put(f,val);
            }
        });

        String yearDim = getYearOrPeriodDimNum(true);

        // With a period variable the year member is added even when the year is not a row or
        // column dimension.
        if (hasPeriodVar() && !rcFieldMemMap.containsKey(yearDim)){

            SimpleDimMember sdm = getDimMemberMap().get(yearDim);
            if (sdm!=null){
                rcFieldMemMap.put(yearDim,sdm.getNumber());
            }
        }
        return rcFieldMemMap;
    }

    public boolean hasPeriodVar() {
        return hasPeriodVar;
    }


    /**
     * Null values pass through unchanged; others are converted according to the field's
     * definition.
     */
    public Object getExchangeValue(String fieldNum,Object val){
        if(val!=null){
            val = SpreadDataModelUtil.getValveFromCell(getModelId(), getFieldBean(fieldNum), val, "", false, false);
        }
        return val;
    }

    /**
     * Returns null when the context has no area context.
     */
    public String getYearOrPeriodDimNum(boolean isYear){

        AreaContext areaContext=getContext().getAreaContext();
        String dimNum=null;
        if (areaContext!=null){
            dimNum=isYear? areaContext.getYearDimNum() : areaContext.getPeriodDimNum();
        }
        return dimNum;
    }

    public Cell getCell() {
        return cell;
    }

    /**
     * A cell that was never read counts as having permission.
     */
    public boolean isNoPerm() {
        return getCell()!=null && CellUserObjectHelper.isNoPermCell(getCell());
    }

    /**
     * A non-view filter field or any scope marked as a sum makes the cell a summary cell.
     */
    public boolean isSum(){
        return hasNonViewFilterField || getFieldScopeMap().values().stream().anyMatch(f->f.getFieldScope()!=null && f.getFieldScope().isSum());
    }
}
