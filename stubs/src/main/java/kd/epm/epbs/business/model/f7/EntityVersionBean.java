// Stand-in for the host platform: the scenario, year and period an entity F7 shows the entity structure of.
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;

public class EntityVersionBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long sceneDimId;
    private Long sceneMemberId;
    private Long yearDimId;
    private Long yearMemberId;
    private Long periodDimId;
    private Long periodMemberId;

    public Long getSceneDimId() {
        return sceneDimId;
    }

    public void setSceneDimId(Long sceneDimId) {
        this.sceneDimId = sceneDimId;
    }

    public Long getSceneMemberId() {
        return sceneMemberId;
    }

    public void setSceneMemberId(Long sceneMemberId) {
        this.sceneMemberId = sceneMemberId;
    }

    public Long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(Long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public Long getYearMemberId() {
        return yearMemberId;
    }

    public void setYearMemberId(Long yearMemberId) {
        this.yearMemberId = yearMemberId;
    }

    public Long getPeriodDimId() {
        return periodDimId;
    }

    public void setPeriodDimId(Long periodDimId) {
        this.periodDimId = periodDimId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

}
