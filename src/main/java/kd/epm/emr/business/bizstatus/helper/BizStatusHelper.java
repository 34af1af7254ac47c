/*
 * Decides whether a report data cell may be edited, and builds the dimension-member combinations
 * of cells into a QueryParmInfo. Each check returns a localized message when editing must be
 * blocked, or null when it is allowed. Report, scheme, template and business-model lookups go
 * through ThreadCache or EpbsThreadCache under a prefix plus the id. getCellConditionStatus runs
 * checkDataAreaUsage first and then checkCondition4Cell, which can reach checkAreaViewCondition,
 * and wraps the first message in a StatusResult with its code. The sheet-level report lock is a
 * user object stored under "report_lock_status".
 */
package kd.epm.emr.business.bizstatus.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.service.RelationAreaLockService;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 校验异常处理类
 */
public class BizStatusHelper {
    /**
     * Only a nonzero id is checked. The status is looked up through ThreadCache under the key
     * "ReportStatusControl|<id>", with emr_reportentity as the source when the cache asks for it.
     */
    public static String checkReportStatus(long reportId) {
        if (reportId != 0L) {
            ReportStatusEnum statusEnum = (ReportStatusEnum) ThreadCache.get(String.join("|","ReportStatusControl", reportId + ""), () -> {
                DynamicObject object = QueryServiceHelper.queryOne("emr_reportentity", "reportstatus", new QFilter[]{new QFilter("id", "=", reportId)});
                if (object != null) {
                    return ReportStatusEnum.getEnumByStatus(object.getString("reportstatus"));
                }
                // A missing report row counts as UNWEAVE, and that status passes the check.
                return ReportStatusEnum.UNWEAVE;
            });
            // Only COMPLETE and COMMIT block editing. For example, a COMMIT report returns the
            // message with statusEnum.text() filled into %s.
            if (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum) {
                return ResManager.loadKDString("报表编制状态为%s，不允许修改。", "ReportStatusControl_0", "epm-emr-business", new Object[]{statusEnum.text()});
            }
        }
        return null;
    }

    /**
     * Returns the lock message only when the scheme row exists and its status maps to CLOSE. A
     * zero id, a missing row or any other status gives null.
     */
    public static String checkReportSchemeStatus(long rptSchemeId) {

        if (rptSchemeId != 0L) {
            // The whole row is cached because the message needs the scheme number as well as the
            // status.
            DynamicObject object = (DynamicObject) ThreadCache.get(String.join("|","ReportSchemeControl",rptSchemeId + ""), () -> QueryServiceHelper.queryOne("emr_rptscheme", "status,number", new QFilter[]{new QFilter("id", "=", rptSchemeId)}));
            if (object != null) {
                RptSchemeStatusEnum statusEnum = RptSchemeStatusEnum.getByValue(object.getString("status"));
                if (statusEnum == RptSchemeStatusEnum.CLOSE) {
                    return ResManager.loadKDString("当前报表所在的编报方案%s已锁定，不允许修改。", "ReportSchemeControl_0", "epm-emr-business", new Object[]{object.getString("number")});
                }
            }
        }
        return null;
    }

    /**
     * Builds the full dimension-to-member map for one cell on a single LinkedHashMap, so the area
     * members keep their insertion order. The area context members come first. Then the
     * TranNumberHelper steps run in a fixed order on the same map: invalid dimensions are removed,
     * the cell's header members are merged in, and EC logic and then variable logic are applied.
     */
    public static Map<String,SimpleDimMember> getCompleteDimMemberMap(QueryParmInfo queryParmInfo, IDataAreaSetting dsa, Map<String, IHeaderObject> cellMember) {
        Map<String,SimpleDimMember> sdmMap = new LinkedHashMap<>(16);
        AreaContext areaContext = queryParmInfo.getAreaContext();
        sdmMap.putAll(areaContext.getAreaDimMemMap());
        TranNumberHelper.removeInvalidDims(dsa, sdmMap);
        TranNumberHelper.collectCrossDimMem(sdmMap,cellMember);
        TranNumberHelper.handleECLogic(sdmMap, areaContext);
        // A KDBizException from variable handling is absorbed and an empty map is returned.
        // addCrossDimMems treats an empty map as "skip this cell".
        try {
            TranNumberHelper.handleVarLogic(sdmMap, areaContext);
        } catch (KDBizException e) {
            return new HashMap<>(16);
        }
        return sdmMap;

    }

    /**
     * A cell yields a combination only when its header-member map has exactly as many entries as
     * the area has row and column dimensions. For example, 2 row/column dimensions with only 1
     * cell member is skipped. Members are collected in the order of getCrossDimensions(), so the
     * list lines up position by position with that list. A dimension missing from the map adds
     * null, and fillId4SimpleDimMember ignores null.
     */
    public static void addCrossDimMems(QueryParmInfo queryParmInfo,IDataAreaSetting dsa, Map<String, IHeaderObject> cellMember, Cell cell) {
        if (MapUtils.isNotEmpty(cellMember) && cellMember.size() == dsa.getRowColDims().size()) {
            Map<String,SimpleDimMember> sdmMap = getCompleteDimMemberMap(queryParmInfo,dsa,cellMember);
            if (MapUtils.isEmpty(sdmMap)) {
                return;
            }
            List<SimpleDimMember> cross = new ArrayList<>(16);
            queryParmInfo.getCrossDimensions().forEach(e -> {
                SimpleDimMember sdm = sdmMap.get(e);
                fillId4SimpleDimMember(sdm,queryParmInfo.getModelId());
                cross.add(sdm);
            });
            // For a locked template cell, the joined key of the combination is also recorded. It
            // uses the same getDimMemJoinStr format, so the locked keys can be compared with keys
            // built elsewhere.
            if (cell !=null && CellUserObjectHelper.isLock(cell)) {
                queryParmInfo.getTemplateLockCells().add(getDimMemJoinStr(cross));
            }
            queryParmInfo.addCrossMembers(cross);
        }
    }


    /**
     * Relation-area variant. Cell members are keyed by field, and field2DimMap gives each field's
     * dimension. The cell map must have as many entries as field2DimMap. The area context map is
     * copied into a new HashMap, so adding cell members does not change the context.
     */
    public static void addCrossDimMems4Relation(QueryParmInfo queryParmInfo, Map<String, String> field2DimMap, IDataAreaSetting dsa, int r, int c, List<String> crossDimFields) {
        Map<String, IHeaderObject> cellMember = dsa.getCellMember(r,c);
        if (cellMember.size() == field2DimMap.size()) {
            AreaContext ctx = queryParmInfo.getAreaContext();
            Map<String,SimpleDimMember> sdmMap = new HashMap<>(ctx.getAreaDimMemMap());
            // AtomicBoolean lets the lambda below record failure, because a plain local variable
            // cannot be assigned inside it.
            AtomicBoolean isNotComplete = new AtomicBoolean(false);
            cellMember.forEach((k,v) -> {
                String dim = field2DimMap.get(k);
                // A null header, a blank number or a field with no mapped dimension marks the cell
                // incomplete. The entry is then left out, and the whole cell is skipped
                // afterwards.
                if (v != null && StringUtils.isNotBlank(v.getNumber()) && dim != null) {
                    sdmMap.put(k, VarLogicHelper.getSimpleDimMember(dim, v));
                } else {
                    isNotComplete.set(true);
                }
            });
            // A true result from handleLogic also skips the cell, exactly like an incomplete cell.
            if (isNotComplete.get() || TranNumberHelper.handleLogic(sdmMap,ctx,true)) {
                return;
            }
            List<SimpleDimMember> sdmList = new ArrayList<>(16);
            // Members follow the order of crossDimFields. A field absent from the map adds null to
            // the list.
            crossDimFields.forEach(f -> {
                SimpleDimMember sdm = sdmMap.get(f);
                fillId4SimpleDimMember(sdm,queryParmInfo.getModelId());
                sdmList.add(sdm);
            });
            queryParmInfo.addCrossMembers(sdmList);
        }
    }

    /**
     * Fills the id in place, and only when the id is empty and a view number is present. The
     * MemberBean is found through EpbsThreadCache by model, dimension number, view number and
     * member number. If no bean is found, the id stays empty.
     */
    public static void fillId4SimpleDimMember(SimpleDimMember sdm, long modelId) {
        if (sdm != null && IDUtils.isEmptyLong(sdm.getId()) && sdm.getViewNum() != null) {
            MemberBean memberBean =  EpbsThreadCache.findMemberBeanByNum(modelId,sdm.getDimNum(),sdm.getViewNum(),sdm.getNumber());
            if (memberBean != null) {
                sdm.setId(memberBean.getId());
            }
        }
    }

    /**
     * Builds the combination key. Each member becomes getCommonMem(number, viewNum) in list order,
     * and getCombineKey joins the parts.
     */
    public static String getDimMemJoinStr(List<SimpleDimMember> sdms) {
        List<String> mems = new ArrayList<>(16);
        sdms.forEach(s -> mems.add(DimMemberTranUtils.getCommonMem(s.getNumber(),s.getViewNum())));
        return TranNumberHelper.getCombineKey(mems);

    }

    /**
     * 将各维度表头在指定偏移处有编码的成员按表头编码放入map中
     * @param headerInfos 头信息列表
     * @param yOffset 行偏移量 /列编号
     * @param map 数据
     */
    public static void fillHeaderObject(List<IHeaderInfo> headerInfos, int yOffset,Map<String,IHeaderObject> map) {
        // A header is skipped when it is not a dimension, when it is shorter than the offset, or
        // when its object there is null or has a blank number. A later header with the same number
        // overwrites an earlier entry.
        headerInfos.forEach(h -> {
            IHeaderObject ho;
            if (h.isDimension() && yOffset < h.getHeaderObjects().size() && (ho = h.getHeaderObjects().get(yOffset)) != null && StringUtils.isNotBlank(ho.getNumber())) {
                map.put(h.getNumber(),h.getHeaderObjects().get(yOffset));
            }
        });
    }

    /**
     * Removes entries whose member is null or has a blank number. The map size then counts only
     * usable members, which matters for the size comparisons in addCrossDimMems.
     */
    public static void correctCellMember(Map<String,IHeaderObject> cellMember) {
        cellMember.entrySet().removeIf(e -> e.getValue() == null || StringUtils.isBlank(e.getValue().getNumber()));
    }

    /**
     * Map-based form of the key. A dimension absent from comb is skipped instead of adding a part,
     * so the key can have fewer parts than crossDims has entries.
     */
    public static String getDimMemJoinStr(Map<String, SimpleDimMember> comb, List<String> crossDims) {
        List<String> mems = new ArrayList<>(16);
        crossDims.forEach(s -> {
            SimpleDimMember sdm = comb.get(s);
            if (sdm != null) {
                mems.add(DimMemberTranUtils.getCommonMem(sdm.getNumber(),sdm.getViewNum()));
            }
        });
        return TranNumberHelper.getCombineKey(mems);
    }

    /**
     * The scheme counts as writable when getSchemesWithPerm returns a non-empty collection for
     * WRITE. Otherwise the message names the scheme number from the cached emr_rptscheme row. A
     * zero id skips the check.
     */
    public static String checkReportSchemeRead(long modelId, long rptSchemeId) {
        if (rptSchemeId != 0L && CollectionUtils.isEmpty(ReportPermTreeHelper.getSchemesWithPerm(modelId, DataPermTypeEnum.WRITE, Collections.singleton(rptSchemeId)))) {
            DynamicObject object = (DynamicObject) ThreadCache.get(String.join("|","ReportSchemeReadControl",rptSchemeId + ""), () -> QueryServiceHelper.queryOne("emr_rptscheme", "status,number", new QFilter[]{new QFilter("id", "=", rptSchemeId)}));
            return ResManager.loadKDString("当前用户无编报方案%1$s的读写权限，不允许修改。", "ReportSchemeReadControl_0", "epm-emr-business", new Object[]{object.getString("number")});
        }
        return null;
    }

    public static String checkReportTemplateRead(long modelId, long templateId, long templateGroupId) {
        // Both ids must pass IDUtils.isNotNull. The permission is checked on the template group,
        // and the message shows the template's number. A missing template row gives null.
        if (IDUtils.isNotNull(templateId) && IDUtils.isNotNull(templateGroupId)) {
            Collection<Long> hasPermGroups = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId,Collections.singleton(templateGroupId),DataPermTypeEnum.WRITE);
            if (CollectionUtils.isEmpty(hasPermGroups)) {
                DynamicObject object = (DynamicObject) ThreadCache.get(String.join("|", "checkReportTemplateRead",templateId + ""), () -> QueryServiceHelper.queryOne("emr_templateentity", "number", new QFilter[]{new QFilter("id", "=", templateId)}));
                if (object != null) {
                    return ResManager.loadKDString("当前用户无报表模板%1$s的读写权限，不允许修改。", "ReportTemplateReadControl_0", "epm-emr-business", new Object[]{object.getString("number")});
                }
            }
        }
        return null;
    }

    public static String checkBizModelStatusByNumber(long modelId,String bizModelNum) {
        // Memoized through EpbsThreadCache under "checkBizModelEnable" with the model id and
        // business-model number. Null means the model is enabled or was not found.
        return (String) EpbsThreadCache.get("checkBizModelEnable", modelId, bizModelNum,
                () -> getBizModelDisableTips(EmrModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum)));
    }

    public static String checkBizModelStatusById(long modelId,long bizId) {
        // Shares the "checkBizModelEnable" prefix with the number-based check, but is keyed by the
        // business-model id instead.
        return (String) EpbsThreadCache.get("checkBizModelEnable", modelId, bizId,
                () -> getBizModelDisableTips(EmrModelCacheHelper.get(modelId).getBizModelById(bizId)));
    }

    /**
     * A null bean passes. Only an existing bean with isEnable() false produces the message.
     */
    public static String getBizModelDisableTips(BizModelBean modelBean) {
        String message = null;
        if (modelBean != null && !modelBean.isEnable()) {
            message = ResManager.loadKDString("当前数据区域所属的业务模型为禁用状态，不允许修改。", "BizmodelStatusControl_0", "epm-emr-business", new Object[]{modelBean.getNumber()});
        }
        return message;
    }

    public static String checkDataAreaUsage(IDataAreaSetting dsa) {
        DataAreaUsageEnum usageEnum = dsa.getUsage();
        String tips = null;
        // QUERY usage is tested first, so a query area that also floats on rows and columns
        // reports the query message.
        if (DataAreaUsageEnum.QUERY  == usageEnum) {
            tips = ResManager.loadKDString("当前数据区域用途为查询，不允许修改。","DataAreaUsageControl_0", "epm-emr-business", new Object[]{});
        } else if (FloatTypeEnum.ROWCOL == dsa.getFloatOnWhere()) {
            tips = ResManager.loadKDString("当前数据区域行列同时浮动，不允许修改。","DataAreaUsageControl_1", "epm-emr-business", new Object[]{});
        }
        return tips;
    }

    public static  String checkAdjustBizModelCanUse(Long bizModelId,Long adjustModelId) {
        String message = null;
        // Objects.equals compares the Long values, not their identity, and two nulls count as
        // equal.
        if (!Objects.equals(bizModelId,adjustModelId)) {
            message = ResManager.loadKDString("当前数据区域所属的业务模型与分录业务模型不一致，不允许录入数据。","AdjustBizModelControl_1", "epm-emr-business", new Object[0]);
        }
        return message;
    }

    /**
     * Any value stored under the key counts as locked, whatever that value is.
     */
    public static boolean isExitLock(ISheetManager sm) {
        return sm.getSheet().getUserObject("report_lock_status") != null;
    }

    public static void updateReportLockStatus(ISheetManager sm,boolean isLock) {
        if (isLock) {
            // Unlocking removes the key rather than storing false, because isExitLock only tests
            // whether the key is present.
            sm.getSheet().putUserObject("report_lock_status",true);
        } else {
            sm.getSheet().getUserObject().remove("report_lock_status");
        }
    }

    /**
     * Checks the area's hidden viewpoint entries and then its relation settings, returning the
     * first message found. For a dimension entry, a must-input field with no member returns the
     * must-input tips. For a non-dimension entry with a field scope, a sum scope blocks editing,
     * and a must-input field with a null-value scope returns the tips. Fields whose scopes are
     * non-empty are collected into viewFields. For a non-dimension entry without a scope, a
     * non-metric field blocks as summary data, and a must-input metric returns the tips.
     */
    public static String checkAreaViewCondition(IDataAreaSetting dsa, long modelId) {
        String message = null;
        Set<String> viewFields = new HashSet<>(16);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
        // 先判断视图上非维度字段（包括汇总字段和度量字段）是否有过滤条件。
        Set<String> metricFields = MemberDataTypeHelper.getMetricFields(bizModelBean,false);
        Set<String> mustInputFields = RelationModelBeanProvider.getMustInputFields(bizModelBean,true);
        for (IViewPointDimensionEntry vpde : dsa.getAreaViewpointmembentry()) {
            String fieldNum = vpde.getNumber();
            if (vpde.getDimension() != null) {
                if (fieldNum != null && mustInputFields.contains(fieldNum)) {
                    if (vpde.getMember() == null) {
                        VerifyResult vr = new VerifyResult();
                        FloatLogicHelper.verifyMustInputTips(bizModelBean,new RangeModel(dsa.getAreaRange()),vr,fieldNum,null, QuoteUseTypeEnum.VIEW.getName());
                        return vr.isEmpty() ? null : vr.toString();
                    }

                }
            } else {
                FieldScope fieldScope;
                if ((fieldScope = vpde.getFieldScope()) != null) {
                    if (fieldScope.isSum()) {
                        return ResManager.loadKDString("汇总数据不允许修改：隐藏维存在汇总字段“%s”。","BizStatusHelper_0", "epm-emr-business", new Object[]{getFieldInfo(fieldNum,bizModelBean)});
                    }
                    if (fieldNum != null && mustInputFields.contains(fieldNum) ) {
                        if (CondFilterHelper.isNullValue(fieldScope)) {
                            VerifyResult vr = new VerifyResult();
                            FloatLogicHelper.verifyMustInputTips(bizModelBean,new RangeModel(dsa.getAreaRange()),vr,fieldNum,null, QuoteUseTypeEnum.VIEW.getName());
                            return vr.isEmpty() ? null : vr.toString();
                        }
                    }
                    if (CollectionUtils.isNotEmpty(fieldScope.getScopes())) {
                        viewFields.add(fieldNum);
                    }
                } else if (!metricFields.contains(fieldNum)) {
                    return ResManager.loadKDString("汇总数据不允许修改：隐藏维存在汇总字段“%s”。","BizStatusHelper_0", "epm-emr-business", new Object[]{getFieldInfo(fieldNum,bizModelBean)});
                }
                else if (fieldNum != null && mustInputFields.contains(fieldNum) ) {
                    VerifyResult vr = new VerifyResult();
                    FloatLogicHelper.verifyMustInputTips(bizModelBean,new RangeModel(dsa.getAreaRange()),vr,fieldNum,null,QuoteUseTypeEnum.VIEW.getName());
                    return vr.isEmpty() ? null : vr.toString();
                }
            }
        }
        // The relation checks run only for EDIT areas that are relation areas.
        if (DataAreaUsageEnum.EDIT == dsa.getUsage() && dsa.isRelation()) {
            // 度量字段在视图上设置了过滤条件
            Optional<String> metricOptional = viewFields.stream().filter(metricFields::contains).findFirst();
            if (metricOptional.isPresent()) {
                return ResManager.loadKDString("度量字段“%s”在隐藏维设置了条件时不允许修改。", "BizStatusHelper_6", "epm-emr-business", new Object[]{getFieldInfo(metricOptional.get(), bizModelBean)});
            }

            if (dsa.isRelationListMode()) {
                // 行式下设置了条件的非维度字段不允许修改
                List<String> cols = dsa.getRelationAreaInfo().getCols();
                for (String col : cols) {
                    IScopeInfo scopeInfo = dsa.getRelationAreaInfo().getFieldScopes().get(col);
                    if (scopeInfo != null) {
                        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(col);
                        if (bizModelDim != null && bizModelDim.getDimensionId() == 0) {
                           return ResManager.loadKDString("行式报表中非维度字段“%s”设置了条件，不允许修改。", "BizStatusHelper_7", "epm-emr-business", new Object[]{String.join("|", col, bizModelDim.getNameString())});
                        }
                    }
                }
            } else {
                // 模板度量中存在非度量字段时不允许修改
                Optional<String> optionalS = dsa.getRelationAreaInfo().getMetrics().stream().filter(f -> !metricFields.contains(f)).findFirst();
                if (optionalS.isPresent()) {
                    return ResManager.loadKDString("当前数据区域拓展字段“%s”作为模板度量使用，不允许修改。", "BizStatusHelper_5", "epm-emr-business", new Object[]{getFieldInfo(optionalS.get(), bizModelBean)});
                }
                List<String> rowCols = dsa.getRelationAreaInfo().getRowColFields(false);
                Optional<String> optional = metricFields.stream().filter(rowCols::contains).findFirst();
                if (optional.isPresent()) {
                    message = ResManager.loadKDString("度量字段“%s”作为行列维时不允许修改。", "BizStatusHelper_2", "epm-emr-business", new Object[]{getFieldInfo(optional.get(), bizModelBean)});
                } else {
                    // 判断度量是否设置了行过滤
                    message = RelationDataPermService.getInstance(modelId, dsa.getBizModelNum()).checkMetricHasRowFilter();
                }
            }

        }
        return message;
    }

    /**
     * Cell-level condition check. In list mode the column header is chosen by the offset from the
     * area's first column. For example, an area starting at x=3 with col 5 uses header index 2. An
     * offset past the list leaves no header, and the cell passes.
     */
    public static String checkCondition4Cell(RelationAreaLockService raLockService, int row, int col, boolean excludeAreaViewCondition, long modelId) {
        IDataAreaSetting dsa = raLockService.getDsa();
        RangeModel dataRangeModel = new RangeModel(dsa.getAreaRange());
        IHeaderInfo headerInfo = null;
        if (dsa.isRelationListMode()) {
            List<IHeaderInfo> headerInfos = dsa.getColHeaders();
            int offset = col - dataRangeModel.getX_start();
            if (offset < headerInfos.size()) {
                headerInfo = headerInfos.get(offset);
            }
        } else {
            // Cross mode tests the lock service in a fixed order: float lock, fixed lock, block
            // float. The first hit returns its own message.
            if (raLockService.isInFloatLock(row,col)) {
                return ResManager.loadKDString("浮动区域中非维度字段设置了条件，不允许修改。","ReportLockService_4", "epm-emr-formplugin", new Object[]{});
            }
            if (raLockService.isInFixLock(row, col)) {
                return ResManager.loadKDString("汇总数据不允许修改：固定区域行列非维度字段设置了汇总条件。","BizStatusHelper_4", "epm-emr-business", new Object[]{});
            }
            if (raLockService.isInBlockFloat(row, col)) {
                return ResManager.loadKDString("块浮动区域不允许修改。","BizStatusHelper_1", "epm-emr-business", new Object[]{});
            }
            // 查看单元格是否设置度量的条件
            Optional<IHeaderInfo> optional = dsa.getMetricHeaderInfo();

            if (optional.isPresent()) {
                headerInfo = optional.get();
                if (raLockService.isInMetricHasFilter(row,col)) {
                    boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
                    // Metric header objects are indexed by the row offset when metrics are laid
                    // out in rows, and by the column offset otherwise.
                    IHeaderObject ho = headerInfo.getHeaderObjects().get(metricInRow ? row - dataRangeModel.getY_start() :  col - dataRangeModel.getX_start());
                    if (ho != null && StringUtils.isNotBlank(ho.getNumber())) {
                        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
                        return ResManager.loadKDString("度量“%s”设置了条件过滤时不允许修改。", "BizStatusHelper_3", "epm-emr-business", new Object[]{getFieldInfo(ho.getNumber(), bizModelBean)});
                    }
                }
            }
        }
        // Only a non-dimension header continues. A property cell is blocked. Any other
        // non-dimension cell gets the area view check, unless the caller excludes it.
        if (headerInfo != null && !headerInfo.isDimension()) {
            if (headerInfo.isProperty()) {
                return ResManager.loadKDString("维度成员属性单元格不允许修改。","ReportLockService_2", "epm-emr-formplugin", new Object[]{});
            }
            String tips;
            if (!excludeAreaViewCondition && (tips = checkAreaViewCondition(dsa,modelId)) != null) {
                return tips;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no lock service or both checks pass. A usage message takes
     * precedence over a cell-condition message, and each carries its own status code.
     */
    public static StatusResult getCellConditionStatus(RelationAreaLockService raLockService, int row, int col, boolean excludeAreaViewCondition, long modelId) {
        StatusResult statusResult = null;
        if (raLockService != null) {
            String tips = checkDataAreaUsage(raLockService.getDsa());
            if (tips != null) {
                statusResult = new StatusResult(null, BizStatusAccessFactory.StatusCodeEnum.DATAAREAUSAGECONTROL.getCode(),tips);
            } else if ((tips = checkCondition4Cell(raLockService,row,col,excludeAreaViewCondition,modelId)) != null) {
                statusResult = new StatusResult(null,BizStatusAccessFactory.StatusCodeEnum.CELLCONDITIONCONTROL.getCode(),tips);
            }
        }
        return statusResult;
    }

    /**
     * Formats the field as "number|name", using the number again when the business model has no
     * such field. For example, an unknown "amt" gives "amt|amt". bizModelBean must not be null.
     */
    public static String getFieldInfo(String fieldNum, BizModelBean bizModelBean) {
        return String.join("|", fieldNum, bizModelBean.getBizModelDim(fieldNum) != null ? bizModelBean.getBizModelDim(fieldNum).getNameString() : fieldNum);
    }
}
