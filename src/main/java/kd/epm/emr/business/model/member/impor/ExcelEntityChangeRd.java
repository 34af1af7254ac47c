/*
 * Change record built during Excel import that keeps the resolved change-type model alongside its
 * id.
 */
package kd.epm.emr.business.model.member.impor;

import java.util.Date;

import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.common.model.bean.EntityChangeRd;

public class ExcelEntityChangeRd extends EntityChangeRd {

    private ChangeTypeModel changeTypeModel;

    public ExcelEntityChangeRd(long changeTypeId, Date bizEffDate) {
        super(changeTypeId, bizEffDate);
    }

    public ExcelEntityChangeRd(long changeTypeId, Date bizEffDate, Date bizExpDate) {
        super(changeTypeId, bizEffDate, bizExpDate);
    }

    public ChangeTypeModel getChangeTypeModel() {
        return changeTypeModel;
    }

    /**
     * A non-null model also overwrites the inherited type id, so the two cannot disagree. Null
     * clears the model but leaves the id as it was.
     */
    public void setChangeTypeModel(ChangeTypeModel changeTypeModel) {
        this.changeTypeModel = changeTypeModel;
        if (changeTypeModel != null) {
            setChangeTypeId(changeTypeModel.getId());
        }
    }
}
