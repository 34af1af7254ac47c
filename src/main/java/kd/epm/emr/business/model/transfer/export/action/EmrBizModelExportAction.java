/*
 * Export action for business-model records in the EMR model transfer. Its one addition to
 * BizModelExportAction is choosing EmrBizModelImportAction as its import partner.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrBizModelImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BizModelExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrBizModelExportAction extends BizModelExportAction {

    public EmrBizModelExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Creates a new importer on each call, carrying the caller's rows and this action's entity
     * key. The cast requires an EMR import context.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrBizModelImportAction((EmrModelImportContext) modelImportContext, getEntityKey(), dynamicObjects)
                ;
    }

}
