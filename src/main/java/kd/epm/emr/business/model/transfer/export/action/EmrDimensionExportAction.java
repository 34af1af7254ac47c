/*
 * Export action for dimensions that reuses DimensionExportAction unchanged and links it to
 * EmrDimensionImportAction for the reverse trip.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrDimensionImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.DimensionExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrDimensionExportAction extends DimensionExportAction {

    /**
     * Takes only an EMR export context, so this action cannot be built around a plain
     * ModelExportContext.
     */
    public EmrDimensionExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Pairs the given rows with the same entity key on the import side. A non-EMR import context
     * fails the cast.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrDimensionImportAction((EmrModelImportContext) modelImportContext, getEntityKey(), dynamicObjects);
    }
}
