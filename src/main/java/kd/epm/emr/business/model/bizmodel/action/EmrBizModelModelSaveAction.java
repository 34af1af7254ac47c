/*
 * Overrides the shared business-model save action so that its adjustment-data check looks for
 * records in this module's two adjustment entities.
 */
package kd.epm.emr.business.model.bizmodel.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;

import org.jetbrains.annotations.NotNull;

public class EmrBizModelModelSaveAction extends BizModelModelSaveAction {

    public EmrBizModelModelSaveAction(IFormView view, long modelId,@NotNull DynamicObject domainDy, DynamicObject[] dimViewList) {
        super(view,modelId,domainDy,dimViewList);
    }


    @Override
    public boolean hasAdjustData() {
        // Both filters apply together, so a record must match both the current model and the
        // business model. The second entity is queried only when the first has no match.
        QFilter[] qFilters=new QFilter[]{new QFilter("model.id","=",getModelId()),new QFilter("bizmodel.id","=",getBizModelId())};
        return QueryServiceHelper.exists("emr_datadbill",qFilters)||QueryServiceHelper.exists("emr_dataadjustscheme",qFilters);
    }
}
