/*
 * Export action for domain records. DoMainExportAction does the export work, and this subclass
 * picks EmrDoMainImportAction to read the rows back in.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrDoMainImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.DoMainExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrDoMainExportAction extends DoMainExportAction {

    public EmrDoMainExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Returns a fresh importer bound to this entity key and the supplied rows. The import context
     * has to be an EmrModelImportContext, otherwise the cast throws.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrDoMainImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
