/*
 * Gives typed access to an adjustment form header of entity "emr_rptadjust": each getter and
 * setter reads or writes one named key in the key-value store inherited from
 * SpreadDynaEntityObject. loadDynaObj2Model copies a loaded DynamicObject into these keys, turning
 * reference fields into ids and filling defaults. getRunningTimePageLayout then builds, on first
 * call, a runtime layout from the catalog's designer layout, fixing the header's scenario, year,
 * period, process and currency members. Setting the catalog or business model after the layout is
 * built does not rebuild it.
 */
package kd.epm.emr.business.adjust.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadEntrySourceEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadSourceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class AdjustManualModel extends SpreadDynaEntityObject {
    private static final long serialVersionUID = 1L;

    // 填报表格创建后内存数据结构实体
    private AdjustRunningTimePageLayout runningTimePageLayout;

    public AdjustManualModel() {
        // Fixes the entity number every instance maps to.
        this.setDataEntityNumber("emr_rptadjust");// “调整填报单据”实体编码
    }

    /**
     * Replaces the cached layout; getRunningTimePageLayout returns whatever is set here without
     * rebuilding it.
     */
    public void setRunningTimePageLayout(AdjustRunningTimePageLayout runningTimePageLayout) {
        this.runningTimePageLayout = runningTimePageLayout;
    }

    public String getNameString() {
        Object name = this.getName();
        if (name == null) {
            return "";
        }
        // A localized name resolves to its value for the current locale; any other object uses
        // toString.
        return (name instanceof ILocaleString) ? ((ILocaleString) name).getLocaleValue() : name.toString();
    }

    public void setBizModelId(long bizModelId) {
        this.put("bizmodel", bizModelId);
    }

    public long getBizModelId() {
        // Read with a default of 0L and cast to Long; setters store long values boxed, so the cast
        // matches.
        return (Long) this.get("bizmodel", 0L);
    }

    public Long getCatalogId() {
        return (Long)
        this.get("adjustcatalog", 0L);
    }

    public void setCatalogId(Long catalogId) {
        this.put("adjustcatalog", catalogId);
    }

    public String getFromSign() {
        return (String) this.get("fromsign");
    }

    public void setFromSign(String fromsign) {
        this.put("fromsign", fromsign);
    }

    public void setScenarioId(Long id) {
        this.put("scenario", id);
    }

    public Long getScenarioId() {
        return (Long) this.get("scenario", 0L);
    }

    public void setYearId(long id) {
        this.put("year", id);
    }

    public long getYearId() {
        return (Long) this.get("year", 0L);
    }

    public void setPeriodId(long id) {
        this.put("period", id);
    }

    public long getPeriodId() {
        return (Long) this.get("period", 0L);
    }

    public void setProcessId(long id) {
        this.put("process", id);
    }

    public long getProcessId() {
        return (Long) this.get("process", 0L);
    }

    public MemberBean getProcessBean() {
        // Resolves the Process dimension of this business model first and returns null when there
        // is none; otherwise the member is looked up by the stored process id.
        DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Process);
        return processBean == null ? null : EpbsThreadCache.findMemberBeanById(getModelId(), processBean.getNumber(), this.getProcessId());
    }


    public MemberBean getCurrencyBean() {
        // Same lookup as getProcessBean, for the Currency dimension and currency id.
        DimensionBean curBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Currency);
        return curBean == null ? null : EpbsThreadCache.findMemberBeanById(getModelId(), curBean.getNumber(), this.getCurrencyId());
    }

    public void setEntityDimId(Long entityDimId) {
        this.put("subjecttype", entityDimId);
    }

    public Long getEntityDimId() {
        // Read without a default, unlike the period and year getters.
        return (Long) this.get("subjecttype");
    }

    public void setBelongSubject(Long belongSubject) {
        this.put("belongsubject", belongSubject);
    }

    public Long getBelongSubject() {
        return (Long) this.get("belongsubject");
    }

    public void setCurrencyId(long id) {
        this.put("currency", id);
    }

    public long getCurrencyId() {
        return (Long) this.get("currency", 0L);
    }

    public void setStatus(String status) {
        this.put("status", status);
    }

    public String getStatus() {
        return (String) this.get("status");
    }

    public void setBalancetype(String balancetype) {
        this.put("balancetype", balancetype);
    }

    public String getBalancetype() {
        return (String) this.get("balancetype");
    }

    public String getLinkCreateType() {
        return (String) this.get("linkcreatetype");
    }

    public void setLinkCreateType(String linkcreatetype) {
        this.put("linkcreatetype", linkcreatetype);
    }

    public String getSourceType() {
        return (String) this.get("sourcetype");
    }

    public void setSourceType(String sourceType) {
        this.put("sourcetype", sourceType);
    }

    public String getDescription() {
        return (String) this.get("description");
    }

    public void setDescription(String description) {
        this.put("description", description);
    }

    public void setEntrySource(String entrysource) {
        this.put("entrysource", entrysource);
    }

    public String getEntrySource() {
        return (String) this.get("entrysource");
    }

    public long getSubmitterId() {
        return (Long) this.get("submitter");
    }

    public void setSubmitterId(long submitterId) {
        this.put("submitter", submitterId);
    }

    public Date getSubmitTime() {
        return (Date) this.get("submittime");
    }

    public void setSubmitTime(Date submitTime) {
        this.put("submittime", submitTime);
    }

    public long getReviewerId() {
        return (Long) this.get("reviewer");
    }

    public void setReviewerId(long reviewerId) {
        this.put("reviewer", reviewerId);
    }

    public Date getReviewTime() {
        return (Date) this.get("reviewtime");
    }

    public void setReviewTime(Date reviewTime) {
        this.put("reviewtime", reviewTime);
    }

    public long getCallBackerId() {
        return (Long) this.get("callbacker");
    }

    public void setCallBackerId(long callBackerId) {
        this.put("callbacker", callBackerId);
    }

    public Date getCallBackTime() {
        return (Date) this.get("callbacktime");
    }

    public void setCallBackTime(Date callBackTime) {
        this.put("callbacktime", callBackTime);
    }

    public AdjustRunningTimePageLayout getRunningTimePageLayout() {
        // Built once: the designer layout for this model, business model and catalog is copied,
        // then the header members are written as fixed dimensions. Because setCommonDim also
        // removes the dimension from the spread set, a header dimension becomes fixed even if the
        // designer placed it on rows.
        if ((runningTimePageLayout == null)) {
            runningTimePageLayout = new AdjustRunningTimePageLayout(AdjustCatalogHelper.queryDesignerPageLayout(this.getModelId(), this.getBizModelId(), this.getCatalogId()));
            DimensionBean sceneBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Scenario);
            // Scenario, process and currency are optional and skipped when the business model
            // lacks them.
            if (sceneBean != null) {
                this.runningTimePageLayout.setCommonDim(sceneBean.getId(), this.getScenarioId());
            }
            // Year and period are looked up without a null check, so the business model must
            // define both.
            this.runningTimePageLayout.setCommonDim(AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Year).getId(), this.getYearId());
            this.runningTimePageLayout.setCommonDim(AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Period).getId(), this.getPeriodId());
            DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Process);
            if (processBean != null) {
                this.runningTimePageLayout.setCommonDim(processBean.getId(), this.getProcessId());
            }
            DimensionBean currencyBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Currency);
            if (currencyBean != null) {
                this.runningTimePageLayout.setCommonDim(currencyBean.getId(), this.getCurrencyId());
            }
        }
        return runningTimePageLayout;
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        // The parent copies its own fields first; the keys below are then set or overwritten from
        // the same object.
        super.loadDynaObj2Model(dyna);
        //根据数据库值设置模型属性值
        this.setBizModelId((Long) defaultIfNull(dyna.getDynamicObject("bizmodel"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setScenarioId((Long) defaultIfNull(dyna.getDynamicObject("scenario"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setYearId((Long) defaultIfNull(dyna.getDynamicObject("year"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setPeriodId((Long) defaultIfNull(dyna.getDynamicObject("period"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setProcessId((Long) defaultIfNull(dyna.getDynamicObject("process"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCurrencyId((Long) defaultIfNull(dyna.getDynamicObject("currency"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setEntityDimId((Long) defaultIfNull(dyna.getDynamicObject("subjecttype"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setBelongSubject((Long) defaultIfNull(dyna.getDynamicObject("belongsubject"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCatalogId((Long) defaultIfNull(dyna.getDynamicObject("adjustcatalog"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setStatus(dyna.getString("status"));
        this.setDescription(dyna.getString("description"));
        // Sets status again through defaultIfNull with TEMPSAVE as the fallback, overriding the
        // plain value from the line above.
        this.setStatus((String) defaultIfNull(dyna.getString("status"), AdjustHeadStatusEnum.TEMPSAVE.status(), v -> (String) v));
        // Balance type, entry source and source type get NORMAL-style defaults (BALANCE, NORMAL,
        // MANUAL) in the same way.
        this.setBalancetype((String) defaultIfNull(dyna.getString("balancetype"), AdjustBalanceTypeEnum.BALANCE.getIndex(), v -> (String) v));
        this.setEntrySource((String) defaultIfNull(dyna.getString("entrysource"), AdjustHeadEntrySourceEnum.NORMAL.getKey(), v -> (String) v));
        this.setSourceType((String) defaultIfNull(dyna.getString("sourcetype"), AdjustHeadSourceTypeEnum.MANUAL.getValue(), v -> (String) v));
        this.setSubmitterId((Long) defaultIfNull(dyna.getDynamicObject("submitter"), 0L, v -> ((DynamicObject) v).getLong("id")));
        // Dates are copied as read, with no default.
        this.setSubmitTime(dyna.getDate("submittime"));
        this.setReviewerId((Long) defaultIfNull(dyna.getDynamicObject("reviewer"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setReviewTime(dyna.getDate("reviewtime"));
        this.setCallBackerId((Long) defaultIfNull(dyna.getDynamicObject("callbacker"), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCallBackTime(dyna.getDate("callbacktime"));
        this.setLinkCreateType(dyna.getString("linkcreatetype"));
        this.setFromSign(dyna.getString("fromsign"));
    }


}
