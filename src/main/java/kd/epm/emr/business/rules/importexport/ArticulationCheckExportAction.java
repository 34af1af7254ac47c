/*
 * Exports articulation check records through the base export behaviour and, on import, hands the
 * exported rows to ArticulationCheckImportAction under the same entity key.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ArticulationCheckExportAction extends BaseExportAction {
    public ArticulationCheckExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        // The entity key is taken from this export action, so the import action works on the same
        // entity that was exported.
        return new ArticulationCheckImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
