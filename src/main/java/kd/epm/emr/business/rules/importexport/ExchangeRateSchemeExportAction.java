/*
 * Exports the exchange-rate scheme entity through the shared export base. On import it hands the
 * exported rows to ExchangeRateSchemeImportAction under the same entity key.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ExchangeRateSchemeExportAction extends BaseExportAction {
    public ExchangeRateSchemeExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    /**
     * The entity key is passed through unchanged, so the import writes to the entity this action
     * read.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new ExchangeRateSchemeImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
