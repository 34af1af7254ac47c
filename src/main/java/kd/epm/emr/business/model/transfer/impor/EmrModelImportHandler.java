/*
 * Supplies the model-specific pieces that the inherited import handler asks for: an export context
 * built from a model id, and a business model service bound to the import context's model.
 */
package kd.epm.emr.business.model.transfer.impor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.export.EmrModelExportHandler;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;

public class EmrModelImportHandler extends ModelImportHandler<EmrModelImportContext> {

    /**
     * The logger is registered under EmrModelExportHandler's class, so its entries appear under
     * that name.
     */
    public static final Log log = LogFactory.getLog(EmrModelExportHandler.class);

    public EmrModelImportHandler(EmrModelImportContext importContext) {
        super(importContext);
    }

    @Override
    protected EmrModelExportContext getModelExportContext(long modelId) {
        return new EmrModelExportContext(modelId);
    }

    @Override
    protected BizModelService getBizModelService() {
        // Each call builds a new service for the target model id held by the import context.
        return new EmrBizModelService(getImportContext().getModelId());
    }
}
