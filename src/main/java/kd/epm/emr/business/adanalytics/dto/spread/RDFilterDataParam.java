/*
 * Filter data for a sheet built from CellMember rather than MemberBean: row and column lists made
 * of CellMember lists, an AnalysisDataResult and an optional update range. Unlike
 * MDFilterDataParam it does not implement Serializable. Both lists and the result start as empty
 * new objects, and updateRange starts null.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;

public class RDFilterDataParam {
    private List<List<CellMember>> rowSingleMembers=new ArrayList(); //仅一维的行字段成员
    private List<List<CellMember>> colSingleMembers=new ArrayList(); //仅一维的列字段成员

    private AnalysisDataResult rowResult=new AnalysisDataResult();

    /**
     * Stays null until setUpdateRange is called, so callers must handle null.
     */
    private RangeWindow updateRange=null;

    public List<List<CellMember>> getRowSingleMembers() {
        return rowSingleMembers;
    }

    public void setRowSingleMembers(List<List<CellMember>> rowSingleMembers) {
        this.rowSingleMembers = rowSingleMembers;
    }

    public List<List<CellMember>> getColSingleMembers() {
        return colSingleMembers;
    }

    public void setColSingleMembers(List<List<CellMember>> colSingleMembers) {
        this.colSingleMembers = colSingleMembers;
    }

    /**
     * Gives back the live row or column list chosen by the flag, so changes made through it are
     * kept here.
     */
    public List<List<CellMember>> getRowOrColMembers(boolean isRow){
        return isRow?rowSingleMembers:colSingleMembers;
    }

    /**
     * Starts as a new empty AnalysisDataResult, so it is non-null unless setRowResult stores null.
     */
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
