/*
 * Holds the identifiers one execution run works with: the model, scene, fiscal year and period
 * from the base context, plus a business domain, progress, subject dimension, organisation and
 * dispatcher type. The scene, year and period ids are turned into member beans through the main
 * dimensions of this context's business domain and the thread cache. Those members feed the
 * organisation-structure filter used when merge graphs are built. copy() gives an independent
 * context with the same values, so one run can be branched without its setters affecting the
 * other.
 */
package kd.epm.emr.business.allinone.model;

import java.io.Serializable;

import kd.epm.emr.business.adjust.model.context.AbstractContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;

public class ExecuteContext extends AbstractContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed at construction; it picks which main dimensions the member lookups below use, so
     * copy() must pass it through the constructor.
     */
    private final long bizDomainId;

    private long progressId;
    private long subjectDimId;
    private long orgId;

    /**
     * Stays SMART unless a caller sets another type.
     */
    private MergeTaskTypeEnum dispatcherTypeEnum = MergeTaskTypeEnum.SMART;

    public ExecuteContext(long modelId, long bizDomainId, long sceneId, long fyId, long periodId) {
        super(modelId, sceneId, fyId, periodId);
        this.bizDomainId = bizDomainId;
    }

    public void setDispatcherTypeEnum(MergeTaskTypeEnum dispatcherTypeEnum) {
        this.dispatcherTypeEnum = dispatcherTypeEnum;
    }

    public MergeTaskTypeEnum getDispatcherTypeEnum() {
        return this.dispatcherTypeEnum;
    }

    public long getBizDomainId() {
        return bizDomainId;
    }

    public long getSubjectDimId() {
        return subjectDimId;
    }

    public void setSubjectDimId(long subjectDimId) {
        this.subjectDimId = subjectDimId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getProgressId() {
        return progressId;
    }

    /**
     * Each call looks up the domain's main dimensions again. It returns null when the domain has
     * no Scenario main dimension; otherwise it finds the member with sceneId in that dimension.
     */
    @Override
    public MemberBean getSceneMemberBean() {
        DimensionBean scene = AdjustMainDimProvider.getMainDimTypeByDominId(getModelId(), getBizDomainId()).get(DimTypeEnum.Scenario);
        if (scene == null) {
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), scene.getNumber(), getSceneId());
    }

    @Override
    public MemberBean getFyMemberBean() {
        DimensionBean year = AdjustMainDimProvider.getMainDimTypeByDominId(getModelId(), getBizDomainId()).get(DimTypeEnum.Year);
        if (year == null) {
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), year.getNumber(), getFyId());
    }

    @Override
    public MemberBean getPeriodMemberBean() {
        DimensionBean periodDimensionBean = AdjustMainDimProvider.getMainDimTypeByDominId(getModelId(), getBizDomainId()).get(DimTypeEnum.Period);
        if (periodDimensionBean == null) {
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), periodDimensionBean.getNumber(), getPeriodId());
    }

    public FilterOrgStructParam getFilterOrgStructParam() {
        // The year member is cast to YearMemberBean, so a non-null year member of another type
        // throws ClassCastException here; a null year member passes the cast unchanged.
        return new FilterOrgStructParam(getModelId(), getSubjectDimId(), getSceneMemberBean(), (YearMemberBean) getFyMemberBean(), getPeriodMemberBean());
    }

    /**
     * Copies every field, including dispatcher type, subject dimension, organisation and progress,
     * so the copy can be changed without affecting this context.
     */
    public ExecuteContext copy() {
        ExecuteContext copy = new ExecuteContext(this.getModelId(), this.getBizDomainId(), this.getSceneId(), this.getFyId(), this.getPeriodId());
        copy.setDispatcherTypeEnum(this.getDispatcherTypeEnum());
        copy.setSubjectDimId(this.getSubjectDimId());
        copy.setOrgId(this.getOrgId());
        copy.setProgressId(this.getProgressId());
        return copy;
    }
}
