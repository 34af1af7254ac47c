/*
 * Excel row value object for entity members, extended to carry the change records parsed from the
 * import sheet.
 */
package kd.epm.emr.business.model.member.impor;

import java.util.List;

import kd.epm.epbs.business.model.view.bean.vo.EntityMemberExcelVO;

public class EmrEntityMemberExcelVO extends EntityMemberExcelVO {


    /**
     * Null when the row's change-record cell was absent.
     */
    private List<ExcelEntityChangeRd> changeRdList;

    public List<ExcelEntityChangeRd> getChangeRdList() {
        return changeRdList;
    }

    public void setChangeRdList(List<ExcelEntityChangeRd> changeRdList) {
        this.changeRdList = changeRdList;
    }
}
