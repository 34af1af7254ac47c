/*
 * Exports the mapping relations of the current model. On import it creates a
 * MappingRelationImportAction for the exported rows under the same entity key.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class MappingRelationExportAction extends BaseExportAction {
    public MappingRelationExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new MappingRelationImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }

    /**
     * Limits the export to rows whose model equals the model being exported, so relations of other
     * models are left out.
     */
    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("model", "=", getModelId());
    }
}
