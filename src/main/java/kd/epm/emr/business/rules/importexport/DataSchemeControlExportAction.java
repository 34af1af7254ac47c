/*
 * Exports data scheme control records using the base export behaviour, with no filter of its own.
 * On import, the rows are handed to DataSchemeControlImportAction under the same entity key.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class DataSchemeControlExportAction extends BaseExportAction {
    public DataSchemeControlExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        // The entity key is taken from this export action, so the import action works on the same
        // entity.
        return new DataSchemeControlImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
