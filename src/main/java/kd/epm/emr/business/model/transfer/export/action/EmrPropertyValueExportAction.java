/*
 * Exports property values through PropertyValueExportAction. Its only addition is
 * EmrPropertyValueImportAction as the partner used on import.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrPropertyValueImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.PropertyValueExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrPropertyValueExportAction extends PropertyValueExportAction {

    /**
     * Bound to the EMR export context type at construction.
     */
    public EmrPropertyValueExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * The import context must be an EmrModelImportContext. It goes to the importer together with
     * this entity key and the rows as given.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrPropertyValueImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
