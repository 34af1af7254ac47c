/*
 * Plugs this module into the shared domain save action by supplying its own business-model service
 * and a dimension limit read from parameter settings; all other save logic is inherited.
 */
package kd.epm.emr.business.model.bizmodel.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.action.DomainSaveAction;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 领域保存
 */
public class EmrDomainSaveAction extends DomainSaveAction {

    public EmrDomainSaveAction(IFormView view, long modelId, @NotNull DynamicObject domainDy, DynamicObject[] dimViewList) {
        super(view,modelId,domainDy,dimViewList);
    }


    @Override
    public final BizModelService getBizModelSerivce() {
       // A new service is built on each call, bound to the model id given to the constructor.
       return  new EmrBizModelService(getModelId());
    }


    @Override
    public Long getModelDimLimit(){
        return  ParamSettingServiceHelper.getInt(0L, ParamEnum.MULT_MODEL_DIM_LIMIT.getNumber());
    }
}
