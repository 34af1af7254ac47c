/*
 * Holds the shared state for a business-status query over a list of QueryParmInfo entries. Some
 * values live in typed fields and others in the inherited map under fixed keys. Several getters
 * compute a value on their first call from the model cache or a helper and then keep it, so the
 * ids and dimension numbers they read must be set before that first call. The main, year and
 * period member getters resolve their dimension numbers against the report-record member map.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.dataperm.EmrBizGroupCheckHelper;
import kd.epm.emr.business.dataperm.EmrBizPermContext;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizGroupChecker;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 上下文信息
 */
public class EmrBizStatusContext extends OtherInfo {

    private static final long serialVersionUID = 8184224530259190934L;
    private List<QueryParmInfo> queryInfos;
    private long modelId;

    private long bizModelId;
    /**
     * Members keyed by dimension number; the main, year and period getters read
     * reportRecordDimMemMap, not this map.
     */
    private Map<String, SimpleDimMember> commonDimMemMap = new HashMap<>(16);

    private Map<String, SimpleDimMember> reportRecordDimMemMap = new HashMap<>(16);
    private String mainDimNum;
    private String yearDimNum;
    private String periodDimNum;
    private String processDimNum;
    /**
     * Boxed so that null means not yet computed; see isMergeOffset.
     */
    private Boolean isMergeOffset;

    /**
     * Model-wide fallback cache, used by getDimPermFields only when no query is passed.
     */
    private Set<String> dimPermFields;

    public BizGroupChecker<EmrBizPermContext> getPermChecker() {
        // Built once from the model id, business domain id and template group id, so changing
        // those later does not rebuild it. Unset domain and group ids reach the helper as 0.
        if (permChecker == null) {
            permChecker = EmrBizGroupCheckHelper.newInstance(this.getModelId(), this.getBizDomainId(), this.getTemplateGroupId());
        }
        return permChecker;
    }

    public BizGroupChecker<EmrBizPermContext> permChecker;

    public EmrBizStatusContext(List<QueryParmInfo> queryInfos) {
        this.queryInfos = queryInfos;
    }

    public List<QueryParmInfo> getQueryInfos() {
        return queryInfos;
    }

    public void setQueryInfo(List<QueryParmInfo> queryInfos) {
        this.queryInfos = queryInfos;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Kept in the inherited map under bizDomainId; the getter falls back to 0 when it was never
     * set.
     */
    public void setBizDomainId(long bizId) {
        put("bizDomainId", bizId);
    }

    public long getBizDomainId() {
        return get("bizDomainId", 0L);
    }

    public void setTemplateGroupId(long templateGroupId) {
        put("templateGroupId", templateGroupId);
    }

    public long getTemplateGroupId() {
        return get("templateGroupId", 0L);
    }

    public void setTemplateId(long id) {
        put("templateId", id);
    }

    public long getTemplateId() {
        return (long) get("templateId");
    }

    public void setReportId(long id) {
        put("reportId", id);
    }

    public long getReportId() {
        return LongUtil.toLong(get("reportId"));
    }

    public void setShowTips(boolean showTips) {
        put("showtips", showTips);
    }

    public boolean isShowTips() {
        return get("showtips", false);
    }

    public void setReportSchemeId(long schemeId) {
        put("reportSchemeId", schemeId);
    }

    public long getReportSchemeId() {
        return get("reportSchemeId", 0L);
    }

    public Map<String, SimpleDimMember> getCommonDimMemMap() {
        return commonDimMemMap;
    }

    public void setCommonDimMemMap(Map<String, SimpleDimMember> commonDimMemMap) {
        this.commonDimMemMap = commonDimMemMap;
    }

    public boolean isNeedColor() {
        return get("isNeedColor", false);
    }

    public void setNeedColor(boolean isNeedColor) {
        put("isNeedColor", isNeedColor);
    }

    public Map<String, SimpleDimMember> getReportRecordDimMemMap() {
        return reportRecordDimMemMap;
    }

    public void setReportRecordDimMemMap(Map<String, SimpleDimMember> reportRecordDimMemMap) {
        this.reportRecordDimMemMap = reportRecordDimMemMap;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMainDimNum() {
        return mainDimNum;
    }

    public String getYearDimNum() {
        return yearDimNum;
    }

    public String getPeriodDimNum() {
        return periodDimNum;
    }

    public void setMainDimNum(String mainDimNum) {
        this.mainDimNum = mainDimNum;
    }

    public void setYearDimNum(String yearDimNum) {
        this.yearDimNum = yearDimNum;
    }

    public void setPeriodDimNum(String periodDimNum) {
        this.periodDimNum = periodDimNum;
    }

    public String getProcessDimNum() {
        // Looked up only when IDUtils.isNotNull accepts the biz model id; otherwise null is
        // returned and the lookup is tried again on the next call.
        if (processDimNum == null && IDUtils.isNotNull(getBizModelId())) {
            processDimNum = DCLogicHelper
                    .getDimNumByDimType(getModelId(), this.getBizModelId(), DimTypeEnum.Process, true);
        }
        return processDimNum;
    }

    //获取是否汇总合并
    public Boolean isMergeOffset() {
        // Reads whether the model's main dimension is a consolidation entity dimension, so
        // mainDimNum must be set first. If the biz model id is not accepted, false is cached and
        // stays even if the id is set later.
        if (isMergeOffset == null && IDUtils.isNotNull(getBizModelId())) {
            isMergeOffset = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId())
                    .getBizModelDim(getMainDimNum())
                    .isConsolidationEntityDim();
        } else if (isMergeOffset == null) {
            isMergeOffset = false;
        }
        return isMergeOffset;
    }

    public SimpleDimMember getMainDimMember() {
        // Returns null when mainDimNum is unset or the map has no entry for it; the year and
        // period getters behave the same way.
        return reportRecordDimMemMap.get(getMainDimNum());
    }

    public SimpleDimMember getYearDimMember() {
        return reportRecordDimMemMap.get(getYearDimNum());
    }

    public SimpleDimMember getPeriodDimMember() {
        return reportRecordDimMemMap.get(getPeriodDimNum());
    }

    public Set<String> getDimPermFields(QueryParmInfo queryParmInfo) {
        // A query's own field set takes priority; the cached model-wide set is only built and
        // returned when queryParmInfo is null.
        if (queryParmInfo != null) {
            return queryParmInfo.getDimPermFields();
        }

        // While the biz model id is not accepted and nothing is cached, null is returned.
        if (dimPermFields == null && IDUtils.isNotNull(getBizModelId())) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
            dimPermFields = MemberDataTypeHelper.getDimPermFields(bizModelBean.getNumber(), getModelId());
        }
        return dimPermFields;
    }

}
