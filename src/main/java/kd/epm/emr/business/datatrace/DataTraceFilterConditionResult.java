/*
 * Value object that carries the outcome of checking data-trace filter conditions. It holds whether
 * the page dimensions include the currency and entity dimensions, the currency dimension number,
 * the entity member and the period view id. It can be filled through the all-argument constructor
 * or through the setters.
 */
package kd.epm.emr.business.datatrace;

import kd.epm.epbs.common.model.bean.MemberBean;

public class DataTraceFilterConditionResult {

    private boolean isDimContainDC; // 页面展示维度是否包含货币维度
    private boolean isEntityInPageDim; // 页面展示维度是否包含主体维度
    /**
     * Returned by getCurrencyFieldDimNum and set by setCurrencyDimNum; the accessor names differ,
     * so both must be searched for when renaming.
     */
    private String currencyDimNum; // 交易货币编码
    private MemberBean reportEntityMemberBean; // 主体成员
    /**
     * Null unless it is passed to the constructor or set.
     */
    private Long periodViewId; // 全局期间维VIEWID

    /**
     * Takes every field at once; super() only calls Object's constructor.
     */
    public DataTraceFilterConditionResult(boolean isDimContainDC, boolean isEntityInPageDim,
                                          String currencyDimNum, MemberBean reportEntityMemberBean, Long periodViewId) {
        super();
        this.isDimContainDC = isDimContainDC;
        this.isEntityInPageDim = isEntityInPageDim;
        this.currencyDimNum = currencyDimNum;
        this.reportEntityMemberBean  = reportEntityMemberBean;
        this.periodViewId = periodViewId;
    }

    /**
     * Leaves the flags false and the references null until setters are called.
     */
    public DataTraceFilterConditionResult() {
    }

    public boolean isDimContainDC() {
        return isDimContainDC;
    }

    public void setDimContainDC(boolean isDimContainDC) {
        this.isDimContainDC = isDimContainDC;
    }

    public boolean isEntityInPageDim() {
        return isEntityInPageDim;
    }

    public void setEntityInPageDim(boolean isEntityInPageDim) {
        this.isEntityInPageDim = isEntityInPageDim;
    }

    /**
     * Returns the currency dimension number stored by the constructor or by setCurrencyDimNum.
     */
    public String getCurrencyFieldDimNum() {
        return currencyDimNum;
    }

    public void setCurrencyDimNum(String currencyDimNum) {
        this.currencyDimNum = currencyDimNum;
    }

    public MemberBean getReportEntityMemberBean() {
        return reportEntityMemberBean;
    }

    public void setReportEntityMemberBean(MemberBean reportEntityMemberBean) {
        this.reportEntityMemberBean = reportEntityMemberBean;
    }

    public Long getPeriodViewId() {
        return periodViewId;
    }

    public void setPeriodViewId(Long periodViewId) {
        this.periodViewId = periodViewId;
    }


}
