/*
 * Carries everything known about one spreadsheet cell's member: a field number, a field value, a
 * source value, a metric flag, an optional MemberBean, and the row/column expand info and page
 * info. The four constructors fill different subsets of these fields. Fields a constructor does
 * not set keep their defaults: an empty fieldNumber, isMetric false, and null for the rest. All
 * fields stay mutable through setters after construction.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.business.adanalytics.dto.spreadv2.TableExpandInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.epbs.common.model.bean.MemberBean;

public class CellMember {
    /**
     * Starts as an empty string, so the no-arg and MemberBean constructors leave it non-null; the
     * other constructors copy whatever is passed, including null.
     */
    private String fieldNumber = "";

    private Object fieldVal;

    private Object sourceVal;

    private boolean isMetric = false;

    /**
     * Protected, so subclasses may read or replace the bean without the getter.
     */
    protected MemberBean memberBean;

    /**
     * 行列的限维信息，包含维度和成员
     */
    private TableExpandInfo expandInfo=null;

    /**
     * Null unless the six- or seven-argument constructor or setPageInfo supplies it.
     */
    private TablePageInfo pageInfo=null;

    /**
     * Leaves every field at its default, to be filled through setters.
     */
    public CellMember(){
    }

    /**
     * Sets only the bean; field number stays empty and the values, expand info and page info stay
     * null.
     */
    public CellMember(MemberBean memberBean){
        this.memberBean=memberBean;
    }

    public CellMember(String fieldNumber, Object fieldVal, Object sourceVal, boolean isMetric,MemberBean memberBean) {
        this.fieldNumber = fieldNumber;
        this.fieldVal = fieldVal;
        this.sourceVal = sourceVal;
        this.isMetric = isMetric;
        this.memberBean = memberBean;
    }

    /**
     * Leaves memberBean null, so getMemberBean on such an instance returns null.
     */
    public CellMember(String fieldNumber, Object fieldVal, Object sourceVal, boolean isMetric,TableExpandInfo expandInfo,TablePageInfo pageInfo) {
        this.fieldNumber = fieldNumber;
        this.fieldVal = fieldVal;
        this.sourceVal = sourceVal;
        this.isMetric = isMetric;
        this.expandInfo = expandInfo;
        this.pageInfo=pageInfo;
    }

    /**
     * The only constructor that fills both the bean and the expand/page info in one step.
     */
    public CellMember(String fieldNumber, Object fieldVal, Object sourceVal, boolean isMetric,MemberBean memberBean,TableExpandInfo expandInfo,TablePageInfo pageInfo) {
        this.fieldNumber = fieldNumber;
        this.fieldVal = fieldVal;
        this.sourceVal = sourceVal;
        this.isMetric = isMetric;
        this.memberBean = memberBean;
        this.expandInfo = expandInfo;
        this.pageInfo=pageInfo;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Object getFieldVal() {
        return fieldVal;
    }

    public void setFieldVal(Object fieldVal) {
        this.fieldVal = fieldVal;
    }

    public Object getSourceVal() {
        return sourceVal;
    }

    public void setSourceVal(Object sourceVal) {
        this.sourceVal = sourceVal;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public MemberBean getMemberBean() {
        return memberBean;
    }

    public void setMemberBean(MemberBean memberBean) {
        this.memberBean = memberBean;
    }

    public TableExpandInfo getExpandInfo() {

        return expandInfo;
    }

    public void setExpandInfo(TableExpandInfo expandInfo) {

        this.expandInfo = expandInfo;
    }

    public TablePageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(TablePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
