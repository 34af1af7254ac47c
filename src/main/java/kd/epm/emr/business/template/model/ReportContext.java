/*
 * Carries the state of one report parse so that helpers can share it instead of passing many
 * parameters: model, business-model and domain ids, template and report identifiers,
 * main-dimension members, collected messages and the current area context. Several values are
 * resolved from the model caches or DCLogicHelper on first use and then kept: the cube number, the
 * business domain id, the year and period dimensions and the multi-area page result. fillBizModel
 * switches the business model and clears the year, period and area context so that they are worked
 * out again. Area-dependent getters return null, false or a fresh empty collection while no area
 * context is set.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 报告解析上下文
 * 记录解析过程的相关信息，减少参数传递
 */
public class ReportContext implements Serializable {

    private static final long serialVersionUID = -3314372521580894531L;
    /**
     * 模型id
     */
    private long modelId;

    /**
     * 业务模型id
     */
    private long bizModelId;
    /**
     * cube
     */
    private String cubeNum;
    /**
     * 报告方案id
     */
    private long rptSchemeId;

    //当前处理的sheet
    private String sheetName;
    //业务建模id
    private long bizDomainId;
    /**
     * 主体维度编码
     */
    private String mainDimNum;

    //年维度编码
    private String yearDimNum;

    //期间维度编码
    private String periodDimNum;

    //报告模板信息p1-编码|p2-id|p3-分组id
    private Tuple<String, Long, Long> templateInfo;

    //报告id
    private long reportId;

    //主体维度，存储主体、档案等维度
    Map<String, ReportRecordDimMember> mainDimMemMap = new HashMap<>(16);

    //区域参数
    private AreaContext areaContext;

    //报错信息集合
    private Set<String> messages = new HashSet<>(16);

    /**
     * 多区域处理参数设置
     */
    private transient MultiAreaPageResult mAPageResult;

    /**
     * Read only when the page result is first created, to choose its page size.
     */
    private boolean isUseExport = false;

    /**
     * 浮动成员显示方式
     */
    private FloatMemberDisplayEnum displayEnum;

    /**
     * The two-argument form leaves bizModelId at 0, the field's default.
     */
    public ReportContext(long modelId, long bizModelId, long bizDomainId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.bizDomainId = bizDomainId;
    }

    public ReportContext(long modelId, long bizDomainId) {
        this.modelId = modelId;
        this.bizDomainId = bizDomainId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * When no cube is held, it is read from the current business model in the model cache; if that
     * bean is missing the result stays null and the lookup repeats on the next call.
     */
    public String getCubeNum() {
        if (StringUtils.isEmpty(cubeNum)) {
            BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
            if (bizModelBean != null) {
                cubeNum = bizModelBean.getCube();
            }
        }
        return cubeNum;
    }

    public void setCubeNum(String cubeNum) {
        this.cubeNum = cubeNum;
    }

    public Map<String, ReportRecordDimMember> getMainDimMemMap() {
        return mainDimMemMap;
    }

    public void setMainDimMemMap(Map<String, ReportRecordDimMember> mainDimMemMap) {
        this.mainDimMemMap = mainDimMemMap;
    }

    public String getTemplateNum() {
        return getTemplateInfo().p1;
    }

    public long getTemplateId() {
        return getTemplateInfo().p2;
    }

    public long getTemplateGroupId() {
        return getTemplateInfo().p3;
    }

    /**
     * Creates a default tuple of (null, 0, 0) on first use, so the three template getters work
     * before setTemplateInfo is called. p2 and p3 must not be null, because getTemplateId and
     * getTemplateGroupId unbox them to long.
     */
    public Tuple<String, Long, Long> getTemplateInfo() {
        if (templateInfo == null) {
            templateInfo = Tuple.create(null, 0L, 0L);
        }
        return templateInfo;
    }

    public void setTemplateInfo(Tuple<String, Long, Long> templateInfo) {
        this.templateInfo = templateInfo;
    }

    /**
     * 获取当前处理的sheet名称
     */
    public String getSheetName() {
        return sheetName;
    }

    /**
     * 设置当前处理的sheet名称
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * 获取业务建模
     */
    public long getBizDomainId() {
        // Looks up the domain only while no domain id is held and a business model id is; the
        // result is stored, so later calls skip the lookup.
        if (IDUtils.isNull(bizDomainId) && IDUtils.isNotNull(getBizModelId())) {
            bizDomainId = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId()).getBizModelDomainId();
        }
        return bizDomainId;
    }

    public void setBizDomainId(long bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    /**
     * 获取报告方案id
     */
    public long getRptSchemeId() {
        return rptSchemeId;
    }

    /**
     * 记录报告方案id
     */
    public void setRptSchemeId(long rptSchemeId) {
        this.rptSchemeId = rptSchemeId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    /**
     * 重设业务模型
     */
    public void fillBizModel(String bizModelNum) {
        // Looks up the business model by number and adopts its id and cube; any later lazy lookups
        // then use this business model.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(bizModelNum);
        this.bizModelId = bizModelBean.getId();
        this.cubeNum = bizModelBean.getCube();
        //重置年、期间维
        this.yearDimNum = null;
        this.periodDimNum = null;
        // Dropping the area context makes the area getters return their defaults until
        // setAreaContext builds a new one.
        this.areaContext = null;
    }

    /**
     * 获取主体维
     */
    public String getMainDimNum() {
        return mainDimNum;
    }

    /**
     * 设置主体维
     */
    public void setMainDimNum(String mainDimNum) {
        this.mainDimNum = mainDimNum;
    }

    /**
     * A null result is not cached, so each call repeats the lookup until a year dimension is
     * found.
     */
    public String getYearDimNum() {
        if (yearDimNum == null) {
            yearDimNum = getDimNumByDimType(DimTypeEnum.Year);
        }
        return yearDimNum;
    }

    /**
     * A single candidate wins outright. With several, the first one that has a member in
     * mainDimMemMap is chosen, and otherwise the first in the set's iteration order; with none the
     * result is null. Example: candidates FY and FiscalYear, with only FiscalYear in
     * mainDimMemMap, give FiscalYear.
     */
    private String getDimNumByDimType(DimTypeEnum dimTypeEnum) {
        Set<String> dims = DCLogicHelper.getDimByDimType(getModelId(), getBizDomainId(), getBizModelId(), dimTypeEnum);
        if (dims.size() == 1) {
            return dims.iterator().next();
        }
        for (String dim : dims) {
            if (getMainDimMemMap().containsKey(dim)) {
                return dim;
            }
        }
        if (CollectionUtils.isNotEmpty(dims)) {
            return dims.iterator().next();
        }
        return null;
    }

    public String getPeriodDimNum() {
        if (periodDimNum == null) {
            periodDimNum = getDimNumByDimType(DimTypeEnum.Period);
        }
        return periodDimNum;
    }

    /**
     * Returns the live set, so callers add messages to it directly and duplicates collapse.
     */
    public Set<String> getMessages() {
        return messages;
    }

    /**
     * Without an area context the currency dimension comes from the model or business model
     * instead.
     */
    public String getCurrencyDim() {
        if (getAreaContext() == null) {
            return getDimNum(DimTypeEnum.Currency);
        }
        return getAreaContext().getCurrencyDim();
    }

    /**
     * A set business model id takes priority; otherwise the first model-level dimension of the
     * type is used, or null when there is none.
     */
    private String getDimNum(DimTypeEnum dimTypeEnum) {
        if (IDUtils.isNotNull(getBizModelId())) {
            //有业务模型优先使用业务模型
            return DCLogicHelper.getDimNumByDimType(getModelId(), getBizModelId(), dimTypeEnum, true);
        }
        //模型
        Set<String> dims = DCLogicHelper.getDimsByDimType(getModelId(), dimTypeEnum);
        if (CollectionUtils.isEmpty(dims)) {
            return null;
        }
        return dims.iterator().next();
    }

    public String getProcessDim() {
        return getAreaContext() == null ? null : getAreaContext().getProcessDim();
    }

    /**
     * Without an area context, these getters return a new empty list on each call, so anything
     * added to it is lost.
     */
    public List<String> getDcDims() {
        return getAreaContext() == null ? new ArrayList<>(16) : getAreaContext().getDcDims();
    }

    public List<String> getBpDims() {
        return getAreaContext() == null ? new ArrayList<>(16) : getAreaContext().getBpDims();
    }

    public List<String> getVarDims() {
        return getAreaContext() == null ? new ArrayList<>(16) : getAreaContext().getVarDims();
    }

    /**
     * Year and period codes are resolved here if not yet cached, and that choice looks at
     * mainDimMemMap, so the main members should be filled before this call.
     */
    public void setAreaContext(Map<String, SimpleDimMember> areaDimMemMap, List<String> rowColDims, String areaId) {
        this.areaContext = new AreaContext(getModelId(), getBizModelId(), areaDimMemMap, rowColDims, getMainDimNum(), getYearDimNum(), getPeriodDimNum(), areaId);
    }

    public AreaContext getAreaContext() {
        return areaContext;
    }

    public Map<String, SimpleDimMember> getAreaDimMemMap() {
        if (areaContext != null) {
            return areaContext.getAreaDimMemMap();
        }
        return new LinkedHashMap<>(16);
    }

    public boolean isMergeOffset() {
        return getAreaContext() == null ? false : getAreaContext().isMergeOffset();
    }

    public Set<String> getNeedViewDims() {
        return getAreaContext() == null ? new HashSet<>(16) : getAreaContext().getNeedViewDims();
    }

    /**
     * 多区域分页结果，不存在时创建
     */
    public MultiAreaPageResult getMultiAreaPageResult() {
        // Created on first call, and it takes the export row limit as page size only if export is
        // on at that moment, so setUseExport must come first. The field is transient, so a
        // deserialized context creates a fresh result.
        if (mAPageResult == null) {
            mAPageResult = new MultiAreaPageResult();
            if (isUseExport()) {
                //导出时按参数中的行浮动最大导出行数设置分页大小
                mAPageResult.setPageSize(ReportParmProvider.getEMR002VO().getRowFloatMaxExportRows());
            }
        }
        return mAPageResult;
    }

    /**
     * 设置多区域分页结果
     */
    public void setMultiAreaPageResult(MultiAreaPageResult mAPageResult) {
        this.mAPageResult = mAPageResult;
    }

    /**
     * 是否导出
     */
    public boolean isUseExport() {
        return isUseExport;
    }

    /**
     * 设置是否导出
     */
    public void setUseExport(boolean useExport) {
        isUseExport = useExport;
    }

    public FloatMemberDisplayEnum getDisplayEnum() {
        return displayEnum;
    }

    public void setDisplayEnum(FloatMemberDisplayEnum displayEnum) {
        this.displayEnum = displayEnum;
    }
}
