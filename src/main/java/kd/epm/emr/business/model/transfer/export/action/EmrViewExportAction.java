/*
 * Reuses the inherited view export unchanged and adds only the import side, so exported view
 * records are read back by EmrViewImportAction under the same entity key.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrViewImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.ViewExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrViewExportAction extends ViewExportAction {



    public EmrViewExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        // The cast assumes the import context is an EmrModelImportContext; any other
        // ModelImportContext makes it throw ClassCastException.
        return new EmrViewImportAction((EmrModelImportContext)modelImportContext,getEntityKey(),dynamicObjects);
    }
}
