// Stand-in for the host platform: imports what a model export produces into the target model, action by action.
package kd.epm.epbs.business.model.transfer.impor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelImportHandler<C extends ModelImportContext> {
    private final C importContext;

    public ModelImportHandler(C importContext) {
        this.importContext = importContext;
    }

    public C getImportContext() {
        return importContext;
    }

    protected ModelExportContext getModelExportContext(long modelId) {
        return new ModelExportContext(modelId);
    }

    protected BizModelService getBizModelService() {
        return new BizModelService(importContext.getModelId());
    }

    /** Copies the source model's data into the target model. */
    public void importFrom(ModelExportHandler<?> source) {
        for (BaseExportAction a : source.getExportContext().getExportActionList()) {
            if (a.getEntityKey() == null) {
                continue;
            }
            DynamicObject[] rows = a.exportData();
            a.getImportAction(importContext, rows).execute();
        }
        EpbsModelCacheHelper.invalidateModelKeyById(importContext.getModelId());
    }
}
