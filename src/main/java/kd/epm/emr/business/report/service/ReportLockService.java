/*
 * Works out which cells of a report sheet are locked, masks cells the user may not see, and
 * explains in words why a single cell cannot be edited. Each entry point builds an
 * EmrBizStatusContext from the report, template, scheme and record-dimension ids held here. It
 * then asks BizStatusService for status results, either for the whole table or per data area, and
 * maps each result back onto sheet cells. When a SpreadEasyInvoker is present it runs in batch
 * mode, so lock, unlock, style and value commands queue until startToInvoke sends them. The
 * optional rangeModel limits every pass to a selected block, isOnlyNoPerm limits work to
 * no-permission masking, and isNeedClearVal empties locked cells.
 */
package kd.epm.emr.business.report.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.RelationInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.bizstatus.service.BizStatusService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.result.MDResultMap;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.report.CellColorRange;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.util.CellColorRangeUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * State is mutable and set through the constructors and setters, so one instance serves one sheet
 * and one report at a time; set the range, flags and ids before calling doLockControl or the query
 * methods.
 */
public class ReportLockService {
    private ISheetManager sm;
    private long modelId;
    private long reportId;
    private long templateId;
    private long templateGroupId;
    private long bizDomainId;
    private long rptSchemeId;

    /**
     * May be null; every spreadsheet command below is guarded by a null check, and without it
     * no-permission values are written straight into the sheet model instead.
     */
    private SpreadEasyInvoker easyInvoker;
    /**
     * Selected block to process; null means the whole sheet, in which case isNotWithInRange
     * filters nothing and isNeedUnLock is true.
     */
    private RangeModel rangeModel;

    /**
     * When true, cells locked by a status result have their value set to null, both in the queued
     * commands and in the sheet model, without flagging a value change.
     */
    private boolean isNeedClearVal=false;
    private String sheetName;
    /**
     * Keyed by dimension number; each constructor copies the caller's map, so later puts here do
     * not reach the caller.
     */
    private Map<String, ReportRecordDimMember> reportRecordDimMemMap;
    //是否只判断无权限的
    //在某些场景下表示是否需要判断固定锁
    private boolean isOnlyNoPerm;

    /**
     * The three dimension numbers are filled lazily by their getters when a constructor leaves
     * them null.
     */
    private String mainDimNum;
    private String yearDimNum;
    private String periodDimNum;


    /**
     * Only this constructor takes the dimension numbers and sheet name from the context and
     * recomputes isNeedUnLock. That flag is true when the report id is valid or
     * BizStatusHelper.isExitLock reports a lock on the sheet. A null invoker is allowed here.
     */
    public ReportLockService(ReportContext ctx, ISheetManager sm, SpreadEasyInvoker easyInvoker) {
        this.modelId = ctx.getModelId();
        this.templateId = ctx.getTemplateId();
        this.reportId = ctx.getReportId();
        this.rptSchemeId = ctx.getRptSchemeId();
        this.sm = sm;
        if (easyInvoker != null) {
            this.easyInvoker = easyInvoker;
            // Batch mode makes the invoker queue commands; they are only sent by startToInvoke.
            this.easyInvoker.setBatch(true);
        }
        this.reportRecordDimMemMap = new HashMap<>(ctx.getMainDimMemMap());
        this.bizDomainId = ctx.getBizDomainId();
        this.sheetName = ctx.getSheetName();
        this.mainDimNum = ctx.getMainDimNum();
        this.yearDimNum = ctx.getYearDimNum();
        this.periodDimNum = ctx.getPeriodDimNum();
        this.isNeedUnLock = LongUtil.isvalidLong(this.reportId) || BizStatusHelper.isExitLock(this.sm);
    }

    /**
     * The invoker must not be null here, because setBatch is called on it without a check;
     * dimension numbers and sheet name stay null until the getters resolve them.
     */
    public ReportLockService(long modelId, long templateId, long reportId, long rptSchemeId, ISheetManager sm, SpreadEasyInvoker easyInvoker, Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.reportId = reportId;
        this.rptSchemeId = rptSchemeId;
        this.sm = sm;
        this.easyInvoker = easyInvoker;
        this.easyInvoker.setBatch(true);
        this.reportRecordDimMemMap = new HashMap<>(reportRecordDimMemMap);
    }

    /**
     * Holds no ISheetManager or invoker, so only the table-level and cross-member checks
     * (doEasyLockControl, doLockControlForSaveData) suit it unless setSm is called first;
     * createEmrBizStatusContext skips the filter-view dimensions while the manager is null.
     */
    public ReportLockService(long modelId, long bizDomainId, long templateId, long templateGroupId, long reportId, long rptSchemeId, Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        this.modelId = modelId;
        this.bizDomainId = bizDomainId;
        this.templateId = templateId;
        this.templateGroupId = templateGroupId;
        this.reportId = reportId;
        this.rptSchemeId = rptSchemeId;
        this.reportRecordDimMemMap = new HashMap<>(reportRecordDimMemMap);
    }

    public void setSm(ISheetManager sm) {
        this.sm = sm;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    public boolean isNeedClearVal() {
        return isNeedClearVal;
    }

    public void setNeedClearVal(boolean needClearVal) {
        isNeedClearVal = needClearVal;
    }

    public long getTemplateGroupId() {
        return templateGroupId;
    }

    public void setTemplateGroupId(long templateGroupId) {
        this.templateGroupId = templateGroupId;
    }

    public long getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(long bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public void setRptSchemeId(long rptSchemeId) {
        this.rptSchemeId = rptSchemeId;
    }

    public Map<String, ReportRecordDimMember> getReportRecordDimMemMap() {
        return reportRecordDimMemMap;
    }

    public boolean isOnlyNoPerm() {
        return isOnlyNoPerm;
    }

    public void setOnlyNoPerm(boolean onlyNoPerm) {
        isOnlyNoPerm = onlyNoPerm;
    }


    /**
     * Resolves the main dimension from the report scheme only when the scheme id is valid;
     * otherwise it stays null and the lookup is retried on the next call.
     */
    public String getMainDimNum() {
        if (mainDimNum == null && LongUtil.isvalidLong(rptSchemeId)) {
            mainDimNum = ReportSchemeProvider.getMainDImNum(rptSchemeId);
        }
        return mainDimNum;
    }

    /**
     * Picks the model's dimension of the given type. A single candidate is returned at once. With
     * several, the first one present in the record member map wins. Failing that, the first in set
     * iteration order is used, and an empty set gives null. Example: Year dimensions {FY, CY} with
     * CY in the record map returns CY.
     */
    private String getDimNumByDimType(DimTypeEnum dimTypeEnum) {
        Set<String> dims = DCLogicHelper.getDimsByDimType(modelId, dimTypeEnum);
        if (dims.size() == 1) {
            return dims.iterator().next();
        }
        for (String dim : dims) {
            if (getReportRecordDimMemMap().containsKey(dim)) {
                return dim;
            }
        }
        if (CollectionUtils.isNotEmpty(dims))
            return dims.iterator().next();
        return null;
    }

    /**
     * A null result is not cached, so each call repeats the lookup until a dimension is found.
     */
    public String getYearDimNum() {
        if (yearDimNum == null) {
            yearDimNum = getDimNumByDimType(DimTypeEnum.Year);
        }
        return yearDimNum;
    }

    public String getPeriodDimNum() {
        if (periodDimNum == null) {
            periodDimNum = getDimNumByDimType(DimTypeEnum.Period);
        }
        return periodDimNum;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * Status code groups shared by all instances. inUseType holds 13 codes: no-permission, the six
     * table codes, the two area codes, plus read-only, member-self, input-dimension-member and
     * template-cell. relationPerms drops no-permission and read-only from that set. crossPerms has
     * six codes, and relationCrossPerms removes no-permission and read-only from crossPerms. These
     * lists are handed out to callers, so callers must copy them before changing them, as
     * getCrossPerms and getRelationPerms do.
     */
    protected static final List<Integer> inUseType = new ArrayList(16);
    protected static final List<Integer> typeNoPerm = new ArrayList(16);
    protected static final List<Integer> relationPerms = new ArrayList(16);
    protected static final List<Integer> tablePerms = new ArrayList(16);
    protected static final List<Integer> areaPerms = new ArrayList(16);
    protected static final List<Integer> crossPerms = new ArrayList(16);
    protected static final List<Integer> relationCrossPerms = new ArrayList(16);

    static {
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.REPORTSCHEMECONTROL.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.REPORTSTATUSCONTROL.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.REPORTSCHEMEREADCONTROL.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.REPORTTEMPLATEREADCONTROL.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.REPORTRECORDDIMMEMPERM.getCode());
        tablePerms.add(BizStatusAccessFactory.StatusCodeEnum.DATALOCKCONTROL.getCode());
        areaPerms.add(BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode());
        areaPerms.add(BizStatusAccessFactory.StatusCodeEnum.DATAAREAUSAGECONTROL.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode());
        inUseType.addAll(tablePerms);
        inUseType.addAll(areaPerms);
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.READONLYPERMCONTROL.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.MEMBERSELFCONTROL.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.INPUTDIMMEMBERCONTROL.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.TEMPLATECELLCONTROL.getCode());
        relationPerms.addAll(tablePerms);
        relationPerms.addAll(areaPerms);
        relationPerms.add(BizStatusAccessFactory.StatusCodeEnum.MEMBERSELFCONTROL.getCode());
        relationPerms.add(BizStatusAccessFactory.StatusCodeEnum.TEMPLATECELLCONTROL.getCode());

        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode());
        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode());
        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.DATALOCKCONTROL.getCode());
        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.READONLYPERMCONTROL.getCode());
        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.MEMBERSELFCONTROL.getCode());
        crossPerms.add(BizStatusAccessFactory.StatusCodeEnum.INPUTDIMMEMBERCONTROL.getCode());

        relationCrossPerms.add(BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode());
        relationCrossPerms.add(BizStatusAccessFactory.StatusCodeEnum.DATALOCKCONTROL.getCode());
        relationCrossPerms.add(BizStatusAccessFactory.StatusCodeEnum.MEMBERSELFCONTROL.getCode());
        relationCrossPerms.add(BizStatusAccessFactory.StatusCodeEnum.INPUTDIMMEMBERCONTROL.getCode());
    }

    /**
     * Returns the shared static list itself; it is protected so a subclass can supply a different
     * area code set for the area-level table query.
     */
    protected List<Integer> getAreaPerms() {
        return areaPerms;
    }


    /**
     * Returns a new list each time, relationCrossPerms for relation business models and crossPerms
     * otherwise, so callers may change it freely.
     */
    protected List<Integer> getCrossPerms(long bizModelId) {
        List<Integer> useCodes = new ArrayList<>(16);
        BizModelBean bizModelBean = getModelCache().getBizModelById(bizModelId);
        if (bizModelBean != null && bizModelBean.isRelationModel()) {
            useCodes.addAll(relationCrossPerms);
        } else {
            useCodes.addAll(crossPerms);
        }
        return useCodes;
    }

    /**
     * Chooses the codes sent for a relation data area. An empty list or the lone no-permission
     * code maps to just the record-dimension-member code when the business model is a relation
     * model, or to no-permission plus that code otherwise. Any other request becomes relationPerms
     * for relation models, whatever was asked, or a copy of the given codes. Example:
     * getLockMessage(cell, true) on a relation model yields only REPORTRECORDDIMMEMPERM.
     */
    protected List<Integer> getRelationPerms(String bizModelNum, List<Integer> codes) {
        BizModelBean bizModelBean = getModelCache().getBizModelByNum(bizModelNum);
        boolean isRelation = bizModelBean != null && bizModelBean.isRelationModel();
        if (CollectionUtils.isEmpty(codes) || (codes.size() == 1 && typeNoPerm.size() == 1 && codes.equals(typeNoPerm))) {
            if (isRelation)
                return Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.REPORTRECORDDIMMEMPERM.getCode());
            return Lists.newArrayList(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode(),
                    BizStatusAccessFactory.StatusCodeEnum.REPORTRECORDDIMMEMPERM.getCode());
        }
        List<Integer> useCodes = new ArrayList<>(16);
        if (isRelation) {
            useCodes.addAll(relationPerms);
        } else {
            useCodes.addAll(codes);
        }
        return useCodes;
    }

    /**
     * True limits the check to the no-permission code; false checks every code in inUseType.
     */
    public String getLockMessage(Cell cell, boolean isNoPerm) {
        return getLockMessage(cell, isNoPerm ? typeNoPerm : inUseType);
    }

    /**
     * Returns an empty string when nothing blocks the cell. Each fallback below runs only while
     * the message is still empty, so earlier checks take precedence.
     */
    public String getLockMessage(Cell cell,List<Integer> lockTypes) {
        StatusResult result;
        String lockMessage = "";
        EmrBizStatusContext context = createEmrBizStatusContext(lockTypes, cell, false);
        // createEmrBizStatusContext turns tips off for non-table contexts, so they are switched
        // back on here to get message text in the result.
        context.setShowTips(true);
        QueryParmInfo queryParmInfo = null;
        result = null;

        // The context was built for this cell, so it holds query infos only for the areas that
        // contain it; only the first is used. The first non-empty area map supplies the result.
        if (sm.hasAreaRange() && CollectionUtils.isNotEmpty(context.getQueryInfos())) {
            queryParmInfo = context.getQueryInfos().get(0);
            if (queryParmInfo.hasCrossDims()) {
                for (Map.Entry<String, Map<String, StatusResult>> entry : BizStatusService.queryBizStatus(context).entrySet()) {
                    Map<String, StatusResult> statusResultMap = entry.getValue();

                    if (MapUtils.isNotEmpty(statusResultMap)) {
                        result = statusResultMap.values().iterator().next();
                        break;
                    }
                }
            }
        }

        // May replace or fill the result from relation field permissions, cell conditions, then
        // table and area statuses.
        result = getStatusResult4Relation(result, context, queryParmInfo, cell);

        //如果区域或者表样单元格与表级状态都不满足，就判断单元格状态
        if (null != result) {
            lockMessage = result.getTips();
        }

        if (StringUtils.isEmpty(lockMessage)) {
            if (CellUserObjectHelper.isLock(cell)) {
                lockMessage = ResManager.loadKDString("当前单元格在模板内已设置锁定，不允许修改。", "ReportLockService_1", "epm-emr-formplugin");// 当前单元格在模板内已设置锁定，不允许修改。
            } else {
                FloatCellInfo floatCellInfo = sm.getFloatCellInfo(cell.getRow(), cell.getCol());
                if (floatCellInfo != null && floatCellInfo.getIDataAreaSetting() != null) {
                    // Returns at once, skipping the header, business model and relation checks
                    // below.
                    if (VarLogicHelper.hasPeriodVarForListModel(getPeriodDimNum(), floatCellInfo.getIDataAreaSetting())) {
                        return ResManager.loadKDString("期间设置了变量偏移，不允许修改。", "ReportLockService_0", "epm-emr-formplugin");
                    }
                    IHeaderInfo headerInfo = floatCellInfo.getHeaderInfo();
                    if (headerInfo != null) {
                        if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                            lockMessage = ResManager.loadKDString("维度成员属性单元格不允许修改。", "ReportLockService_2", "epm-emr-formplugin");
                        } else if (RelationDataPermService.getInstance(context.getModelId(),
                                floatCellInfo.getIDataAreaSetting().getBizModelNum()).getHiddenFields().contains(headerInfo.getNumber())) {
                            lockMessage = ResManager.loadKDString("无关系模型的字段权限不允许修改。", "ReportLockService_3", "epm-emr-formplugin");
                        }
                    }
                    // The business model status comes first, then the data area usage, then the
                    // relation-only checks, each tried only while no message has been found.
                    if (StringUtils.isEmpty(lockMessage)) {
                        lockMessage = BizStatusHelper.checkBizModelStatusByNumber(modelId,
                                floatCellInfo.getIDataAreaSetting().getBizModelNum());
                        if (StringUtils.isEmpty(lockMessage))
                            lockMessage = BizStatusHelper.checkDataAreaUsage(floatCellInfo.getIDataAreaSetting());
                        if (floatCellInfo.getIDataAreaSetting().isRelation() && StringUtils.isEmpty(lockMessage)) {
                            // Inside a relation area, a float-lock range wins over a block-float
                            // range; otherwise the area's view condition message is used.
                            RelationAreaLockService service = new RelationAreaLockService(floatCellInfo.getIDataAreaSetting());
                            if (service.isInFloatLockRange(cell.getRow(), cell.getCol())) {
                                lockMessage = ResManager.loadKDString("浮动区域中非维度字段设置了条件，不允许修改。",
                                        "ReportLockService_4", "epm-emr-formplugin");
                            } else if (service.isInBlockFloat(cell.getRow(), cell.getCol())) {
                                lockMessage = ResManager.loadKDString("块浮动区域不允许修改。", "BizStatusHelper_1", "epm-emr-business");
                            } else {
                                lockMessage = BizStatusHelper.checkAreaViewCondition(floatCellInfo.getIDataAreaSetting(),
                                        context.getModelId());
                            }
                        }
                    }
                }
            }
        }
        return lockMessage;
    }

    /**
     * Adds relation-model checks to a status already found for a cell, then falls back to
     * table-level and area-level statuses when none applies. A no-permission result passes through
     * untouched. Next, the cell's metric field is tested against the hidden fields. Then a
     * member-self result is dropped unless that metric is a dynamically calculated one, and
     * finally cell condition statuses are consulted.
     */
    public StatusResult getStatusResult4Relation(StatusResult statusResult, EmrBizStatusContext context,
                                                 QueryParmInfo queryParmInfo, Cell cell) {
        //无关系模型权限判断
        if (queryParmInfo != null) {
            RelationInfo relationInfo = queryParmInfo.getRelationInfo();
            if (relationInfo != null) {
                IDataAreaSetting dsa = relationInfo.getDsa();
                if (dsa != null) {
                    if (statusResult != null && BizStatusAccessFactory.isNoPermControl(statusResult.getStatusCode()))
                        return statusResult;

                    Set<String> hiddenFields =
                            RelationDataPermService.getInstance(queryParmInfo.getModelId(), queryParmInfo.getBizModelId()).getHiddenFields();
                    String metricNum;
                    // List mode takes the field from the cell's column. Cross mode takes the
                    // header at the cell's offset from the area start. Example: metrics in rows,
                    // area starting at row 5, cell row 7 gives offset 2 and so the third row
                    // header's field.
                    if (dsa.isRelationListMode()) {
                        metricNum = new FloatCellInfo(cell.getRow(), cell.getCol(), dsa).getFieldNum();
                    } else {
                        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
                        boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
                        int offset;
                        if (metricInRow) {
                            offset = cell.getRow() - dataRangeModel.getY_start();
                        } else {
                            offset = cell.getCol() - dataRangeModel.getX_start();
                        }
                        metricNum = ReportMDDataHelper.getMetricFieldNum(metricInRow ? dsa.getRowHeaders() :
                                dsa.getColHeaders(), offset);
                    }
                    // Builds a fresh no-permission result with the hidden-field tip, overriding
                    // any status found earlier.
                    if (CollectionUtils.isNotEmpty(hiddenFields) && null != metricNum && hiddenFields.contains(metricNum)) {
                        return new StatusResult(null, BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode(),
                                ResManager.loadKDString("无关系模型的字段权限不允许修改。", "ReportLockService_3", "epm-emr-formplugin"));
                    }

                    // Member-self control only applies to dynamically calculated metric columns,
                    // so other metrics ignore it.
                    if (statusResult != null && BizStatusAccessFactory.isMemberSelfControl(statusResult.getStatusCode())
                            && !relationInfo.getDynamicCalcMetricCols().contains(metricNum)) {
                        statusResult = null;
                    }

                    if (statusResult == null) {
                        statusResult = BizStatusHelper.getCellConditionStatus(new RelationAreaLockService(dsa),
                                cell.getRow(), cell.getCol(), false, getModelId());
                    }
                }
            }
        }

        // Reached for non-relation areas too. Table statuses are checked before area statuses, so
        // a table-level lock message wins.
        if (statusResult == null) {
            statusResult = BizStatusService.queryBizStatusForTable(context,
                    null, tablePerms);
            if (statusResult == null && queryParmInfo != null) {
                //区域、单元格和表样权限
                statusResult = BizStatusService.queryBizStatusForTable(context, queryParmInfo,
                        getAreaPerms());
            }
        }
        return statusResult;
    }

    /**
     * Order matters. The range or sheet is unlocked first, previous masks are cleared, template
     * locks are gathered, and one status query covers all areas. Relation areas are handled before
     * the rest because they remove their entries from the result map. Sheet-level status is
     * applied last so it can override cell locks. Finally the queued commands are sent.
     */
    public void doLockControl() {
        // With no data areas only the table-level status matters; the sheet is locked, or unlocked
        // when needed, and the method ends before any cell pass.
        if (!isOnlyNoPerm() && !sm.hasAreaRange()) {
            lockSheetByStatus(false);
            return;
        }
        // Unlocking first lets cells that are no longer restricted become editable; template and
        // status locks are then reapplied by the passes below.
        if (!isOnlyNoPerm() && isNeedUnLock())
            controlLock(false);
        // Must run before the new query so that cells masked on an earlier run lose their flag and
        // get their stored value back before any new masking.
        updateNoPermCell();
        // Template-locked cells; lockCell removes those already locked by a status so they keep
        // the status color, and locks the rest with the template-cell color.
        Map<Integer, Set<Integer>> cellsMap = getLockCellByTemplate();
        EmrBizStatusContext context = createEmrBizStatusContext(isOnlyNoPerm() ? typeNoPerm : inUseType, null, false);
        Map<String, Map<String, StatusResult>> statusMap = BizStatusService.queryBizStatus(context);
        // Removes relation areas from statusMap so lockCell only processes multidimensional areas.
        lockCellForRelation(context, statusMap, cellsMap);
        lockCell(statusMap, cellsMap, context.isNeedColor());
        if (!isOnlyNoPerm())
            lockSheetByStatus(true);
        startToInvoke();
    }

    //无关系模型锁定
    public void lockCellForRelation(EmrBizStatusContext context,
                                    Map<String, Map<String, StatusResult>> statusMap, Map<Integer, Set<Integer>> cellsMap) {
        context.getQueryInfos().forEach(info -> {
            if (null != info.getRelationInfo()) {
                IDataAreaSetting dsa = info.getRelationInfo().getDsa();
                // Removing the entry keeps lockCell from processing this area a second time.
                Map<String, StatusResult> resultMap = statusMap.remove(dsa.getAreaRangeId());
                boolean isLockAll = dsa.isQueryArea4Report()
                        || BizStatusHelper.checkAreaViewCondition(dsa, info.getModelId()) != null;
                if (!isLockAll)
                    isLockAll =
                            StringUtils.isNotEmpty(BizStatusHelper.checkBizModelStatusByNumber(modelId,
                                    dsa.getBizModelNum()));
                List<String> rowColDims = getCrossDims4Query(dsa.getRowColDims(), dsa.getBizModelNum(),
                        dsa.isRelation());
                // A result map that is not an MDResultMap is treated as absent, so cells then rely
                // only on cell condition statuses.
                MDResultMap<StatusResult> mdResultMap = null;
                if (resultMap instanceof MDResultMap) {
                    mdResultMap = (MDResultMap<StatusResult>) resultMap;
                }
                if (dsa.isRelationListMode()) {
                    isLockAll = isLockAll || VarLogicHelper.hasPeriodVarForListModel(getPeriodDimNum(), dsa);
                    lockCell4ListModel(cellsMap, rowColDims, mdResultMap, info.getRelationInfo(), isLockAll);
                } else {
                    lockCell4CrossModel(cellsMap, rowColDims, mdResultMap, info.getRelationInfo(), isLockAll);
                }
                if (!isOnlyNoPerm() && isLockAll)
                    lockDataAreaAndFloat(dsa);
            }
        });
    }

    /**
     * Locks relation cells in list mode, where each row is one record. Property columns are never
     * locked. Metric columns, and the dynamically calculated ones among them, are gathered first.
     * Hidden fields are then marked for every selected row. Each row's status decides which metric
     * columns are locked, masked or cleared.
     */
    private void lockCell4ListModel(Map<Integer, Set<Integer>> cellsMap, List<String> rowColDims,
                                    MDResultMap<StatusResult> mdResultMap, RelationInfo relationInfo, boolean isLockAll) {
        IDataAreaSetting dsa = relationInfo.getDsa();
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        Set<String> hiddenFields = RelationDataPermService.getInstance(relationInfo.getModelId(),
                relationInfo.getBizModelBean().getId()).getHiddenFields();
        //度量字段
        List<Integer> metricIndexs = new ArrayList<>(16);
        //动态参与计算的度量字段
        List<Integer> dynMetricIndexs = new ArrayList<>(16);

        // Rows default to the whole area and are replaced by the selected block when one is set.
        RangeModel selRangeModel = new RangeModel(dataRangeModel.getAreaRangeStr());
        if (rangeModel != null) {
            selRangeModel = rangeModel;
        }
        List<Integer> rowIndexs = selRangeModel.getAllRowOrCols(true);
        for (int i = 0; i < dsa.getColHeaders().size(); i++) {
            IHeaderInfo headerInfo = dsa.getColHeaders().get(i);
            int c = dataRangeModel.getX_start() + i;
            //属性不锁定
            if (!headerInfo.isProperty()) {
                if (relationInfo.getMetricCols().contains(headerInfo.getNumber())) {
                    metricIndexs.add(c);
                    if (relationInfo.getDynamicCalcMetricCols().contains(headerInfo.getNumber()))
                        dynMetricIndexs.add(c);
                }
                // Hidden field columns go into cellsMap, so lockCell locks them with the
                // template-cell color.
                if (!isLockAll && hiddenFields.contains(headerInfo.getNumber())) {
                    rowIndexs.forEach(
                            r1 -> cellsMap.computeIfAbsent(r1, v -> new HashSet<>()).add(c));
                }
            }
        }

        RelationAreaLockService raLockService = new RelationAreaLockService(dsa);

        for (int i = 0; i < dataRangeModel.getRowSize(); i++) {
            int r = dataRangeModel.getY_start() + i;
            if (isNotWithInRange(r, true))
                continue;
            boolean isCreate = false;
            boolean isLock = false;
            // In list mode the row's dimension members are read at the area's first column.
            StatusResult statusResult = matchStatusResult(r, dataRangeModel.getX_start(), dsa, rowColDims, mdResultMap, raLockService);
            List<Integer> cols = new ArrayList<>(16);
            if (statusResult != null) {
                // A member-self status locks only the dynamic metric columns; any other status
                // locks every metric column of the row.
                if (BizStatusAccessFactory.isMemberSelfControl(statusResult.getStatusCode())) {
                    cols.addAll(dynMetricIndexs);
                } else {
                    cols.addAll(metricIndexs);
                }
                if (!isLockAll && easyInvoker != null) {
                    // These cells are locked later by lockCell, drawn with the template-cell color
                    // together with the template locks.
                    cellsMap.computeIfAbsent(r, v -> new HashSet<>()).addAll(cols);
                }
                if (BizStatusAccessFactory.isNoPermControl(statusResult.getStatusCode())) {
                    // A no-permission row gets masked values and created cells, so lockOneCell can
                    // attach the flag.
                    cols.forEach(c1 -> updateNoPermCellVal(sm.getSheet(), r, c1));
                    isCreate = true;
                } else if (isNeedClearVal() && easyInvoker != null) {
                    cols.forEach(c1 -> easyInvoker.updataValue(r, c1, null));
                }
                isLock = true;
            }
            for (Integer c : cols) {
                lockOneCell(c, r, isCreate, isLock);
            }
        }
    }

    /**
     * For a no-permission cell it gets or creates the cell and sets the user object "p".
     * updateNoPermCell removes that flag on the next run from cells CellUserObjectHelper reports
     * as no-permission. For other cells it fetches without creating, so a missing cell is left
     * alone, and clears the value only when the cell is locked and clearing is on.
     */
    public void lockOneCell(Integer c, int r, boolean isCreate, boolean isLock) {
        Cell cell = sm.getSheet().getCell(r, c, isCreate);
        if (isCreate) {
            cell.setUserObject("p", true);
            //只设置userObject不引起值改变
            cell.setChangeVal(false);
        } else {
            if (isLock && cell != null && isNeedClearVal()) {
                cell.setValue(null);
                cell.setChangeVal(false);
            }
        }
    }

    /**
     * Locks relation cells in cross mode, where each cell maps to one metric taken from its row or
     * column header. Cells without a metric are skipped entirely. Hidden metrics go into cellsMap,
     * and a member-self status on a non-dynamic metric leaves the cell untouched.
     */
    private void lockCell4CrossModel(Map<Integer, Set<Integer>> cellsMap, List<String> rowColDims,
                                     MDResultMap<StatusResult> mdResultMap, RelationInfo relationInfo, boolean isLockAll) {
        IDataAreaSetting dsa = relationInfo.getDsa();
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        RelationAreaLockService raLockService = new RelationAreaLockService(dsa);
        RangeModel selRm;
        // The selected block is used only when it is set and differs from the area range.
        if (null == getRangeModel() || dataRangeModel.equals(getRangeModel()))
            selRm = dataRangeModel;
        else
            selRm = rangeModel;
        Set<String> hiddenFields = RelationDataPermService.getInstance(relationInfo.getModelId(),
                relationInfo.getBizModelBean().getId()).getHiddenFields();
        boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
        for (int r = selRm.getY_start(); r <= selRm.getY_end(); r++) {
            String metricNum = null;
            // With metrics in rows the metric is resolved once per row; with metrics in columns it
            // is resolved again for each column below.
            if (metricInRow)
                metricNum = ReportMDDataHelper.getMetricFieldNum(dsa.getRowHeaders(),
                        r - dataRangeModel.getY_start());
            for (int c = selRm.getX_start(); c <= selRm.getX_end(); c++) {
                if (!metricInRow)
                    metricNum = ReportMDDataHelper.getMetricFieldNum(dsa.getColHeaders(),
                            c - dataRangeModel.getX_start());
                if (metricNum != null) {
                    // 只用字段编码匹配隐藏字段
                    if (hiddenFields.contains(metricNum)) {
                        cellsMap.computeIfAbsent(r, v -> new HashSet<>(16)).add(c);
                    }
                    StatusResult statusResult = matchStatusResult(r, c, dsa, rowColDims, mdResultMap, raLockService);
                    boolean isCreate = false;
                    boolean isLock = false;
                    if (statusResult != null) {
                        // Skips lockOneCell too, so this cell is neither masked, cleared nor
                        // locked.
                        if (BizStatusAccessFactory.isMemberSelfControl(statusResult.getStatusCode())
                                && !relationInfo.getDynamicCalcMetricCols().contains(metricNum))
                            continue;
                        if (!isLockAll && easyInvoker != null) {
                            cellsMap.computeIfAbsent(r, v -> new HashSet<>()).add(c);
                        }
                        if (BizStatusAccessFactory.isNoPermControl(statusResult.getStatusCode())) {
                            updateNoPermCellVal(sm.getSheet(), r, c);
                            isCreate = true;
                        } else if (isNeedClearVal() && easyInvoker != null) {
                            easyInvoker.updataValue(r, c, null);
                        }
                        isLock = true;
                    }

                    lockOneCell(c, r, isCreate, isLock);
                }
            }
        }
        // Float-lock and block-float ranges are passed to doF7OrLockCell only when the area is not
        // locked as a whole and full locking is active.
        if (!isOnlyNoPerm() && !isLockAll && easyInvoker != null) {
            easyInvoker.doF7OrLockCell(false, raLockService.getFloatLockRanges());
            easyInvoker.doF7OrLockCell(false, raLockService.getBlockFloatRMs());
        }

    }

    /**
     * Looks up the status for one relation cell. The cell's members are limited to the cross
     * dimensions and must number as many as the area's field-to-dimension mappings; otherwise no
     * key is formed. An area without mappings uses a fixed single key, and others use the combined
     * member keys in rowColDims order. With no result, the cell condition status from the relation
     * lock service is used.
     */
    public StatusResult matchStatusResult(int r, int c, IDataAreaSetting dsa,
                                          List<String> rowColDims, MDResultMap<StatusResult> mdResultMap,
                                          RelationAreaLockService raLockService) {
        Map<String, IHeaderObject> cellMember = dsa.getCellMember(r, c, false);
        BizStatusHelper.correctCellMember(cellMember);
        StatusResult statusResult = null;
        if (MapUtils.isNotEmpty(cellMember) && mdResultMap != null) {
            cellMember.entrySet().removeIf(e -> !rowColDims.contains(e.getKey()));
            if (cellMember.size() == dsa.getField2DimMap().size()) {
                if (MapUtils.isEmpty(dsa.getField2DimMap())) {
                    statusResult = mdResultMap.getOrDefault("", null);
                } else {
                    List<String> combineKeys = TranNumberHelper.getCombineKeys(cellMember, rowColDims);
                    if (CollectionUtils.isNotEmpty(combineKeys)) {
                        statusResult = mdResultMap.get(combineKeys);
                    }
                }
            }
        }

        if (statusResult == null) {
            statusResult = BizStatusHelper.getCellConditionStatus(raLockService, r, c, true,
                    getModelId());
        }
        return statusResult;
    }

    /**
     * Queries table-level codes with tips on. isClearLockCell is true only when called after the
     * cell pass; on the early path for sheets without data areas it is false.
     */
    private void lockSheetByStatus(boolean isClearLockCell) {
        EmrBizStatusContext context = createEmrBizStatusContext(tablePerms, null, true);
        StatusResult statusResult = BizStatusService.queryBizStatusForTable(context, null, tablePerms);
        if (null != statusResult) {
            if (easyInvoker != null) {
                // A whole-sheet lock supersedes individual cell lock and unlock commands, so those
                // queued entries are dropped first. Without an invoker nothing is locked here.
                if (isClearLockCell && MapUtils.isNotEmpty(easyInvoker.getOrderlist())) {
                    easyInvoker.getOrderlist().remove(SpreadProperties.LockCellMethod.LOACKCELL.k());
                    easyInvoker.getOrderlist().remove(SpreadProperties.UnlockCellMethod.UNLOACKCELL.k());
                }
                lockSheet(true);
            }
        } else {
            // With no table lock, the post-pass call locks property columns; the early path
            // unlocks the sheet when isNeedUnLock allows.
            if (isClearLockCell) {
                lockPropertyCell();
            } else if (isNeedUnLock()) {
                lockSheet(false);
            }
        }
    }

    /**
     * The report lock status is updated even without an invoker.
     */
    private void lockSheet(boolean isLock) {
        if (easyInvoker != null) {
            easyInvoker.lockSheet(isLock, getSheetName());
        }
        BizStatusHelper.updateReportLockStatus(sm, isLock);
    }

    /**
     * Needs both an invoker and a selected block. Only the first data area for which
     * rangeModel.checkIsInArea(area range) holds is examined, and the method returns after it. For
     * list-mode areas each property column is locked across the selected rows. Color is off, so
     * only lock commands are sent.
     */
    private void lockPropertyCell() {
        if (null == easyInvoker || getRangeModel() == null)
            return;
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {
            RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
            if (rangeModel.checkIsInArea(dataRangeModel)) {
                if (dsa.isRelationListMode()) {
                    Map<String, List<String>> colorLockMap = new HashMap<>(16);
                    Table<Integer, Integer, String> lockCells = HashBasedTable.create();
                    int startCol = dataRangeModel.getX_start();
                    for (int i = 0; i < dsa.getColHeaders().size(); i++) {
                        IHeaderInfo headerInfo = dsa.getColHeaders().get(i);
                        if (headerInfo.isProperty()) {
                            int col = startCol + i;
                            for (Integer row : rangeModel.getAllRowOrCols(true)) {
                                CellColorRangeUtils.addColorLockCell(colorLockMap, "", row, col);
                            }
                        }
                    }
                    mergeRangeCommand(easyInvoker, colorLockMap, lockCells, false);
                }
                return;
            }
        }

    }

    /**
     * Works on the selected block, or on every data area when none is set.
     */
    private void updateNoPermCell() {
        if (rangeModel != null) {
            updateNoPermCell(rangeModel);
        } else {
            sm.getAreaRanges().forEach(m -> {
                updateNoPermCell(new RangeModel(m.getAreaRange()));
            });
        }
    }

    /**
     * Clears the no-permission flag and re-sends the cell's stored value so the masked display is
     * replaced.
     */
    private void updateNoPermCell(RangeModel rangeModel) {
        sm.getSheet().iteratorRangeCells(rangeModel, cell -> {
            if (CellUserObjectHelper.isNoPermCell(cell)) {
                cell.removeUserObject("p");
                if (easyInvoker != null) {
                    easyInvoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                }
            }
        });
    }

    public void lockDataAreaAndFloat(IDataAreaSetting dsa) {
        if (easyInvoker != null) {
            easyInvoker.lockDataAreaAndFloat(dsa);
        }
    }

    /**
     * Does nothing without an invoker. With a selection it locks or unlocks that block by start
     * and size; otherwise it locks or unlocks the whole sheet, which also updates the report lock
     * status.
     */
    public void controlLock(boolean isLock) {
        if (easyInvoker == null)
            return;
        if (rangeModel != null) {
            int r = rangeModel.getY_start();
            int c = rangeModel.getX_start();
            int rc = rangeModel.getRowSize();
            int cc = rangeModel.getColSize();
            if (isLock) {
                easyInvoker.lockCell(r, c, rc, cc);
            } else {
                easyInvoker.unlockCell(r, c, rc, cc);
            }
        } else
            lockSheet(isLock);

    }

    /**
     * Must run last, because commands queued in batch mode are only sent here.
     */
    private void startToInvoke() {
        if (easyInvoker != null) {
            //锁定状态有改变
            if (easyInvoker.getOrderlist().containsKey(SpreadProperties.LockCellMethod.LOACKCELL.k()))
                BizStatusHelper.updateReportLockStatus(this.sm, true);
            easyInvoker.startToInvoke();
        }
    }

    /**
     * Applies status results to multidimensional areas; relation areas were already removed from
     * the map. An area is locked whole when its usage is QUERY or its business model status
     * returns a message. Each cell whose row and column headers fully resolve is looked up by
     * combined keys. A matching result colors and locks it, masks it on no-permission, or clears
     * it, and takes it out of the template lock map.
     */
    private void lockCell(Map<String, Map<String, StatusResult>> resultMap, Map<Integer, Set<Integer>> cellsMap, boolean isNeedColor) {
        Map<String, List<String>> colorLockMap = new HashMap<>(16);
        //无权限单元格，设置样式时右对齐
        Table<Integer, Integer, String> lockCells = HashBasedTable.create();
        Map<String, IDataAreaSetting> dataMap =
                sm.getAreaRanges().stream().collect(Collectors.toMap(IDataAreaSetting::getAreaRangeId, v -> v));
        resultMap.forEach((k, v) -> {
            IDataAreaSetting dsa = dataMap.get(k);
            if (null != dsa) {
                boolean isLockAll = dsa.getUsage() == DataAreaUsageEnum.QUERY;
                //不是只查询的，判断业务模型权限情况
                if (!isLockAll) {
                    isLockAll =
                            StringUtils.isNotEmpty(BizStatusHelper.checkBizModelStatusByNumber(modelId, dsa.getBizModelNum()));
                }
                List<String> rowColDims = getCrossDims4Query(dsa.getRowColDims(), dsa.getBizModelNum(), dsa.isRelation());
                RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
                Map<String, IHeaderObject> map;
                Map<String, IHeaderObject> rDimMap = new HashMap<>(16);
                if (!(v instanceof MDResultMap))
                    return;
                MDResultMap<StatusResult> mdResultMap = (MDResultMap<StatusResult>) v;
                for (int i = 0; i < dataRangeModel.getRowSize(); i++) {
                    int row = dataRangeModel.getY_start() + i;
                    if (isNotWithInRange(row, true))
                        continue;
                    rDimMap.clear();
                    BizStatusHelper.fillHeaderObject(dsa.getRowHeaders(), i, rDimMap);
                    // Rows whose headers do not supply a member for every row dimension are
                    // skipped, as are columns that fall short for the column dimensions.
                    if (rDimMap.size() != dsa.getRowdims().size()) {
                        rDimMap.clear();
                        continue;
                    }
                    for (int j = 0; j < dataRangeModel.getColSize(); j++) {
                        int c = dataRangeModel.getX_start() + j;
                        if (!isNotWithInRange(c, false)) {
                            map = new HashMap<>(16);
                            BizStatusHelper.fillHeaderObject(dsa.getColHeaders(), j, map);
                            if (map.size() != dsa.getColdims().size()) {
                                map.clear();
                                continue;
                            }
                            map.putAll(rDimMap);
                            boolean isCreate = false;
                            boolean isLock = false;
                            List<String> combineKeys = TranNumberHelper.getCombineKeys(map, rowColDims);
                            StatusResult statusResult;
                            if (CollectionUtils.isNotEmpty(combineKeys) && (statusResult = mdResultMap.get(combineKeys)) != null) {
                                //判断是否只锁定单元格
                                if (!isLockAll && easyInvoker != null) {
                                    // Each cell is grouped under its status color so
                                    // mergeRangeCommand can send one command per contiguous block.
                                    CellColorRangeUtils.addColorLockCell(colorLockMap, statusResult.getColor(), row, c);
                                }
                                if (BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode() == statusResult.getStatusCode()) {
                                    updateNoPermCellVal(sm.getSheet(), row, c);
                                    isCreate = true;
                                    // Remembered so mergeRangeCommand can set the alignment on
                                    // masked cells.
                                    lockCells.put(row, c, "");
                                } else if (isNeedClearVal() && easyInvoker != null) {
                                    easyInvoker.updataValue(row, c, null);
                                }
                                Set<Integer> set;
                                // Removing the cell from the template map stops it from being
                                // redrawn with the template-cell color; a row whose set becomes
                                // empty is dropped.
                                if ((set = cellsMap.get(row)) != null) {
                                    set.remove(c);
                                    if (CollectionUtils.isEmpty(set))
                                        cellsMap.remove(row);
                                }
                                isLock = true;
                            }

                            // Runs for every cell in range; with isLock false it fetches without
                            // creating and changes nothing.
                            lockOneCell(c, row, isCreate, isLock);
                        }
                    }
                }
                if (!isOnlyNoPerm()) {
                    if (isLockAll && easyInvoker != null) {
                        lockDataAreaAndFloat(dsa);
                    }
                }
            }
        });
        // Masking-only runs stop here, so no lock or style commands are queued.
        if (isOnlyNoPerm()) {
            return;
        }
        // Whatever remains in cellsMap (template locks, hidden relation fields, relation status
        // locks) is locked with the template-cell color.
        if (!cellsMap.isEmpty() && easyInvoker != null) {
            String color = BizStatusAccessFactory.StatusCodeEnum.TEMPLATECELLCONTROL.getColor();
            cellsMap.forEach((r, v) -> v.forEach(c -> {
                CellColorRangeUtils.addColorLockCell(colorLockMap, color, r, c);
            }));
        }
        mergeRangeCommand(easyInvoker, colorLockMap, lockCells, isNeedColor);
    }

    /**
     * Without an invoker the masked text goes straight into the sheet model.
     */
    private void updateNoPermCellVal(ISheet sheet, int row, int col) {
        if (easyInvoker != null) {
            easyInvoker.updataValue(row, col, "******");
        } else {
            sheet.getCell(row, col).setValue("******");
        }
    }

    /**
     * 是不是不在区域范围内
     */
    private boolean isNotWithInRange(int i, boolean isRow) {
        // Always false without a selection. Example: selection rows 3 to 5 and row 7 gives true,
        // so callers skip that row.
        return rangeModel != null && ((isRow && !rangeModel.isRowInArea(i)) || (!isRow && !rangeModel.isColInArea(i)));
    }

    /**
     * Collects cells locked in the template within the selected block, keyed by row; the map stays
     * empty when only no-permission masking is wanted.
     */
    private Map<Integer, Set<Integer>> getLockCellByTemplate() {
        Map<Integer, Set<Integer>> cellsMap = new HashMap<>(
                sm.getSheet().getMaxColumnCount() * sm.getSheet().getMaxRowCount());
        if (!isOnlyNoPerm()) {
            sm.getSheet().iteratorRangeCells(rangeModel, cell -> {
                if (CellUserObjectHelper.isLock(cell)) {
                    cellsMap.computeIfAbsent(cell.getRow(), (k) -> new HashSet<>()).add(cell.getCol());
                }
            });
        }
        return cellsMap;
    }

    /**
     * A table context carries no per-area query infos. Otherwise one query info is built for each
     * data area that fits the cell or selection. Filter-view dimensions are added only when a
     * sheet manager is set. Record dimension members become SimpleDimMember entries keyed by
     * dimension number. Tips are on only for table contexts.
     */
    public EmrBizStatusContext createEmrBizStatusContext(List<Integer> lockTypes, Cell cell, boolean isTable) {

        EmrBizStatusContext context = new EmrBizStatusContext(isTable ? new ArrayList<>(16) : createQueryStatusParmInfos(cell, lockTypes));
        context.setModelId(this.modelId);
        context.setBizDomainId(this.getBizDomainId());
        context.setReportId(this.reportId);
        context.setTemplateId(this.templateId);
        context.setTemplateGroupId(this.getTemplateGroupId());
        context.setReportSchemeId(this.rptSchemeId);
        //环境维
        if (this.sm != null) {
            context.setCommonDimMemMap(TranNumberHelper.getDimMemMapFromFilterView(this.sm, true));
        }

        this.getReportRecordDimMemMap().forEach((k, v) -> {
            SimpleDimMember sdm = new SimpleDimMember(v.getNumber(), v.getViewNumber(), k);
            sdm.setParentNum(v.getParentNum());
            sdm.setId(v.getId());
            context.getReportRecordDimMemMap().put(k, sdm);
        });
        context.setShowTips(isTable);
        context.setMainDimNum(getMainDimNum());
        context.setYearDimNum(getYearDimNum());
        context.setPeriodDimNum(getPeriodDimNum());
        return context;
    }

    /**
     * Areas for which getQueryParmInfo returns null, outside the cell or selection, are left out,
     * so the list can be empty.
     */
    public List<QueryParmInfo> createQueryStatusParmInfos(Cell cell, List<Integer> codes) {
        List<QueryParmInfo> queryParmInfos = new ArrayList<>(16);
        sm.getAreaRanges().forEach(m -> {
            QueryParmInfo queryParmInfo;
            if ((queryParmInfo = getQueryParmInfo(m, cell, codes)) != null) {
                queryParmInfos.add(queryParmInfo);
            }
        });
        return queryParmInfos;
    }

    /**
     * Returns null when a given cell is outside the area. For list-mode relation areas it also
     * returns null when the cell's column is not a non-property metric column. Example: area
     * starting at column 2 and cell column 5 give offset 3, the fourth column header. Otherwise a
     * query info is built whenever no block is selected or the selection check passes.
     */
    public QueryParmInfo getQueryParmInfo(IDataAreaSetting dsa, Cell cell, List<Integer> codes) {
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        if (cell != null) {
            if (!dataRangeModel.checkIsInArea(cell.getRow(), cell.getCol())) {
                return null;
            }
            if (dsa.isRelationListMode()) {
                int offset = cell.getCol() - dataRangeModel.getX_start();
                IHeaderInfo headerInfo;
                if (dsa.getColHeaders().size() <= offset
                        || (headerInfo = dsa.getColHeaders().get(offset)) == null || headerInfo.isProperty()
                        || !RelationInfo.getInstance(modelId, dsa).getMetricCols().contains(headerInfo.getNumber()))
                    return null;
            }
        }
        if ((rangeModel == null) || rangeModel.checkIsInArea(dataRangeModel)) {
            QueryParmInfo queryParmInfo = new QueryParmInfo(this.modelId, dsa);
            AreaContext areaContext = new AreaContext(this.modelId, queryParmInfo.getBizModelId(),
                    TranNumberHelper.getOriginalAreaDimMemMap(sm, dsa,
                            getReportRecordDimMemMap()),
                    dsa.getRowColDims(), getMainDimNum(), getYearDimNum(), getPeriodDimNum(),
                    dsa.getAreaRangeId());
            //跨追加特殊处理属性/度量
            TranNumberHelper.handleEPCLogicForPV(areaContext.getAreaDimMemMap(), areaContext,
                    SpreadMemberHelper.getPVDims(dsa), true);
            queryParmInfo.setAreaContext(areaContext);
            // Cross dimensions may be adjusted for variables here, before the relation or
            // multidimensional branch reads them.
            VarLogicHelper.updateCrossDimsForAreaContext(areaContext, dsa);
            if (dsa.isRelation()) {
                queryParmInfo.setRelationInfo(RelationInfo.getInstance(modelId, dsa));
                addDimFieldInfo(queryParmInfo, dsa, cell);
            } else {
                // Cross dimensions must be set before fillQueryParmInfoForMD, which skips
                // filter-view dimensions already listed as cross dimensions.
                queryParmInfo.setCrossDimensions(new ArrayList<>(areaContext.getRowColDims()));
                fillQueryParmInfoForMD(queryParmInfo, dsa, cell);
            }
            // Relation areas go through getRelationPerms; multidimensional areas use the requested
            // codes as given.
            queryParmInfo.setBizStatusQueryTypes(dsa.isRelation() ? getRelationPerms(dsa.getBizModelNum(), codes) : codes);
            return queryParmInfo;
        }
        return null;
    }

    /**
     * For relation areas, keeps only fields backed by real dimensions as cross dimensions and
     * fixes the other filter-view dimensions. It then adds members for the given cell, for each
     * selected row in list mode, or for each selected cell in cross mode.
     */
    public void addDimFieldInfo(QueryParmInfo queryParmInfo, IDataAreaSetting dsa, Cell cell) {
        AreaContext ctx = queryParmInfo.getAreaContext();
        if (ctx != null) {
            List<String> crossDimFields = getCrossDims4Query(ctx.getRowColDims(), dsa.getBizModelNum(), dsa.isRelation());
            queryParmInfo.setCrossDimensions(crossDimFields);
            if (queryParmInfo.getAreaContext() == null)
                return;
            TranNumberHelper.getDimMemMapFromFilterView(dsa, true).forEach((k, v) -> {
                if (!queryParmInfo.getCrossDimensions().contains(k)) {
                    queryParmInfo.addFixDimension(k, v);
                }
            });
            //单元格
            if (cell != null) {
                BizStatusHelper.addCrossDimMems4Relation(queryParmInfo, dsa.getField2DimMap(), dsa, cell.getRow(), cell.getCol(), crossDimFields);
            } else {
                if (dsa.isRelationListMode()) {
                    addDimFieldInfo4ListModel(queryParmInfo, dsa, crossDimFields);
                } else {
                    addDimFieldInfo4CrossModel(queryParmInfo, dsa, crossDimFields);
                }
            }
        }
    }

    /**
     * One member set per selected row, read at the area's first column, since each list row is one
     * record.
     */
    public void addDimFieldInfo4ListModel(QueryParmInfo queryParmInfo, IDataAreaSetting dsa, List<String> crossDimFields) {
        Map<String, String> field2DimMap = dsa.getField2DimMap();
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        for (int i = 0; i < dataRangeModel.getRowSize(); i++) {
            int r = dataRangeModel.getY_start() + i;
            if (!isNotWithInRange(r, true))
                BizStatusHelper.addCrossDimMems4Relation(queryParmInfo, field2DimMap, dsa, r,
                        dataRangeModel.getX_start(), crossDimFields);
        }
    }

    /**
     * One member set per selected cell of the area.
     */
    public void addDimFieldInfo4CrossModel(QueryParmInfo queryParmInfo, IDataAreaSetting dsa, List<String> crossDimFields) {
        Map<String, String> field2DimMap = dsa.getField2DimMap();
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        for (int r = dataRangeModel.getY_start(); r <= dataRangeModel.getY_end(); r++) {
            if (isNotWithInRange(r, true))
                continue;
            for (int c = dataRangeModel.getX_start(); c <= dataRangeModel.getX_end(); c++) {
                if (!isNotWithInRange(c, false)) {
                    BizStatusHelper.addCrossDimMems4Relation(queryParmInfo, field2DimMap, dsa, r, c, crossDimFields);
                }
            }
        }
    }

    /**
     * For relation areas keeps, in input order, only fields whose business model dimension has a
     * non-zero dimension id; an unknown business model yields an empty list. Multidimensional
     * areas keep every field.
     */
    public List<String> getCrossDims4Query(List<String> rowColFields, String bizModelNum, boolean isRelation) {
        List<String> crossDims = new ArrayList<>(16);
        if (isRelation) {
            BizModelBean bizModelBean = getModelCache().getBizModelByNum(bizModelNum);
            if (bizModelBean != null) {
                rowColFields.forEach(f -> {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
                    if (bizModelDim != null
                            && bizModelDim.getDimensionId() != 0L)
                        crossDims.add(f);
                });
            }
        } else {
            crossDims.addAll(rowColFields);
        }
        return crossDims;
    }

    /**
     * Fixes the filter-view dimensions that are not cross dimensions, then adds cross members for
     * the given cell or for every selected cell. Cells whose row or column headers do not cover
     * all row or column dimensions are skipped.
     */
    public void fillQueryParmInfoForMD(QueryParmInfo queryParmInfo, IDataAreaSetting dsa, Cell cell) {
        if (queryParmInfo.getAreaContext() == null)
            return;
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        TranNumberHelper.getDimMemMapFromFilterView(dsa, true).forEach((k, v) -> {
            if (!queryParmInfo.getCrossDimensions().contains(k)) {
                queryParmInfo.addFixDimension(k, v);
            }
        });
        //单元格
        if (cell != null) {
            Map<String, IHeaderObject> crossMems = dsa.getCellMember(cell.getRow(), cell.getCol());
            BizStatusHelper.addCrossDimMems(queryParmInfo, dsa, crossMems, cell);
        } else {
            Map<String, IHeaderObject> map;
            Map<String, IHeaderObject> rDimMap = new HashMap<>(16);
            ISheet sheet = sm.getSheet();
            for (int i = 0; i < dataRangeModel.getRowSize(); i++) {
                int r = dataRangeModel.getY_start() + i;
                if (isNotWithInRange(r, true))
                    continue;
                rDimMap.clear();
                BizStatusHelper.fillHeaderObject(dsa.getRowHeaders(), i, rDimMap);
                if (rDimMap.size() != dsa.getRowdims().size())
                    continue;
                for (int j = 0; j < dataRangeModel.getColSize(); j++) {
                    int c = dataRangeModel.getX_start() + j;
                    if (!isNotWithInRange(c, false)) {
                        map = new HashMap<>(16);
                        BizStatusHelper.fillHeaderObject(dsa.getColHeaders(), j, map);
                        if (map.size() != dsa.getColdims().size()) {
                            map.clear();
                            continue;
                        }
                        map.putAll(rDimMap);
                        BizStatusHelper.addCrossDimMems(queryParmInfo, dsa, map, sheet.getCell(r, c));
                    }
                }
            }
        }
    }

    /**
     * For each color, contiguous cells are merged into rectangles and each rectangle is locked.
     * Only when isNeedColor is set is the background color applied. The alignment entry is added
     * when the rectangle's top-left cell is a masked cell. Callers only add entries while an
     * invoker exists, so the invoker is used only when the map is non-empty.
     */
    private void mergeRangeCommand(SpreadEasyInvoker invoker, Map<String, List<String>> colorLockMap, Table<Integer, Integer, String> lockCells, boolean isNeedColor) {
        if (MapUtils.isNotEmpty(colorLockMap)) {//是否存在变色单元格
            for (Map.Entry<String, List<String>> color : colorLockMap.entrySet()) {
                List<String> sameColorCellList = color.getValue();
                if (CollectionUtils.isNotEmpty(sameColorCellList)) {
                    //连续单元格合并
                    List<CellColorRange> colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
                    Map<String, Object> styleMap = new HashMap<>(16);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color.getKey());
                    for (CellColorRange cellRange : colorCellLockList) {
                        if (isNeedColor) {
                            if (lockCells != null && lockCells.contains(cellRange.getR(), cellRange.getC())) {
                                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                            }
                            invoker.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), styleMap);
                        }
                        invoker.lockCell(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc());
                    }
                }
            }
        }
    }

    /**
     * Table-level check built from table codes. Saving data adds the no-permission and read-only
     * codes, and updating status removes the report status code. Example: isUpdateStatus true and
     * isSaveMDData false queries the five remaining table codes.
     */
    public StatusResult doEasyLockControl(boolean isUpdateStatus, boolean isSaveMDData) {
        List<Integer> codes = new ArrayList<>(16);
        if (isSaveMDData)
            codes.add(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode());
        codes.addAll(tablePerms);
        if (isUpdateStatus) {
            codes.removeIf(c -> BizStatusAccessFactory.StatusCodeEnum.REPORTSTATUSCONTROL.getCode() == c);
        }
        if (isSaveMDData) {
            codes.add(BizStatusAccessFactory.StatusCodeEnum.READONLYPERMCONTROL.getCode());
        }
        EmrBizStatusContext context = createEmrBizStatusContext(codes, null, true);
        return BizStatusService.queryBizStatusForTable(context, null, codes);
    }

    /**
     * Checks the cross-member codes for the business model, not just no-permission.
     */
    public StatusResult doLockControlForSaveData(Map<String, SimpleDimMember> dimMemberMap, long bizModelId) {
        return doEasyLockControl(dimMemberMap, bizModelId, false);
    }


    /**
     * Checks one set of dimension members against the no-permission code or the model's cross
     * codes. Members lacking an id are looked up by dimension number (falling back to the map
     * key), view and number. The id is written into the caller's SimpleDimMember objects, and
     * unmatched members keep a null id.
     */
    public StatusResult doEasyLockControl(Map<String, SimpleDimMember> dimMemberMap, long bizModelId, boolean isOnlyNoPerm) {
        List<Integer> codes = new ArrayList<>(isOnlyNoPerm ? typeNoPerm : getCrossPerms(bizModelId));
        EmrBizStatusContext context = createEmrBizStatusContext(codes, null, true);
        context.setBizModelId(bizModelId);
        dimMemberMap.forEach((k, v) -> {
            if (IDUtils.isNull(v.getId())) {
                MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(context.getModelId(), v.getDimNum() != null ? v.getDimNum() : k,
                        v.getViewNum(), v.getNumber());
                if (memberBean != null)
                    v.setId(memberBean.getId());
            }
        });
        return BizStatusService.queryBizStatusForCrossMem(context, dimMemberMap, codes);
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    /**
     * True whenever no block is selected, whatever the flag holds.
     */
    public boolean isNeedUnLock() {
        return rangeModel == null || isNeedUnLock;
    }

    /**
     * Field initializers run before any constructor body, so the two constructors that do not
     * recompute it leave it true.
     */
    private boolean isNeedUnLock = true;
}
