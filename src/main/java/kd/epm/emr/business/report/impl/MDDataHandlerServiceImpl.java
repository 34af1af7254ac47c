/*
 * Reads and writes report spreadsheet data for a multi-dimensional model. Saving runs a lock check
 * and then input verification. It walks every data area and collects changed or floating cells
 * into per-area result maps, then sends one create/update/delete request per area. List-mode
 * relation areas are instead diffed row by row against remembered record ids. Querying builds one
 * filtered request per area and returns results keyed by the area's original range string, which
 * updateCellValues writes back into cells or into a row/column table.
 * TranNumberHelper.updateReportContext is called on the shared ReportContext before each area's
 * work, so area-specific steps depend on that call order.
 */
package kd.epm.emr.business.report.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.RdSaveComInfoAdapter;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.model.RowWrapper;
import kd.epm.emr.business.report.result.MDResultMap;
import kd.epm.emr.business.report.result.SaveMDResultMap;
import kd.epm.emr.business.report.service.IMDDataHandlerService;
import kd.epm.emr.business.report.service.RelationAreaLockService;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.report.service.ReportMDQueryServices;
import kd.epm.emr.business.report.service.ReportMDSaveServices;
import kd.epm.emr.business.report.service.ViewFieldQueryService;
import kd.epm.emr.business.report.verify.VerificationStrategyFactory;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.business.datatrace.model.ReportTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * 报表数据处理服务实现类
 */
public class MDDataHandlerServiceImpl implements IMDDataHandlerService {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, MDDataHandlerServiceImpl.class);
    /**
     * Shared report context, passed to TranNumberHelper.updateReportContext before each area is
     * processed, so area-dependent values come from the most recently handled area.
     */
    public ReportContext context;
    /**
     * Lock service cached after its first build in getReportLockService; it keeps the sheet
     * manager given on that first call, and later calls with another sheet manager reuse it
     * unchanged.
     */
    public ReportLockService rls;
    /**
     * Operation label written into the save trace; save sets it to the clear or save label before
     * any data is sent.
     */
    private String opName;
    /**
     * Save services holding the per-area SaveMDResultMaps; collectMDCellValue fills them and save
     * takes them out by area id.
     */
    private ReportMDSaveServices mdSaveServices;
    /**
     * 是否需要保存浮动值
     */
    private boolean isNeedSaveFloatVal;

    /**
     * Returns the label that was set, or loads and caches the localized default when it is null or
     * empty.
     */
    public String getOpName() {
        if (StringUtils.isEmpty(opName)) {
            opName = ResManager.loadKDString("保存", "AbstractReportProcessPlugin_12",
                    "epm-emr-formplugin", new Object[]{});
        }
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    /**
     * isNeedSaveFloatVal decides whether updateSingleCellValue records each loaded floating value
     * through addDelFloatValue; those records are the baseline that collectMDCellValue compares
     * against to find changed or vanished floating cells.
     */
    public MDDataHandlerServiceImpl(ReportContext context, boolean isNeedSaveFloatVal) {
        this.context = context;
        this.isNeedSaveFloatVal = isNeedSaveFloatVal;

    }

    public ReportContext getContext() {
        return context;
    }

    /**
     * Created on first use, bound to the context at that moment; collectMDCellValue sets the
     * context again for every area.
     */
    public ReportMDSaveServices getMdSaveServices() {
        if (mdSaveServices == null) {
            mdSaveServices = new ReportMDSaveServices(getContext());
        }
        return mdSaveServices;
    }

    @Override
    public EmrModelCUDRequest buildSaveCommandInfo(IDataAreaSetting m, SaveMDResultMap saveMDResultMap, ISheetManager sm, boolean isClearData) {

        // Relation areas take their page-view values from getPVDataForRelation, which also
        // receives the clear flag; other areas read the page-view map of the area context.
        if (m.isRelation()) {
            return saveMDResultMap.getRelationSaveCommandInfo(TranNumberHelper.getPVDataForRelation(m, getContext(), isClearData));
        }
        return saveMDResultMap.getSaveCommandInfo(TranNumberHelper.getAreaPVMapFromAreaContext(m, getContext().getAreaContext()));
    }

    @Override
    public VerifyResult save(ISheetManager sm, boolean isClearData) {
        // The label is set first so getTraceInfoParam records the right operation for every
        // saveData call below.
        setOpName(isClearData ? ResManager.loadKDString("整表清除", "AbstractReportProcessPlugin_13",
                "epm-emr-formplugin", new Object[]{}) : ResManager.loadKDString("保存", "AbstractReportProcessPlugin_12",
                "epm-emr-formplugin", new Object[]{}));
        VerifyResult vr = new VerifyResult();
        // A non-null status means the report is blocked; its tips become the only message, and
        // nothing is verified or saved.
        StatusResult statusResult = getReportLockService(sm).doEasyLockControl(false, true);
        if (statusResult != null) {
            vr.addVerifyMsg(statusResult.getTips());
            return vr;
        }
        // 无范围不存数
        if (!sm.hasAreaRange()) {
            // Returns null rather than an empty result, so callers must handle both.
            return null;
        }

        // Verification stops at the first failing area; if any area fails, nothing is collected or
        // saved.
        vr = verifyInputData(sm, isClearData);
        if (null != vr && !vr.isEmpty()) {
            return vr;
        }

        // Must run before the loop: it fills the result maps the loop removes and may blank locked
        // cells.
        collectMDCellValue(sm);
        // Fresh result that gathers the messages of all areas; a failed save in one area does not
        // stop the others.
        vr = new VerifyResult();

        for (IDataAreaSetting m : sm.getAreaRanges()) {
            // Query-table areas are skipped here, as they are during collection.
            if (FloatLogicHelper.isQueryTable4Report(m, getContext().getModelId())) {
                continue;
            }
            // List-mode relation areas are diffed straight from the sheet rather than from
            // collected result maps.
            if (m.isRelationListMode()) {
                VerifyResult verifyResult = saveRelationData(m, sm);
                vr.mergeVerifyResult(verifyResult);

            } else {
                // The map is taken out by area id; an absent or empty map means no cell in this
                // area needs saving.
                SaveMDResultMap saveMDResultMap = getMdSaveServices().removeSaveMDResultMap(m.getAreaRangeId());
                if (saveMDResultMap != null && !saveMDResultMap.isEmpty()) {
                    // Refreshes the context for this area so the page-view data built next belongs
                    // to it.
                    TranNumberHelper.updateReportContext(sm, m, getContext());
                    EmrModelCUDRequest request = buildSaveCommandInfo(m, saveMDResultMap, sm, isClearData);
                    saveData(request, vr, false);
                }
                //立即清理
                m.clearHistoryFloatData();
            }
        }
        return vr;
    }

    /**
     * 保存表样数据
     *
     * @param request
     * @param vr
     */
    public void saveData(EmrModelCUDRequest request, VerifyResult vr, boolean isRelationList) {
        try {
            EmrModelSaveServiceHelper.saveDataForReport(request, getTraceInfoParam(), isRelationList);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                vr.addVerifyMsg(e.getMessage());
            } else {
                vr.addVerifyMsg(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
    }

    /**
     * Builds the trace record for an R4 event: the operation label, the template id as source and
     * a description built from the report scheme id.
     */
    private TraceInfoParam getTraceInfoParam() {
        //保存数据日志生成
        TraceInfoParam param = new TraceInfoParam(EventTypeEnum.R4);
        param.setOpName(getOpName());
        param.setSourceId(getSourceId());
        param.setOpDesc(getReportTraceDesc());
        return param;
    }

    private ReportTraceDesc getReportTraceDesc() {
        return new ReportTraceDesc((getContext().getRptSchemeId()));
    }

    private Long getSourceId() {
        return getContext().getTemplateId();
    }

    @SuppressWarnings("unchecked")
    private ReportLockService getReportLockService(ISheetManager sm) {
        if (rls == null) {
            long modelId = getContext().getModelId();
            long templateId = getContext().getTemplateId();
            long bizDomainId = getContext().getBizDomainId();
            long templateGroupId = getContext().getTemplateGroupId();
            long rptSchemeId = getContext().getRptSchemeId();
            long reportId = getContext().getReportId();
            rls = new ReportLockService(modelId, bizDomainId, templateId,
                    templateGroupId, reportId, rptSchemeId, getContext().getMainDimMemMap());
            rls.setSm(sm);
        }
        return rls;
    }

    /**
     * 保存单据列表区域数据
     */
    public VerifyResult saveRelationData(IDataAreaSetting m, ISheetManager sm) {
        TranNumberHelper.updateReportContext(sm, m, getContext());
        RelationAreaInfo raInfo = m.getRelationAreaInfo();
        RangeModel rangeModel = new RangeModel(m.getAreaRange());

        List<IHeaderInfo> colHeaders = m.getColHeaders();
        int firstCol = rangeModel.getX_start();
        ISheet sheet = sm.getSheet();
        EmrModelCUDRequest request = new EmrModelCUDRequest(getContext().getModelId(), getContext().getBizModelId());
        List<RowWrapper> rows = new ArrayList<>(16);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(m.getBizModelNum());
        // Ids known from the last load; every id met on the sheet is removed from this set, so
        // what remains afterwards are records whose rows disappeared.
        Set<Long> oldDataIds = raInfo.getAutoFloatDataIds();
        Set<Long> curDatas = new HashSet<>(16);
        // One column per column header, starting at the area's first column; for example, a first
        // column of 2 with 5 headers spans columns 2 to 6.
        int endCol = firstCol + colHeaders.size() - 1;
        Map<String, Object> pageViewMap = TranNumberHelper.getPVDataForRelation(m, getContext(), false);
        AreaContext areaContext = getContext().getAreaContext();
        // Stays empty unless a merge offset is configured; it is handed to createRowWrapper for
        // every row.
        Set<String> mergeDims = new HashSet<>(16);
        //如果配置了转换规则，需要处理合并转换字段
        if (areaContext.isMergeOffset()) {
            //需转换的维度全部转移到row字段中
            mergeDims.addAll((areaContext.getFromDims()));
            mergeDims.add(DimMemberConstant.R_DIM);
        }
        ViewFieldQueryService viewFieldQueryService = ViewFieldQueryService.getInstance(m, bizModelBean);
        // For each row, rowData keeps only the changed columns plus the id, while allColMap keeps
        // every column sorted by key for the full row.
        for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
            Long id = null;
            Map<String, Object> rowData = new HashMap<>(16);
            Map<String, Object> allColMap = new TreeMap<>();
            boolean isExitData = false;
            for (int j = firstCol; j <= endCol; j++) {
                IHeaderInfo headerInfo = colHeaders.get(j - firstCol);
                String colNum = headerInfo.getNumber();
                // A missing cell leaves val null and isChange false; the column can still get a
                // value from a dimension header.
                Cell cell = sheet.getCell(i, j, false);
                Object val = null;
                boolean isChange = false;
                if (cell != null) {
                    //新增或者修改
                    isChange = cell.isChangeVal();
                    // The record id is read only from the area's first column.
                    if (j == firstCol) {
                        id = CellUserObjectHelper.getAutoFloatRelationDataId(cell);
                        if (IDUtils.isNotEmptyLong(id)) {
                            rowData.put(IRdQueryService.ID_FIELD, id);
                            allColMap.put(IRdQueryService.ID_FIELD, id);

                            // Removing the id marks the record as still present on the sheet.
                            oldDataIds.remove(id);
                        }
                    }
                    val = CellUserObjectHelper.getEnumCellVal(cell);
                }
                // 属性列不参与保存
                if (DimPropertyHelper.isPropertyHeader(headerInfo)) {
                    // This skip comes after the id capture, so a property column in first position
                    // still supplies the row's id.
                    continue;
                }
                if (headerInfo.isDimension()) {
                    //维度取维度成员值
                    IHeaderObject ho = headerInfo.getHeaderObjects().get(i - rangeModel.getY_start());
                    if (null != ho && StringUtils.isNotEmpty(ho.getNumber())) {
                        val = ho.getNumber();
                        isExitData = true;
                    }
                }
                BizModelFieldBean bizModelDim = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, colNum);
                // When the column maps to a model field, the raw value is normalized through
                // adjustRelationValFromCell and getValByPurpose before it is stored.
                if (bizModelDim != null) {
                    Pair<Object, Boolean> pair = SpreadDataModelUtil.adjustRelationValFromCell(getContext().getModelId(), bizModelDim, val, rangeModel.getAreaRangeStr(), false, false);
                    val = SpreadDataModelUtil.getValByPurpose(pair.p1, false);
                }
                if (val != null) {
                    isExitData = true;
                }
                // Only changed cells go into rowData, but every column goes into allColMap so a
                // saved row is always complete.
                if (isChange) {
                    //将val转换为修改内容
                    rowData.put(colNum, val);
                }
                allColMap.put(colNum, val);
            }
            // 这行没有数据 不管了
            if (!isExitData) {
                // A row that held a record but now has no data is sent as a delete carrying only
                // its id.
                if (IDUtils.isNotEmptyLong(id)) {
                    // 这行本来有数据 现在删没了
                    rows.add(viewFieldQueryService.createRowWrapper(
                            MapInitHelper.ofMap(IRdQueryService.ID_FIELD, id), i, mergeDims));
                }

                continue;
            }
            // Rows with no change and no id are ignored.
            if (MapUtils.isNotEmpty(rowData)) {
                //存在更新，正常逻辑
                if (rowData.entrySet().stream().anyMatch(e -> !IRdQueryService.ID_FIELD.equals(e.getKey()))) {
                    allColMap.putAll(pageViewMap);
                    if (!allColMap.containsKey(IRdQueryService.ID_FIELD)) {
                        allColMap.put(IRdQueryService.ID_FIELD, id);
                    }
                    rows.add(viewFieldQueryService.createRowWrapper(allColMap, i, mergeDims));
                    //修改的id
                    if (IDUtils.isNotEmptyLong(id)) {
                        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                            if (!IRdQueryService.ID_FIELD.equals(entry.getKey())) {
                                RdSaveComInfoAdapter.addUpdateField(request, entry.getKey(), id);
                            }
                        }
                    }
                } else if (IDUtils.isNotEmptyLong(id)) {
                    // 只有 id 未修改 这种也认为有数据
                    curDatas.add(id);
                }
            }
        }
        // 旧数据中现状仍未处理的删除
        if (CollectionUtils.isNotEmpty(oldDataIds)) {
            // Leftover ids have no sheet row, so their delete wrappers use index 0.
            oldDataIds.forEach(id -> {
                rows.add(viewFieldQueryService.createRowWrapper(
                        MapInitHelper.ofMap(IRdQueryService.ID_FIELD, id), 0, mergeDims));
            });
        }

        VerifyResult vr = new VerifyResult();
        // With no rows, nothing is sent, but the live id set is still stored below.
        if (CollectionUtils.isNotEmpty(rows)) {
            request.setRows(rows.stream().map(RowWrapper::getRow).collect(Collectors.toList()));
            // The adapter checks the request and the lock step filters its rows; the save is sent
            // only when the checked request still has rows.
            EmrModelCUDRequest rpmRequest = new RdSaveComInfoAdapter(context.getAreaContext(), m, pageViewMap, request).check();
            doLockLogicBeforeSave(m, rpmRequest);
            if (CollectionUtils.isNotEmpty(rpmRequest.getRows())) {
                // 有脏数据才保存
                saveData(request, vr, true);
                // Writes ids back to the first-column cells. Rows for vanished records have no
                // cell and are skipped, deleted rows get their id cleared, and kept rows join the
                // live set.
                rows.forEach(r -> {
                    if (oldDataIds.contains(r.getPkId())) {
                        return;
                    }
                    Long id = r.getPkId();
                    if (RdSaveComInfoAdapter.isDelete(r.getRow())) {
                        id = null;
                    } else {
                        curDatas.add(id);
                    }
                    CellUserObjectHelper.setAutoFloatRelationDataId(sheet.getCell(r.getIndex(), firstCol), id);
                });
            }
        }
        // This set becomes the remembered id set that the next save of this area diffs against.
        raInfo.setAutoFloatDataIds(curDatas);
        return vr.isEmpty() ? null : vr;
    }

    /**
     * 保存前过滤请求中的数据行
     *
     * @param dsa
     * @param request
     */
    public void doLockLogicBeforeSave(IDataAreaSetting dsa, EmrModelCUDRequest request) {
        MemberDataTypeHelper.filterRows4EmrModelCUDRequest(request);
    }

    @Override
    public Map<String, Object> queryData(EmrModelRequest request) {
        // A cancelled request returns an empty map without querying.
        if (!request.isCancel()) {
            return new ReportMDQueryServices(getContext(), request).queryMDData();
        }
        return new HashMap<>(16);
    }

    @Override
    public Map<String, Map<String, Object>> query(ISheetManager sm, IDataAreaSetting multiAreaSetting) {
        if (!sm.hasAreaRange() || (multiAreaSetting != null && (multiAreaSetting.isRelation() || FloatTypeEnum.ROWCOL == multiAreaSetting.getFloatOnWhere()))) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, Object>> allSets = new HashMap<>(16);
        for (IDataAreaSetting m : sm.getAreaRanges()) {
            boolean isBreak = false;
            if (m.isRelation() || FloatTypeEnum.ROWCOL == m.getFloatOnWhere()) {
                continue;
            }
            if (multiAreaSetting != null) {
                if (!m.getOriginalAreaRange().equals(multiAreaSetting.getOriginalAreaRange())) {
                    continue;
                }
                isBreak = true;
            }
            List<Tuple<String, IHeaderObject>> rowTuples = ReportMDDataHelper.genTuples(m.getRowHeaders());
            List<Tuple<String, IHeaderObject>> colTuples = ReportMDDataHelper.genTuples(m.getColHeaders());
            // Areas with no row or no column tuples have nothing to cross and are skipped.
            if (CollectionUtils.isEmpty(rowTuples) || CollectionUtils.isEmpty(colTuples)) {
                continue;
            }

            // The context must reflect this area before buildQueryFilter reads its page-view
            // members.
            TranNumberHelper.updateReportContext(sm, m, getContext());
            allSets.put(m.getOriginalAreaRange(), queryData(buildQueryFilter(m, sm)));
            if (isBreak) {
                break;
            }
        }
        return allSets;
    }

    /**
     * 构建区域的查询条件
     *
     * @param m
     * @param sm
     * @return
     */
    @Override
    public EmrModelRequest buildQueryFilter(IDataAreaSetting m, ISheetManager sm) {
        EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(getContext().getModelId(), getContext().getBizModelId(), getContext().isUseExport());
        BizDataQueryUtil.addCustomParam(request, "area", m.getOriginalAreaRange());
        request.setSelects(BizDataQueryUtil.getSelectFields(m.getRowColDims()));
        ReportMDDataHelper.addPVDimMemToCommandInfo(request, TranNumberHelper.getAreaPVMapFromAreaContext(m, getContext().getAreaContext()), getContext().getAreaContext());
        // 成员值处理
        buildRowColQueryFilter(m.getRowHeaders(), request);
        buildRowColQueryFilter(m.getColHeaders(), request);

        return request;
    }

    /**
     * For each dimension header, adds one member filter with its distinct member strings. Null
     * objects, objects with any "istemp" value and objects with an empty number are skipped, and a
     * header left with no members adds no filter.
     */
    public void buildRowColQueryFilter(List<IHeaderInfo> headerInfos, EmrModelRequest request) {

        Set<String> memberSets = new HashSet<>(16);
        headerInfos.forEach(h -> {

            if (h.isDimension()) {
                List<IHeaderObject> headerObjects = h.getHeaderObjects();
                if (CollectionUtils.isNotEmpty(headerObjects)) {
                    String dimNum = h.getNumber();
                    // Whether the dimension is in the context's view list decides how
                    // getVarMemStr4IHeaderObject formats each member.
                    boolean isNeedView = getContext().getNeedViewDims().contains(dimNum);
                    headerObjects.forEach(ho -> {
                        if (ho == null) {
                            return;
                        }
                        Object obj = ho.getObject("istemp");
                        if (obj != null) {
                            return;
                        }
                        if (StringUtils.isNotEmpty(ho.getNumber())) {
                            memberSets.add(FloatLogicHelper.getVarMemStr4IHeaderObject(ho, isNeedView));
                        }

                    });
                    if (CollectionUtils.isNotEmpty(memberSets)) {
                        BizDataQueryUtil.addMemberFilter(request, dimNum, memberSets);
                        // The shared set is cleared after each filter so the next dimension starts
                        // empty.
                        memberSets.clear();
                    }
                }
            }
        });
    }

    /**
     * 收集获取单据级别数据,值对象
     *
     * @param sm
     * @param dsa
     * @param saveMDResultMap
     */
    public void collectCellValueForRelation(ISheetManager sm, IDataAreaSetting dsa, SaveMDResultMap saveMDResultMap) {
        if (!dsa.isRelationListMode()) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(dsa.getBizModelNum());

            RangeModel dataRangeMode = new RangeModel(dsa.getAreaRange());
            RelationAreaLockService service = new RelationAreaLockService(dsa);
            List<RangeModel> fDataRangeModels = new ArrayList<>(16);

            List<String> rows = FloatLogicHelper.getAllFieldNames(dsa, true);
            List<String> cols = FloatLogicHelper.getAllFieldNames(dsa, false);
            List<IHeaderInfo> rowHeaders = dsa.getRowHeaders();
            List<IHeaderInfo> colHeaders = dsa.getColHeaders();
            Map<String, IHeaderObject> headerInfoMap = new LinkedHashMap<>(16);
            Map<String, IHeaderObject> allHeaderInfoMap = new HashMap<>(16);
            // Chooses whether the metric field comes from the row headers or the column headers.
            boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();

            dsa.getFloatInfos().forEach(f -> {
                QuickFloatBean bean = new QuickFloatBean(dsa, f);
                fDataRangeModels.add(bean.getFloatDataRange());
            });
            List<String> rcFields = saveMDResultMap.getAreaContext().getRowColDims();
            Map<List<Object>, Object> floatValMap = dsa.getMultiMetricFloatValMap();
            Map<List<Object>, Boolean> memKeyMap = new HashMap<>(16);
            RelationDataPermService raps = RelationDataPermService.getInstance(getContext().getModelId(),
                    bizModelBean.getId());

            Map<String, Object> pageViewMap = TranNumberHelper.getPVDataForRelation(dsa, getContext(), false);
            raps.setPvMap(pageViewMap);

            sm.getSheet().iteratorRangeCells(dataRangeMode, cell -> {

                // Locked cells are never collected.
                if (service.isLock(cell.getRow(), cell.getCol())) {
                    return;
                }

                // Both maps are shared by every cell the lambda visits, so they are cleared for
                // each cell.
                allHeaderInfoMap.clear();
                boolean isFloat = fDataRangeModels.stream()
                        .anyMatch(p -> p.checkIsInArea(cell.getRow(), cell.getCol()));

                if (!cell.isChangeVal() && !isFloat) {
                    return;
                }

                headerInfoMap.clear();
                String rowMetricNum = ReportMDDataHelper.fillHeaderObjectMap(rowHeaders,
                        cell.getRow() - dataRangeMode.getY_start(), headerInfoMap, raps.getMustInputFields());

                // Skips cells whose row headers do not supply every row field; for example, 2
                // filled fields out of 3 skip the cell.
                if (headerInfoMap.size() != rows.size()) {
                    return;
                }
                allHeaderInfoMap.putAll(headerInfoMap);

                String metricFieldNum;
                List<Object> allFieldVals = new ArrayList<>(16);

                headerInfoMap.clear();
                String colMetricNum = ReportMDDataHelper.fillHeaderObjectMap(colHeaders,
                        cell.getCol() - dataRangeMode.getX_start(), headerInfoMap, raps.getMustInputFields());

                if (headerInfoMap.size() != cols.size()) {
                    return;
                }
                allHeaderInfoMap.putAll(headerInfoMap);
                ReportMDDataHelper.collectHeaderMember(getContext().getModelId(), allHeaderInfoMap, allFieldVals, bizModelBean, rcFields);
                // A mapping failure adds its message to the context and skips only this cell.
                try {
                    // 对交叉成员做维度映射
                    TranNumberHelper.exchangeDimMemForRD(rcFields, allFieldVals, getContext().getAreaContext(), bizModelBean);
                    metricFieldNum = metricInRow ? rowMetricNum : colMetricNum;
                } catch (Exception e) {
                    getContext().getMessages().add(e.getMessage());
                    return;
                }
                if (StringUtils.isBlank(metricFieldNum)) {
                    return;
                }
                // The key now ends with the metric field number, which checkCrossCellForRelation
                // later reads through getMetricNum.
                allFieldVals.add(metricFieldNum);

                if (isFloat || cell.isChangeVal()) {
                    FloatLogicHelper.populateDimViewInfo(rcFields, allFieldVals, allHeaderInfoMap, getContext().getAreaContext());
                }
                boolean isNeedSave = false;
                // putIfAbsent returns null only the first time a key is seen. So only the first
                // floating cell with a key is compared to the stored value; a later one with the
                // same key is saved only if it was edited.
                if (isFloat && memKeyMap.putIfAbsent(allFieldVals, true) == null) {
                    Object oldVal = floatValMap.get(allFieldVals);

                    isNeedSave = SpreadDataModelUtil.notEquals(oldVal,
                            SpreadDataModelUtil.convert2Variant(CellUserObjectHelper.getEnumCellVal(cell)));
                } else if (cell.isChangeVal()) {
                    isNeedSave = true;
                }

                if (isNeedSave) {
                    checkCrossCellForRelation(sm, allFieldVals, rcFields, saveMDResultMap, cell, raps);
                }
            });

            // Stored floating keys that no cell produced and that were not already collected are
            // handled with no cell, so nothing on the sheet is blanked.
            floatValMap.forEach((k, v) -> {
                if (!memKeyMap.containsKey(k) && !saveMDResultMap.getRelationAreaData().containsKey(k)) {
                    // 原浮动值在表中已不存在
                    checkCrossCellForRelation(sm, k, rcFields, saveMDResultMap, null, raps);
                }
            });

        }

    }

    /**
     * 处理全数据模式 保存数据
     *
     * @param sm
     * @param memberGroupKey
     * @param fields
     * @param saveMDResultMap
     * @param cell
     * @param raps
     */
    public void checkCrossCellForRelation(ISheetManager sm, List<Object> memberGroupKey, List<String> fields,
                                          SaveMDResultMap saveMDResultMap, Cell cell, RelationDataPermService raps) {

        // Tolerates a null cell, which happens for stored floating keys no longer on the sheet.
        Consumer<Cell> cellConsumer = (c) -> {
            if (c != null) {
                c.setValue(null);
            }
        };
        // 通过交叉成员获取度量字段 fieldName
        String metricFieldNum = TranNumberHelper.getMetricNum(memberGroupKey);
        if (metricFieldNum != null) {
            // The relation-level permission lock is checked first; a hit blanks the cell.
            if (raps.doLockControl(metricFieldNum, memberGroupKey, fields)) {
                cellConsumer.accept(cell);
                return;
            }

            StatusResult statusResult = getReportLockService(sm).doLockControlForSaveData(raps.getCrossDimMemMap(getContext().getAreaContext(), memberGroupKey, fields),
                    raps.getBizModelId());
            // A lock status blocks the value unless it is a member self-control status and the
            // metric is not dynamic; in that case the value is still saved.
            if (statusResult != null) {
                // 自控只针对度量字段， 对于交叉成员的统一，只要是维度被控，则不允许存 只针对可修改
                if (!BizStatusAccessFactory.isMemberSelfControl(statusResult.getStatusCode())
                        || raps.getDynamicMetricFields().contains(metricFieldNum)) {
                    cellConsumer.accept(cell);
                    return;
                }
            }
            saveMDResultMap.addRelationAreaData(memberGroupKey, CellUserObjectHelper.getEnumCellVal(cell));
        }

    }

    /**
     * 收集单据的数据 并做权限校验
     *
     * @param sm
     */
    @SuppressWarnings("unchecked")
    public void collectMDCellValue(ISheetManager sm) {
        ISheet sheet = sm.getSheet();
        sm.getAreaRanges().forEach(m -> {
            TranNumberHelper.updateReportContext(sm, m, getContext());
            getMdSaveServices().setContext(getContext());
            SaveMDResultMap saveMDResultMap = getMdSaveServices().initAreCrossDims(m);
            if (FloatLogicHelper.isQueryTable4Report(m, getContext().getModelId())) {
                return;
            }
            if (m.isRelation()) {
                collectCellValueForRelation(sm, m, saveMDResultMap);
                return;
            }
            // Runs before the header filters below so that members missing from the model are
            // handled first.
            ReportMDDataHelper.filterNotExitMembs(m, getContext());

            Map<String, IHeaderInfo> rowColMap = new HashMap<>(16);
            Map<List<String>, Object> delFloatValues = m.getDelFloatValues();
            List<String> rowColDims = saveMDResultMap.getAreaContext().getRowColDims();
            // Records every floating key seen on the sheet, so unchanged floating cells are not
            // mistaken for removed ones.
            Map<List<String>, Boolean> memKeyMap = new HashMap<>(16);

            // The cell walk runs only when both the row and the column headers pass
            // filterIHeaderInfo.
            if (ReportMDDataHelper.filterIHeaderInfo(m.getRowHeaders(), rowColMap) && ReportMDDataHelper.filterIHeaderInfo(m.getColHeaders(), rowColMap)) {
                RangeModel dataRangeMode = new RangeModel(m.getAreaRange());

                List<RangeModel> fDataRangeModels = new ArrayList<>(16);
                m.getFloatInfos().forEach(f -> {
                    QuickFloatBean bean = new QuickFloatBean(m, f);
                    fDataRangeModels.add(bean.getFloatDataRange());
                });
                sheet.iteratorRangeCells(dataRangeMode, cell -> {
                    boolean isFloat = fDataRangeModels.stream()
                            .anyMatch(p -> p.checkIsInArea(cell.getRow(), cell.getCol()));

                    if (!isFloat && !cell.isChangeVal()) {
                        return;
                    }

                    // 以原始维度获取成员
                    Map<String, SimpleDimMember> crossDimMemMap = TranNumberHelper.getOrignalCrossDimMemMap(m, cell.getRow(), cell.getCol());
                    // Cells without cross members, or whose members cannot be completed, are
                    // skipped.
                    if (MapUtils.isEmpty(crossDimMemMap)) {
                        return;
                    }
                    Map<String, SimpleDimMember> completeDimMemMap = TranNumberHelper.getCompleteDimMemMap(crossDimMemMap, m, getContext());
                    if (MapUtils.isEmpty(completeDimMemMap)) {
                        return;
                    }
                    List<String> membs = TranNumberHelper.getRowColDimMembs(completeDimMemMap, rowColDims, true);
                    if (CollectionUtils.isNotEmpty(membs)) {
                        if (isFloat) {
                            // A floating cell is compared with its stored value even when it was
                            // not edited, and its key is recorded whether or not the values
                            // differ.
                            Object val = delFloatValues.get(membs);
                            memKeyMap.put(membs, true);
                            if (SpreadDataModelUtil.notEquals(val,
                                    SpreadDataModelUtil.convert2Variant(CellUserObjectHelper.getEnumCellVal(cell)))) {
                                checkSingledCrossDimMem(sm, completeDimMemMap, saveMDResultMap, cell);
                            }
                        } else if (cell.isChangeVal()) {
                            checkSingledCrossDimMem(sm, completeDimMemMap, saveMDResultMap, cell);
                        }
                    }

                });

            }

            // Stored floating keys that neither appeared on the sheet nor were already collected
            // are rebuilt from the key and handled with no cell, so their removal reaches the
            // save.
            if (MapUtils.isNotEmpty(delFloatValues)) {
                delFloatValues.forEach((k, v) -> {
                    if (!memKeyMap.containsKey(k) && !saveMDResultMap.isExit(k)) {
                        // 原浮动值在表中已不存在
                        Map<String, SimpleDimMember> completeDimMemMap = TranNumberHelper.getDimMemMapFromFloat(getContext(), m, k, rowColDims);

                        checkSingledCrossDimMem(sm, completeDimMemMap, saveMDResultMap, null);
                    }
                });
            }
        });
    }

    /**
     * The lock check comes first: a locked value blanks its cell, if any, and is not added;
     * otherwise the cell value is added to the result map.
     */
    private void checkSingledCrossDimMem(ISheetManager sm, Map<String, SimpleDimMember> crossDimMemMap,
                                         SaveMDResultMap saveMDResultMap, Cell cell) {
        if (doLockControlForCrossDimMem(sm, crossDimMemMap)) {
            if (cell != null) {
                cell.setValue(null);
            }
        } else {
            saveMDResultMap.addSingleCrossVal(crossDimMemMap, CellUserObjectHelper.getEnumCellVal(cell));
        }
    }

    /**
     * 交叉成员锁控校验
     *
     * @return 被控时返回 true
     */
    protected boolean doLockControlForCrossDimMem(ISheetManager sm, Map<String, SimpleDimMember> crossDimMemMap) {
        // Uses the cached lock service with the context's business model id; any non-null status
        // counts as locked.
        return getReportLockService(sm).doLockControlForSaveData(crossDimMemMap, getContext().getBizModelId()) != null;
    }

    /**
     * 更新单元格的数据至sm
     *
     * @param sm
     * @param rangeModel     更新范围
     * @param allCellSets    数据
     * @param packData       数据打包
     */
    @Override
    public Table<Integer, Integer, Object> updateCellValues(ISheetManager sm, RangeModel rangeModel,
                                                            Map<String, Map<String, Object>> allCellSets, boolean packData) {

        Table<Integer, Integer, Object> table = HashBasedTable.create();

        ISheet sheet = sm.getSheet();

        if (rangeModel != null) {
            // Two areas with the same original range string would make Collectors.toMap throw an
            // IllegalStateException.
            Map<String, IDataAreaSetting> map = sm.getAreaRanges().stream().collect(Collectors.toMap(IDataAreaSetting::getOriginalAreaRange, v -> v));
            allCellSets.forEach((key, value) -> {
                IDataAreaSetting dataAreaSetting = map.get(key);
                if (dataAreaSetting == null) {
                    return;
                }

                TranNumberHelper.updateReportContext(sm, dataAreaSetting, getContext());
                // Clearing first lets the refill below rebuild the floating baseline for this
                // area.
                dataAreaSetting.getDelFloatValues().clear();

                RangeModel dataRange = new RangeModel(dataAreaSetting.getAreaRange());

                // Row and column floating ranges are combined so setCellValue can test either
                // kind.
                List<RangeModel> rangeModels = dataAreaSetting.getFloatDataRangeModels(true);
                rangeModels.addAll(dataAreaSetting.getFloatDataRangeModels(false));

                // For example, an update range over rows 5 to 20 and an area over rows 10 to 30
                // visits rows 10 to 20.
                for (int y = rangeModel.getY_start(); y <= rangeModel.getY_end(); y++) {
                    if (!dataRange.isRowInArea(y)) {
                        continue;
                    }
                    for (int x = rangeModel.getX_start(); x <= rangeModel.getX_end(); x++) {
                        if (!dataRange.isColInArea(x)) {
                            continue;
                        }
                        setCellValue(packData, table, sheet, dataAreaSetting, value, rangeModels, y, x);
                    }
                }

            });

        } else {
            sm.getAreaRanges().forEach(m -> {
                if (FloatTypeEnum.ROWCOL == m.getFloatOnWhere() || m.isRelation()) {
                    // 行列浮动区域及单据区域不在此处理
                    return;
                }
                // The baseline is cleared before the null check, so an area without results loses
                // its stored floating values.
                m.getDelFloatValues().clear();

                Map<String, Object> cellSets = allCellSets.get(m.getOriginalAreaRange());
                if (cellSets == null) {
                    return;
                }

                TranNumberHelper.updateReportContext(sm, m, getContext());
                Map<String, IHeaderInfo> rowColMap = new HashMap<>(16);
                // Cells are filled only when both the row and the column headers pass
                // filterIHeaderInfo, as during collection.
                if (ReportMDDataHelper.filterIHeaderInfo(m.getRowHeaders(), rowColMap) && ReportMDDataHelper.filterIHeaderInfo(m.getColHeaders(), rowColMap)) {

                    List<RangeModel> rangeModels = m.getFloatDataRangeModels(true);
                    rangeModels.addAll(m.getFloatDataRangeModels(false));
                    RangeModel dataRangeMode = new RangeModel(m.getAreaRange());
                    for (int y = dataRangeMode.getY_start(); y <= dataRangeMode.getY_end(); y++) {
                        for (int x = dataRangeMode.getX_start(); x <= dataRangeMode.getX_end(); x++) {
                            setCellValue(packData, table, sheet, m, cellSets, rangeModels, y, x);
                        }
                    }
                }
            });
        }
        return table;
    }

    @Override
    public void cleanData(ISheetManager sm, ReportContext context) {
        sm.getAreaRanges().forEach(m -> {
            if (DataAreaUsageEnum.QUERY == m.getUsage()) {
                return;
            }
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            sm.getSheet().iteratorRangeCells(rangeModel, cell -> cell.setValue(null));
            // 单据 则需要清空维度数据
            if (m.isRelationListMode()) {
                // Same column span as in saveRelationData: one column per column header.
                int firstCol = rangeModel.getX_start();
                List<IHeaderInfo> colHeaders = m.getColHeaders();
                int endCol = firstCol + colHeaders.size() - 1;
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    for (int j = firstCol; j <= endCol; j++) {
                        IHeaderInfo headerInfo = colHeaders.get(j - firstCol);
                        if (headerInfo.isDimension()) {
                            IHeaderObject ho = headerInfo.getHeaderObjects().get(i - rangeModel.getY_start());
                            if (null != ho) {
                                headerInfo.getHeaderObjects().set(i - rangeModel.getY_start(), null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A cell counts as floating when its whole row, for row-floating areas, or its whole column
     * otherwise, falls inside any floating range.
     */
    private void setCellValue(boolean packData, Table<Integer, Integer, Object> table, ISheet sheet, IDataAreaSetting m, Map<String, Object> cellSets, List<RangeModel> rangeModels, int y, int x) {
        boolean isFloat = false;
        if (CollectionUtils.isNotEmpty(rangeModels)) {
            for (RangeModel p : rangeModels) {
                if (FloatTypeEnum.ROW == m.getFloatOnWhere() ? p.isRowInArea(y) : p.isColInArea(x)) {
                    isFloat = true;
                    break;
                }
            }
        }

        updateSingleCellValue(packData, m, y, x, cellSets, sheet, table, isFloat);
    }

    /**
     * @param packdata
     * @param m
     * @param y
     * @param x
     * @param cellSets
     * @param sheet
     * @param table
     * @param isFloat
     */
    private void updateSingleCellValue(boolean packdata, IDataAreaSetting m, int y, int x, Map<String, Object> cellSets,
                                       ISheet sheet, Table<Integer, Integer, Object> table, boolean isFloat) {

        Map<String, SimpleDimMember> crossDimMemMap = TranNumberHelper.getOrignalCrossDimMemMap(m, y, x);
        List<String> rcDims = m.getRowColDims();
        List<String> keys = TranNumberHelper.getRowColDimMembs(crossDimMemMap, rcDims, true);
        Object value = null;
        if (CollectionUtils.isNotEmpty(keys)) {
            if (cellSets instanceof MDResultMap) {
                keys = ((MDResultMap) cellSets).getCrossMems(keys);
                value = ((MDResultMap) cellSets).getOneData(keys);
            } else {
                // keys is emptied and passed to getCrossDimMemKey; what that call leaves in it is
                // the key later given to addDelFloatValue.
                keys.clear();
                String dimMemKey = TranNumberHelper.getCrossDimMemKey(rcDims, crossDimMemMap, getContext(), keys);
                value = cellSets.get(dimMemKey);
            }
        }

        // The third argument is true only when a value was found; a null cell means nothing is
        // written.
        Cell cell = sheet.getCell(y, x, value != null);
        if (cell != null) {
            if (value != null) {
                // If the type conversion fails, the raw value is kept, and a null conversion
                // result also keeps it.
                try {
                    // 获取成员到数据类型
                    MemberDataType dataType = MemberDataTypeHelper.getMemberDataType(getContext().getModelId(),
                            TranNumberHelper.getDimMemMap(TranNumberHelper.getCompleteDimMemMap(crossDimMemMap, m, getContext())), m.getBizModelNum());
                    Pair<Object, Boolean> pair = SpreadDataModelUtil.adjustMDValveFromCell(getContext().getModelId(), dataType, value, y, x);
                    if (pair.p1 != null) {
                        value = pair.p1;
                    }
                } catch (Throwable e) {
                    // ignore
                }
            }

            if (packdata) {
                // Packing stores only non-null values, at the row and column of the cell.
                if (value != null) {
                    table.put(y, x, SpreadDataModelUtil.getValByPurpose(value, false));
                }
            } else {
                // Any value, including null, goes through updateEnumCellVal before the cell is
                // set.
                CellUserObjectHelper.updateEnumCellVal(cell, value, cell::setValue);
                // 保存浮动值
                if (isNeedSaveFloatVal && value != null && isFloat) {
                    m.addDelFloatValue(keys, SpreadDataModelUtil.getValByPurpose(value, false));
                }
            }
        }
    }

    /**
     * Verifies each non-query area after refreshing the context for it, and returns the first
     * non-empty result. If all areas pass, it returns the last area's result, which may be empty;
     * with no areas left to verify it returns null.
     */
    public VerifyResult verifyInputData(ISheetManager sm, boolean isClearData) {
        VerifyResult vr = null;

        for (IDataAreaSetting m : sm.getAreaRanges()) {
            // 过滤查询表
            if (FloatLogicHelper.isQueryTable4Report(m, getContext().getModelId())) {
                continue;
            }

            TranNumberHelper.updateReportContext(sm, m, getContext());
            vr = VerificationStrategyFactory.verify(getContext(), sm, m, isClearData);
            if (null != vr && !vr.isEmpty()) {
                return vr;
            }
        }
        return vr;
    }

}
