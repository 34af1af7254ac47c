/*
 * Serializable holder of filter data for a sheet: row and column member lists made of MemberBean
 * lists, an AnalysisDataResult, and a range to update. Both member lists and the result start as
 * empty new objects, so their getters never return null unless a setter stores null. updateRange
 * starts null until set. getRowOrColMembers picks the row or column list by flag.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.epbs.common.model.bean.MemberBean;

public class MDFilterDataParam implements Serializable {
    private List<List<MemberBean>> rowSingleMembers=new ArrayList(); //仅一维的行成员
    private List<List<MemberBean>> colSingleMembers=new ArrayList(); //仅一维的列成员
    private AnalysisDataResult rowResult=new AnalysisDataResult();
    /**
     * Null means no range has been set, so readers must check before using it.
     */
    private RangeWindow updateRange=null;

    public List<List<MemberBean>> getRowSingleMembers() {

        return rowSingleMembers;
    }

    public void setRowSingleMembers(List<List<MemberBean>> rowSingleMembers) {

        this.rowSingleMembers = rowSingleMembers;
    }

    public List<List<MemberBean>> getColSingleMembers() {

        return colSingleMembers;
    }

    public void setColSingleMembers(List<List<MemberBean>> colSingleMembers) {

        this.colSingleMembers = colSingleMembers;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this object's row or
     * column members.
     */
    public List<List<MemberBean>> getRowOrColMembers(boolean isRow){
        return isRow?rowSingleMembers:colSingleMembers;
    }

    public AnalysisDataResult getRowResult() {
        return rowResult;
    }

    public void setRowResult(AnalysisDataResult rowResult) {
        this.rowResult = rowResult;
    }

    public RangeWindow getUpdateRange() {
        return updateRange;
    }

    public void setUpdateRange(RangeWindow updateRange) {
        this.updateRange = updateRange;
    }
}
