/*
 * Scheduled task run after a model is created. It reads modelId from the task parameters, then in
 * order initialises change-type data, default dimensions, the default domain and default
 * data-permission settings for the EMR app. Progress and a result map go back through the
 * AbstractTask feedback methods. The result is "success", or on any exception the stack trace
 * text, and progress ends at 100 in both cases.
 */
package kd.epm.emr.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.dataperm.EmrPermPrefabricationDataService;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;

/**
 * 模型创建后调用的定时任务
 */
public class ModelInitTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String,Object> data=new HashMap<>(16);
        try {
            //任务开始
            feedbackProgress(0, ResManager.loadKDString("正在执行任务","ModelInitTask_1","epm-emr-business",new Object[0]), null);
            // The cast expects a Long under "modelId". A missing key passes null on to each
            // initialiser. Any other type throws ClassCastException, which the catch below turns
            // into the reported result.
            Long modelId = (Long) map.get("modelId");
            //初始化数据
            InvChangeTypeHelper.initInvChangeTypeData(modelId);
            //初始化维度
            saveDefaultDim(modelId);
            //初始化域
            saveDefaultDomain(modelId);
            //数据权限初始化数据。
            EmrPermPrefabricationDataService emrPermPrefabricationDataService = new EmrPermPrefabricationDataService();
            emrPermPrefabricationDataService.genDefaultAuthSet(modelId, AppTypeEnum.EMR);

            //任务进度10%
            feedbackProgress(10);
            // Reached only when all four initialisers succeed. A failure in any of them skips the
            // later ones and these progress steps.
            data.put("result","success");
            //任务完成
            feedbackProgress(100);
            feedbackCustomdata(data);
        } catch (Exception e) {
            // The exception is not rethrown, so the task ends normally. Failure is visible only
            // through the "result" entry.
            data.put("result",CommonServiceHelper.getStackTraceStr(e));
            feedbackCustomdata(data);
        } finally {
            //任务结束
            feedbackProgress(100);
        }
    }

    @Override
    protected void feedbackProgress(int progress, String message, Map<String, Object> customdata) {
        super.feedbackProgress(progress, message, customdata);
    }

    @Override
    protected void feedbackCustomdata(Map<String, Object> customdata) {
        super.feedbackCustomdata(customdata);
    }

    @Override
    protected void feedbackProgress(int progress) {
        super.feedbackProgress(progress);
    }


    protected void saveDefaultDim(Long modelId) {
        // The model cache is fetched once and passed to every buildDimension call.
        EpbsModelCache modelCache =  EpbsModelCacheHelper.get(modelId);
        // Capacity is the enum size. Route is skipped, so the list holds at most one entry fewer.
        List<DynamicObject> dimensions = new ArrayList<>(DefaultDimensionEnum.values().length);
        for(DefaultDimensionEnum defaultDimensionEnum: DefaultDimensionEnum.values()){
        	// 排除掉路线维度
           if( defaultDimensionEnum != DefaultDimensionEnum.Route) {
        	   DynamicObject dynamicObject =DimensionServiceHelper.buildDimension(modelCache, defaultDimensionEnum);
        	   dimensions.add(dynamicObject);
           }
        }
        // If Route were the only enum value, the list would be empty and no save call would be
        // made.
        if(!dimensions.isEmpty()) {
        	DimensionServiceHelper.saveData(dimensions);
        }
    }

    protected void saveDefaultDomain(Long modelId) {
        BizModelServiceHelper.saveDefaultDomain(modelId);
    }
}
