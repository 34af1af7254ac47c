/*
 * Serializable holder pairing a year dimension and a period dimension with the effective year and
 * period member ids, plus how a range is applied and the year scope. Every value is set by the
 * constructor and can be replaced one by one through setters.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;

public class EffectivePeriod implements Serializable {

    /**
     * Fixed version id for Java serialization; it must change if the stored field layout changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    // 年份维度
    private Long yearDimId;

    // 生效年份ID
    private Long effectiveYearId;

    // 会计期间维度
    private Long periodDimId;

    // 生效期间ID
    private Long effectivePeriodId;

    // 范围时应用方式
    private ApplyTypeEnum applyType;

    // 年度范围
    private YearScopeEnum yearScope;

    /**
     * Stores all six values as given, with no checks, so any of them may be null.
     */
    public EffectivePeriod(Long yearDimId, Long effectiveYearId, Long periodDimId, Long effectivePeriodId, ApplyTypeEnum applyType, YearScopeEnum yearScope) {
        this.yearDimId = yearDimId;
        this.effectiveYearId = effectiveYearId;
        this.periodDimId = periodDimId;
        this.effectivePeriodId = effectivePeriodId;
        this.applyType = applyType;
        this.yearScope = yearScope;
    }

    public Long getEffectiveYearId() {
        return effectiveYearId;
    }

    /**
     * Setters let a caller move the effective point after construction without rebuilding the
     * object.
     */
    public void setEffectiveYearId(Long effectiveYearId) {
        this.effectiveYearId = effectiveYearId;
    }

    public Long getEffectivePeriodId() {
        return effectivePeriodId;
    }

    public void setEffectivePeriodId(Long effectivePeriodId) {
        this.effectivePeriodId = effectivePeriodId;
    }

    public Long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(Long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public Long getPeriodDimId() {
        return periodDimId;
    }

    public void setPeriodDimId(Long periodDimId) {
        this.periodDimId = periodDimId;
    }

    public ApplyTypeEnum getApplyType() {
        return applyType;
    }

    public void setApplyType(ApplyTypeEnum applyType) {
        this.applyType = applyType;
    }

    public YearScopeEnum getYearScope() {
        return yearScope;
    }

    public void setYearScope(YearScopeEnum yearScope) {
        this.yearScope = yearScope;
    }
}
