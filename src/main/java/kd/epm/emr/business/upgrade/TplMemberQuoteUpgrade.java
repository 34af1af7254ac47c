/*
 * Upgrade step that fills the model id of template member quote rows still at 0 with the model id
 * of their template. It uses one SQL update on the EMR database route, and rows whose template no
 * longer exists are left unchanged.
 */
package kd.epm.emr.business.upgrade;

import kd.bos.db.DB;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class TplMemberQuoteUpgrade implements IUpgrade {

    @Override
    public EpbsOperationResult excute() {
        try {
            DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                    "update t_emr_tplmemberquote set fmodelid = (select t.fmodelid from t_emr_template t where t.fid = t_emr_tplmemberquote.ftemplateid) where fmodelid = 0 and exists (select 1 from t_emr_template t where t.fid = t_emr_tplmemberquote.ftemplateid)",
                    null);
        } catch (Exception e) {
            // A database error is returned as a failure result with its message instead of
            // propagating.
            return new EpbsOperationResult(false, e.getMessage());
        }
        return new EpbsOperationResult();
    }
}
