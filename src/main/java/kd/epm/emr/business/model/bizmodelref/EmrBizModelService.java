/*
 * Extends the shared business-model service with this module's steps for enabling a business model
 * and for creating none members. On enable, the parent logic runs first; the module then builds
 * view dimensions through EmrTemplateAddViewDimOp and sets up custom forms and tables. It raises a
 * business exception if the view step failed. When a none member is created, the parent's logic
 * runs first, then each structure view of the dimension gets a preset none member under its cached
 * root.
 */
package kd.epm.emr.business.model.bizmodelref;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.business.model.member.preset.IMemberPreset;
import kd.epm.emr.business.model.member.preset.MemberPresetFactory;
import kd.epm.emr.business.template.service.EmrTemplateAddViewDimOp;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelContext;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefResult;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * @desc: 业务模型服务
 */

public class EmrBizModelService extends BizModelService {

    public EmrBizModelService(long modelId){
        super(modelId);
    }


    /**
     * 生成可编辑视图
     *
     * @param context
     */
    @Override
    protected void executeBizModelEnable(BizModelContext context) {

        // Parent enable logic runs first. The steps below then read the business model from this
        // module's model cache, so the model must be present there.
        super.executeBizModelEnable(context);

        long id=context.getBizModelId();
        //生成模型视图
        BizModelMuitlRefParam params=new BizModelMuitlRefParam();

        EmrModelCache emrModelCache= EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelById = emrModelCache.getBizModelById(id);
        BizModelMuitlRefResult result ;
        // Multi, non-external models get their adjustment forms and tables set up before the view
        // op runs; in either branch the op receives a freshly built, empty param object.
        if(bizModelById.isMultiAndNotExtModel()){
            //初始化分录和单据
            AdjustDDLServiceHelper.initCustomizedFormAndTable(getModelId(),id);
            result = new EmrTemplateAddViewDimOp().execute(getModelId(),id,params);
        }else{
            result = new EmrTemplateAddViewDimOp().execute(getModelId(),id,new BizModelMuitlRefParam());
        }

        // This setup runs for every model and before the result check, so it happens even when the
        // view op failed.
        DataAdjustCustomFormHelper.initCustomizedFormAndTable(getModelId(),id);

        // A failed view op aborts enabling with a KDBizException, using a localized default text
        // when its message is blank.
        if(!result.isResult() ){
            String errorMsg = result.getErrorMsg();
            if(StringUtils.isBlank(errorMsg)){ errorMsg =  ResManager.loadKDString( "启用失败。", "BizModelServiceHelper_9", "epm-epbs-business", new Object[0] ); }
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * 空成员
     * @param bizModelDim
     */
    @Override
    protected void createNoneMember(IBizModelDim bizModelDim) {

        super.createNoneMember(bizModelDim);
        EpbsModelCache modelCache= bizModelDim.getBizModelBean().getModelCache();
        DimensionBean dimensionBean=bizModelDim.getDimensionBean();

        // Without a dimension bean no views are processed, so only the parent's none member
        // exists.
        if (dimensionBean == null) {
            return;
        }
        List<Long> viewIds = bizModelDim.getViewIds();
        // All views of the dimension are loaded in one call from the emr_struct_view entity.
        DynamicObject[] viewDys = BusinessDataServiceHelper.load(viewIds.toArray(), EntityMetadataCache.getDataEntityType("emr_struct_view"));

        for ( DynamicObject viewDy : viewDys ) {
            MemberBean root  = modelCache.getRoot(bizModelDim.getDimensionBean().getNumber(),viewDy.getLong("id"));
            // Views with no cached root for this dimension number are skipped, as are dimension
            // types that have no preset.
            if (root == null) {
                continue;
            }
            IMemberPreset memberPreset = MemberPresetFactory.getMemberPreset(
                   dimensionBean.getDimType().getDimTypeEnum());
            if (memberPreset == null ) {
                continue;
            }
            // The preset creates the none member under the view's root.
            memberPreset.createNone(viewDy, bizModelDim.getDimensionBean().getDimType(), root.getId());
        }

    }

}
