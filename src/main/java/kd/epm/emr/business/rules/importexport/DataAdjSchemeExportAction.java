/*
 * Exports the data adjustment schemes of the current model, limited to the business models chosen
 * for export. On import, the exported rows are handed to DataAdjSchemeImportAction.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class DataAdjSchemeExportAction extends BaseExportAction {
    public DataAdjSchemeExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    protected QFilter getExportQFilter() {
        // Both conditions must hold, so a scheme of this model whose bizmodel is not among the
        // export context's business model ids is left out of the export.
        return new QFilter("model", "=", getModelId())
                .and("bizmodel", "in", getExportContext().getBizModelIds());
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        // The entity key comes from this export action, so the import side handles the same
        // entity.
        return new DataAdjSchemeImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
